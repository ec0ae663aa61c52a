package com.ixririx.ipjh.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * The forgot-password screen that the pre-registration login dialog opens; it works as
 * LoginActivity's forgot-password panel does: the user types the e-mail address and the shown
 * 8-character code, and on a match resetPassword asks the server to mail a new password. Closing
 * either panel returns to the screen that opened this one.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private String logTag = "ForgotPasswordActivity";
    private String generatedCode;

    private LinearLayout forgotPasswordPanel, emailSentPanel;
    private TextView forgotCodeText, errorMessageText;
    private EditText forgotEmailInput, forgotCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        CommonUtilities.setOrientationByScreenSize(this);

        forgotPasswordPanel = findViewById(R.id.ll_forgetpassword);
        emailSentPanel = findViewById(R.id.ll_emailsent);
        forgotCodeText = findViewById(R.id.tv_forgot_pw_code);
        errorMessageText = findViewById(R.id.tv_errormsg);
        forgotEmailInput = findViewById(R.id.et_forgot_pw_email);
        forgotCodeInput = findViewById(R.id.et_forgot_pw_code);
        forgotEmailInput.setHint(getResources().getString(R.string.txt_email));
        TextView emailSentContinue = findViewById(R.id.tv_emailsent_continue);
        emailSentContinue.setText(getResources().getString(R.string.txt_continue));

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        findViewById(R.id.iv_forgetpassword_close).setOnClickListener(close);
        findViewById(R.id.iv_emailsent_close).setOnClickListener(close);
        emailSentContinue.setOnClickListener(close);

        findViewById(R.id.ibtn_forgot_pw_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCode();
            }
        });

        findViewById(R.id.ll_btnresetpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        resetCode();
    }

    private void resetCode() {
        generatedCode = CommonUtilities.generateRandomString(8);
        forgotCodeText.setText(generatedCode);
        forgotCodeInput.setText("");
    }

    private void submit() {
        View focusView = null;

        errorMessageText.setVisibility(View.INVISIBLE);
        forgotEmailInput.setError(null);
        forgotCodeInput.setError(null);

        String enteredEmail = forgotEmailInput.getText().toString();
        String enteredCode = forgotCodeInput.getText().toString();

        if (TextUtils.isEmpty(enteredCode)) {
            forgotCodeInput.setError(getString(R.string.error_field_required));
            focusView = forgotCodeInput;
        }

        if (TextUtils.isEmpty(enteredEmail)) {
            forgotEmailInput.setError(getString(R.string.error_field_required));
            focusView = forgotEmailInput;
        } else if (!CommonUtilities.isValidEmail(enteredEmail)) {
            forgotEmailInput.setError(getString(R.string.error_invalid_email));
            focusView = forgotEmailInput;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else if (!enteredCode.equals(generatedCode)) {
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.txt_forgot_password_code_mismatch));
            resetCode();
        } else if (!CommonUtilities.isNetworkAvailable(this)) {
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
        } else {
            new ResetPasswordTask(enteredEmail).execute();
        }
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String email;

        ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(ForgotPasswordActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "resetPassword");
            params.put("sEmail", email);

            HashMap<String, Object> resultMap = webService.invokeProjectService(params);
            Log.d("RESPONSE", String.valueOf(resultMap));
            return Boolean.parseBoolean(String.valueOf(resultMap.get("success")));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                forgotPasswordPanel.setVisibility(View.GONE);
                emailSentPanel.setVisibility(View.VISIBLE);
                forgotEmailInput.setText("");
                forgotCodeInput.setText("");
            } else {
                errorMessageText.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.txt_incorrect_email_address));
                resetCode();
            }
        }
    }
}
