/*
 * Runs a visitor sign-up screen that collects name, email, mobile number with a country code,
 * gender, password and two consent flags. It checks them locally in a fixed order, then posts the
 * email to a web service on a background task. A success dialog then offers to pass every
 * collected value in a Bundle to MyProfileForVisitorSignUpFragment, and an error dialog is shown
 * otherwise. Instance fields carry state between steps: the Next handler writes the input
 * snapshot, and the task writes success and response for onPostExecute to read. onCreateView must
 * call initViews before setListeners, because the listeners use the views that initViews looks up.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class VisitorSignUpAsMemberFragment extends Fragment {

    private TextView fragmentNameText;
    private ImageButton backButton, helpButton;
    private Spinner genderSpinner;
    /**
     * Holds three entries, and index 0 is a placeholder, so spinner position 0 means no gender has
     * been chosen.
     */
    private String[] genderOptions;
    private Button nextButton;
    private EditText emailField, nameField, passwordField, confirmPasswordField, mobileField;
    private LinearLayout visitorLayout;
    private ScrollView scrollView;
    private CheckBox termsCheckBox, updateCheckBox;
    /**
     * A snapshot taken on each Next click; mobile gets the country code prefix added later in that
     * same handler.
     */
    private String name, email, mobile, gender, password, confirmPassword;
    /**
     * Sent as the sAction parameter of the email check.
     */
    private String actionName = "validateEmail";
    /**
     * Shared by all three dialog builders, and each call overwrites it. The OK handlers read this
     * field when clicked, so they dismiss whichever dialog was assigned last.
     */
    private AlertDialog dialog;

    /**
     * One parameter set per fragment instance, and each ValidateEmailTask writes the same two keys
     * into it again.
     */
    RequestParams request = new RequestParams();
    SessionManager sessionManager;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute. It stays null until the first task runs.
     */
    Boolean success;
    HashMap<String, Object> response;

    private CountryCodePicker countryCodePicker;

    /**
     * The consent flags hold "Y" or "N" and follow the two checkboses; companyId comes from the
     * session and fromFragment from the arguments.
     */
    private String policyAccepted = "N", updateAccepted = "N", companyId = "", fromFragment = "";

    /**
     * Builds the terms reminder from the shared common dialog layout, with an alert icon and the
     * terms text. The back key cannot cancel it, but a touch outside it can, which differs from
     * the other two dialogs.
     */
    private void showTermsDialog() {
        // Create an alert builder
        LayoutInflater factory = LayoutInflater.from(VisitorSignUpAsMemberFragment.this.getActivity());
        final View view = factory.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSignUpAsMemberFragment.this.getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button buttonOK  = (Button) view.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageview = (ImageView) view.findViewById(R.id.img_icon);

        // for android api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rounded dialog and button backgrounds are applied only on API 21 and above; older
            // devices keep the layout's defaults.
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }
        
        // If setting a resource fails, the error is logged and the dialog still shows whatever the
        // layout already has.
        try {
            imageview.setImageResource(R.drawable.icon_alert);
            textViewMessage.setText(getResources().getString(R.string.txt_term_service));
        } catch (Exception e) {
            Log.e("VisitorSignUpAsMemberFragment", "" + e.getMessage());
        }

        // create the dialog
        dialog = builder.create();

        // The window background is made transparent so the layout's own background drawable sets
        // the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        // Called after show(), so a touch outside the dialog closes it even though the builder set
        // it non-cancelable.
        dialog.setCanceledOnTouchOutside(true);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * type is matched without regard to case, "help" giving password guidance and "error" giving
     * the email error text. Any other value leaves the layout's default text and icon.
     */
    private void showMessageDialog(String type) {
        // Create an alert builder
        LayoutInflater factory = LayoutInflater.from(VisitorSignUpAsMemberFragment.this.getActivity());
        final View view = factory.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSignUpAsMemberFragment.this.getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button buttonOK  = (Button) view.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageview = (ImageView) view.findViewById(R.id.img_icon);

        // for android api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (type.equalsIgnoreCase("help")) {
                textViewMessage.setText(getResources().getString(R.string.txt_password_guidance));
                imageview.setImageResource(R.drawable.ic_question);

            } else if (type.equalsIgnoreCase("error")) {
                textViewMessage.setText(getResources().getString(R.string.txt_email_error));
                imageview.setImageResource(R.drawable.icn_error);
            }
        } catch (Exception e) {
            Log.e("VisitorSignUpAsMemberFragment", "" + e.getMessage());
        }

        // create the dialog
        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown after the server accepts the email; the left button only closes the dialog and the
     * right one moves on to the profile step.
     */
    private void showSuccessDialog() {
        // Create an alert builder
        LayoutInflater factory = LayoutInflater.from(VisitorSignUpAsMemberFragment.this.getActivity());
        final View view = factory.inflate(R.layout.dialog_success_add_neighbourhood, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSignUpAsMemberFragment.this.getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button buttonOK  = (Button) view.findViewById(R.id.btn_ok);
        Button buttonAddNew  = (Button) view.findViewById(R.id.btn_add_new);
        TextView textViewMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageview = (ImageView) view.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        // for android api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button_left);
            buttonAddNew.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            textViewMessage.setText(Html.fromHtml(getResources().getString(R.string.txt_valid_email_proceed) + "<br/><br/> <b>" + email + "</b>"));
            imageview.setImageResource(R.drawable.icn_email_yellow);
            buttonOK.setText(getResources().getString(R.string.txt_action_back));
            buttonAddNew.setText(getResources().getString(R.string.txt_proceed));
        } catch (Exception e) {
            Log.e("VisitorSignUpAsMemberFragment", "" + e.getMessage());
        }

        // create the dialog
        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Proceed copies the snapshot fields, which were set by the last Next click, into the next
        // fragment's arguments.
        buttonAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment myProfileForVisitorSignUpFragment = new MyProfileForVisitorSignUpFragment();
                FragmentManager fragmentManager = VisitorSignUpAsMemberFragment.this.getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("Name", name);
                bundle.putString("Email", email);
                bundle.putString("Mobile", mobile);
                // Holds "M" or "F" from the spinner listener; the Next handler only starts the
                // task when a real gender position is selected.
                bundle.putString("Sex", gender);
                bundle.putString("Password", password);
                bundle.putString("Policy", policyAccepted);
                bundle.putString("Update", updateAccepted);
                myProfileForVisitorSignUpFragment.setArguments(bundle);
                // Hides this fragment instead of replacing it, so its views and typed values are
                // still there when the back stack entry is popped.
                fragmentManager.beginTransaction().hide(VisitorSignUpAsMemberFragment.this)
                        .add(R.id.frame_container, myProfileForVisitorSignUpFragment)
                        .addToBackStack("VisitorSignUpAsMemberFragment")
                        .commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // When a user is logged in, requireLogin is called first and the company id is then read
        // from the "companyid" key of the user details map.
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            companyId = sessionManager.getUserDetails().get("companyid");
        }

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Without arguments, fromFragment keeps its empty default, so the back button pops the
            // back stack instead of finishing the activity.
            fromFragment = bundle.getString("FRAGMENT_FROM");

            Log.d("VisitorSignUpAsMemberFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The container is passed only for layout parameters; the fragment manager attaches the
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_visitor_signup_member, container, false);

        // Our InitView
        initViews(rootView);
        // Our ClickListener
        setListeners();

        return rootView;
    }

    /**
     * Looks up every view that setListeners and the Next handler use, so it has to run before
     * setListeners.
     */
    public void initViews (View rootView){
        // Fragment Name
        fragmentNameText = (TextView) rootView.findViewById(R.id.tv_sn_fragment_name);

        // ImageButton
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        helpButton = (ImageButton) rootView.findViewById(R.id.img_help);

        // Spinner
        genderSpinner = (Spinner) rootView.findViewById(R.id.spin_gender);

        // Button
        nextButton = (Button) rootView.findViewById(R.id.btn_next);

        // EditText
        emailField = (EditText) rootView.findViewById(R.id.edt_email);
        nameField = (EditText) rootView.findViewById(R.id.edt_name);
        passwordField = (EditText) rootView.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.edt_confirm_password);
        mobileField = (EditText) rootView.findViewById(R.id.edt_mobile);

        // LinearLayout
        visitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitor);

        // ScrollView
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_visitor_signup);

        // CountryCodePicker
        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);

        // Checkbox
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.cb_term_service);
        updateCheckBox = (CheckBox) rootView.findViewById(R.id.cb_receive_update);

        fragmentNameText.setText(getResources().getString(R.string.txt_visitor_signup));
        // Starts the password hidden; the eye toggle compares against this exact combined type to
        // decide which way to switch.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setupGenderSpinner();
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setListeners(){

        // Touches on the background hide the keyboard if the container has focus. Returning false
        // lets the touch still reach scrolling and child views.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus, so moving to the spinner or a
        // checkbox leaves no keyboard open.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        // Acts only on finger-up over the right-hand compound drawable, which is index 2 of
        // getCompoundDrawables. If the field's right edge is 1000 and the icon is 60 wide, touches
        // at raw x 940 or more toggle visibility. It always returns false, so the EditText still
        // handles the touch for cursor placement.
        passwordField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // touch on the right compound drawable (eye icon)
                    if(event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width())) {

                        // Hidden switches to a plain visible-password type, visible switches back
                        // to the combined hidden type, and the confirm field follows the password
                        // field. Any other type is left unchanged.
                        if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                            // Set Password Visible
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);

                        } else if (passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                            // Set Password Hidden
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);

                        } else {

                            return false;
                        }
                    }
                }

                return false;
            }
        });

        // Updates the check icon on the confirm field as the password changes. It turns green only
        // when both texts are equal and the confirm text is non-empty, which also means the
        // password is non-empty; otherwise it is gray.
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Clears the compound drawables first so one icon replaces the other rather than
                // building up.
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals("")) {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);

                } else {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }
        });

        // Mirrors the password watcher from the confirm side. For example, "abc12345" in both
        // fields gives green, and a single differing character gives gray.
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals("")) {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);

                } else {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }
        });

        // When opened from the activity named "IAmVisitorSignUpActivity" (any case), back closes
        // the whole activity; otherwise it returns to the previous fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fromFragment.equalsIgnoreCase("IAmVisitorSignUpActivity")) {

                    getActivity().finish();

                } else {

                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMessageDialog("help");
            }
        });

        // Keeps policyAccepted in step with the terms box; the Next handler blocks submission
        // while it is "N".
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    policyAccepted = "Y";
                }else {
                    policyAccepted = "N";
                }
            }
        });

        // Records the opt-in for updates as "Y" or "N"; this is only passed on and does not gate
        // submission.
        updateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    updateAccepted = "Y";
                }else {
                    updateAccepted = "N";
                }
            }
        });

        // Clears old errors, reads every field and then checks them. At most one problem is
        // reported per click.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                nameField.setError(null);
                emailField.setError(null);
                mobileField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);

                // Store values at the time of the email validation.
                name = nameField.getText().toString();
                email = emailField.getText().toString();
                mobile = mobileField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                // Position 0 is the hidden "please select" entry.
                int selected = genderSpinner.getSelectedItemPosition();

                // cancel marks a field error shown with setError. scrollFocus marks the missing
                // gender case, which has no error text and uses a toast instead.
                boolean cancel = false;
                View focusView = null;
                boolean scrollFocus = false;

                // Validate the fields in order, stopping at the first problem.
                if (TextUtils.isEmpty(name)) {
                    nameField.setError(getString(R.string.error_field_required));
                    focusView = nameField;
                    cancel = true;

                } else if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    focusView = emailField;
                    cancel = true;

                } else if (TextUtils.isEmpty(mobile)) {
                    mobileField.setError(getString(R.string.error_field_required));
                    focusView = mobileField;
                    cancel = true;

                } else if (selected == 0) {
                    focusView = genderSpinner;
                    scrollFocus = true;

                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;

                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;

                } else if (!CommonUtilities.isValidEmail(email)) {
                    emailField.setError(getString(R.string.error_invalid_email));
                    focusView = emailField;
                    cancel = true;

                } else if (!password.equals(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.txt_password_not_match));
                    focusView = confirmPasswordField;
                    cancel = true;

                } else if (!CommonUtilities.isValidPassword(password) || password.length() < 8) {
                    confirmPasswordField.setError(getString(R.string.txt_password_requirement));
                    focusView = confirmPasswordField;
                    cancel = true;

                } else if (policyAccepted.equalsIgnoreCase("N")) { // Privacy Policy
                    // Show dialog box and display agree to T&C
                    showTermsDialog();
                    focusView = termsCheckBox;
                    cancel = true;
                }

                // Adds the country code even when a check failed. mobile is read again from the
                // field on every click, so the prefix is never added twice. For example, a code of
                // "+1" and a field value of "5551234" give "+15551234".
                if (!TextUtils.isEmpty(mobile)) {
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("VisitorSignUpAsMemberFragment", "cc: " + cc);
                    mobile = cc + mobile;
                }

                // The request is sent only when no field error was found and a gender is chosen,
                // and only after the network and device checks pass.
                if (!cancel && !scrollFocus) {

                    // Check Internet Connection
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        // The task gets only the action and email; the other snapshot fields wait
                        // for the success dialog's proceed button.
                        if (CommonUtilities.isDeviceCompatible() != false) {
                            new ValidateEmailTask(actionName, email).execute();
                            CommonUtilities.pendingLogout = false;
                        } else {
                            // Any progress dialog still open is dismissed before the message
                            // dialog is shown.
                            CommonUtilities.dismissProgressDialog();
                            String msg = VisitorSignUpAsMemberFragment.this.getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = VisitorSignUpAsMemberFragment.this.getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }

                } else if (cancel) {

                    // There was an error; don't validate the email and add focus to the field with an error.
                    focusView.requestFocus();

                } else if (scrollFocus) {
                    // focus the gender spinner
                    focusView.requestFocusFromTouch();

                    // For a missing gender, the spinner receives focus through
                    // requestFocusFromTouch and a short toast asks for the required data.
                    Toast.makeText(getActivity(), VisitorSignUpAsMemberFragment.this.getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //////////////////////////////////////////////////////////// AsyncTask To Validate Email ///////////////////////////////////////////////////////
    private class ValidateEmailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task gets its own WebService, but it writes its result into the fragment's shared
         * request, response and success fields.
         */
        WebService webService = new WebService();
        private final String action, email;

        /**
         * The email is captured at construction, so later edits to the field do not change what
         * this task sends.
         */
        ValidateEmailTask(String action, String email) {
            this.action = action;
            this.email = email;
        }

        /**
         * Runs off the UI thread and touches no views. The outcome is handed to onPostExecute
         * through the success field.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Request Parameter & Web Service Connection Request Parameter
            request.put("sAction", action);
            request.put("sEmail", email);

            // Invoke the project service and get the response map
            response = webService.invokeProjectService(request);
            // Result Message - success or failed message
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("VisitorSignUpAsMemberFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Opens the loading dialog on the UI thread before the request starts; onPostExecute
         * closes it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
        /**
         * Closes the loading dialog first, then shows the success dialog when the server accepted
         * the email and the email-error dialog otherwise.
         */
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success) {
                showSuccessDialog();
            } else {
                showMessageDialog("error");
            }
        }
    }

    /**
     * Fills the three options and attaches both the selection listener and the adapter to the
     * spinner.
     */
    public void setupGenderSpinner() {
        // Spinner gender list
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);


        // Spinner
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 has no case, so picking the placeholder keeps whatever gender was set
                // before; the Next handler still rejects position 0 on its own.
                switch (position) {
                    case 1:
                        gender = "M";
                        break;
                    case 2:
                        gender = "F";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The closed spinner uses spinner_with_front_change, so the placeholder text shows there
        // while no gender is chosen.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The placeholder is replaced in the dropdown by a zero-height, GONE view, so it
                // cannot be picked from the list.
                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {

                    // Passing null instead of convertView makes the row inflate fresh, so a
                    // recycled bare placeholder view is never reused for a real option.
                    mView = super.getDropDownView(position, null, parent);
                }
                // Turns off the vertical scrollbar on the dropdown list every time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        // Dropdown rows use the platform's simple item layout, which differs from the closed
        // spinner's layout.
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
    }
}
