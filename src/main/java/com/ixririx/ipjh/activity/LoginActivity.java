/*
 * Drives the sign-in screen: a front page with sign-up, guest and login-form buttons, a username
 * and password form, and a forgot-password flow guarded by a displayed verification code. A login
 * runs RequestLoginTask on a background thread, and its parsed reply fills activity fields that
 * its onPostExecute stores through SessionManager. Single-profile accounts then go through
 * GetAccountSettingTask, which saves feature settings before opening the role's home screen, while
 * multi-profile accounts go straight to a profile chooser. The three tasks share the params,
 * resultMap, jsonArray and loginSuccess fields, so each reads values left by the latest request.
 * onCreate must look up the views before L1 wires their listeners, and runtime permissions are
 * requested through D1 and onRequestPermissionsResult.
 */
package com.ixririx.ipjh.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.GuestHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.AlertDialogManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.RootDetection.OfflineVerify;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse;

import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

public class LoginActivity extends AppCompatActivity {
    /**
     * Tag for log lines; it is also written to CommonUtilities.currentTag and passed as the
     * FRAGMENT_FROM extra to the profile chooser.
     */
    private String logTag = "LoginActivity";

    /**
     * Static so F1 can return it without an instance; onCreate first sets it to this activity and
     * later overwrites it with the application context, so the latter is what F1 returns.
     */
    public static Context appContext;
    public static Context F1(){
        return appContext;
    }

    SessionManager sessionManager;
    /**
     * Filled by RequestLoginTask.doInBackground from the login reply and read in its onPostExecute
     * when saving the session; username and password instead hold the form values captured by C1.
     */
    private String userType, token, userId, userName, companyType, companyId,
            userIdentityNo, profileType, cloudCompanyId, userGender,
            selectedCompanyId, companyName, companyLogo, loadingMessage, username, password,
            userPhoto;

    private LinearLayout loginFrontLayout;
    private ImageView frontLogo;
    private Button fakeLoginButton, signupButton, guestButton;
    private RelativeLayout mainPanel;
    private TextView sitDisplay;

    private ImageButton backButton;
    private ImageView loginLogo;
    private View loginForm;
    private TextInputLayout emailLayout, passwordLayout;
    private AutoCompleteTextView emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button forgotButton;

    private LinearLayout forgotPasswordPanel, emailSentPanel;
    private ImageView forgotCloseButton, emailSentCloseButton, forgotReloadButton;
    private LinearLayout resetPasswordButtonLayout;
    private TextView emailSentContinue, forgotCodeText, errorMessageText;
    private EditText forgotEmailInput, forgotCodeInput;
    /**
     * generatedCode is the string shown in forgotCodeText; the reset handler compares the typed
     * code with that text, and enteredEmail is what gets sent to the resetPassword task.
     */
    private String generatedCode, enteredCode, enteredEmail;
    /**
     * Created in onCreate and used only by the resetPassword task, which shows it with a custom
     * layout and dismisses it when the request ends.
     */
    private ProgressDialog progressDialog;

    private SharedPreferences appPrefs;
    private Locale currentLocale;
    /**
     * Remembers the last typed username under saveLogin and username; each time C1 stores the
     * username it also removes the password key, and onCreate removes it again on restore.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginPrefsEditor;


    private AccountSettingManager accountSettingManager;

    //-- Back button pressed time --//
    private static long lastBackPressTime = 0;

    //-- web services --//
    private String loginAction = "Login2";
    private String accountSettingAction = "getAccountSetting";

    /**
     * One RequestParams object used by all three tasks; put replaces a key of the same name, and
     * keys written by an earlier request stay in place for the next one.
     */
    RequestParams params = new RequestParams();
    /**
     * resultMap, jsonArray and loginSuccess are shared the same way: whichever task ran last
     * leaves its reply here, and RequestLoginTask.onPostExecute reads resultMap again on failure.
     */
    HashMap<String, Object> resultMap;
    JSONArray jsonArray;

    boolean loginSuccess = false;
    /**
     * The unit fields default to empty strings, so a profile without a UNIT section still passes
     * empty values to saveFullSession.
     */
    private String profileJson = "", errorMessage, userJson, unitId = "", unitName = "", lotNo = "",
            userLanguage, profileId;
    /**
     * Number of profiles from the COUNT field: 1 leads to a role home screen via
     * GetAccountSettingTask, more than 1 to ChooseLoginProfileActivityNew, and 0 leaves the login
     * intent null.
     */
    private int accountCount = 0;

    /**
     * Non-null while a login request is in flight; C1 returns early in that state, and
     * onPostExecute and onCancelled set it back to null.
     */
    private LoginActivity.RequestLoginTask myLoginTask = null;

    AlertDialogManager alertDialogManager = new AlertDialogManager();

    //--Permission handle
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Per-permission flags recording that a request was already made; D1 needs them because
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the user is sent to the app settings page, so onResume rechecks the camera
     * permission on return.
     */
    private boolean returnedFromSettings = false;

    /**
     * Most recent dialog built by O1, P1 or N1; each of their OK listeners dismisses whatever this
     * field holds at the moment of the tap.
     */
    AlertDialog dialog;

    /**
     * JWS string from the last successful attestation, set back to null by the failure listener.
     */
    private String safetyNetResult;
    private final Random random = new SecureRandom();
    /**
     * Chooses the follow-up after a passing attestation: 1 shows the login form through I1, 2
     * opens sign-up through R1, and any other value is only logged.
     */
    private int requestTag;

    // SafetyNet Attestation API (Attestation result).
    private OnSuccessListener<AttestationResponse> safetyNetListener =
            new OnSuccessListener<AttestationResponse>() {
                // Runs when the attestation call succeeds: the progress dialog closes, the JWS is
                // checked by OfflineVerify, and the resulting status picks among an error dialog,
                // the requestTag action or the rooted-device dialog.
                @Override
                public void onSuccess(AttestationResponse result) {
                    CommonUtilities.dismissProgressDialog();
                    safetyNetResult = result.getJwsResult();

                    Log.d(logTag, "Success! SafetyNet result:\n"
                            + safetyNetResult + "\n");

                    //-- Validate safetynet(jsonwebsignature) --//
                    OfflineVerify api = new OfflineVerify();
                    // parseJws runs before the status is read; getVerifyStatus is then called up
                    // to twice with the same string, once per comparison.
                    api.parseJws(safetyNetResult);
                    // Status 0 shows a verification error, 1 continues with the requested action,
                    // and any other value is treated as a rooted device and handled by P1.
                    if(api.getVerifyStatus(safetyNetResult) == 0){
                        N1("Root verification error!");
                    }else if(api.getVerifyStatus(safetyNetResult) == 1){
                        if(requestTag == 1){
                            //-- Fake login --//
                            I1();
                        }else if(requestTag == 2 ){
                            //-- Signup --//
                            R1();
                        }else{
                            Log.e("LoginActivity", "requestTag error, check your requestTag value");
                        }
                    }else{
                        P1();
                    }
                }
            };

    //-- Error listener --//
    private OnFailureListener safetyNetErrorListener =
            new OnFailureListener() {
                // On failure the stored result is cleared and the message depends on the status
                // name: network_error gives a no-connection dialog, canceled shows the
                // rooted-device dialog, other API statuses show the name and message, and non-API
                // exceptions a generic error.
                @Override
                public void onFailure(Exception e) {
                    CommonUtilities.dismissProgressDialog();
                    safetyNetResult = null;
                    Log.d("LoginActivity", "SafetyNet Request failed");
                    String errorDescription = "";
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        // Matches on the status code's string name rather than its number,
                        // compared without regard to case.
                        if (CommonStatusCodes.getStatusCodeString(apiException.getStatusCode())
                                .equalsIgnoreCase("network_error")) {
                            Log.d("LoginActivity", CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ":"
                                    + apiException.getStatusCode() + ":" + apiException.getMessage());
                            e.printStackTrace();
                            errorDescription = "No Internet Connection";
                            N1(errorDescription);
                        } else if(CommonStatusCodes.getStatusCodeString(apiException.getStatusCode())
                                .equalsIgnoreCase("canceled")) {
                            P1();
                        } else{
                            errorDescription = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) +
                                    ": " + apiException.getMessage();
                            N1(errorDescription);
                        }
                    } else {
                        errorDescription = "Unknown Error!";
                        N1(errorDescription);
                    }
                }
            };

    // Called once the required permissions are granted.
    private void J1() {
    }

    /**
     * Swaps the front page for the login form panel; backButton reverses the swap.
     */
    private void I1() {
        loginFrontLayout.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the buttons of the front page, login form and forgot-password panels; it must run
     * after onCreate has looked up the views, since each listener is set on a field filled there.
     */
    private void L1() {
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPasswordPanel.setVisibility(View.VISIBLE);
                loginFrontLayout.setVisibility(View.GONE);
                mainPanel.setVisibility(View.GONE);

                // A fresh eight-character code is made each time the panel opens, so a code typed
                // for an earlier opening no longer matches.
                generatedCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(generatedCode);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // S1 runs first so a fast second tap during the three-second lock cannot open
                // sign-up twice.
                S1();
                R1();
            }
        });

        fakeLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                S1();
                // Same lock as the other front buttons, then the login form is shown.
                I1();
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                S1();
                // H1 clears the session and opens the guest home screen.
                H1();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginFrontLayout.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through C1, which validates the form and then starts the request via K1.
                C1("Login");
            }
        });

        forgotCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing returns to the login form.
                forgotPasswordPanel.setVisibility(View.GONE);
                mainPanel.setVisibility(View.VISIBLE);
            }
        });

        emailSentCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailSentPanel.setVisibility(View.GONE);
                mainPanel.setVisibility(View.VISIBLE);
            }
        });

        // Both the close icon and the continue text lead back to the login form.
        emailSentContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailSentPanel.setVisibility(View.GONE);
                mainPanel.setVisibility(View.VISIBLE);
            }
        });

        resetPasswordButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects every validation failure; focusView ends on the last failing field
                // checked, which is the email when both fields are bad.
                boolean cancel = false;
                View focusView = null;

                // Reset errors.
                errorMessageText.setVisibility(View.INVISIBLE);
                forgotEmailInput.setError(null);
                forgotCodeInput.setError(null);

                // The expected code is read from the displayed text, which each code refresh sets
                // together with generatedCode.
                String hiddenCode = forgotCodeText.getText().toString();
                enteredEmail = forgotEmailInput.getText().toString();
                enteredCode = forgotCodeInput.getText().toString();

                // Check for a valid entered code.
                if (TextUtils.isEmpty(enteredCode)) {
                    forgotCodeInput.setError(getString(R.string.error_field_required));
                    focusView = forgotCodeInput;
                    cancel = true;
                }

                // Check for a valid email address.
                if (TextUtils.isEmpty(enteredEmail)) {
                    forgotEmailInput.setError(getString(R.string.error_field_required));
                    focusView = forgotEmailInput;
                    cancel = true;
                } else if (!CommonUtilities.isValidEmail(enteredEmail)) {
                    forgotEmailInput.setError(getString(R.string.error_invalid_email));
                    focusView = forgotEmailInput;
                    cancel = true;
                }

                // With any failure no request is sent; only the focus moves to the field with the
                // error.
                if (cancel) {
                    // There was an error; don't attempt reset password and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    //*** sent email ***//
                    if(enteredCode.equals(hiddenCode)){
                        //-- Request the password reset email --//
                        if (CommonUtilities.isNetworkAvailable(LoginActivity.this)) {
                            // Network availability is checked before device compatibility; only
                            // when both pass is the reset request sent.
                            if (CommonUtilities.isDeviceCompatible()) {
                                new LoginActivity.resetPassword(enteredEmail).execute();
                                // Marks in CommonUtilities that a request has been made; the login
                                // and settings paths set it the same way.
                                CommonUtilities.isFirstRequest = Boolean.FALSE;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String error = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(LoginActivity.this, error, false);
                            }
                        } else {
                            String error = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(LoginActivity.this, error, true);
                        }
                    } else{
                        //-- Error verification code --//
                        errorMessageText.setText(getResources().getString(R.string.txt_forgot_password_code_mismatch));
                        // The comparison is exact and case-sensitive, so a code differing only in
                        // letter case fails; a wrong code shows the mismatch message, replaces the
                        // displayed code and clears the field, so each retry needs the new code.
                        errorMessageText.setVisibility(View.VISIBLE);
                        //-- Reset the verification code --//
                        generatedCode = CommonUtilities.generateRandomString(8);
                        forgotCodeText.setText(generatedCode);
                        forgotCodeInput.setText("");
                    }
                }
            }
        });

        forgotReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user ask for a new code, e.g. when the shown one is hard to read; the
                // typed field is left as is.
                generatedCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(generatedCode);
            }
        });
    }

    //-- Termination device and trigger admin password --//
    private void O1(){
        // Asks for an exit password; on a match with the system setting SECURITY_SETTINGS_PASSWORD
        // it sets sys.home_key_to_app and sys.statusbar_visibility to 0 where they are not already
        // 0, then closes the activity.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_password, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);
        ImageView imageIcon = dialogView.findViewById(R.id.img_icon);
        Button buttonOK = dialogView.findViewById(R.id.btn_ok);
        final EditText editTextInput = dialogView.findViewById(R.id.edt_input);

        // Rounded background drawables are applied only on Lollipop and later; older versions keep
        // the layout's own background, and the other dialogs here follow the same rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets the rounded dialog drawable show its corners
        // instead of a square frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = editTextInput.getText().toString();
                // The expected password comes from Settings.System; when the key is absent
                // getString returns null, equals is false and the dialog stays open.
                String adminPassword = android.provider.Settings.System.getString(getContentResolver(),
                        "SECURITY_SETTINGS_PASSWORD");

                // A mismatch changes nothing visible: the dialog stays open for another try.
                if(password.equals(adminPassword)){
                    dialog.dismiss();

                    // getInt defaults to 1 when the key is missing, so a missing key is treated as
                    // not yet 0 and is written.
                    int homeStatus = android.provider.Settings.System.getInt(getContentResolver(),"sys.home_key_to_app", 1);
                    if(homeStatus != 0){
                        android.provider.Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 0);
                    }

                    int statusBar = android.provider.Settings.System.getInt(getContentResolver(),"sys.statusbar_visibility", 1);
                    if(statusBar != 0){
                        android.provider.Settings.System.putInt(getContentResolver(), "sys.statusbar_visibility", 0);
                    }

                    finish();
                }
            }
        });
    }

    /**
     * Shows the rooted-device message in a cancelable dialog with the title hidden; it is reached
     * from both SafetyNet listeners.
     */
    private void P1() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_action_fail, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button buttonOK = dialogView.findViewById(R.id.btn_ok);
        TextView titleText = dialogView.findViewById(R.id.tv_title);
        TextView contentText = dialogView.findViewById(R.id.tv_msg);
        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        String errorMsg = getResources().getString(R.string.txt_disabled_for_rooted_device);

        titleText.setVisibility(View.GONE);

        try {
            contentText.setText(errorMsg);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Static so it works for any activity; the dialog cannot be closed by back or outside taps,
     * and OK closes it and, when isFinish is true, finishes that activity. RequestLoginTask uses
     * it with false for the maintenance message.
     */
    public static void Q1(final Activity activity, final String message, final boolean isFinish) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);
        Button buttonOK = dialogView.findViewById(R.id.btn_ok);
        TextView contentText = dialogView.findViewById(R.id.tv_msg);
        ImageView imageIcon = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageIcon.setImageResource(R.drawable.icon_alert);
            contentText.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        // A local final dialog here, unlike N1, O1 and P1, so its listener dismisses exactly this
        // dialog.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Clears any stored session before opening sign-up, so the new screen does not see a previous
     * user's data; without a network only a message is shown. This activity is not finished, so
     * back returns here.
     */
    private void R1() {
        if (CommonUtilities.isNetworkAvailable(this)) {//Validate Internet Connection
            SessionManager sm = new SessionManager(this);
            sm.clearSession();

            Intent openSignUpPage = new Intent(this, VisitorSignUpActivity.class);
            startActivity(openSignUpPage);
        } else{
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * Same steps as R1 but opens the guest home screen.
     */
    private void H1() {
        if (CommonUtilities.isNetworkAvailable(this)) {//Validate Internet Connection
            SessionManager sm = new SessionManager(this);
            sm.clearSession();

            Intent openGuestPage = new Intent(this, GuestHomeActivityBM.class);
            startActivity(openGuestPage);
        } else{
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
        }
    }

    // Disables the front page buttons for three seconds to prevent double taps.
    private void S1() {
        // Disabling all three together keeps one tap on any of them from starting a second
        // front-page action within the lock.
        fakeLoginButton.setEnabled(false);
        signupButton.setEnabled(false);
        guestButton.setEnabled(false);

        // Each call creates its own Timer, so overlapping calls each schedule a re-enable after
        // 3000 ms from their own start.
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the re-enable is posted
                // to the UI thread; touching views from another thread would throw.
                runOnUiThread(new Runnable() {
                    public void run() {
                        fakeLoginButton.setEnabled(true);
                        signupButton.setEnabled(true);
                        guestButton.setEnabled(true);
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 3000);
    }

    //-- FUNCTION FOR LOGINTASK --//
    public void C1(String feature){
        // Prevents a second login while one is still running, e.g. from a double tap on the login
        // button.
        if (myLoginTask != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        emailInput.setError(null);
        passwordInput.setError(null);

        //--feature for Login Button --//
        if(feature.equals("Login")){
            // loadingMessage is set only on the Login path; K1 passes it to the loading dialog.
            loadingMessage = getResources().getString(R.string.loading_progress);
            // Store values at the time of the login attempt.
            username = emailInput.getText().toString();
            password = passwordInput.getText().toString();

            // Check for a valid password, if the user entered one.
            if (TextUtils.isEmpty(password)) {
                // The password is checked first, so its field gets focus only when the email is
                // filled.
                passwordInput.setError(getString(R.string.txt_password_error_msg));
                focusView = passwordInput;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(username)) {
                // Checked after the password, so when both are empty the email field ends up with
                // focus.
                emailInput.setError(getString(R.string.txt_email_address_error_msg));
                focusView = emailInput;
                cancel = true;
            }
            // The username is remembered before the cancel check, so even an attempt that fails
            // validation, for example with an empty password, updates the saved username; commit
            // writes synchronously.
            loginPrefsEditor.putBoolean("saveLogin", true);
            loginPrefsEditor.putString("username", username);
            loginPrefsEditor.remove("password");
            loginPrefsEditor.commit();
        }

        // With an error the request is skipped and the focus moves to the failing field.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // For a feature other than Login nothing is read from the form, and K1 uses whatever
            // username and password the fields hold from before.
            K1();
        }
    }

    //-- FUNCTION PERMISSION --//
    public void D1() {
        // Entries 0 to 7 of permissions are checked by index and POST_NOTIFICATIONS by name; when
        // all nine are granted J1 runs and permissionPrefs is left untouched.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[1]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[2]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[3]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[4]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[5]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[6]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, permissions[7]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            // Previously Permission request was granted
            J1();

        } else {
            // shouldShowRequestPermissionRationale is false for a permission never asked and for
            // one denied with do-not-ask-again, so all false here means either a first request or
            // a permanent refusal; permissionPrefs tells the two apart below.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[1])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[2])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[3])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[4])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[5])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[6])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[7]))
            {
                // The settings route is taken only when the flags for all of entries 0 to 7 are
                // set; otherwise the permissions are requested directly.
                if(permissionPrefs.getBoolean(permissions[0],false)
                        && permissionPrefs.getBoolean(permissions[1],false)
                        && permissionPrefs.getBoolean(permissions[2],false)
                        && permissionPrefs.getBoolean(permissions[3],false)
                        && permissionPrefs.getBoolean(permissions[4],false)
                        && permissionPrefs.getBoolean(permissions[5],false)
                        && permissionPrefs.getBoolean(permissions[6],false)
                        && permissionPrefs.getBoolean(permissions[7],false)
                ){
                    // Permissions were asked before; redirect to the app settings.
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                    // A TextView serves as a custom bold title so size and padding can be set;
                    // setTextSize takes scaled pixels and setPadding plain pixels.
                    TextView tv = new TextView(this);
                    tv.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60, 50, 0, 0);

                    alertDialogBuilder.setCustomTitle(tv);
                    // Html.fromHtml renders the bold headings and line breaks in the message.
                    alertDialogBuilder.setMessage(
                            Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>" +
                                    "<b>Storage</b><br/>" +
                                    "This lets i-PjH storage and access information like photos on your phone and its SD card.<br/>" +
                                    "<b>Location</b><br/>" +
                                    "i-PjH needs access to your location to search for nearby places.<br/>" +
                                    "<b>Call</b><br/>" +
                                    "Allow i-PjH make call and get contacts.<br/>" +
                                    "<b>Calendar</b><br/>" +
                                    "Allow i-PjH to read your calendar data.")
                    );
                    alertDialogBuilder.setPositiveButton("APP SETTINGS",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // Set before leaving so onResume, on return from the settings page,
                            // rechecks the camera permission and calls J1 when it is granted.
                            returnedFromSettings = true;
                            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                            // Request code 101 lets onActivityResult recognise the return from the
                            // settings page.
                            startActivityForResult(myAppSettings, 101);
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getBaseContext(), "Permissions denied", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                } else {
                    // When the notification permission has a rationale pending, it alone is
                    // requested under code 124, which onRequestPermissionsResult does not act on;
                    // otherwise all nine go out under code 100.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 124);
                    } else {
                        ActivityCompat.requestPermissions(LoginActivity.this, permissions, 100);
                    }
                }
            }else{
                // Explain why the permissions are needed before asking again
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                TextView tv = new TextView(this);
                tv.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);

                alertDialogBuilder.setCustomTitle(tv);
                alertDialogBuilder.setMessage(
                        Html.fromHtml("Grant access for camera, location, phone, storage, and calendar.")
                );
                alertDialogBuilder.setPositiveButton("ALLOW",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(LoginActivity.this, permissions, 100);
                    }
                });
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getBaseContext(), "Permissions denied", Toast.LENGTH_SHORT).show();
                    }
                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }

            // After any path that did not find everything granted, the first permission is marked
            // as asked so later calls see a prior request; the flags for the other entries are not
            // written here.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    //-- FUNCTION VALIDATE EMAIL & FETCH INFORMATION TO ACCOUNT SETTING  --//
    public void E1( Intent startActivityIntent){
        // Runs the settings fetch only with a network and a compatible device; otherwise it closes
        // the loading dialog and shows a message, leaving the user on this screen with the session
        // RequestLoginTask already saved.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Reset the loaded flags before fetching the account setting
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isSystemRoleLoaded = false;
                // The intent built by RequestLoginTask is handed to the task, which starts it only
                // after the settings are saved.
                new GetAccountSettingTask(accountSettingAction, token, profileType, startActivityIntent, profileId).execute();
                CommonUtilities.isFirstRequest = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this,error,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this,error,false);
        }
    }

    //-- Function for get AppVersion (for login request field use) --//
    public void G1() {
        // Builds the version strings sent with the login request; e.g. versionName 2.3.1 with
        // versionCode 45 gives "v2.3.1 (Build 45)", and Android 13 at API level 33 gives osVersion
        // "13 (33)".
        PackageManager pkgManager = this.getPackageManager();
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(this.getPackageName(), 0);
            String version = pkgInfo.versionName;
            int verCode = pkgInfo.versionCode;
            appVersionInfo = "v" + version + " (Build " + verCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appVersionInfo keeps its previous value, null on the
            // first call, while osVersion is still set below.
            e.printStackTrace();
        }
        osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    //-- FUNCTION FOR CHECK LOGIN CREDENTIALS --//
    public void K1(){
        // Network availability is checked first and host reachability second; each failure closes
        // the loading dialog and shows its own message.
        if (CommonUtilities.isNetworkAvailable(this)) {//Validate Internet Connection
            if (CommonUtilities.isDeviceCompatible()) {//Validate host connection

                //Get app version (for login request field use)
                G1();

                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                CommonUtilities.showLoadingDialog(this,loadingMessage);
                // Storing the task in myLoginTask before execute makes C1 refuse a second login
                // until the task completes or is cancelled.
                myLoginTask = new LoginActivity.RequestLoginTask(loginAction,username, password, CommonUtilities.deviceModel, osVersion, appVersionInfo);
                myLoginTask.execute((Void) null);
                CommonUtilities.isFirstRequest = Boolean.FALSE;

            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this,error,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this,error,false);
        }
    }

    //--Function for set language
    public void M1(String carry) {
        // Builds a Locale from the given code and writes it into this activity's resource
        // configuration, so later getString calls return text in that language; e.g. M1("th")
        // switches the strings read afterwards.
        currentLocale = new Locale(carry);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = currentLocale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    //--Function for display error message--//
    public void N1(String errorMsg){
        // Same layout and styling as Q1 but bound to this activity and never finishing it; the
        // dialog goes into the shared dialog field, which the OK listener dismisses.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);
        Button buttonOK = dialogView.findViewById(R.id.btn_ok);
        TextView contentText = dialogView.findViewById(R.id.tv_msg);
        ImageView imageIcon = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Any failure setting the icon or text is ignored and the dialog is still shown.
        try {
            imageIcon.setImageResource(R.drawable.icon_alert);
            contentText.setText(errorMsg);
        } catch (Exception e) {

        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Filled by G1 just before each login request and passed to RequestLoginTask.
     */
    private String osVersion, appVersionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Created here and used only by the resetPassword task.
        progressDialog = new ProgressDialog(this);

        permissionPrefs = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // D1 runs before the views are looked up, which works because the permission flow uses no
        // fields from the layout.
        D1();

        appPrefs = getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        CommonUtilities.currentTag = logTag;
        // Set to this activity for now and replaced with the application context a few lines
        // below.
        appContext = this;
        accountSettingManager = new AccountSettingManager(getApplicationContext());

        CommonUtilities.setOrientationByScreenSize(this);


        //**** INITIALIZATION VIEWS ****//
        //pan the window when the keyboard opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        appContext = getApplicationContext();
        sessionManager = new SessionManager(getApplicationContext());

        //-- Front page --//
        loginFrontLayout = findViewById(R.id.linearLayoutFront);
        frontLogo = findViewById(R.id.img_front_logo);
        fakeLoginButton = findViewById(R.id.btnFakeLogin);
        signupButton = findViewById(R.id.btnSignup);
        guestButton = findViewById(R.id.btnGuest);

        //-- Login page --//
        mainPanel = findViewById(R.id.relativeLayout2);
        sitDisplay = findViewById(R.id.tv_sit_display);
        backButton = findViewById(R.id.btnBack);
        loginLogo = findViewById(R.id.img_login_logo);

        // Set up the login form.
        loginForm = findViewById(R.id.loginForm);

        // The text layouts and inputs are looked up inside loginForm, while the login button is
        // looked up in the whole activity layout.
        emailLayout = loginForm.findViewById(R.id.til_email);
        passwordLayout = loginForm.findViewById(R.id.til_password);

        emailInput = loginForm.findViewById(R.id.txt_email);
        passwordInput = loginForm.findViewById(R.id.txt_password);
        loginButton = findViewById(R.id.btnLogin);
        forgotButton = loginForm.findViewById(R.id.btnForgot);

        //-- Forgot password modals --//
        forgotPasswordPanel = findViewById(R.id.ll_forgetpassword);
        emailSentPanel = findViewById(R.id.ll_emailsent);
        forgotCloseButton = findViewById(R.id.iv_forgetpassword_close);
        emailSentCloseButton = findViewById(R.id.iv_emailsent_close);
        forgotReloadButton = findViewById(R.id.ibtn_forgot_pw_reload);
        resetPasswordButtonLayout = findViewById(R.id.ll_btnresetpassword);
        emailSentContinue = findViewById(R.id.tv_emailsent_continue);
        forgotCodeText = findViewById(R.id.tv_forgot_pw_code);
        errorMessageText = findViewById(R.id.tv_errormsg);
        forgotEmailInput = findViewById(R.id.et_forgot_pw_email);
        forgotCodeInput = findViewById(R.id.et_forgot_pw_code);

        //-- Hide keyboard on blank space --//
        setupUI(findViewById(R.id.scrollView));

        //-- Set up functionality --//
        L1();


        // Hints are upper-cased from the localized strings at start-up; a later M1 call does not
        // redo this.
        emailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());
        passwordLayout.setHint(getResources().getString(R.string.login_password).toUpperCase());


        //Restore saved login credentials
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The editor is created once here and reused by C1 for every save, so C1 must not run
        // before onCreate reaches this line.
        loginPrefsEditor = loginPrefs.edit();
        Boolean saveLogin = loginPrefs.getBoolean("saveLogin", false);
        // Only the username is restored; the password key is removed on every start where
        // saveLogin is set.
        if (saveLogin == true) {
            emailInput.setText(loginPrefs.getString("username", ""));
            loginPrefsEditor.remove("password").commit();
        }

        //-- Visible SIT or LIVE based on sit url --//
        if (CommonUtilities.serverSwitchEnabled) {
            // With the server switch on, the label shows which server the stored setting selects
            // and applies those URLs at start-up; tapping it flips the setting and the URLs
            // immediately.
            sitDisplay.setVisibility(View.VISIBLE);
            if (accountSettingManager.isLiveServer()) {
                CommonUtilities.useProductionUrls();
                sitDisplay.setText("LIVE");
            } else {
                CommonUtilities.useTestUrls();
                sitDisplay.setText("SIT");
            }

            sitDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (accountSettingManager.isLiveServer()) {
                        accountSettingManager.setLiveServer(false);
                        CommonUtilities.useTestUrls();
                        ((TextView) view).setText("SIT");
                    } else {
                        accountSettingManager.setLiveServer(true);
                        CommonUtilities.useProductionUrls();
                        ((TextView) view).setText("LIVE");
                    }
                }
            });
        } else {
            // With the switch off, the label appears only when the base URL equals the fixed
            // test-server address, and it keeps the text from the layout.
            if (CommonUtilities.baseUrl.equals("https://test.i-neighbour.com")) {
                sitDisplay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window can be passed.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 101, the return from the app settings page, is handled; the camera permission
        // alone decides whether J1 runs.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                J1();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open forgot-password or email-sent panel and returns to the login
        // form; only with neither open does the double-press exit check run.
        if(forgotPasswordPanel.getVisibility()==View.VISIBLE){
            forgotPasswordPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
        }else if(emailSentPanel.getVisibility()==View.VISIBLE){
            emailSentPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            // A second press within 2000 ms exits; e.g. presses at 10,000 and 11,500 ms exit
            // because 10,000 + 2,000 > 11,500, while a second press at 12,500 ms only shows the
            // toast again.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                // On devices whose model name is Android Handheld Terminal, leaving goes through
                // the password dialog O1 instead of closing directly.
                if (Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
                    O1();
                } else {
                    super.onBackPressed();
                    this.finish();
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
            }

            // Updated after every press, including the one that showed the toast, so the window
            // counts from the latest press.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(logTag, "onSaveInstanceState called");
    }

    @Override
    public void onResume(){
        super.onResume();

        Log.d(logTag, "onResume called");

        // Only acts after the user was sent to the settings page; the camera permission alone is
        // checked.
        if (returnedFromSettings) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                J1();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] requestedPermissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);

        switch (requestCode) {
            case 100:
                // Starts true only for a non-empty result, since an interrupted request returns
                // empty arrays; any single denial makes it false.
                boolean allowed = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //--Do nothing
                    } else {
                        allowed = false;
                        break;
                    }
                }
                if (allowed) {
                    J1();

                } else {
                    // No rationale for any of the first eight means they were refused permanently;
                    // in that case only the notification permission may be asked again, under code
                    // 124.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[0])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[1])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[2])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[3])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[4])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[5])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[6])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permissions[7]))
                    {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 124);
                        }
                    } else {
                        //At least one of the permissions was denied; explain and ask again.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                        TextView tv = new TextView(this);
                        tv.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        tv.setTextColor(getResources().getColor(R.color.common_text_color));
                        tv.setTypeface(null, Typeface.BOLD);
                        tv.setTextSize(18);
                        tv.setPadding(60, 50, 0, 0);

                        alertDialogBuilder.setCustomTitle(tv);
                        alertDialogBuilder.setMessage("Grant access for camera, location, phone, storage, and calendar.");
                        alertDialogBuilder.setPositiveButton("ALLOW", new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // ALLOW re-requests all nine permissions under code 100, so this
                                // handler runs again with the new answers.
                                ActivityCompat.requestPermissions(LoginActivity.this, LoginActivity.this.permissions, 100);
                            }
                        });

                        alertDialogBuilder.setNegativeButton("DENY", new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getBaseContext(), "Permissions denied.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();
                    }
                }
                break;
            // Results for code 124 and any other code are ignored.
            default:
                //Do nothing
        }
    }



    //**-- hide keyboard on blank space --**//
    public void setupUI(View view) {
        // Set up touch listener for ALL WIDGET EXCEPT EditText
        if (!(view instanceof EditText)) {
            // Each non-EditText view gets a touch listener, so tapping blank space or labels hides
            // the keyboard while touches inside text fields leave it open.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // hide keyboard when the email sent panel is not shown
                    if (emailSentPanel.getVisibility() == View.GONE) {
                        hideSoftKeyboard(view);
                    }
                    // Returning false leaves the touch unconsumed, so buttons and scrolling still
                    // receive it.
                    return false;
                }
            });
        }
        //-- Check if the view is layout/group, iterate to apply the code on all its children views --//
        if (view instanceof ViewGroup) {
            // Recurses through every child so the whole tree under the scroll view is covered;
            // views added after onCreate get no listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Runs the login request on a background thread and decodes the reply into LoginActivity
     * fields; onPostExecute then saves the session and chooses the next screen. Its own username
     * and password are fixed copies taken when K1 creates it.
     */
    private class RequestLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task makes its own WebService, and invokeProjectService returns the reply directly
         * inside doInBackground.
         */
        WebService webService = new WebService();
        private Intent loginIntent = null;

        private final String action, username, password, appDeviceModel, appDeviceVersion, appVersionInfo;
        RequestLoginTask(String action, String username, String password, String appDeviceModel, String appDeviceVersion, String appVersionInfo) {
            this.action = action;
            this.username = username;
            this.password = password;
            this.appDeviceModel = appDeviceModel;
            this.appDeviceVersion = appDeviceVersion;
            this.appVersionInfo = appVersionInfo;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Overwrites the shared params keys for this request; the password goes in as returned
            // by CommonUtilities.md5Hex.
            params.put("sAction",action);
            params.put("sUserName", username);
            params.put("sPassword", CommonUtilities.md5Hex(password));
            params.put("sDeviceModel",appDeviceModel);
            params.put("sDeviceVersion",appDeviceVersion);
            params.put("sAppVersion",appVersionInfo);

            resultMap = webService.invokeProjectService(params);
            // The success entry is parsed as text, so only a case-insensitive "true" counts as
            // success.
            loginSuccess = Boolean.parseBoolean(resultMap.get("success").toString());

            Log.d("RESPONSE", "success: " + loginSuccess);

            if (loginSuccess) {
                try {
                    // Each element of data overwrites the same fields, so with several elements
                    // the values of the last one are kept.
                    jsonArray = new JSONArray(resultMap.get("data").toString());
                    // loops through All data
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);

                        // getString returns the text "null" for a JSON null, so USER and PROFILE
                        // are compared with that word below before being parsed.
                        token = c.getString("TOKEN");
                        accountCount = c.getInt("COUNT");
                        userJson = c.getString("USER");
                        profileJson = c.getString("PROFILE");
                        // storing USER data into an Object
                        if(!userJson.equalsIgnoreCase("null")){
                            JSONObject userDetail = new JSONObject(userJson);
                            userId = userDetail.getString("userId");
                            userName = userDetail.getString("userName");
                            userGender = userDetail.getString("userGender");
                            userIdentityNo = userDetail.getString("userIdentityNo");
                            userPhoto = userDetail.getString("userPhoto");
                            userLanguage = userDetail.getString("userLanguage");
                        }

                        // storing PROFILE data into an Object
                        if(!profileJson.equalsIgnoreCase("null")){
                            JSONArray profileInfo = new JSONArray(profileJson);

                            // Profile details are read only when there is exactly one entry; with
                            // more, profileType and the company fields keep their earlier values
                            // and the chooser screen handles selection.
                            if(profileInfo.length()==1){
                                JSONObject obj;
                                for(int z=0; z < profileInfo.length();z++){
                                    obj = profileInfo.getJSONObject(z);

                                    Iterator objectKeys = obj.keys();
                                    while (objectKeys.hasNext()) {
                                        // Each key of the profile object is a profile type such as
                                        // OWNER or RESIDENT, mapped to JSON text with that
                                        // profile's details; with several keys the last one read
                                        // wins.
                                        profileType = (String)objectKeys.next();
                                        String profile = obj.getString(profileType);

                                        JSONObject profileDetail = new JSONObject(profile);
                                        profileId = profileDetail.getString("ProfileId");

                                        // VISITOR profiles skip the COMPANY and UNIT sections, so
                                        // company fields keep earlier values and unit fields stay
                                        // empty unless set before.
                                        if(!(profileType.equalsIgnoreCase("VISITOR"))){
                                            // storing COMPANY data into an Object
                                            if(!profileDetail.getString("COMPANY").equalsIgnoreCase("null")){
                                                String companyJson = profileDetail.getString("COMPANY");
                                                JSONObject company = new JSONObject(companyJson);
                                                companyId = company.getString("companyId");
                                                cloudCompanyId = company.getString("cloudCompanyId");
                                                companyType = company.getString("companyType");
                                                companyName = company.getString("companyName");
                                                companyLogo = company.getString("companyLogo");
                                            }
                                            // storing UNIT data into an Object
                                            if(!profileDetail.getString("UNIT").equalsIgnoreCase("null")){
                                                String unitJson = profileDetail.getString("UNIT");
                                                JSONObject unit = new JSONObject(unitJson);
                                                unitId = unit.getString("unitId");
                                                unitName = unit.getString("unit");
                                                lotNo = unit.getString("lotNo");
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    }
                    // With one account the profileType picks the home screen: OWNER, STAFF and
                    // COMMITTEE the committee home, RESIDENT and RESIDENTOWNER the residence home,
                    // SECGUARD and SECGUARDHS the security home; a type not listed leaves
                    // loginIntent null.
                    if (accountCount > 0) {
                        if (accountCount == 1) {
                            switch (profileType) {
                                case "OWNER":
                                    loginIntent = new Intent(LoginActivity.this, CommitteeHomeActivityBM.class); //this is for committee
                                    break;
                                case "STAFF":
                                    loginIntent = new Intent(LoginActivity.this, CommitteeHomeActivityBM.class); //this is for committee
                                    break;
                                case "RESIDENT":
                                    loginIntent = new Intent(LoginActivity.this, ResidenceHomeActivityBM.class); //revert to residence
                                    break;
                                case "RESIDENTOWNER":
                                    loginIntent = new Intent(LoginActivity.this, ResidenceHomeActivityBM.class); //revert to residence
                                    break;
                                case "COMMITTEE":
                                    loginIntent = new Intent(LoginActivity.this, CommitteeHomeActivityBM.class);
                                    break;
                                case "SECGUARD":
                                case "SECGUARDHS":
                                    loginIntent = new Intent(LoginActivity.this, SecurityHomeActivityBM.class);
                                    break;
                            }

                        } else {
                            // more than one profile: let the user choose
                            loginIntent = new Intent(LoginActivity.this, ChooseLoginProfileActivityNew.class);
                            // The chooser learns it was opened from this screen through the
                            // FRAGMENT_FROM extra.
                            loginIntent.putExtra("FRAGMENT_FROM",logTag);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; doInBackground still returns the server's
                    // success value, and onPostExecute works with whatever fields were filled
                    // before the error.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                // On failure the server's error code is kept for onPostExecute.
                errorMessage = resultMap.get("error").toString();
            }
            return loginSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before anything else so C1 accepts a new login once this result is handled.
            myLoginTask = null;
            CommonUtilities.dismissProgressDialog();

            if (success) {
                if (action.equalsIgnoreCase(loginAction)) {
                    try {
                        // A null loginIntent, from zero accounts or an unlisted profile type,
                        // shows the no-neighbourhood message instead.
                        if(loginIntent!=null){
                            // The raw server language code is stored before mapping; codes with no
                            // case below fall back to English, e.g. "SP" becomes locale "es" while
                            // an unlisted "FR" becomes "en".
                            appPrefs.edit().putString("languageCode",userLanguage).commit();
                            if(userLanguage.equalsIgnoreCase("EN")){
                                M1("en"); //English
                            }else if(userLanguage.equalsIgnoreCase("SP")){
                                M1("es"); //Spanish
                            }else if(userLanguage.equalsIgnoreCase("IN")){
                                M1("in"); //Indonesian
                            }else if(userLanguage.equalsIgnoreCase("MY")){
                                M1("ms"); //Malay
                            }else if(userLanguage.equalsIgnoreCase("SC")){
                                M1("zh"); //Simplified Chinese
                            }else if(userLanguage.equalsIgnoreCase("TC")){
                                M1("za"); //Traditional Chinese
                            }else if(userLanguage.equalsIgnoreCase("TH")){
                                M1("th"); //Thai
                            }else if(userLanguage.equalsIgnoreCase("AR")){
                                M1("ar"); //Arabic
                            }else if(userLanguage.equalsIgnoreCase("VI")){
                                M1("vi"); //Vietnamese
                            }else if(userLanguage.equalsIgnoreCase("HI")){
                                M1("hi"); //Hindi
                            }else if(userLanguage.equalsIgnoreCase("TK")){
                                M1("tr"); //Turkish
                            }else if(userLanguage.equalsIgnoreCase("NE")){
                                M1("ne"); //Nepali
                            }else{
                                M1("en");
                            }

                            // Marks in CommonUtilities that a user is logged in from here on.
                            CommonUtilities.loggedOut = false;

                            if (accountCount > 0) {
                                if (accountCount == 1) {
                                    // A single account stores the full session, company and unit
                                    // included, and then E1 fetches the account settings that are
                                    // saved before the home screen opens.
                                    userType = "NEIGHBOUR";
                                    selectedCompanyId = companyId;

                                    //-- Storing for dashboard use --//
                                    sessionManager.saveFullSession(token, userId, companyId,
                                            cloudCompanyId, userType, companyType,
                                            profileType, userName, userGender,
                                            userIdentityNo, companyName, selectedCompanyId,
                                            companyLogo, userPhoto, profileJson,
                                            String.valueOf(accountCount), unitName,
                                            unitId, profileId, lotNo);

                                    E1(loginIntent);

                                } else {
                                    // Several accounts store only the user part and go straight to
                                    // the chooser, skipping the settings fetch; finish removes
                                    // this screen from the back stack.
                                    sessionManager.saveBasicSession(token, userId, userName, userGender,
                                            userIdentityNo, userPhoto, profileJson,
                                            String.valueOf(accountCount));
                                    startActivity(loginIntent);
                                    finish();
                                }
                            }
                        }else{
                            String error = getResources().getString(R.string.error_no_neighbourhood_assigned);
                            CommonUtilities.showMessageDialog(LoginActivity.this,error,false);
                        }
                    } catch (Exception e) {
                        // Any exception while switching language, saving or navigating is only
                        // logged, leaving the user on this screen.
                        Log.e(logTag, "ERROR:Undefine user type login." + e.getMessage());
                    }
                } else if(action.equalsIgnoreCase(loginAction)){
                    alertDialogManager.showDialog(LoginActivity.this, getResources().getString(R.string.error_login)
                            ,errorMessage, null);
                }
            } else
            {
                // errorMessage is read again from the shared resultMap; DB_ERROR shows the
                // maintenance dialog through Q1 without finishing, and every other code shows the
                // generic invalid username or password message.
                errorMessage = resultMap.get("error").toString();

                if (errorMessage.equals("DB_ERROR")) {
                    String message = (getResources().getString(R.string.txt_server_under_maintenance) +
                            "\n" +
                            getResources().getString(R.string.txt_under_maintenance_msg));

                    LoginActivity.Q1(LoginActivity.this, message, false);
                } else {
                    String error = getResources().getString(R.string.error_invalid_username_password);
                    CommonUtilities.showMessageDialog(LoginActivity.this,error,false);
                }
            }

        }

        @Override
        protected void onCancelled() {
            // Clearing the task here as well lets a new login start after a cancel, and closes the
            // loading dialog K1 opened.
            myLoginTask = null;
            CommonUtilities.dismissProgressDialog();
        }
    }

    //**get neighbourhood feature to determine which feature is enable or not --** //
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the feature settings for the chosen profile and, on success, saves them with
         * AccountSettingManager and starts the home-screen intent prepared by RequestLoginTask.
         */
        WebService webService = new WebService();
        /**
         * Every setting starts empty, so a section the server sends as null is saved as an empty
         * string.
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "",
                epiCameraAvailable = "", ble2Available = "", block = "",
                iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "",
                bottomBanner = "", scrollerAdv = "",
                bleLiftAvailable = "", emergencyContact = "";
        private String panicEnable = "",panicLatitude = "", panicLongitude = "", panicRadius = "";
        private String systemRole = "", blockLevel = "";
        private String moduleSetting = "", defectReport = "", keyCollection = "";
        private final String action, token, type, profileId;
        private final Intent loginIntent;

        GetAccountSettingTask(String action, String token, String type, Intent startActivityIntent, String profileId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.loginIntent = startActivityIntent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // sType carries the profile type, which also decides below which role-specific
            // sections are read.
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sType", type);
            params.put("iProfileId",profileId);

            resultMap = webService.invokeProjectService(params);
            // Overwrites the shared loginSuccess; onPostExecute uses it to decide whether to save
            // and navigate.
            loginSuccess = Boolean.parseBoolean(resultMap.get("success").toString());

            Log.d("RESPONSE",String.valueOf(resultMap));

            if (loginSuccess) {
                try {
                    // The constructor receives accountSettingAction itself from E1, so this
                    // identity comparison matches the same string object.
                    if (action == accountSettingAction) {
                        jsonArray = new JSONArray(resultMap.get("data").toString());
                        // Only the first element of data is read; each section in it is either the
                        // text "null" or a JSON array whose first object holds the values.
                        JSONObject c = jsonArray.getJSONObject(0);

                        String facility = c.getString("FACILITY");
                        if(!facility.equalsIgnoreCase("null")){
                            JSONArray facilityArray = new JSONArray(facility);
                            JSONObject facilityDetail = facilityArray.getJSONObject(0);
                            facilityAvailable = facilityDetail.getString("available");
                            facilityRequireBooking = facilityDetail.getString("facilityRequireBooking");
                        }
                        String smartLock = c.getString("SMART_LOCK");
                        if(!smartLock.equalsIgnoreCase("null")){
                            JSONArray smartLockArray = new JSONArray(smartLock);
                            JSONObject smartLockDetail = smartLockArray.getJSONObject(0);
                            smartLockAvailable = smartLockDetail.getString("available");
                        }
                        String epiCamera = c.getString("EPI_CAMERA");
                        if(!epiCamera.equalsIgnoreCase("null")){
                            JSONArray epiCameraArray = new JSONArray(epiCamera);
                            JSONObject epiCameraDetail = epiCameraArray.getJSONObject(0);
                            epiCameraAvailable = epiCameraDetail.getString("available");
                        }
                        String ble2 = c.getString("BLE2");
                        if(!ble2.equalsIgnoreCase("null")){
                            JSONArray ble2Array = new JSONArray(ble2);
                            JSONObject ble2Detail = ble2Array.getJSONObject(0);
                            ble2Available = ble2Detail.getString("available");
                        }
                        String iadv = c.getString("IADV");
                        if(!iadv.equalsIgnoreCase("null")){
                            JSONArray bannerArray = new JSONArray(iadv);
                            JSONObject bannerDetail = bannerArray.getJSONObject(0);
                            iadvEnable = bannerDetail.getString("enable");
                            iadvSuspended = bannerDetail.getString("suspended");
                            // The IADV setting is itself JSON text, parsed only when not "null",
                            // to get the three advertisement placement values.
                            String banner = bannerDetail.getString("setting");

                            if(!banner.equalsIgnoreCase("null")){
                                iadvSetting = bannerDetail.getString("setting");
                                JSONObject setting = new JSONObject(iadvSetting);
                                popupFullscreen = setting.getString("popup_fullscreen");
                                bottomBanner = setting.getString("bottom_banner");
                                scrollerAdv = setting.getString("scroller_adv");
                            }

                        }
                        String bleLift = c.getString("BLE_LIFT");
                        if(!bleLift.equalsIgnoreCase("null")){
                            JSONArray bleLiftArray = new JSONArray(bleLift);
                            JSONObject bleLiftDetail = bleLiftArray.getJSONObject(0);
                            bleLiftAvailable = bleLiftDetail.getString("available");
                        }

                        //Neighbour role: emergency contact and panic setting
                        if(type.equalsIgnoreCase("RESIDENTOWNER") || type.equalsIgnoreCase("RESIDENT")){
                            // Emergency contact and panic data are read only for RESIDENT and
                            // RESIDENTOWNER; for other types they stay empty.
                            String emergencyContactDetail = c.getString("EMERGENCY_CONTACT");
                            if(!emergencyContactDetail.equalsIgnoreCase("null")){
                                emergencyContact = c.getString("EMERGENCY_CONTACT");
                            }

                            String panic = c.getString("PANIC");
                            if(!panic.equalsIgnoreCase("null")){
                                JSONArray panicArray = new JSONArray(panic);
                                JSONObject panicDetail = panicArray.getJSONObject(0);

                                panicEnable = panicDetail.getString("enablePanic");
                                panicLatitude = panicDetail.getString("latitude");
                                panicLongitude = panicDetail.getString("longitude");
                                panicRadius = panicDetail.getString("radius");
                            }
                        }

                        //Committee role: block, system role and block level
                        if(type.equalsIgnoreCase("OWNER") || type.equalsIgnoreCase("STAFF")){
                            // Block, system role and block level are read only for OWNER and
                            // STAFF.
                            String blockAssigned = c.getString("BLOCK");
                            if(!blockAssigned.equalsIgnoreCase("null")){
                                block = c.getString("BLOCK");
                            }
                            String systemRoleAssign = c.getString("SYSTEM_ROLE");
                            if(!systemRoleAssign.equalsIgnoreCase("null")){
                                systemRole = c.getString("SYSTEM_ROLE");
                                // isSystemRoleLoaded and isModuleSettingLoaded, reset by E1,
                                // become true only when the server actually sent those sections.
                                CommonUtilities.isSystemRoleLoaded = true;
                            }
                            String blockLevelAssign = c.getString("BLOCK_LEVEL");
                            if(!blockLevelAssign.equalsIgnoreCase("null")){
                                blockLevel = c.getString("BLOCK_LEVEL");
                            }
                        }

                        String moduleSettingList = c.getString("MODULE_SETTING");
                        if(!moduleSettingList.equalsIgnoreCase("null")){
                            moduleSetting = c.getString("MODULE_SETTING");
                            CommonUtilities.isModuleSettingLoaded = true;
                        }

                        String defectReportStatus = c.getString("DEFECT_REPORT");
                        if(!defectReportStatus.equalsIgnoreCase("null")){
                            defectReport = c.getString("DEFECT_REPORT");
                        }

                        String keyCollectionStatus = c.getString("KEY_COLLECTION");
                        if(!keyCollectionStatus.equalsIgnoreCase("null")){
                            keyCollection = c.getString("KEY_COLLECTION");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Both flags are set even when the request failed.
            CommonUtilities.accountSettingLoaded = true;
            CommonUtilities.isAdvertisementEnabled = true;

            // On failure nothing is saved and no screen opens; the user stays here once the
            // progress dialog closes.
            if (loginSuccess) {
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable,
                        epiCameraAvailable, ble2Available, block,
                        iadvEnable, iadvSuspended, popupFullscreen,
                        bottomBanner, scrollerAdv, bleLiftAvailable, emergencyContact, panicEnable,
                        panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel,
                        moduleSetting, defectReport, keyCollection);
                // finish removes the login screen, so back from the home screen does not return to
                // it.
                startActivity(loginIntent);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class resetPassword extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the reset request for the entered email and switches to the email-sent panel when
         * the server reports success.
         */
        WebService webService = new WebService();
        private final String email;

        resetPassword(String email) {
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            params.put("sAction","resetPassword");
            params.put("sEmail", email);

            resultMap = webService.invokeProjectService(params);
            // Shares loginSuccess with the login tasks; onPostExecute reads it right after this.
            loginSuccess = Boolean.parseBoolean(resultMap.get("success").toString());
            Log.d("RESPONSE",String.valueOf(resultMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Success shows the email-sent panel and clears the email; failure shows the
            // incorrect-email message and a new code, so the user must read and type the code
            // again.
            if (loginSuccess) {
                forgotPasswordPanel.setVisibility(View.GONE);
                emailSentPanel.setVisibility(View.VISIBLE);
                forgotEmailInput.setText("");
            } else {
                errorMessageText.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.txt_incorrect_email_address));
                //-- Reset the verification code --//
                generatedCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(generatedCode);
            }
            // The typed code is cleared in both cases.
            forgotCodeInput.setText("");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot leave the panel while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            // Called after show because the dialog installs its own layout when first created,
            // which would replace content set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }
}
