/*
 * Collects three star ratings, rejects the submission if any of them rounds to zero, and posts
 * them to the project web service as the addPJHSurvey1 action. It then opens either the next
 * survey section or a completion screen. onCreate reads the login session, the stored survey ids
 * and the flags passed in the arguments, and onCreateView binds the three rating bars and the
 * button. A submit click runs validateAndSubmit, then submitSurvey, then an AddSurvey1 task. The
 * task's background step fills the shared params field and stores response and success, and
 * onPostExecute reads them to choose the next screen from allowSurvey2 and doneSurvey2.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class SurveyFormSection1Fragment extends Fragment {

    private String userType;
    private String companyId;
    private String condoId;
    private String profileId;
    private String userId;
    private String userName;
    private SessionManager sessionManager;
    private String token;
    ProgressDialog progressDialog;

    /**
     * Sent as sAction by AddSurvey1.
     */
    private String actionName = "addPJHSurvey1";
    private String application = "ANDROID";
    /**
     * Request body filled by AddSurvey1. It lives on the fragment, so a repeat submit reuses the
     * same object.
     */
    RequestParams params = new RequestParams();
    HashMap<String, Object> response;
    /**
     * Written in doInBackground and read in onPostExecute after the background step has returned.
     */
    Boolean success;

    /**
     * Whole-star values taken from the bars at submit time; the initial 0 would fail validation if
     * ever sent unchanged.
     */
    private int purchaseExp = 0;
    private int sapTimeliness = 0;
    private int paymentExp = 0;
    private String userSurveyId;
    private String surveyId;
    private AccountSettingManager accountSettings;

    private Button submitButton;
    private RatingBar purchaseExpRating;
    private RatingBar sapTimelinessRating;
    private RatingBar paymentExpRating;

    Fragment nextFragment;
    private String fragmentFrom = "";
    /**
     * These stay "" when no arguments bundle is given, so the section 2 check in onPostExecute is
     * then false.
     */
    private String allowSurvey2 = "";
    private String allowSurvey3 = "";
    private String doneSurvey2 = "";
    private String doneSurvey3 = "";

    /**
     * Each bar is rounded to an int with Math.round, so 2.5 becomes 3 and 0.5 becomes 1. If any of
     * the three rounds to 0, only a toast is shown and nothing is sent.
     */
    private void validateAndSubmit(View view){
        purchaseExp =  Math.round(purchaseExpRating.getRating());
        sapTimeliness =  Math.round(sapTimelinessRating.getRating());
        paymentExp =  Math.round(paymentExpRating.getRating());

        //if all rating are not getting rating , must be toast reminder
        if (String.valueOf(purchaseExp).equalsIgnoreCase("0")|| String.valueOf(sapTimeliness).equalsIgnoreCase("0")||String.valueOf(paymentExp).equalsIgnoreCase("0"))
           Toast.makeText(getActivity(),getResources().getString(R.string.txt_complete_survey),Toast.LENGTH_SHORT).show();
        else {
            Log.d("SurveyFormSection1Fragment", "Submit rating1: " + purchaseExp);
            Log.d("SurveyFormSection1Fragment", "Submit rating2: " + sapTimeliness);
            Log.d("SurveyFormSection1Fragment", "Submit rating3: " + paymentExp);
            submitSurvey();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session class instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Login is enforced before the session values are read.
        sessionManager.requireLogin();
		
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        profileId = user.get("profileid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        userSurveyId = accountSettings.getUserSurveyId();
        surveyId = accountSettings.getSurveyId();

        Bundle getBundle = this.getArguments();

        if (getBundle != null) {
            // Stored but not read anywhere else in this class.
            fragmentFrom = getBundle.getString("FRAGMENT_FROM_ROOT");
            allowSurvey2 = getBundle.getString("allowSurvey2");
            doneSurvey2 = getBundle.getString("doneSurvey2");
            allowSurvey3 = getBundle.getString("allowSurvey3");
            doneSurvey3 = getBundle.getString("doneSurvey3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey_form_section1, container, false);

        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    /**
     * Network and device checks gate the task. With no network it only dismisses the shared
     * progress dialog. On an incompatible device it also shows the lost-connection message.
     */
    public void submitSurvey(){
        boolean isNetworkAvailable = CommonUtilities.isNetworkAvailable(getActivity());
        if (isNetworkAvailable) {
            boolean isCompatible = CommonUtilities.isDeviceCompatible();

            if(isCompatible) {
                new AddSurvey1(actionName, token, application, profileId).execute();
                // Reset as soon as the task is queued, not when it finishes.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
        }

    }

    public void bindViews(View rootView) {
        submitButton     = (Button) rootView.findViewById(R.id.btn_submit);
        purchaseExpRating   = (RatingBar) rootView.findViewById(R.id.purchase_exp_rating);
        sapTimelinessRating   = (RatingBar) rootView.findViewById(R.id.sap_timeliness_rating);
        paymentExpRating   = (RatingBar) rootView.findViewById(R.id.payment_exp_rating);

    }

    public void setupListeners(){

        purchaseExpRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection1Fragment", "rating: "+rating);
                // Logs the rounded value that would be submitted; for example, a rating of 3.5
                // logs 4.
                Log.d("SurveyFormSection1Fragment", "rating float: "+Math.round(rating));
            }
        });

        sapTimelinessRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection1Fragment", "rating: "+rating);
            }
        });

        paymentExpRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection1Fragment", "rating: "+rating);
            }
        });

        submitButton.setOnClickListener(view -> validateAndSubmit(view));

    }

    /**
     * Constructor arguments carry the action, token, application and profile id. The ratings and
     * survey ids are read from the fragment's fields when the task runs.
     */
    private class AddSurvey1 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String application;
        private final String profileId;

        AddSurvey1(String action, String token, String application, String profileId) {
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
        protected Void doInBackground(Void... arg0) {
            params.put("sAction", action );
            params.put("sToken", token );
            params.put("sApplication", application );
            params.put("iProfileId", profileId );
            params.put("iUserSurveyId",userSurveyId);
            params.put("iSurveyId",surveyId);
            // Sent as the rounded ints, for example 4, 5 and 3, never as fractional stars.
            params.put("iPurchaseExp",purchaseExp);
            params.put("iSAPTimeliness",sapTimeliness);
            params.put("iPaymentExp",paymentExp);

            response = webService.invokeProjectService(params);
            // Only the text "true" (any case) counts as success; any other value is treated as
            // failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            //Deal with response here
            if (!success) {
                // Failure is logged only; onPostExecute leaves the screen as it is.
                Log.e("SurveyFormSection1Fragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set after every request, whether it succeeded or not.
            CommonUtilities.isAdvertisementEnabled = true;
            // Skips navigation if the fragment was detached while the request was running.
            if (isAdded()) {
                if (success) {
                    // Key and value that are written last into whichever bundle is built below.
                    String fromRootTag = "FRAGMENT_FROM_ROOT";
                    String fromRootName = "SurveyFormSection1Fragment";
                    Bundle bundle;
                    // Section 2 opens only when the arguments say it is allowed ("Y") and not yet
                    // done ("N"); any other combination goes to the completion screen.
                    if (allowSurvey2.equalsIgnoreCase("Y")&& doneSurvey2.equalsIgnoreCase("N")) {
                        nextFragment = new SurveyFormSection2Part1Fragment();
                        // On this path the final put stores doneSurvey3 under "doneSurvey3", so
                        // the section 2 bundle carries the root name, both survey ids,
                        // allowSurvey3 and doneSurvey3.
                        fromRootTag = "doneSurvey3";
                        fromRootName = doneSurvey3;
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM_ROOT", "SurveyFormSection1Fragment");
                        bundle.putString("userSurveyId", userSurveyId);
                        bundle.putString("surveyId", surveyId);
                        bundle.putString("allowSurvey3", allowSurvey3);
                    } else {
                        // The completion screen's bundle ends up holding only FRAGMENT_FROM_ROOT
                        // set to "SurveyFormSection1Fragment" from the default key and value.
                        nextFragment = new SurveyCompletedFragment();
                        bundle = new Bundle();
                    }

                    bundle.putString(fromRootTag, fromRootName);

                    nextFragment.setArguments(bundle);

                    // Replaces the contents of main_fragment_container without a back-stack entry,
                    // so back does not return to this form.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, nextFragment).commit();

                }
            }
        }

    }
}
