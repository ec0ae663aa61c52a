/*
 * Signs a visitor in to a property using an account that already exists. The email comes prefilled
 * from the fragment arguments and the user types a password. The login button runs attemptLogin,
 * then activateAccount, then activateROWithExAccTask. That task parses the token, user and profile
 * data into this fragment's fields and picks the next activity from the profile type and count.
 * Its onPostExecute stores the session, then either opens that activity or first runs
 * GetAccountSettingTask through fetchAccountSettings. A forgot-password panel in the same layout
 * makes the user retype a generated code before ResetPassword runs. All three tasks share the
 * requestParams, response, success and dataArray fields.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.AlertDialogManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VisitorSignUpEmailRegisteredFragment extends Fragment {
    /**
     * Used as the log tag, and also sent to the profile chooser activity as the FRAGMENT_FROM
     * extra so that activity can tell where the user came from.
     */
    private final String fragmentTag = "VisitorSignUpEmailRegisteredFragment";
    private Locale locale;
    /**
     * appPrefs is application-wide and receives languageCode after a successful login; loginPrefs
     * is scoped to the activity and receives saveLogin and username when the login button is
     * pressed.
     */
    private SharedPreferences appPrefs, loginPrefs;
    private SharedPreferences.Editor loginPrefsEditor;
    private FrameLayout visitorLayout;
    /**
     * Prefilled from ownerEmail in bindViews. The login request sends ownerEmail from the
     * arguments, not the text typed here, so editing this field does not change the account used.
     */
    private AutoCompleteTextView
            emailField;
    private EditText passwordField;
    private RelativeLayout formLayout;
    private LinearLayout
            resetPasswordLayout,
            forgotPasswordLayout,
            emailSentLayout;
    private ImageView forgotPasswordCloseIcon, emailSentCloseIcon, reloadCodeButton;
    /**
     * forgotPwCodeText shows the current generated code, and forgotCodeField is where the user
     * retypes it; the two are compared on reset.
     */
    private TextView emailSentContinue, forgotPwCodeText, errorText;
    private EditText forgotEmailField, forgotCodeField;
    private Button loginButton, forgotButton;
    private ImageButton backButton;
    /**
     * Used in this fragment only by ResetPassword; the login and account-setting flows use the
     * loading dialog from CommonUtilities instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Sent as sAction by the login task and checked again in its onPostExecute to choose the
     * success handling.
     */
    private String activateAction = "activateROWithExAcc";
    /**
     * Results of the most recent web call, written on a background thread by whichever task ran
     * last and read back in that task's onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;
    /**
     * Passed as the action to GetAccountSettingTask, whose doInBackground parses the data only
     * when its action is this string.
     */
    private String accountSettingAction = "getAccountSetting";

    /**
     * One instance shared by every task here. Each put replaces a key of the same name, and keys
     * from earlier requests that are not put again remain in the object.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Chosen by the login task from the profile count and type. If it is still null after a
     * successful login, the no-neighbourhood message is shown instead of navigating.
     */
    private Intent nextIntent = null;
    /**
     * Non-null while a login request is in flight, which makes attemptLogin return at once. It is
     * cleared in onPostExecute and onCancelled.
     */
    private activateROWithExAccTask activateTask = null;
    /**
     * Values read from the fragment arguments in onCreate; each stays an empty string when its key
     * is absent.
     */
    private String bundleCompanyId = "";
    private String propertyId = "";
    private String ownerEmail = "";
    private String password = "";
    private String occupancy = "";
    private String ownerName = "";
    private String ownerMobile = "";

    //Local variable
    private String token="";
    private String userId="";
    private String companyId="";
    private String cloudCompanyId="";
    private String accessType="";
    private String companyType="";
    private String profileType="";
    private String errorMessage="";
    private String userName = "";
    private String userGender = "";
    private String userIdentityNo = "";
    private String companyName = "";
    private String accessCompanyId = "";
    private String companyLogo = "";
    private String userPhoto = "";
    private String profileJson = "";
    private String userJson = "";
    private String languageCode = "";
    private String unitId = "";
    private String unit = "";
    private String lotNo = "";
    private String profileId = "";
    /**
     * forgotPwCode is the generated code currently displayed. resetCode and resetEmail hold what
     * the user typed in the forgot-password panel.
     */
    private String forgotPwCode = "";
    private String resetCode = "";
    private String resetEmail = "";
    private SessionManager sessionManager;
    /**
     * COUNT from the login reply. A value of 1 saves a full session and loads account settings,
     * more than 1 opens the profile chooser, and 0 does neither.
     */
    int profileCount=0;
    /**
     * Filled by loadAppVersion just before each login request and sent as sDeviceVersion and
     * sAppVersion.
     */
    private String osVersion = "";
    private String appVersion = "";
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    /**
     * Keys of the web service reply maps and JSON objects parsed by the tasks below.
     */
    private static final String KEY_SUCCESS = "success",
            KEY_ERROR = "error",
            KEY_TOKEN = "TOKEN",
            KEY_USER="USER",
            KEY_PROFILE="PROFILE",
            KEY_USER_ID="userId",
            KEY_COMPANY="COMPANY",
            KEY_COMPANY_ID="companyId",
            KEY_CLOUD_COMPANY_ID="cloudCompanyId",
            KEY_COMPANY_TYPE="companyType",
            KEY_COMPANY_NAME="companyName",
            KEY_COMPANY_LOGO = "companyLogo",
            KEY_PROFILE_COUNT="COUNT",
            KEY_USER_NAME="userName",
            KEY_USER_GENDER="userGender",
            KEY_USER_IDENTITY_NO="userIdentityNo",
            KEY_USER_PHOTO="userPhoto",
            KEY_USER_LANGUAGE="userLanguage",
            KEY_UNIT_ID="unitId",
            KEY_UNIT = "unit",
            KEY_LOT_NO = "lotNo",
            KEY_PROFILE_ID= "ProfileId";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get bundle from previous fragment */
        /* 1. Get bundle arguments from previous fragments */
        Bundle bundle = getArguments();

        /* 2. If bundle is not null */
        if (bundle != null) {
            /* 3. Get data from bundle */
            bundleCompanyId = bundle.getString("COMPANY_ID", bundleCompanyId);
            // Each getString passes the current field value as its default, so a missing key
            // leaves that field at its empty-string initial value.
            propertyId = bundle.getString("PROPERTY_ID", propertyId);
            occupancy = bundle.getString("OCCUPANCY", occupancy);
            ownerName = bundle.getString("OWNER_NAME", ownerName);
            ownerMobile = bundle.getString("OWNER_MOBILE", ownerMobile);
            ownerEmail = bundle.getString("OWNER_EMAIL", ownerEmail);
        }

        // Logs the whole argument bundle, or null when the fragment was created without arguments.
        Log.d(fragmentTag, "bundle: " + bundle);

        /* Getting AccountSettingManager */
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // Both preference stores, the editor and the session manager are created here, before
        // onCreateView, because the click handlers and tasks write to them.
        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Created once with the fragment's context and configured each time ResetPassword shows
        // it.
        progressDialog = new ProgressDialog(getContext());
    }
    /**
     * Must run after inflation and before setupListeners, because every listener there
     * dereferences these fields.
     */
    private void bindViews(View view) {
        visitorLayout = view.findViewById(R.id.fl_visitor);
        emailField = view.findViewById(R.id.txt_email);
        passwordField = view.findViewById(R.id.txt_password);
        loginButton = view.findViewById(R.id.btnLogin);
        resetPasswordLayout = view.findViewById(R.id.ll_btnresetpassword);
        forgotButton = view.findViewById(R.id.btnForgot);
        forgotPasswordLayout = view.findViewById(R.id.ll_forgetpassword);
        formLayout = view.findViewById(R.id.relativeLayoutForm);
        forgotPwCodeText = view.findViewById(R.id.tv_forgot_pw_code);
        errorText = view.findViewById(R.id.tv_errormsg);
        forgotEmailField = view.findViewById(R.id.et_forgot_pw_email);
        forgotCodeField = view.findViewById(R.id.et_forgot_pw_code);
        backButton = view.findViewById(R.id.img_navigate_back);
        forgotPasswordCloseIcon = view.findViewById(R.id.iv_forgetpassword_close);
        emailSentCloseIcon = view.findViewById(R.id.iv_emailsent_close);
        reloadCodeButton = view.findViewById(R.id.ibtn_forgot_pw_reload);
        emailSentLayout = view.findViewById(R.id.ll_emailsent);
        emailSentContinue = view.findViewById(R.id.tv_emailsent_continue);

        // Shows the email that will actually be used for login, taken from the OWNER_EMAIL
        // argument.
        emailField.setText(ownerEmail);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_visitor_signup_email_registered,
                container,
                false);

        // Views are bound before listeners are attached; reversing the two calls would attach
        // listeners to null fields.
        bindViews(view);
        setupListeners();

        return view;
    }
    /**
     * Wires every click, touch and focus handler. All of them only toggle panel visibility, hide
     * the keyboard or start one of the requests.
     */
    private void setupListeners() {
        // Returning false leaves the touch unconsumed, so child views still receive it; the
        // keyboard is hidden only when the outer layout itself holds focus.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Hides the soft keyboard as soon as an input loses focus, using that input's window
        // token.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returns to the previous fragment on the back stack rather than finishing the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The literal "Login" selects the validation branch in attemptLogin.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin("Login");
            }
        });

        // Opening the forgot-password panel hides the login form and shows a freshly generated
        // code each time.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordLayout.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
                forgotPwCode = CommonUtilities.generateRandomString(8);
                forgotPwCodeText.setText(forgotPwCode);
            }
        });

        // Validates the retyped code and the email, then starts ResetPassword only when the typed
        // code matches the one shown.
        resetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous attempt's errors so that only this attempt's problems are
                // shown.
                errorText.setVisibility(View.INVISIBLE);
                forgotEmailField.setError(null);
                forgotCodeField.setError(null);

                // Read from the TextView, which holds the same text as forgotPwCode because every
                // place that changes one also sets the other.
                String gencode = forgotPwCodeText.getText().toString();

                resetEmail = forgotEmailField.getText().toString();
                resetCode = forgotCodeField.getText().toString();

                View focusView = null;

                boolean cancel = false;

                // The email check runs after the code check, so when both fail the email field
                // ends up with focus. For example, with both fields empty, focusView ends as
                // forgotEmailField.
                if (TextUtils.isEmpty(resetCode)) {
                    forgotCodeField.setError(getString(R.string.error_field_required));
                    focusView = forgotCodeField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(resetEmail)) {
                    forgotEmailField.setError(getString(R.string.error_field_required));
                    focusView = forgotEmailField;
                    cancel = true;
                } else if (!CommonUtilities.isValidEmail(resetEmail)) {
                    forgotEmailField.setError(getString(R.string.error_invalid_email));
                    focusView = forgotEmailField;
                    cancel = true;
                }

                if (cancel){
                    focusView.requestFocus();
                }else{

                    // equals is case-sensitive. If the shown code is "Ab12Cd34" and the user types
                    // "ab12cd34", it counts as a mismatch.
                    if(resetCode.equals(gencode)){
                        // The request starts only when a network is available and
                        // CommonUtilities.isDeviceCompatible passes. Otherwise a message dialog is
                        // shown, and its last argument decides whether OK finishes the activity.
                        if(CommonUtilities.isNetworkAvailable(getContext())){
                            if(CommonUtilities.isDeviceCompatible()){
                                new ResetPassword(resetEmail).execute();
                                // Cleared right after the reset request is queued, as the login
                                // and account-setting paths also do.
                                CommonUtilities.pendingLogout = false;
                            }else{
                                CommonUtilities.dismissProgressDialog();
                                String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            }
                        }else{
                            String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), msg, true);

                        }
                    }else{

                        // On a mismatch, the error is shown, a new code replaces the old one and
                        // the typed code is cleared, so the old code cannot be submitted again.
                        errorText.setVisibility(View.VISIBLE);
                        forgotPwCode = CommonUtilities.generateRandomString(8);
                        forgotPwCodeText.setText(forgotPwCode);
                        forgotCodeField.setText("");
                    }
                }
            }
        });

        // Lets the user ask for a different code without closing the panel.
        reloadCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPwCode = CommonUtilities.generateRandomString(8);
                forgotPwCodeText.setText(forgotPwCode);

            }
        });

        // Closing either panel brings back the login form; the current code stays in forgotPwCode
        // until the panel is opened again.
        forgotPasswordCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });

        emailSentCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailSentLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });

        emailSentContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailSentLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posts a resetPassword request for the given email and switches panels based on the reply.
     * The blocking progress dialog is shown in onPreExecute and dismissed in onPostExecute.
     */
    private class ResetPassword extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String email;

        ResetPassword(String email) {
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Written into the shared requestParams, so any keys left from an earlier login
            // attempt are sent along too.
            requestParams.put("sAction", "resetPassword");
            requestParams.put("sEmail", email);

            response = webService.invokeProjectService(requestParams);
            // Expects the reply map to contain a success entry. Boolean.parseBoolean treats any
            // text other than "true", in any case, as failure.
            success = Boolean.parseBoolean(response.get(KEY_SUCCESS).toString());

            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success, the email-sent panel replaces the forgot panel and the email is cleared.
            // On failure, the incorrect-email text is shown and a new code is generated.
            if (success) {
                forgotPasswordLayout.setVisibility(View.GONE);
                emailSentLayout.setVisibility(View.VISIBLE);
                forgotEmailField.setText("");
            }else{
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getResources().getString(R.string.txt_incorrect_email_address));
                forgotPwCode = CommonUtilities.generateRandomString(8);
                forgotPwCodeText.setText(forgotPwCode);
            }
            // The typed code is cleared in both outcomes, so every attempt requires retyping the
            // code on screen.
            forgotCodeField.setText("");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request runs. The custom
            // loading layout is set after show and replaces the dialog's default content.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }
    /**
     * Shows a non-cancelable dialog built from dialog_common with an alert icon and the given
     * message. When finishOnOk is true, OK also finishes the activity. In this file it is used
     * only for the server-maintenance message.
     */
    public static void showMessageDialog(Activity activity, String msg, boolean finishOnOk) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView msgTv = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        // The inner checks repeat the outer one, so on API levels below Lollipop the layout's
        // default backgrounds are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                rootLayout.setBackgroundResource(R.drawable.common_dialog);
            }
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                okButton.setBackgroundResource(R.drawable.common_dialog_button);
            }
        }
        // Any failure setting the icon or text is only logged, under the tag "CommonUtilities",
        // and the dialog is still shown.
        try {
            int img_resource = R.drawable.icon_alert;
            imgIcon.setImageResource(img_resource);
            msgTv.setText(msg);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }
        final AlertDialog dialog = dialogBuilder.create();
        // A transparent window background lets the rounded dialog drawable set above be the only
        // visible background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // dialog is final so the listener can dismiss it. The listener is attached after show,
        // which is still before any tap can happen.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (finishOnOk) {
                    activity.finish();
                }
            }
        });
    }
    /**
     * The early return stops a second login request while one is running, for example after a
     * double tap on the button.
     */
    public void attemptLogin(String loginType) {
        if (activateTask != null) {
            return;
        }

        //Reset error
        passwordField.setError(null);

        String progressMsg = "";
        View focusView = null;
        boolean cancel = false;

        // Only the "Login" type validates and reads the password. Any other type goes straight to
        // activateAccount with whatever password was stored last.
        if (loginType.equals("Login")) {
            progressMsg = getResources().getString(R.string.loading_progress);

            password = passwordField.getText().toString();

            //Validation
            if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }

            // The check is on ownerEmail from the arguments. If the fragment was opened without
            // OWNER_EMAIL, this always fails, whatever is typed in the field.
            if (TextUtils.isEmpty(ownerEmail)) {
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                cancel = true;
            }
            // The username is remembered and any saved password removed even when validation fails
            // below; commit writes synchronously.
            loginPrefsEditor.putBoolean("saveLogin", true);
            loginPrefsEditor.putString("username", ownerEmail);
            loginPrefsEditor.remove("password");
            loginPrefsEditor.commit();
        }
        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        } else {
            activateAccount();
        }
    }

    /// General class to access functions
    AccountSettingManager accountSettingManager;

    // Loads the account settings, then opens the given activity
    public void fetchAccountSettings(Intent intent) {
        // Clears both module flags before the request, so that GetAccountSettingTask sets them
        // back to true only if those sections arrive.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isMenuAvailabilityLoaded = false;

                // Uses the token, profileType and profileId fields that activateROWithExAccTask
                // filled just before.
                new GetAccountSettingTask(accountSettingAction, token, profileType,intent,profileId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // Both failure paths dismiss any loading dialog and leave the user on this screen
                // without navigating.
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),msg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg,false);
        }
    }

    /////////////////////////
    // WEB SERVICE CALL DEFINITION

    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Every setting defaults to an empty string. A section missing from the parse, or sent as
         * the text "null", is saved as empty.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String profileId;
        private final Intent nextIntent;


        // local variable
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String block = "";
        private String advEnable = "";
        private String advSuspended = "";
        private String advSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String enablePanic = "";
        private String panicLatitude = "";
        private String panicLongitude = "";
        private String panicRadius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";

        GetAccountSettingTask(String action, String token, String type,Intent intent,String profileId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.nextIntent = intent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Also written into the shared requestParams, so the login keys put earlier remain in
            // the request.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iProfileId", profileId);

            response = webService.invokeProjectService(requestParams);

            // Parsed in the same way as the other tasks: only the text "true", in any case, counts
            // as success.
            success = Boolean.parseBoolean(response.get(KEY_SUCCESS).toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Only the first element of the data array is read.
                        JSONObject dataObject = dataArray.getJSONObject(0);

                        // FACILITY
                        if (!dataObject.getString("FACILITY").equalsIgnoreCase("null")) {
                            // Each section arrives as a string holding a JSON array, and only its
                            // first object's flags are read. A section sent as the literal text
                            // "null" is skipped.
                            String facility = dataObject.getString("FACILITY");
                            JSONArray facilityArray = new JSONArray(facility);

                            JSONObject facilityObject = facilityArray.getJSONObject(0);
                            facilityAvailable = facilityObject.getString("available");
                            facilityRequireBooking = facilityObject.getString("facilityRequireBooking");
                        }

                        // SMARTLOCK
                        if (!dataObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String smartLock = dataObject.getString("SMART_LOCK");
                            JSONArray smartLockArray = new JSONArray(smartLock);
                            JSONObject smartLockObject = smartLockArray.getJSONObject(0);
                            smartLockAvailable = smartLockObject.getString("available");
                        }

                        // EPICAM
                        if (!dataObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String epiCamera = dataObject.getString("EPI_CAMERA");
                            JSONArray epiCameraArray = new JSONArray(epiCamera);
                            JSONObject epiCameraObject = epiCameraArray.getJSONObject(0);
                            epiCameraAvailable = epiCameraObject.getString("available");
                        }

                        // BLE2
                        if (!dataObject.getString("BLE2").equalsIgnoreCase("null")) {
                            String ble2 = dataObject.getString("BLE2");
                            JSONArray ble2Array = new JSONArray(ble2);
                            JSONObject ble2Object = ble2Array.getJSONObject(0);
                            ble2Available = ble2Object.getString("available");
                        }

                        //Advertisement
                        if (!dataObject.getString("IADV").equalsIgnoreCase("null")) {
                            String adv = dataObject.getString("IADV");
                            JSONArray advArray = new JSONArray(adv);
                            JSONObject advObject = advArray.getJSONObject(0);
                            advEnable = advObject.getString("enable");
                            advSuspended = advObject.getString("suspended");
                            // The advertisement setting is a nested JSON object string. Its three
                            // display flags are read only when it is not "null".
                            if (!advObject.getString("setting").equalsIgnoreCase("null")) {
                                advSetting = advObject.getString("setting");
                                JSONObject settingObj = new JSONObject(advSetting);
                                popupFullscreen = settingObj.getString("popup_fullscreen");
                                bottomBanner = settingObj.getString("bottom_banner");
                                scrollerAdv = settingObj.getString("scroller_adv");
                            }
                        }

                        // BLE_LIFT
                        if (!dataObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String ble_lift = dataObject.getString("BLE_LIFT");
                            JSONArray ble_lift_array = new JSONArray(ble_lift);
                            JSONObject ble_lift_object = ble_lift_array.getJSONObject(0);
                            bleLiftAvailable = ble_lift_object.getString("available");
                        }

                        // EMERGENCY_CONTACT
                        if (type.equalsIgnoreCase("RESIDENTOWNER") || type.equalsIgnoreCase("RESIDENT")) {
                            // Emergency contact and panic settings are read only for RESIDENTOWNER
                            // and RESIDENT profile types, compared case-insensitively.
                            if (!dataObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = dataObject.getString("EMERGENCY_CONTACT");
                            }

                            //PANIC
                            if (!dataObject.getString("PANIC").equalsIgnoreCase("null")) {
                                String panic = dataObject.getString("PANIC");
                                JSONArray panicArray = new JSONArray(panic);
                                JSONObject panicObject = panicArray.getJSONObject(0);
                                enablePanic = panicObject.getString("enablePanic");
                                panicLatitude = panicObject.getString("latitude");
                                panicLongitude = panicObject.getString("longitude");
                                panicRadius = panicObject.getString("radius");
                            }
                        }

                        // Block, system role and block level are read only for OWNER and STAFF
                        // profile types. For a RESIDENT these stay empty.
                        if (type.equalsIgnoreCase("OWNER") || type.equalsIgnoreCase("STAFF")) {
                            if (!dataObject.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = dataObject.getString("BLOCK");
                            }

                            //System role
                            if (!dataObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = dataObject.getString("SYSTEM_ROLE");
                                // Marks the menu-availability data as loaded only when a system
                                // role actually arrived.
                                CommonUtilities.isMenuAvailabilityLoaded = true;
                            }

                            //Block level
                            if (!dataObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = dataObject.getString("BLOCK_LEVEL");
                            }
                        }

                        //Module Setting
                        if (!dataObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = dataObject.getString("MODULE_SETTING");
                            // Marks module settings as loaded only when MODULE_SETTING was
                            // present.
                            CommonUtilities.isModuleSettingLoaded = true;
                        }

                        //Defect Report
                        if (!dataObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = dataObject.getString("DEFECT_REPORT");
                        }

                        //Key Collection
                        if (!dataObject.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = dataObject.getString("KEY_COLLECTION");
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException stops parsing partway. Values read before it keep what was
                    // parsed and later ones stay empty, while success stays true, so onPostExecute
                    // still saves them and navigates.
                    e.printStackTrace();
                    Log.d(fragmentTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // accountSettingLoaded is set even when the request failed. In that case nothing is
            // saved and no activity is started.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.accountSettingLoaded = true;
            if (success) {
                // Arguments are positional and must match the order saveAccountSettings expects.
                accountSettingManager.saveAccountSettings(facilityAvailable,
                        facilityRequireBooking,
                        smartLockAvailable,
                        epiCameraAvailable,
                        ble2Available,
                        block,
                        advEnable,
                        advSuspended,
                        popupFullscreen,
                        bottomBanner,
                        scrollerAdv,
                        bleLiftAvailable,
                        emergencyContact,
                        enablePanic,
                        panicLatitude,
                        panicLongitude,
                        panicRadius,
                        systemRole,
                        blockLevel,
                        moduleSetting,
                        defectReport,
                        keyCollection);

                Log.d(fragmentTag, "Starting Activity");
                // The activity is finished after starting the next one, so Back does not return to
                // this sign-up screen.
                startActivity(nextIntent);
                getActivity().finish();
            }
        }
    }

    /**
     * Builds display strings from the installed package and the OS, for example "v1.2 (Build 34)"
     * and "12 (31)".
     */
    public void loadAppVersion() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appVersion keeps its previous value, which is empty on
            // the first call.
            e.printStackTrace();
        }

        osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Hides the soft keyboard attached to the given view's window; flags 0 requests no special
     * hide behaviour.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public void activateAccount() {
        String progressMsg = "";

        // Same network-then-compatibility gate as the other requests; only when both pass is the
        // loading dialog shown and the task started.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Refreshed right before each request so the versions sent are current.
                loadAppVersion();
                progressMsg = getResources().getString(R.string.loading_progress);
                CommonUtilities.showLoadingDialog(getActivity(), progressMsg);

                // Arguments map by position onto the task's fields: CommonUtilities.imageUrl goes
                // to deviceModel, osVersion to deviceVersion, appVersion to appVersionParam, and
                // the Android id to deviceId.
                activateTask = new activateROWithExAccTask(activateAction, propertyId, ownerEmail, password,
                        CommonUtilities.imageUrl, osVersion, appVersion, CommonUtilities.getAndroidId(getActivity()));
                // Assigned to activateTask before execute, so the guard in attemptLogin sees the
                // running task immediately.
                activateTask.execute((Void) null);
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Sends the activation request, parses the token, user and profile from the reply into the
     * fragment's fields, and chooses nextIntent. Storing the session and navigating happen in
     * onPostExecute on the main thread.
     */
    private class activateROWithExAccTask extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String action;
        private final String propertyIdParam;
        private final String email;
        private final String passwordParam;
        private final String deviceModel;
        private final String deviceVersion;
        private final String appVersionParam;
        private final String deviceId;

        activateROWithExAccTask(String action, String propertyIdParam, String email, String passwordParam, String deviceModel,
                                String deviceVersion, String appVersionParam, String deviceId) {
            this.action = action;
            this.propertyIdParam = propertyIdParam;
            this.email = email;
            this.passwordParam = passwordParam;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersionParam = appVersionParam;
            this.deviceId = deviceId;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // check your username and password
            requestParams.put("sAction", action);
            requestParams.put("iPropertyId", propertyIdParam);
            requestParams.put("sEmail", email);
            // The password is passed through CommonUtilities.md5Hex before being put into the
            // params; the typed text itself is not added.
            requestParams.put("sPassword", CommonUtilities.md5Hex(passwordParam));
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersionParam);
            requestParams.put("sDeviceId", deviceId);

            response = webService.invokeProjectService(requestParams);
            // Reads success in the same way as the other tasks; the local result returned below is
            // this same value.
            success = Boolean.parseBoolean(response.get(KEY_SUCCESS).toString());

            // The response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));
            if (success) {
                try {

                    dataArray = new JSONArray(response.get("data").toString());

                    JSONObject data;
                    // Each element overwrites the same fields, so when the array has several
                    // entries the last one wins.
                    for (int i = 0; i < dataArray.length(); i++) {
                        data = dataArray.getJSONObject(i);
                        token = data.getString(KEY_TOKEN);
                        // getInt throws JSONException if COUNT is missing or not numeric, which
                        // ends parsing and leaves nextIntent unset.
                        profileCount = data.getInt(KEY_PROFILE_COUNT);
                        userJson = data.getString(KEY_USER);
                        profileJson = data.getString(KEY_PROFILE);
                        // User details are read only when USER is not the literal text "null";
                        // otherwise the user fields keep their previous values.
                        if(!userJson.equalsIgnoreCase("null")) {
                            JSONObject userObject = new JSONObject(userJson);
                            userId = userObject.getString(KEY_USER_ID);
                            userName = userObject.getString(KEY_USER_NAME);
                            userGender = userObject.getString(KEY_USER_GENDER);
                            userIdentityNo = userObject.getString(KEY_USER_IDENTITY_NO);
                            userPhoto = userObject.getString(KEY_USER_PHOTO);
                            languageCode = userObject.getString(KEY_USER_LANGUAGE);
                        }
                        if(!profileJson.equalsIgnoreCase("null")) {
                            JSONArray profileArray = new JSONArray(profileJson);
                            // Profile details are parsed only when the array has exactly one
                            // entry. With several, profileType keeps its previous value and
                            // routing relies on the count alone.
                            if (profileArray.length() == 1){
                                for (int p = 0; p < profileArray.length(); p++){
                                    JSONObject profileObject = profileArray.getJSONObject(p);
                                    // Each key of the profile object is a profile type, and its
                                    // value is a JSON string with the details. If there are
                                    // several keys, the last one iterated sets profileType and
                                    // profileId.
                                    Iterator<String> iter = profileObject.keys();
                                    while (iter.hasNext()) {

                                        profileType = iter.next();
                                        String val = profileObject.getString(profileType);

                                        JSONObject jObject = new JSONObject(val);
                                        profileId = jObject.getString(KEY_PROFILE_ID);

                                        // A VISITOR profile keeps only its profileId. Company and
                                        // unit details are read for every other type, each only
                                        // when not "null".
                                        if(!profileType.equalsIgnoreCase("VISITOR")) {

                                            if (!jObject.getString(KEY_COMPANY).equalsIgnoreCase("null")) {
                                                String company = jObject.getString(KEY_COMPANY);
                                                JSONObject companyObj = new JSONObject(company);
                                                companyId = companyObj.getString(KEY_COMPANY_ID);
                                                cloudCompanyId = companyObj.getString(KEY_CLOUD_COMPANY_ID);
                                                companyType = companyObj.getString(KEY_COMPANY_TYPE);
                                                companyName = companyObj.getString(KEY_COMPANY_NAME);
                                                companyLogo = companyObj.getString(KEY_COMPANY_LOGO);
                                            }

                                            if (!jObject.getString("UNIT").equalsIgnoreCase("null")) {
                                                String unitj = jObject.getString("UNIT");
                                                JSONObject unitObj = new JSONObject(unitj);
                                                unitId = unitObj.getString(KEY_UNIT_ID);
                                                unit = unitObj.getString(KEY_UNIT);
                                                lotNo = unitObj.getString(KEY_LOT_NO);
                                            }
                                        }

                                    }

                                }

                            }

                        }
                    }

                    // Example: COUNT 1 with RESIDENT opens the residence home, and COUNT 1 with
                    // STAFF opens the committee home. COUNT 1 with VISITOR, or COUNT 0, leaves
                    // nextIntent null. COUNT 3 opens the profile chooser.
                    if(profileCount > 0){
                        if(profileCount == 1){
                            switch(profileType) {
                                case "RESIDENTOWNER":
                                case "RESIDENT":
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;
                                case "OWNER":
                                case "STAFF":
                                    nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;
                            }
                        }else{
                            Log.d(fragmentTag, "In else block");
                            // redirect to chooser page
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            // Lets the chooser activity know this fragment started it.
                            nextIntent.putExtra("FRAGMENT_FROM", fragmentTag);
                        }
                    }
                } catch(JSONException e){
                    e.printStackTrace();
                    Log.d(fragmentTag, "Fail to catch json data. ");
                }
            } else {
                // Expects an error entry when success is false; its text is shown to the user
                // later.
                errorMessage = response.get(KEY_ERROR).toString();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared first, so a new login can start even if the handling below
            // throws.
            activateTask = null;
            CommonUtilities.dismissProgressDialog();

            Log.d("EmailRegistered Success: ", success.toString());


            if (success) {
                // Only the first branch can run, because both conditions test the same action
                // string.
                if (action.equalsIgnoreCase("activateROWithExAcc")) {

                    try {
                        if (nextIntent != null) {
                            // The raw server language code is saved before the locale changes, so
                            // it is still available on later launches.
                            appPrefs.edit().putString("languageCode", languageCode).commit();

                            // Server language codes map to Java locale codes; for example "TK"
                            // becomes "tr". Any unlisted code, including an empty one, falls back
                            // to English.
                            if (languageCode.equalsIgnoreCase("EN")) {
                                changeLocale("en"); // English
                            } else if (languageCode.equalsIgnoreCase("SP")) {
                                changeLocale("es"); // Spanish
                            } else if (languageCode.equalsIgnoreCase("IN")) {
                                changeLocale("in"); // Indonesia
                            } else if (languageCode.equalsIgnoreCase("MY")) {
                                changeLocale("ms"); // Malay
                            } else if (languageCode.equalsIgnoreCase("SC")) {
                                changeLocale("zh"); // Chinese Simplify
                            } else if (languageCode.equalsIgnoreCase("TC")) {
                                changeLocale("za"); // Chinese Traditional
                            } else if (languageCode.equalsIgnoreCase("TH")) {
                                changeLocale("th"); // Thailand
                            } else if (languageCode.equalsIgnoreCase("AR")) {
                                changeLocale("ar"); // Arab
                            } else if (languageCode.equalsIgnoreCase("VI")) {
                                changeLocale("vi"); // Vietnam
                            } else if (languageCode.equalsIgnoreCase("HI")) {
                                changeLocale("hi"); // Hindi
                            } else if (languageCode.equalsIgnoreCase("TK")) {
                                changeLocale("tr"); // Turkey
                            } else if (languageCode.equalsIgnoreCase("NE")) {
                                changeLocale("ne"); // Nepali
                            } else {
                                changeLocale("en"); // English
                            }

                            CommonUtilities.moduleSettingPending = false;

                            if(profileCount > 0){
                                if(profileCount == 1){
                                    // A single profile gets the fixed access type NEIGHBOUR, with
                                    // its own company as the access company. The full session is
                                    // saved before settings are fetched, because that fetch reads
                                    // token and profileId.
                                    accessType = "NEIGHBOUR";
                                    accessCompanyId = companyId;

                                    sessionManager.saveFullSession(token, userId, companyId, cloudCompanyId, accessType, companyType, profileType, userName, userGender, userIdentityNo,
                                            companyName, accessCompanyId, companyLogo,userPhoto,profileJson,String.valueOf(profileCount),unit,unitId,profileId,lotNo);

                                    // fetch account settings
                                    fetchAccountSettings(nextIntent);
                                } else {
                                    // With several profiles, only user-level data is saved, and
                                    // the chooser opens without fetching account settings.
                                    sessionManager.saveBasicSession(token, userId, userName, userGender, userIdentityNo, userPhoto, profileJson, String.valueOf(profileCount));

                                    Log.d(fragmentTag, "Starting Activity");
                                    startActivity(nextIntent);
                                    getActivity().finish();
                                }
                            }

                        } else {
                            // A successful login with no destination, for example a single VISITOR
                            // profile, ends here with the no-neighbourhood message.
                            String msg = getResources().getString(R.string.error_no_neighbourhood_assigned);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);

                        }
                    } catch (Exception e) {
                        // Any exception during this handling is only logged, and the user stays on
                        // this screen.
                        Log.e(fragmentTag, "ERROR:Undefine user type login." + e.getMessage());
                    }

                } else if (action.equalsIgnoreCase("activateROWithExAcc")) {
                    alertDialogManager.showDialog(getActivity(),
                            getResources().getString(R.string.error_login),
                            errorMessage,
                            null
                    );
                }
            } else {
                // The error is read again from the shared response. "DB_ERROR" gets the
                // maintenance message through this class's showMessageDialog; any other error
                // shows the invalid username or password message.
                errorMessage = response.get(KEY_ERROR).toString();

                if (errorMessage.equals("DB_ERROR")) {
                    String errorMsg = "";
                    errorMsg = getResources().getString(R.string.txt_server_under_maintenance) + "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    showMessageDialog(getActivity(), errorMsg, false);
                } else {
                    String msg = getResources().getString(R.string.error_invalid_username_password);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);

                }
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors onPostExecute's cleanup, so a cancelled request neither blocks later logins
            // nor leaves the loading dialog open.
            activateTask = null;
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Updates the Resources configuration in place, so strings looked up afterwards use the new
     * locale. For example, changeLocale("ms") switches to Malay resources where the app provides
     * them.
     */
    public void changeLocale(String lang) {
        locale = new Locale(lang);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration cf = res.getConfiguration();
        cf.locale = locale;
        res.updateConfiguration(cf, dm);
    }
}
