/*
 * Completes the survey on page two by collecting two more star ratings, a 1–10 recommendation
 * picked from a spinner, and two optional free-text answers. It merges these with the page-one
 * values from its arguments and the survey ids held by AccountSettingManager. It then posts
 * everything through WebService from an AsyncTask. Input fields are written on the main thread by
 * the submit handler and the spinner listener and then read in doInBackground. The task's response
 * and success flag are read in onPostExecute. On success it replaces the container with either
 * SurveyFormDefectReportFragment or SurveyCompletedFragment, depending on the survey-3 flags.
 */
package com.ixririx.ipjh.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;
import java.util.Objects;

import com.loopj.android.http.RequestParams;

public class SurveyFormSection2Part2Fragment extends Fragment {
    private Button submitButton, backButton;
    private TextView fragmentNameText, charCountText, charCountLengthText;
    private EditText timelineEditText, suggestionEditText;
    private Spinner scaleSpinner;
    private RatingBar ratingBar1, ratingBar2;
    /**
     * hovpExp, hovpRemark, serviceTimeliness and propertyLayout come from page one's Bundle. The
     * ratings and texts are set in onSubmitClicked, and selectedScale is set by the spinner
     * listener.
     */
    private String userSurveyId, surveyId, hovpExp, hovpRemark, serviceTimeliness, propertyLayout
            , propertyQuality, pjhExp, selectedScale, propertyRemark, improveSuggestion;
    /**
     * Fixed values handed to AddSurvey2 as the sAction and sApplication request parameters.
     */
    private String actionName = "addPJHSurvey2", applicationName = "ANDROID";
    Fragment nextFragment;
    ProgressDialog progressDialog;
    /**
     * Set by AddSurvey2.doInBackground; success is then read on the main thread in onPostExecute.
     */
    HashMap<String, Object> response;
    private SessionManager sessionManager;
    private String[] scaleItems;
    private String token = "", userId = "", userName = "", userType = "", fromRoot = "", allowSurvey3 = "", doneSurvey3 = "";
    private String condoId;
    private String companyId;
    private String profileId;
    private int charCount = 0, lengthCount = 0;
    /**
     * One instance for the life of the fragment; every submit puts the same keys into it again
     * before the request is sent.
     */
    RequestParams requestParams = new RequestParams();
    Boolean success;
    private AccountSettingManager accountSettingManager;

    private void onSubmitClicked(View view) {
        propertyQuality = String.valueOf(ratingBar1.getRating());
        pjhExp = String.valueOf(ratingBar2.getRating());
        propertyRemark = timelineEditText.getText().toString();
        improveSuggestion = suggestionEditText.getText().toString();

        // The whole submit is rejected if either text is non-empty but shorter than 5 characters
        // after trimming; both may be left empty.
        if (((!TextUtils.isEmpty(propertyRemark)) && (propertyRemark.trim().length() < 5))
                || ((!TextUtils.isEmpty(improveSuggestion)) && (improveSuggestion.trim().length() < 5))) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_less_than_5_characters), Toast.LENGTH_SHORT).show();
        } else {
            // Only the two star ratings are checked here; selectedScale is whatever the spinner
            // listener last stored.
            if (propertyQuality.equalsIgnoreCase("0.0") || pjhExp.equalsIgnoreCase("0.0")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_complete_survey), Toast.LENGTH_SHORT).show();
            } else {
                Log.d("SurveyFormSection2Part2Fragment", "Submit rating1: " + propertyQuality);
                Log.d("SurveyFormSection2Part2Fragment", "Submit rating2: " + pjhExp);
                // Logs the spinner value and the page-one layout rating alongside the two ratings
                // above.
                Log.d("SurveyFormSection2Part2Fragment", "Submit rating1: " + selectedScale);
                Log.d("SurveyFormSection2Part2Fragment", "Submit rating1: " + propertyLayout);
                submitSurvey();
            }
        }
    }

    private void onBackClicked(View view) {
        // Pops the back stack entry that page one added, which removes this fragment and shows
        // page one again with its inputs still in place.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
    }

    private void setupScaleSpinner() {
        // requireNonNull throws if the fragment has no activity; this runs from onCreateView,
        // while the fragment is attached.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), android.R.layout.simple_spinner_item, scaleItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scaleSpinner.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        // profileId is read only on this page; it is sent as iProfileId.
        profileId = user.get("profileid");
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            hovpExp = bundle.getString("HOVPExp");
            hovpRemark = bundle.getString("HOVPRemark");
            serviceTimeliness = bundle.getString("serviceTimeliness");
            propertyLayout = bundle.getString("propertyLayout");
            allowSurvey3 = bundle.getString("allowSurvey3");
            doneSurvey3 = bundle.getString("doneSurvey3");
        }

        // Only the first and last labels carry text; the spinner listener maps them to "10" and
        // "1", and the middle entries are sent as-is.
        scaleItems = new String[]{"10 - Definitely will recommend", "9" , "8", "7", "6", "5", "4", "3", "2", "1 - Will not recommend at all"};

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // The ids sent to the server come from AccountSettingManager, not from the userSurveyId
        // and surveyId that page one put in the Bundle.
        userSurveyId = accountSettingManager.getUserSurveyId();
        surveyId = accountSettingManager.getSurveyId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_survey_form_section2_part2, container, false);

        bindViews(rootView);
        setListeners();
        // The adapter is set after the listener, so any selection made when the adapter arrives
        // goes through the label-to-number mapping.
        setupScaleSpinner();
        return rootView;
    }

    public void bindViews(View view) {
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        backButton = (Button) view.findViewById(R.id.btn_back);
        ratingBar1 = (RatingBar) view.findViewById(R.id.personalRatingBar1);
        ratingBar2 = (RatingBar) view.findViewById(R.id.personalRatingBar2);
        fragmentNameText = (TextView) view.findViewById(R.id.tv_fragment_name);
        charCountText = (TextView) view.findViewById(R.id.tv_count_char);
        charCountLengthText = (TextView) view.findViewById(R.id.tv_count_length);
        timelineEditText = (EditText) view.findViewById(R.id.edt_timeline);
        suggestionEditText = (EditText) view.findViewById(R.id.edt_share_suggestion);
        scaleSpinner = (Spinner) view.findViewById(R.id.spin_scale);

        fragmentNameText.setText(getResources().getString(R.string.txt_customer_satisfaction_survey)+" (2/2)");
        charCountText.setText(charCount+"/250");
        charCountLengthText.setText(lengthCount+"/250");
    }

    @SuppressLint("LongLogTag")
    public void setListeners() {
        ratingBar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection2Part2Fragment", "rating: " + rating);
            }
        });

        ratingBar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection2Part2Fragment", "rating: " + rating);
            }
        });

        submitButton.setOnClickListener(this::onSubmitClicked);
        backButton.setOnClickListener(this::onBackClicked);

        //Scale spinner
        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 0 yields "10 - Definitely will recommend", which becomes "10";
                // position 3 yields "7", which stays "7".
                selectedScale = scaleSpinner.getSelectedItem().toString();
                if(selectedScale.equalsIgnoreCase("10 - Definitely will recommend")){
                    selectedScale = "10";
                }else if(selectedScale.equalsIgnoreCase("1 - Will not recommend at all")){
                    selectedScale = "1";
                }
                Log.d("SurveyFormSection2Part2Fragment", selectedScale);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        timelineEditText.addTextChangedListener(timelineWatcher);
        suggestionEditText.addTextChangedListener(suggestionWatcher);
    }

    public void submitSurvey(){
        // With no network the only action is dismissing the shared progress dialog: no message is
        // shown and nothing is sent.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCompatible()) {
                // The request runs on a background thread, and pendingLogout is cleared as soon as
                // the task is started, not when it finishes.
                new AddSurvey2(actionName, token, applicationName, profileId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // If the device check fails, the user gets the lost-connection message dialog
                // instead of a request.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    private final TextWatcher timelineWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // charCount tracks the property remark field; lengthCount below tracks the suggestion
            // field, each with its own "n/250" label.
            charCount = s.length();
            charCountText.setText(charCount+"/250");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher suggestionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lengthCount = s.length();
            charCountLengthText.setText(lengthCount+"/250");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * An inner (non-static) class, so doInBackground reads the fragment's input fields directly
     * and writes its response and success fields.
     */
    private class AddSurvey2 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * token and profileId here shadow the fragment fields of the same name; the constructor
         * arguments are what get sent.
         */
        private final String action, token, application, profileId;

        AddSurvey2(String action, String token, String application, String profileId) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Set the query string parameter
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iProfileId", profileId);
            requestParams.put("iUserSurveyId", userSurveyId);
            requestParams.put("iSurveyId", surveyId);
            // Page-one ratings are forwarded as the "n.n" strings made there, for example "4.0",
            // even though the keys carry an i prefix.
            requestParams.put("iHOVPExp", hovpExp);
            requestParams.put("sHOVPRemark", hovpRemark);
            requestParams.put("iServiceTimeliness", serviceTimeliness);
            requestParams.put("iPropertyLayout", propertyLayout);
            requestParams.put("iPropertyQuality", propertyQuality);
            requestParams.put("sPropertyRemark", propertyRemark);
            requestParams.put("iRecommendOther", selectedScale);
            requestParams.put("sImproveSuggestion", improveSuggestion);
            requestParams.put("iPJHExp", pjhExp);
            // Blocking network call; running it in doInBackground keeps it off the main thread.
            response = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for "true" in any letter case; any other value counts
            // as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("SurveyFormSection2Part2Fragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set before the isAdded check, so it changes even when the result is then dropped.
            CommonUtilities.isAdvertisementEnabled = true;
            // isAdded() is checked before touching getActivity(), so the navigation below is skipped for a fragment
            // that is no longer in the state isAdded() tests.
            if (!isAdded()) {
                return;
            }
            // On failure nothing is shown to the user; the page stays as it was and only the log
            // records it.
            if (success) {
                // The defect report comes next only when doneSurvey3 is "N" and allowSurvey3 is
                // "Y"; for example "Y" and "Y" goes to the completed screen.
                if(doneSurvey3.equalsIgnoreCase("N") && allowSurvey3.equalsIgnoreCase("Y")){
                    nextFragment = new SurveyFormDefectReportFragment();
                    Bundle bundle = new Bundle();
                    // The defect report receives the page-one origin under "fragmentFrom2", not
                    // "FRAGMENT_FROM_ROOT".
                    bundle.putString("fragmentFrom2", fromRoot);
                    bundle.putString("FRAGMENT_FROM", "SurveyFormSection2Part2Fragment");
                    bundle.putString("userSurveyId", userSurveyId);
                    bundle.putString("surveyId", surveyId);
                    nextFragment.setArguments(bundle);
                }else {
                    nextFragment = new SurveyCompletedFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM_ROOT", "SurveyFormSection2Part2Fragment");
                    nextFragment.setArguments(bundle);
                }


                // replace without addToBackStack, so this transaction itself cannot be undone with
                // Back.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_fragment_container, nextFragment)
                        .commit();
            }
        }
    }
}
