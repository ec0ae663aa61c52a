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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class SurveyFormDefectReportFragment extends Fragment {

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
     * Sent as sAction; submitSurvey hands it to AddSurvey3 together with the session token and
     * profile id.
     */
    private String actionName = "addPJHSurvey3";
    private String application = "ANDROID";
    /**
     * Request body that AddSurvey3 fills in. It belongs to the fragment rather than the task, so a
     * second submit writes into the same object again.
     */
    RequestParams params = new RequestParams();
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs only after the
     * background step returns.
     */
    HashMap<String, Object> response;
    Boolean success;

    /**
     * String form of the star rating from submitRating; it is sent as iDLPExp only while the
     * rating bar is enabled.
     */
    private String dlpExp;
    private String userSurveyId;
    private String surveyId;
    private String enableGift;
    /**
     * Forwarded as fragment_from to the completion screen when the survey did not start from
     * ticket closing.
     */
    private String fragmentFrom = "";
    /**
     * The "" default, like the getString default below, keeps the equalsIgnoreCase check in
     * onPostExecute from running on null.
     */
    private String fragmentFrom2 = "";
    private AccountSettingManager accountSettings;

    private Button submitButton;
    private RatingBar ratingBar;
    private TextView titleText;

    Fragment nextFragment;
    private LinearLayout giftLayout;
    private CheckBox selectCheckBox;
    /**
     * True while the checkbox is ticked. The zero-rating check is then skipped, and the request
     * sends sEnableDLPExp "N" and iDLPExp "0" whatever the bar shows.
     */
    private Boolean dlpDisabled = false;

    private void submitRating(View view){
        // String.valueOf on the float rating gives for example "3.5" for three and a half stars,
        // or "0.0" for none.
        dlpExp =  String.valueOf(ratingBar.getRating());;
        //if check box is not checked , rating must more than 0
        if (dlpDisabled) {
            Log.d("SurveyFormDefectReportFragment", "Submit DLPExp: " + dlpExp + "sEnableDLPExp");
        }else {
            // "0.0" is the only value refused, and only while the bar is enabled; the method
            // returns after the toast without contacting the server.
            if (dlpExp.equalsIgnoreCase("0.0")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_complete_survey), Toast.LENGTH_SHORT).show();
                return ;
            }
        }

        submitSurvey();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session class instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Login is enforced before the user details are read, so the token and profile id come
        // from an active session.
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

        Bundle getBundle = this.getArguments();

        if (getBundle != null) {
            // Can be null if the caller omitted the key; it is only passed on, never compared.
            fragmentFrom = getBundle.getString("FRAGMENT_FROM");
            // The survey's root screen, e.g. "DRCloseTicketFragment" when it follows ticket closing.
            fragmentFrom2 = getBundle.getString("FRAGMENT_FROM_ROOT", "");
        }

        // The survey ids come from stored account settings, not from the arguments bundle.
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        enableGift = accountSettings.getEnableGift();
        userSurveyId = accountSettings.getUserSurveyId();
        surveyId = accountSettings.getSurveyId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey_form_defect_report, container, false);

        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    /**
     * The request starts only when the network is available and the device check passes. With no
     * network it only dismisses the shared progress dialog. On an incompatible device it also
     * shows the lost-connection message.
     */
    public void submitSurvey(){
        boolean isNetworkAvailable = CommonUtilities.isNetworkAvailable(getActivity());
        if (isNetworkAvailable) {
            boolean isCompatible = CommonUtilities.isDeviceCompatible();

            if(isCompatible) {
                new AddSurvey3(actionName, token, application, profileId).execute();
                // Cleared as soon as the task is queued, before any response arrives.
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
        ratingBar   = (RatingBar) rootView.findViewById(R.id.personalRatingBar1);
        titleText = (TextView) rootView.findViewById(R.id.tv_fragment_name);
        titleText.setText(getResources().getString(R.string.txt_customer_satisfaction_survey));
        giftLayout = (LinearLayout) rootView.findViewById(R.id.ll_gift);
        selectCheckBox = (CheckBox)rootView.findViewById(R.id.cb_select);

    }

    public void setupListeners(){

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormDefectReportFragment", "rating: "+rating);
            }
        });

        // Both branches reset the rating to 5, so unticking the box leaves five stars rather than
        // the earlier choice. Ticking greys and disables the bar, and unticking restores the
        // yellow tint and re-enables it.
        selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectCheckBox.isChecked()) {
                    ratingBar.setRating(5);
                    ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#696969"), PorterDuff.Mode.SRC_ATOP);
                    ratingBar.setEnabled(false);
                    dlpDisabled = true;
                } else {
                    ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#F1C40F"), PorterDuff.Mode.SRC_ATOP);
                    ratingBar.setRating(5);
                    ratingBar.setEnabled(true);
                    dlpDisabled = false;
                }
            }
        });

        submitButton.setOnClickListener(view -> submitRating(view));

    }

    /**
     * Constructor arguments supply the action, token, application and profile id. userSurveyId,
     * surveyId, dlpExp and dlpDisabled are read from the enclosing fragment when the task runs.
     */
    private class AddSurvey3 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String application;
        private final String profileId;

        AddSurvey3(String action, String token, String application, String profileId) {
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

            // For example, an enabled bar showing 4 stars sends sEnableDLPExp "Y" and iDLPExp
            // "4.0".
            if(!dlpDisabled){
                params.put("sEnableDLPExp","Y");
                params.put("iDLPExp",dlpExp);
            }
            else{
                params.put("sEnableDLPExp","N");
                params.put("iDLPExp","0");
            }

            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value is treated as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            //Deal with response here
            if (!success) {
                // A failed submission is only logged here, and onPostExecute then leaves the
                // screen unchanged.
                Log.e("SurveyFormDefectReportFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set on every completion, successful or not.
            CommonUtilities.isAdvertisementEnabled = true;
            // The fragment may have been detached while the request ran; without this guard
            // getActivity would be used on a fragment that is no longer attached.
            if(isAdded()){
                if(success){
                    // When the survey follows ticket closing, this fragment is removed and the
                    // completion screen is added to frame_container. The transaction goes on the
                    // back stack under this fragment's name.
                    if (fragmentFrom2.equalsIgnoreCase("DRCloseTicketFragment")) {
                        nextFragment = new SurveyCompletedFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM_ROOT", "SurveyFormDefectReportFragment");
                        bundle.putString("fragment_from", fragmentFrom2);
                        bundle.putString("enableGift", enableGift);

                        nextFragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction().remove(SurveyFormDefectReportFragment.this).add(R.id.frame_container, nextFragment)
                                .addToBackStack("SurveyFormDefectReportFragment").commit();
                    }
                    else {
                        nextFragment = new SurveyCompletedFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM_ROOT", "SurveyFormDefectReportFragment");
                        bundle.putString("fragment_from", fragmentFrom);
                        bundle.putString("enableGift", enableGift);

                        nextFragment.setArguments(bundle);

                        // Otherwise the completion screen replaces whatever is in
                        // main_fragment_container, with no back-stack entry.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, nextFragment).commit();
                    }
                }
            }
        }

    }
}
