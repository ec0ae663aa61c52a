/*
 * Collects three star ratings and an optional remark as page one of a two-page survey, and checks
 * them when the submit button is pressed. It carries the ratings, the remark and the survey ids
 * and flags it received on to SurveyFormSection2Part2Fragment in a Bundle. onCreate reads the
 * session user details and the incoming arguments. onCreateView binds the views and then attaches
 * listeners, so the fields the listeners use are set by then. On submit, this fragment is hidden
 * instead of replaced and the transaction goes on the back stack, so going back shows the page
 * with its input still in place.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class SurveyFormSection2Part1Fragment extends Fragment {
    private Button submitButton;
    private TextView fragmentNameText, charCountText;
    private EditText remarksEditText;
    private RatingBar ratingBar1, ratingBar2, ratingBar3;
    /**
     * Filled only in onSubmitClicked with String.valueOf of a float rating, so they look like
     * "3.0" or "4.5", never a bare integer.
     */
    private String rating1, rating2, rating3;
    Fragment nextFragment;
    /**
     * Length of the remarks text, shown as "n/250"; it starts at 0, so bindViews first shows
     * "0/250".
     */
    private int charCount;
    private String userSurveyId, surveyId;
    /**
     * The "" defaults are overwritten in onCreate by session map or Bundle values, and either of
     * those can be null if the key is absent.
     */
    private String token = "", userId = "", userName = "", userType = "", fromRoot = "", allowSurvey3 = "", doneSurvey3 = "";
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private String condoId;
    private String companyId;
    private AccountSettingManager accountSettingManager;

    private void onSubmitClicked(View view) {
        // A bar the user never touched reports 0.0, which becomes the string "0.0" checked below.
        rating1 = String.valueOf(ratingBar1.getRating());
        rating2 = String.valueOf(ratingBar2.getRating());
        rating3 = String.valueOf(ratingBar3.getRating());
        String remarks = remarksEditText.getText().toString();

        // Empty remarks are allowed, but a non-empty remark needs at least 5 characters after
        // trimming: "  ok  " trims to "ok" (2) and is rejected, and "   " is not empty but trims
        // to 0, so it is rejected too.
        if ((!TextUtils.isEmpty(remarks)) && (remarks.trim().length() < 5)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_less_than_5_characters), Toast.LENGTH_SHORT).show();
        } else {
            // This runs only after the remark check passes, so a short remark is reported before
            // missing ratings; any one bar left at zero blocks the submit.
            if ((rating1.equalsIgnoreCase("0.0")) || (rating2.equalsIgnoreCase("0.0")) || (rating3.equalsIgnoreCase("0.0"))) {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_complete_survey), Toast.LENGTH_SHORT).show();
            } else {
                Log.d("SurveyFormSection2Part1Fragment", "Submit rating1: " + rating1);
                Log.d("SurveyFormSection2Part1Fragment", "Submit rating2: " + rating2);
                Log.d("SurveyFormSection2Part1Fragment", "Submit rating3: " + rating3);
                // The rating keys put in this bundle must match the ones
                // SurveyFormSection2Part2Fragment reads in onCreate. Renaming a key on only one side
                // silently sends null for that field.
                nextFragment = new SurveyFormSection2Part2Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                bundle.putString("FRAGMENT_FROM", "SurveyFormSection2Part1Fragment");
                bundle.putString("userSurveyId", userSurveyId);
                bundle.putString("surveyId", surveyId);
                bundle.putString("HOVPExp", rating1);
                bundle.putString("HOVPRemark", remarks);
                bundle.putString("serviceTimeliness", rating2);
                bundle.putString("propertyLayout", rating3);
                bundle.putString("allowSurvey3", allowSurvey3);
                bundle.putString("doneSurvey3", doneSurvey3);
                nextFragment.setArguments(bundle);
                // hide keeps this fragment and its views alive under the new one, and
                // addToBackStack lets a back stack pop undo the add and show this page again.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .hide(SurveyFormSection2Part1Fragment.this)
                        .add(R.id.main_fragment_container, nextFragment)
                        .addToBackStack("SurveyFormSection2Part1Fragment")
                        .commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the map below is only used after the login
        // requirement has been applied.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("SurveyFormSection2Part1Fragment", "usertype: " + userType);
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // Without arguments the survey ids stay null and the flags keep their "" defaults, and
        // those values are what get forwarded on submit.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            userSurveyId = bundle.getString("userSurveyId");
            surveyId = bundle.getString("surveyId");
            allowSurvey3 = bundle.getString("allowSurvey3");
            doneSurvey3 = bundle.getString("doneSurvey3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_survey_form_section2_part1, container, false);

        // Order matters: setListeners dereferences the widgets that bindViews assigns.
        bindViews(rootView);
        setListeners();
        return rootView;
    }

    public void bindViews(View view) {
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        ratingBar1 = (RatingBar) view.findViewById(R.id.personalRatingBar1);
        ratingBar2 = (RatingBar) view.findViewById(R.id.personalRatingBar2);
        ratingBar3 = (RatingBar) view.findViewById(R.id.personalRatingBar3);
        remarksEditText = (EditText) view.findViewById(R.id.edt_remarks);
        charCountText = (TextView) view.findViewById(R.id.tv_count_char);
        fragmentNameText = (TextView) view.findViewById(R.id.tv_fragment_name);

        // The "(1/2)" suffix marks this as the first of the two survey pages; page two shows
        // "(2/2)".
        fragmentNameText.setText(getResources().getString(R.string.txt_customer_satisfaction_survey)+" (1/2)");
        charCountText.setText(charCount+"/250");
    }

    public void setListeners() {
        // The rating listeners only log; the values actually used are read from the bars again at
        // submit time.
        ratingBar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection2Part1Fragment", "rating: " + rating);
            }
        });

        ratingBar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection2Part1Fragment", "rating: " + rating);
            }
        });

        ratingBar3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("SurveyFormSection2Part1Fragment", "rating: " + rating);
            }
        });

        submitButton.setOnClickListener(this::onSubmitClicked);
        remarksEditText.addTextChangedListener(charCountWatcher);
    }

    /**
     * Created when the fragment object is constructed, so it already exists when setListeners
     * attaches it to the remarks field.
     */
    private final TextWatcher charCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Counts the full length including spaces, unlike the submit check, which uses the
            // trimmed length.
            charCount = s.length();
            charCountText.setText(charCount+"/250");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
