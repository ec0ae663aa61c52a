/*
 * Runs the activation-code step of visitor sign-up. The activate button checks that the code is
 * not empty and that the network and device checks pass, then starts an AsyncTask that sends the
 * action and code to the project service. The background step copies the reply into this
 * fragment's fields. On the main thread, onPostExecute reads those fields and either replaces this
 * fragment with one of three sign-up fragments, passing the owner details in a Bundle, or shows an
 * error dialog. onCreateView must bind the views before it attaches the listeners.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSignUpActivationFragment extends Fragment {

    /**
     * Filled from the session's "companyid" detail only when the session is logged in; otherwise
     * it stays an empty string.
     */
    private String sessionCompanyId = "";

    /**
     * Sent as "sAction" together with the typed code on every activate press.
     */
    private String activationAction = "getActivationCode";
    private String pendingOwnerAction = "getPendingUnitOwner";

    /**
     * A single RequestParams instance is kept for the fragment's life, and each run puts the same
     * two keys, "sAction" and "sCode", into it.
     */
    RequestParams request = new RequestParams();
    /**
     * response, success and data are written in doInBackground and read in onPostExecute.
     * AsyncTask runs onPostExecute only after doInBackground returns, so the values are there when
     * they are read.
     */
    HashMap<String, Object> response;

    Boolean success;
    JSONObject data;
    SessionManager sessionManager;


    //Object
    private static AlertDialog dialog;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView reloads it from
     * resources each time the view is created.
     */
    private static String invalidMessage = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // requireLogin and the company id lookup run only for a logged-in session.
        if(sessionManager.isLoggedIn()){
            sessionManager.requireLogin();
            sessionCompanyId = sessionManager.getUserDetails().get("companyid");

        }
    }

    //Activation page object
    private Button activateButton;
    private ImageButton backButton;
    private EditText codeInput;
    private LinearLayout activationLayout;

    //Activation object
    private String propertyId, occupancy, ownerName, ownerEmail, ownerMobile, companyId, error,
            existFlag, belongsTo,activationCode;

    public VisitorSignUpActivationFragment() {
        // Required empty public constructor
    }

    /**
     * Must run before setListeners, which attaches listeners to these fields; calling it later
     * would leave them null when the listeners are set.
     */
    public void bindViews(View view){
        activateButton = (Button) view.findViewById(R.id.btnActivate);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        codeInput = (EditText) view.findViewById(R.id.edtActivationCode);
        activationLayout = (LinearLayout) view.findViewById(R.id.ll_activation_page);
    }

    /**
     * Hides the soft keyboard using the window token of whichever view is passed in.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activation, container, false);
        invalidMessage = getResources().getString(R.string.txt_activation_through_ipjh_invalid);

        bindViews(view);
        setListeners();

        return view;
    }

    public void setListeners(){

        // Back closes the whole host activity rather than popping the fragment back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Tapping the page background closes the keyboard.
        activationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        // Closes the keyboard when the code field loses focus, for example after the activate
        // button or the background takes focus.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears any error shown by an earlier press before the code is checked again.
                codeInput.setError(null);
                activationCode = codeInput.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // The only check is for emptiness: a code of "   " is not empty under
                // TextUtils.isEmpty, so it is sent as typed.
                if (TextUtils.isEmpty(activationCode)) {
                    codeInput.setError(getString(R.string.error_field_required));
                    focusView = codeInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt activation and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Check the activation code in the background.

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        // When the device check fails, the user sees the lost-connection message
                        // rather than a device-specific one.
                        if (CommonUtilities.isDeviceCompatible()) {
                            new getActivationCode(activationAction, activationCode).execute();
                            // execute returns at once, so this flag is cleared before the service
                            // has replied.
                            CommonUtilities.pendingLogout = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String alertMessage = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), alertMessage, false);
                        }
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String alertMessage = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), alertMessage, false);
                    }
                }
            }
        });
    }

    //check activation code
    private class getActivationCode extends AsyncTask<Void, Void, Void> {

        /**
         * An AsyncTask instance can run only once, so each press builds a new task and with it a
         * new WebService.
         */
        WebService webService = new WebService();
        private final String action, code;

        getActivationCode(String action, String code) {
            this.action = action;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the request starts; onPostExecute dismisses it
            // whatever the outcome.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... args) {

            request.put("sAction", action);
            request.put("sCode", code);
            response = webService.invokeProjectService(request);
            // Boolean.parseBoolean is true only for "true" in any case: "TRUE" gives true, while
            // "1" or "yes" give false and send the run down the error path.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // The owner fields are set only when the reply succeeds, and the error fields only
            // when it fails or its data cannot be read. A field left unset keeps the value from
            // an earlier run, or null on the first run.
            if (success) {
                try {
                    // The "data" value is parsed as a JSON object. Any of the seven keys being
                    // missing throws JSONException, which turns the run into a failure with an
                    // empty error.
                    data = new JSONObject(response.get("data").toString());
                    companyId = data.getString("companyid");
                    propertyId = data.getString("propertyid");
                    occupancy = data.getString("occupancy");
                    ownerName = data.getString("name");
                    ownerEmail = data.getString("email");
                    ownerMobile = data.getString("mobile");
                    existFlag = data.getString("exist");

                } catch (JSONException e) {
                    // An empty error does not equal NOT_BELONGS, so onPostExecute shows the
                    // generic error dialog for it.
                    success = false;
                    error = "";
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }
            } else {
                try {
                    error = response.get("error").toString();

                    // Only a NOT_BELONGS reply carries a "reason" object, and belongsTo is read
                    // only in that case.
                    if (error.equalsIgnoreCase("NOT_BELONGS")) {

                        data = new JSONObject(response.get("reason").toString());
                        belongsTo = data.getString("belongsTo");
                    }

                } catch (Exception e) {
                    // Also catches a reply with no "error" key, since calling toString on the
                    // missing value throws; the empty error then leads to the generic dialog.
                    error = "";
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }

                CommonUtilities.dismissProgressDialog();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the attachment check so it closes even when the
            // fragment has left its activity.
            CommonUtilities.dismissProgressDialog();
            // Once the fragment is detached there is no activity to show a dialog or run a
            // fragment transaction, so nothing else is done.
            if (getActivity() == null) {
                return;
            }
            //activation code accepted
            if (success) {

                //owner has an email on record
                if (!ownerEmail.isEmpty()) {

                    //not yet registered
                    if (existFlag.equalsIgnoreCase("N")) {
                        // The route depends on the reply. A non-empty email with exist "N" opens
                        // the activation form. A non-empty email with any other exist value opens
                        // the email-registered page. An empty email opens email validation.
                        Fragment nextFragment = new VisitorSignUpActivationFormFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        //pass data
                        Bundle bundle = new Bundle();
                        bundle.putString("COMPANY_ID", companyId);
                        bundle.putString("PROPERTY_ID", propertyId);
                        bundle.putString("OCCUPANCY", occupancy);
                        bundle.putString("OWNER_NAME", ownerName);
                        bundle.putString("OWNER_EMAIL", ownerEmail);
                        bundle.putString("OWNER_MOBILE", ownerMobile);
                        nextFragment.setArguments(bundle);
                        // Removes this fragment and adds the next one into frame_container as a
                        // single back-stack entry, so pressing back reverses both steps and brings
                        // this page back.
                        fragmentManager.beginTransaction()
                                .remove(VisitorSignUpActivationFragment.this)
                                .add(R.id.frame_container, nextFragment)
                                .addToBackStack("VisitorSignUpActivationFragment")
                                .commit();
                    }

                    //already registered
                    else {
                        Fragment nextFragment = new VisitorSignUpEmailRegisteredFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        //pass data
                        Bundle bundle = new Bundle();
                        bundle.putString("COMPANY_ID", companyId);
                        bundle.putString("PROPERTY_ID", propertyId);
                        bundle.putString("OCCUPANCY", occupancy);
                        bundle.putString("OWNER_EMAIL", ownerEmail);
                        bundle.putString("OWNER_NAME", ownerName);
                        bundle.putString("OWNER_MOBILE", ownerMobile);
                        nextFragment.setArguments(bundle);
                        fragmentManager.beginTransaction()
                                .remove(VisitorSignUpActivationFragment.this)
                                .add(R.id.frame_container, nextFragment)
                                .addToBackStack("VisitorSignUpEmailRegisteredFragment")
                                .commit();
                    }
                }
                //no email on record
                else {
                    // This branch puts no OWNER_EMAIL in the bundle, because the owner has none on
                    // record.
                    Fragment nextFragment = new VisitorSignUpEmailValidationFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    //pass data
                    Bundle bundle = new Bundle();
                    bundle.putString("COMPANY_ID", companyId);
                    bundle.putString("PROPERTY_ID", propertyId);
                    bundle.putString("OCCUPANCY", occupancy);
                    bundle.putString("OWNER_NAME", ownerName);
                    bundle.putString("OWNER_MOBILE", ownerMobile);
                    nextFragment.setArguments(bundle);

                    fragmentManager.beginTransaction()
                            .remove(VisitorSignUpActivationFragment.this)
                            .add(R.id.frame_container, nextFragment)
                            .addToBackStack("VisitorSignUpEmailRegisteredFragment")
                            .commit();
                }
            } else {
                //check if activation code belongs to another platform or not
                if (error.equalsIgnoreCase("NOT_BELONGS")) {
                    // For NOT_BELONGS, the dialog appears only when belongsTo is PJH, INB_DEV or
                    // INB (ignoring case). Any other value ends the run with no message.
                    if (belongsTo.equalsIgnoreCase("PJH") || belongsTo.equalsIgnoreCase("INB_DEV") || belongsTo.equalsIgnoreCase("INB")) {
                        showResultDialog("error");
                    }
                }

                //if activation code is invalid
                else {
                    // This covers every other error, including the empty error set when the reply
                    // could not be read.
                    showResultDialog("error");
                    Log.d("VisitorSignUpActivationFragment", "Error that does not return error message. ");
                }

            }
        }
    }

    /**
     * Builds a non-cancelable dialog from a custom layout. Only the "error" action sets the
     * message and alert icon; any other action shows the layout's defaults.
     */
    private void showResultDialog(String action) {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Because the dialog cannot be cancelled, the OK button is the only way to close it.
        builder.setCancelable(false);

        LinearLayout globalLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on API 21 and above; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            globalLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (action.equalsIgnoreCase("error")) {
                messageTextView.setText(getResources().getString(R.string.txt_activation_error));
                icon.setImageResource(R.drawable.icon_alert);
            }
        } catch (Exception e) {
            Log.e("VisitorSignUpActivationFragment", "" + e.getMessage());
        }

        // Stored in the static field so the OK listener can dismiss it; each call replaces the
        // dialog from any earlier call.
        dialog = builder.create();
        // A transparent window background lets the layout's own background drawable show without
        // the default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        //assign button
        okButton.setOnClickListener(new View.OnClickListener() {
            // The listener is attached after show, which works because the button belongs to the
            // dialog's view and a click can only come once it is shown.
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
