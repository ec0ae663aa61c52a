/*
 * Hosts a sign-up form that lets a visitor register as master admin of a neighbourhood, choosing
 * one of two server actions depending on which screen opened it. Arguments read in onCreate decide
 * how bindViews prefills the neighbourhood name and which background task the submit handler
 * starts. The submit handler validates the inputs in a fixed order, hashes the password and runs
 * either VisitorSignUpTask or VisitorSignUpAddedTask. Each task writes the response, success flag
 * and error text into shared fields, and then either shows the success layout or routes the error
 * to a field or a dialog.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.loopj.android.http.RequestParams;

public class VisitorSignUpAsMasterAdminFragment extends Fragment {
    private static final String TAG = "VisitorSignUpAsMasterAdminFragment";
    private int visitCompanyId;
    /**
     * fragmentFrom is set in onCreate and read later by bindViews and the submit handler. When no
     * arguments are given it stays empty, so the name field is not prefilled and the submit
     * handler starts neither task.
     */
    private String companyId = "", fragmentFrom = "", visitCompanyName = "", searchInput, fragmentBefore ="";
    /**
     * response, success and errorMessage are written by a task's doInBackground and read by its
     * onPostExecute. AsyncTask runs onPostExecute on the UI thread after the background work has
     * finished.
     */
    HashMap<String, Object> response;
    Boolean success;
    private RelativeLayout successLayout;
    private LinearLayout visitorLayout;
    private ScrollView scrollView;
    String errorMessage;
    SessionManager sessionManager;
    private AlertDialog alertDialog;
    private TextView titleText;
    private ImageButton navigateBackButton, infoButton, helpButton;
    private SearchableSpinner countrySpinner;
    private Button submitButton, cancelButton;
    private EditText emailField, confirmEmailField, passwordField, confirmPasswordField, neighbourhoodNameField;
    private String email, confirmEmail, password, confirmPassword, country, neighbourhoodName;
    /**
     * These two strings are sent as the sAction parameter and pick the server operation. The first
     * is for a new neighbourhood, the second for an existing one identified by company id.
     */
    private String signUpAction = "signupNeighbourhood";
    private String signUpAddedAction = "signupAddedNeighbourhood";
    /**
     * A single RequestParams instance is shared by both tasks. Each put overwrites the value under
     * the same key, and keys set by one task stay in the map if the other task runs later.
     */
    RequestParams requestParams = new RequestParams();
    private String[] countryArray = null;


    /**
     * Runs before onCreateView, so fragmentFrom and the prefill values are ready when bindViews
     * reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        if(sessionManager.isLoggedIn()){
            sessionManager.requireLogin();
            companyId = sessionManager.getUserDetails().get("companyid");
        }

        Bundle bundle = getArguments();
        if(bundle!=null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            if(fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")){
                // VISIT_COMPANY_ID arrives as a string and is parsed to an int here. A non-numeric
                // value throws NumberFormatException.
                visitCompanyId = Integer.parseInt(bundle.getString("VISIT_COMPANY_ID"));
                visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
            }
            if(fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")){
                searchInput = bundle.getString("input_search");
                fragmentBefore = bundle.getString("fragment_before");
            }
        }

        Log.d(TAG, "bundle: "+bundle);
    }

    /**
     * Inflation, view binding and then listener wiring, in that order: setListeners dereferences
     * the fields that bindViews assigns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visitor_neighbourhood_signup, container, false);
        bindViews(rootView);
        setListeners();
        return rootView;
    }

    /**
     * Also prepares the initial screen state. The form scroll view is shown and the success layout
     * hidden, and the country spinner is filled from the local database.
     */
    public void bindViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.tv_sn_fragment_name);
        navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        infoButton = (ImageButton) rootView.findViewById(R.id.img_info);
        helpButton = (ImageButton) rootView.findViewById(R.id.img_help);
        countrySpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_country);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        cancelButton = (Button) rootView.findViewById(R.id.btn_back);
        emailField = (EditText) rootView.findViewById(R.id.edt_login_email);
        confirmEmailField = (EditText) rootView.findViewById(R.id.edt_confirm_email);
        passwordField = (EditText) rootView.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.edt_confirm_password);
        neighbourhoodNameField = (EditText) rootView.findViewById(R.id.edt_neighbourhood_name);
        successLayout = (RelativeLayout) rootView.findViewById(R.id.rl_signup_success);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_nb_signup);
        visitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitor);

        titleText.setText(getResources().getString(R.string.txt_neighbourhood_signup));
        successLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // When the neighbourhood already exists, its name is shown read-only, since the added-task
        // request carries only the company id. When coming from search, the typed query prefills
        // the name and stays editable.
        if(fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")){
            neighbourhoodNameField.setText(visitCompanyName);
            neighbourhoodNameField.setEnabled(false);
        }else if(fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")){
            neighbourhoodNameField.setText(searchInput);
            neighbourhoodNameField.setEnabled(true);
        }


        //hide password
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        setupCountrySpinner();
    }

    /**
     * Takes the window token from whichever view is passed, so any view attached to the window can
     * be used to close the soft keyboard.
     */
    public void hideKeyboard(View v){
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    public void setListeners() {
        // Both container touch listeners return false, so the touch still goes on to normal
        // scrolling and clicks after the keyboard is hidden.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        // Each text field hides the keyboard as soon as it loses focus.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        confirmEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        neighbourhoodNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Toggles password visibility when the touch is released over the right-hand compound
        // drawable of the password field. The confirm field follows the same mode.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 is the right-hand eye icon.
                final int DRAWABLE_RIGHT = 2;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area is measured back from the field's right edge by the icon width.
                    // For example, a field ending at x=1000 with a 60px icon counts any release at
                    // raw x of 940 or more.
                    if(event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Only the two exact input-type values set here are toggled. Any other
                        // input type leaves the field unchanged.
                        if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icn_openeye,0);
                        } else if( passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icn_closeeye,0);
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        });

        // Keeps the match indicator up to date from either side. Both watchers change only the
        // confirm field's right-hand icon, green when the two texts are equal and non-empty and
        // gray otherwise.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // For example, "abc" against an empty confirm field gives gray, and "abc" against
                // "abc" gives green.
                if(s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }else{
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if(s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }else{
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Pops the most recent back-stack entry, which returns to the screen that added this
        // fragment.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = null;
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog("info", "");
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog("help", "");
            }
        });

        // Validation stops at the first failing check, so only one field gets an error per press.
        // For example, an empty email with mismatched passwords reports just the email.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //reset errors
                emailField.setError(null);
                confirmEmailField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);
                neighbourhoodNameField.setError(null);

                // The input values are copied into fields so the task constructors below receive
                // the values as they were at the moment of the press.
                email = emailField.getText().toString();
                confirmEmail = confirmEmailField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                neighbourhoodName = neighbourhoodNameField.getText().toString();
                // Reads the display name of the selected spinner item. This name, not a country
                // code, is what gets sent to the server.
                country = countrySpinner.getSelectedItem().toString();
                Log.d(TAG, "country: "+country);

                // cancel marks a field error that just needs focus. focusView is the view that
                // receives that focus.
                boolean cancel = false;
                View focusView = null;
                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    focusView = emailField;
                    cancel = true;
                }else if(TextUtils.isEmpty(confirmEmail)){
                    confirmEmailField.setError(getString(R.string.error_field_required));
                    focusView = confirmEmailField;
                    cancel = true;
                }else if(TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                }
                else if(TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                }else if(country == ""){
                    focusView = countrySpinner;
                    cancel = false;
                }else if(TextUtils.isEmpty(neighbourhoodName)){
                    neighbourhoodNameField.setError(getString(R.string.error_field_required));
                    focusView = neighbourhoodNameField;
                    cancel = true;
                }
                else if (!CommonUtilities.isValidEmail(email)){
                    emailField.setError(getString(R.string.error_invalid_email));
                    focusView = emailField;
                    cancel = true;
                }else if(!CommonUtilities.isValidEmail(confirmEmail)){
                    confirmEmailField.setError(getString(R.string.error_invalid_email));
                    focusView = confirmEmailField;
                    cancel = true;
                }else if(!email.equals(confirmEmail)){
                    confirmEmailField.setError(getString(R.string.error_email_no_match));
                    focusView = confirmEmailField;
                    cancel = true;
                }else if(!password.equals(confirmPassword)){
                    confirmPasswordField.setError(getString(R.string.txt_password_not_match));
                    focusView = confirmPasswordField;
                    cancel = true;
                }
                else if(!CommonUtilities.isValidPassword(password) || password.length() < 8){
                    confirmPasswordField.setError(getString(R.string.txt_password_requirement));
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                }else if(country == "") {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }else {
                    
                    // The request carries this hex MD5 digest. The plain password text is never
                    // put into the request params.
                    final String hashedPassword = CommonUtilities.md5Hex(password);
                    
                    // The launching screen decides the request. From search, a new neighbourhood
                    // is created with its name and country; from the not-ready screen, the visitor
                    // is added to the existing company id. Any other origin starts no request.
                    if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                        boolean connected = CommonUtilities.isNetworkAvailable(getActivity());
                        if(!connected){
                            CommonUtilities.dismissProgressDialog();
                            final String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }else{
                            if(CommonUtilities.isDeviceCompatible()) {
                                // Launching the task triggers onPreExecute, which shows the
                                // loading dialog. Its onPostExecute dismisses that dialog.
                                new VisitorSignUpTask(signUpAction, email, hashedPassword, neighbourhoodName, country).execute();
                                // Clears the shared request flag in CommonUtilities immediately
                                // after the task is started.
                                CommonUtilities.isRequestAllowed = Boolean.FALSE;
                            }else{
                                CommonUtilities.dismissProgressDialog();
                                final String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            }
                        }
                    }else if(fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")){

                        boolean connected = CommonUtilities.isNetworkAvailable(getActivity());
                        if(!connected){
                            CommonUtilities.dismissProgressDialog();
                            final String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }else{
                            if(CommonUtilities.isDeviceCompatible()) {
                                // Only the action, company id, email and hashed password are sent.
                                // The name and country fields are not part of this request.
                                new VisitorSignUpAddedTask(signUpAddedAction, visitCompanyId, email, hashedPassword).execute();
                                CommonUtilities.isRequestAllowed = Boolean.FALSE;
                            }else{
                                CommonUtilities.dismissProgressDialog();
                                final String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                            }
                        }
                    }
                }
            }
        });

        // Adds a new search screen on top of this one rather than replacing it. This fragment is
        // hidden, not removed, so pressing back brings it back with the entered values still in
        // place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                fragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorSignUpAsMasterAdminFragment");
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .hide(VisitorSignUpAsMasterAdminFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("VisitorSignUpAsMasterAdminFragment")
                        .commit();

            }
        });
    }


    /**
     * Builds the list of country names for the spinner. A default name sits at index 0, followed
     * by each name from the local database, with later duplicates removed.
     */
    public void setupCountrySpinner(){

        DatabaseHandler db = new DatabaseHandler(getActivity());
        // Opens the local database helper on every call and reads every stored country.
        List<Country> mCountryList = db.getCountries();


        //copy everything from mCountryList, and clean that up
        List<String> mcountryLists = new ArrayList<String>();
        // The default entry is added first, so the adapter starts on it. The drop-down hides
        // position 0, so it can only be the initial selection, never a picked item.
        String defaultCountry = "Malaysia";
        mcountryLists.add(defaultCountry);

        String countryCode, countryName;
        // The code value is read, but the result of the trim check is discarded, so every name is
        // added.
        for(Country country : mCountryList){
            countryCode = country.getCode();
            countryName = country.getName();

            // the code is checked, but every name is added regardless
            countryCode.trim().equals("");
            mcountryLists.add(countryName);

        }

        //list & remove duplicate
        for (int i = 0; i < mcountryLists.size(); i++) {
            // Removes later copies of each name while keeping the first, so the default at index 0
            // survives even if the database also holds it. The j-- rechecks the element that
            // shifted into slot j. For example, [A,B,A,A] becomes [A,B,A] and then [A,B].
            for (int j = i + 1; j < mcountryLists.size(); j++) {
                if (mcountryLists.get(i).equals(mcountryLists.get(j))) {
                    mcountryLists.remove(j);
                    j--;
                }
            }
        }

        // Resizes the selected item's text to the common font size, in pixels, each time a
        // selection is made.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view passed to onItemSelected can be null, so the resize is skipped in that
                // case.
                TextView tv = (TextView) view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if(tv != null)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The anonymous subclass exists only to hide the first entry in the drop-down list.
        ArrayAdapter countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mcountryLists){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                // Position 0 gets a new zero-height, GONE TextView instead of a recycled view, so
                // the default entry takes no space in the list.
                if(position == 0){
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    v = super.getDropDownView(position, null, parent);
                }
                // Turns off the drop-down's vertical scroll bar on every row that is built.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // The closed spinner uses simple_spinner_item, while the open list uses the drop-down item
        // layout.
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));

    }

    /**
     * Creates a new neighbourhood with the visitor as its master admin. The sign-up values are
     * captured in the constructor, and results are passed back through the fragment's shared
     * fields.
     */
    private class VisitorSignUpTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String email;
        private final String password;
        private final String companyName;
        private final String country;
        /**
         * Each task creates its own WebService. The request itself goes through the fragment's
         * shared RequestParams.
         */
        WebService webService = new WebService();

        VisitorSignUpTask(String action, String email, String password, String companyName, String country) {
            this.action = action;
            this.companyName = companyName;
            this.email = email;
            this.password = password;
            this.country = country;
        }

        /**
         * Runs off the UI thread, so it changes no views. It only fills in the request and stores
         * the outcome for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sCompanyName", companyName);
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);
            requestParams.put("sCompanyCountry", country);
            // The map returned by the service must contain a "success" key, and an "error" key
            // whenever success is false. Otherwise toString on the missing value throws.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e(TAG, "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        /**
         * Runs on the UI thread before doInBackground, so the loading dialog appears before the
         * request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * On success the form and info button are hidden and the success layout is shown in their
         * place.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                scrollView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            }else{
                // Server errors are matched by exact text. The two known duplicate messages go
                // onto the matching field with focus, and any other text opens the error dialog.
                if(errorMessage.equals("Neighbourhood name already exist.")) {
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                }else if(errorMessage.equals("Email already exist.")){
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }else{
                    showMessageDialog("error", errorMessage);
                }
            }
        }
    }

    /**
     * Adds the visitor as master admin of an existing neighbourhood, identified by the company id
     * taken from the arguments. Its result handling is the same as VisitorSignUpTask.
     */
    private class VisitorSignUpAddedTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String email;
        private final String password;
        private final int companyId;

        WebService webService = new WebService();

        /**
         * companyId here is the visit company id from the arguments and shadows the fragment's own
         * companyId field.
         */
        VisitorSignUpAddedTask(String action, int companyId, String email, String password) {
            this.action = action;
            this.companyId = companyId;
            this.email = email;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            // The id is sent as an int under iCompanyId, while the other parameters are strings.
            requestParams.put("iCompanyId", companyId);
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e(TAG, "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Error routing is the same as the other task, including the name-exists case, even though
         * this request carries no name.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                scrollView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            }else{
                // Only exact server texts reach the field errors. Any other message, including an
                // empty one, goes to the dialog.
                if(errorMessage.equals("Neighbourhood name already exist.")) {
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                }else if(errorMessage.equals("Email already exist.")){
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }else{
                    showMessageDialog("error", errorMessage);
                }
            }
        }
    }

    /**
     * Builds a custom dialog from the common layout. type selects the text and icon: "info" and
     * "help" use fixed string resources and ignore msg, "error" shows msg, and any other type
     * leaves the layout's defaults.
     */
    private void showMessageDialog(String type, String msg) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The dialog cannot be cancelled, so the OK button is the only way to close it.
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView msgTextView = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        // The rounded background drawables are applied only on Lollipop and later; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If filling in the text or icon throws, the exception is logged and the dialog is still
        // shown with whatever was set.
        try {

            if(type.equalsIgnoreCase("info")){
                msgTextView.setText(getResources().getString(R.string.txt_visitor_signup_desc));
                imgIcon.setImageResource(R.drawable.icon_alert);
            }else if(type.equalsIgnoreCase("help")){
                msgTextView.setText(getResources().getString(R.string.txt_password_guidance));
                imgIcon.setImageResource(R.drawable.icn_question);
            }else if(type.equalsIgnoreCase("error")){
                msgTextView.setText(msg);
                imgIcon.setImageResource(R.drawable.icn_error);
            }

        }catch (Exception e){
            Log.e(TAG, ""+e.getMessage());
        }

        // The dialog is stored in a field so the OK listener can dismiss it. A later call replaces
        // the stored reference.
        alertDialog = builder.create();
        // The window background is made transparent so only the custom layout's background is
        // drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listener is attached after show. This works because the OK button belongs to the
        // view already set on the dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }
}
