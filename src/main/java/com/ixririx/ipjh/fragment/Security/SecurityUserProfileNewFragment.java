/*
 * Shows the signed-in user's profile (email, mobile, nationality, ID number and photo) and lets
 * them change their password or open an edit screen. onCreate reads the session values and, when a
 * network is present, starts GetUser. GetUser's background step fills shared user fields, and its
 * onPostExecute then puts them into the views bound in onCreateView. The change-password dialog
 * checks the input, hashes both passwords with md5Hex and runs updtUserPassword, which reports the
 * server result in an alert. Both tasks share one RequestParams instance and the responseMap and
 * responseSuccess fields, writing them off the main thread and reading them in onPostExecute.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Android calls onCreateView after onCreate, so the session fields read in onCreate, such as the
 * company name shown in the toolbar, are already set when the views are filled.
 */
public class SecurityUserProfileNewFragment extends Fragment {

    private ImageView logoView, logoCircleView;
    private ImageButton editProfileButton, changePasswordButton;

    private TextView emailView, mobileView, nationalityView, idLicenseView;
    private ProgressBar progressBar;

    private SessionManager sessionManager;
    /**
     * Session values are copied from SessionManager.getUserDetails in onCreate; of these, the code
     * here uses only the token, the user id and the company name.
     */
    private String sessionToken;
    private String sessionUserType;
    private String sessionCompanyId;
    private String sessionCompanyName;
    private String sessionCompanyLogo;
    private String sessionCondoId;
    private String sessionUserId;
    private String sessionCompanyType;
    private String sessionCompanyPropertyType;
    private String sessionUserPhoto;

    /**
     * Action names are sent as the sAction parameter to choose the server operation: getUser loads
     * the profile and updtUserPassword changes the password.
     */
    private String actionGetUser = "getUser";
    private String actionUpdatePhoto = "updtUserPhoto";
    private String actionUpdatePassword = "updtUserPassword";

    /**
     * A single request parameter set that both background tasks put their values into before
     * calling the web service.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Response state is written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background writes visible on the main thread by the time onPostExecute runs.
     */
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;
    JSONArray dataArray;

    /**
     * Profile values are filled by GetUser from the first record of the response, then shown in
     * the views and passed on to the edit screen.
     */
    private String userName, userEmail, userMobile, userTelephone, userGender, userNationality, userIdLicense, userPhoto;
    /**
     * Kept in fields so that the save handler, the cancel handler and updtUserPassword's alert can
     * all reach the open dialog and its save button.
     */
    private AlertDialog changePasswordDialog;
    private Button  saveButton;

    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private Space firstSpace, secondSpace;

    private String actionMyUsers = "myUsers";
    private String sessionGender;

    /**
     * Set on the GetUser background thread by a synchronous image load, and stays null unless that
     * load returns an image.
     */
    private Bitmap logoBitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Looks up the profile views in the inflated layout; this must run before setClickListeners,
     * which uses the two buttons found here.
     */
    private void bindViews(View view){
        logoView = view.findViewById(R.id.img_logo);
        logoCircleView = view.findViewById(R.id.img_logo_circle);
        firstSpace = view.findViewById(R.id.space_1);
        secondSpace = view.findViewById(R.id.space_2);
        editProfileButton = view.findViewById(R.id.ib_edit_profile);
        changePasswordButton = view.findViewById(R.id.ib_change_password);
        emailView = view.findViewById(R.id.tv_email);
        mobileView = view.findViewById(R.id.tv_mobile);
        nationalityView = view.findViewById(R.id.tv_nationality);
        idLicenseView = view.findViewById(R.id.tv_id_license);
        progressBar = view.findViewById(R.id.pBar);
    }

    /**
     * Builds and shows the change-password dialog and wires its save button to input checks and
     * the update task.
     */
    private void showChangePasswordDialog(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(promptView);
        // The dialog can't be cancelled by back or by an outside touch, so it closes only through
        // the cancel button or the OK of the success alert.
        alertDialogBuilderUserInput.setCancelable(false);
        saveButton = promptView.findViewById(R.id.btn_save);
        Button cancelButton = promptView.findViewById(R.id.btn_cancel);
        final EditText currentPasswordField = (EditText) promptView.findViewById(R.id.edt_cur_password);
        final EditText newPasswordField = (EditText) promptView.findViewById(R.id.edt_new_password);
        final EditText retypePasswordField = (EditText) promptView.findViewById(R.id.edt_retype_password);
        final LinearLayout infoLayout = promptView.findViewById(R.id.linear_error);
        final TextView infoText = promptView.findViewById(R.id.tv_error);

        //for transparent alert dialog
        LinearLayout layoutRoot = promptView.findViewById(R.id.layout_root);
        // On API 21 and above, the root and both buttons get the shaped dialog drawables; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Earlier errors are cleared so that only the fields empty on this click are
                // marked.
                currentPasswordField.setError(null);
                newPasswordField.setError(null);
                retypePasswordField.setError(null);
                View focusView = null;
                boolean cancel = false;

                String curPassword = currentPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String retypePassword = retypePasswordField.getText().toString();

                // Fields are checked bottom-up so the last assignment wins and focus lands on the
                // topmost empty field; for example, with current and retype both empty, both get
                // errors and focus goes to the current-password field.
                if (TextUtils.isEmpty(retypePassword)) {
                    retypePasswordField.setError(getString(R.string.error_field_required));
                    focusView = retypePasswordField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newPassword)) {
                    newPasswordField.setError(getString(R.string.error_field_required));
                    focusView = newPasswordField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(curPassword)) {
                    currentPasswordField.setError(getString(R.string.error_field_required));
                    focusView = currentPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // A mismatch is reported in the info area rather than as a field error, and no
                    // request is sent.
                    if (!newPassword.equals(retypePassword)){
                        infoLayout.setVisibility(View.VISIBLE);
                        infoText.setText(getResources().getString(R.string.txt_password_not_match));
                    } else {
                        // The new password must pass isValidPassword and have at least 8
                        // characters; a 7-character one such as "abc1234" gets the requirement
                        // message whatever isValidPassword returns.
                        if(CommonUtilities.isValidPassword(newPassword) && newPassword.length() >= 8){
                            infoLayout.setVisibility(View.GONE);
                            infoText.setText("");
                            // Both passwords go to the server as md5Hex digests, not as typed
                            // text.
                            String currentPassword= CommonUtilities.md5Hex(curPassword);
                            String newUserPassword = CommonUtilities.md5Hex(newPassword);

                            /** Disable the button */
                            saveButton.setEnabled(false);
                            // Save stays disabled while the request runs; updtUserPassword
                            // re-enables it only when the server reports failure.
                            boolean isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());
                            // check for Internet status
                            if (isInternetPresent) {
                                String action = actionUpdatePassword;
                                // The task starts only when a network is present and
                                // isDeviceCompatible passes; otherwise a message dialog names the
                                // check that failed.
                                if(CommonUtilities.isDeviceCompatible()){
                                    // Internet Connection is Present, make app work online
                                    // Call update password async task
                                    new updtUserPassword(action, sessionToken, sessionUserId, currentPassword, newUserPassword).execute();
                                    // pendingLogout is cleared once the request has been started.
                                    CommonUtilities.pendingLogout = false;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String server_connection_error = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), server_connection_error, false);
                                }
                            } else {
                                String connection_error = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), connection_error, true);
                            }
                        } else {
                            infoLayout.setVisibility(View.VISIBLE);
                            infoText.setText(getResources().getString(R.string.txt_password_requirement));
                        }
                    }
                }
            }
        });
        // The dialog is created and shown before the cancel listener is attached; the listener
        // reads the field when clicked, and by then the field holds this dialog.
        changePasswordDialog = alertDialogBuilderUserInput.create();
        //for transparent alert dialog
        changePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        changePasswordDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss only closes this dialog; typed values don't carry over, because the next
                // open inflates a fresh layout.
                changePasswordDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_security_user_profile_new, container, false);
        toolbarTitle = rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(sessionCompanyName);
        toolbarIcon = rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.INVISIBLE);
        ImageButton im_btnBack = rootView.findViewById(R.id.toolbar_back_btn);
        im_btnBack.setVisibility(View.VISIBLE);
        im_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        this.bindViews(rootView);

        // The display size decides the spacer weights below and is also logged.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        float displayDensity = metrics.density;
        int dpi = metrics.densityDpi;

        Log.d("UserProfileFragment", "displaywidth: "+displayWidth+" displayheight: "+displayHeight + " " + displayDensity +" " +dpi);

        // Only an exact 1200 by 1920 pixel display gets weight 6 on both spacers; any other size,
        // including the rotated 1920 by 1200, keeps the layout's weights.
        if(displayWidth == 1200 && displayHeight == 1920){
            LinearLayout.LayoutParams firstSpaceParams = (LinearLayout.LayoutParams) firstSpace.getLayoutParams();
            firstSpaceParams.weight = 6;
            firstSpace.setLayoutParams(firstSpaceParams);

            LinearLayout.LayoutParams secondSpaceParams = (LinearLayout.LayoutParams) secondSpace.getLayoutParams();
            secondSpaceParams.weight = 6;
            secondSpace.setLayoutParams(secondSpaceParams);
        }

        this.setClickListeners();
        return rootView;
    }

    /**
     * Hooks the change-password button to the dialog and the edit button to the edit-profile
     * screen.
     */
    public void setClickListeners(){
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values loaded by GetUser are passed as arguments; before a successful load they
                // are null.
                Fragment secFragment = new UserEditProfileFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("userName", userName);
                args.putString("userEmail", userEmail);
                args.putString("userMobile", userMobile);
                args.putString("userGender", userGender);
                args.putString("userNationality", userNationality);
                args.putString("userIdLicense", userIdLicense);
                args.putString("userPhoto", userPhoto);
                secFragment.setArguments(args);
                // The edit screen is added over this one, which is hidden rather than removed, so
                // popping the "UserProfile" entry shows it again with its loaded values.
                fm.beginTransaction().add(R.id.frame_container, secFragment).hide(SecurityUserProfileNewFragment.this).addToBackStack("UserProfile").commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isInternetPresent;
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        sessionToken = user.get("token");
        sessionUserType = user.get("usertype");
        sessionCompanyId = user.get("companyid");
        sessionCompanyName = user.get("companyname");
        sessionCompanyLogo = user.get("companylogo");
        sessionCondoId = user.get("condoid");
        sessionUserId = user.get("userid");
        sessionCompanyType = user.get("companytype");
        sessionCompanyPropertyType = user.get("companypropertytype");
        sessionUserPhoto = user.get("userphoto");
        sessionGender = user.get("usergender");

        /** Get Internet status */
        isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());
        // check for Internet status
        if (isInternetPresent) {
            // The profile request runs only when a network is present and isDeviceCompatible
            // passes; either failure dismisses any progress dialog and shows a message, leaving
            // the views unfilled.
            String action = actionGetUser;
            if(CommonUtilities.isDeviceCompatible()){
                // Internet Connection is Present, make app work online
                // Call GetUser async task
                new GetUser(action, sessionToken, sessionUserId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String server_connection_error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), server_connection_error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String connection_error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connection_error, false);
        }
    }

    /**
     * Loads the user's profile: the background step calls the web service and parses the reply and
     * the photo, and onPostExecute puts the results into the views.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        private final String userId;

        GetUser(String action, String token, String userId){
            this.actionName = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The action, session token and user id identify the request and the user whose
            // profile is returned.
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);

            // Making a request to url and getting response
            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case, so every other
            // value counts as failure.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if(responseSuccess){
                try {
                    // Only the first record of the data array is read; a JSON error stops parsing
                    // at the failing key, so the later fields keep their earlier values and the
                    // photo is not loaded.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject obj = dataArray.getJSONObject(0);
                    userName = obj.getString("Name");
                    userMobile = obj.getString("Mobile");
                    userTelephone = obj.getString("Telephone");
                    userEmail = obj.getString("Email");
                    userGender = obj.getString("Sex");
                    userNationality = obj.getString("Nationality");
                    userIdLicense = obj.getString("IdentityNo");
                    userPhoto = obj.getString("Photo");
                    // The photo is fetched here, off the main thread; onPostExecute only shows it.
                    logoBitmap = imageLoader.loadImageSync(userPhoto);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserProfileFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is updated on failure, so the progress bar and the two buttons keep whatever
            // visibility they already had.
            if(responseSuccess){
                // A photo counts as present only if it is non-null, not the text "null" and not
                // blank; for example, "  " falls to the default logo below.
                if(userPhoto != null && !userPhoto.equals("null") && !userPhoto.trim().equals("")){
                    progressBar.setVisibility(View.GONE);
                    logoCircleView.setVisibility(View.VISIBLE);
                    // A photo URL whose image did not load, leaving the bitmap null, also falls
                    // back to the default logo.
                    if(logoBitmap != null){
                        try {
                            logoView.setImageBitmap(logoBitmap);
                            logoCircleView.setImageBitmap(logoBitmap);
                        }
                        catch(Exception e) {
                            Log.e("UserProfileFragment", "image loader Error :" + e.getMessage());
                        }
                    } else {
                        logoView.setVisibility(View.VISIBLE);
                        logoCircleView.setVisibility(View.VISIBLE);
                        logoView.setImageResource(R.drawable.default_security_logo);
                        logoCircleView.setImageResource(R.drawable.default_security_logo);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    logoCircleView.setVisibility(View.VISIBLE);
                    logoCircleView.setImageResource(R.drawable.default_security_logo);
                    logoView.setImageResource(R.drawable.default_security_logo);
                }
                // The text fields are shown even if parsing stopped partway, using whatever values
                // the fields then hold.
                emailView.setText(userEmail);
                mobileView.setText(userMobile);
                nationalityView.setText(userNationality);
                idLicenseView.setText(userIdLicense);
                // The edit and change-password buttons are made visible only after a successful
                // load.
                editProfileButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the password change and reports the outcome in an alert that either closes the
     * change-password dialog or lets the user retry.
     */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        private final String userId;
        private final String password;
        private final String newPassword;

        updtUserPassword(String action, String token, String userId, String password, String newPassword){
            this.actionName = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the current and new password digests prepared by the save handler, together
            // with the session token and user id.
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sPassword", password);
            requestParams.put("sNewPassword", newPassword);

            // Making a request to url and getting response
            responseMap = webService.invokeProjectService(requestParams);
            // Uses the same parse rule as GetUser; the result decides which alert onPostExecute
            // builds.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The alert uses getActivity() and getResources(), so a fragment detached by the time
            // the task finishes shows none.
            if (!isAdded()) return;
            final AlertDialog alert;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // On success, OK cancels the change-password dialog, which ends the flow.
            if(responseSuccess){
                String messageAfterSucces = getResources().getString(R.string.txt_password_changed_success);
                builder.setMessage(messageAfterSucces);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getResources().getString(R.string.txt_action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                changePasswordDialog.cancel();
                            }
                        });
                alert = builder.create();
                alert.show();
            } else {
                // On failure, the server's error text is shown, and OK re-enables save so the user
                // can edit the fields and try again.
                String errorMessage = responseMap.get("error").toString();
                builder.setMessage(errorMessage);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getResources().getString(R.string.txt_action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveButton.setEnabled(true);
                            }
                        });
                alert = builder.create();
                alert.show();
            }
        }
    }

}
