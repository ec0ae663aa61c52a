/*
 * Shows the thank-you screen after a survey. It also gives a "done" button whose action depends on
 * which fragment opened the screen. `onCreate` requires a login, then reads the session's user and
 * unit details, the fragment arguments, and the stored completion message. `onCreateView` then
 * uses `bindViews` to choose which layouts are visible and to fill the unit label. Finally,
 * `setupHomeButton` wires the done button to `onHomeClicked`.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class SurveyCompletedFragment extends Fragment {

    private Button doneButton;
    private LinearLayout surveyCompletedLayout, surveyCompletedWithGiftLayout, surveyCompletedImageLayout;
    private TextView completionMessageView, thanksView, unitNoView;
    private String accountSettingValue, enableGift, token, userId, username, userType, unitNo, lotNo, condoId, companyId;
    private String fragmentFromRoot = "", fragmentFrom = "", sourceFragment = "";
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        //Session class instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is checked before the user details are read, so the fields below come from an
        // active session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        username = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        unitNo = user.get("unitno");
        lotNo = user.get("lotno");

        Log.d("SurveyCompletedFragment", "usertype: " + userType);
        Log.d("SurveyCompletedFragment", "unit_no: " + unitNo);


        // The arguments use two differently cased keys: "FRAGMENT_FROM_ROOT" picks the layout and
        // "fragment_from" picks the done action. Without arguments both stay "".
        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT", "");
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            sourceFragment = bundle.getString("fragment_from", "");
            enableGift = bundle.getString("enableGift");
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // Custom completion text from account settings. It may be null, in which case a default
        // string is shown.
        accountSettingValue = accountSettingManager.getCompletionMsg();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_survey_completed, container, false);

        bindViews(v);
        setupHomeButton();


        return v;
    }

    public void bindViews (View v) {
        surveyCompletedLayout = (LinearLayout) v.findViewById(R.id.survey_completed);
        surveyCompletedImageLayout = (LinearLayout) v.findViewById(R.id.survey_completed_image);
        surveyCompletedWithGiftLayout = (LinearLayout) v.findViewById(R.id.survey_completed_with_gift);
        completionMessageView = (TextView) v.findViewById(R.id.tv_completion_msg);
        thanksView = (TextView) v.findViewById(R.id.tv_thanks);
        unitNoView = (TextView) v.findViewById(R.id.pt_unit_no);
        doneButton = (Button) v.findViewById(R.id.btn_home);


        // The gift layout appears only when the root caller is `SurveyFormDefectReportFragment`
        // and `enableGift` is "Y", ignoring case. For that caller without a gift, the plain layout
        // and its image are shown. Any other caller gets the plain layout with the image hidden.
        if(fragmentFromRoot.equalsIgnoreCase("SurveyFormDefectReportFragment")){

            if(enableGift.equalsIgnoreCase("Y")){
                surveyCompletedWithGiftLayout.setVisibility(View.VISIBLE);
                surveyCompletedLayout.setVisibility(View.GONE);

                if(accountSettingValue != null){
                    // The message is treated as HTML markup rather than plain text.
                    completionMessageView.setText(Html.fromHtml(accountSettingValue));
                }else {
                    completionMessageView.setText(R.string.txt_have_completed_survey);
                }

            }else {
                surveyCompletedWithGiftLayout.setVisibility(View.GONE);
                surveyCompletedLayout.setVisibility(View.VISIBLE);
                surveyCompletedImageLayout.setVisibility(View.VISIBLE);

            }
        }else {
            surveyCompletedLayout.setVisibility(View.VISIBLE);
            surveyCompletedImageLayout.setVisibility(View.GONE);
        }

        // Check lotNo first, if lotNo is empty, set unitNo
        if(!TextUtils.isEmpty(lotNo)) {
            // Replaces the "[unitNo]" placeholder in the label text. For example, lotNo "A-12"
            // puts "A-12" there, and an empty lotNo with null unitNo leaves it blank.
            unitNoView.setText(getString(R.string.txt_pt_unit_no).replace("[unitNo]", lotNo));
        } else {
            unitNoView.setText(getString(R.string.txt_pt_unit_no).replace("[unitNo]", unitNo != null ? unitNo : ""));
        }

    }

    public void setupHomeButton() {
        doneButton.setOnClickListener(this::onHomeClicked);
    }

    /**
     * When opened from `DRCloseTicketFragment`, the button unwinds the fragment back stack; from
     * anywhere else it finishes the hosting activity.
     */
    private void onHomeClicked(View view) {
        if(sourceFragment.equalsIgnoreCase("DRCloseTicketFragment")) {
            // Aims at the fourth entry from the top. For example, a count of 6 gives index 2.
            popBackStackTo(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 4);
        } else {
            getActivity().finish();
        }
    }

    private void popBackStackTo(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Inclusive pop removes the entry at `index` and everything above it. With 6 entries
            // and index 2, entries 2 to 5 are popped and 2 remain.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

}
