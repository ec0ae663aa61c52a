/*
 * Shows a form for giving a yes/no recommendation and a comment on a pre-VP report, and posts it
 * to the project web service. The report id and token come in through the fragment arguments in
 * onCreate. The views are bound before the listeners are set up, because setupListeners
 * dereferences the bound fields. The submit button turns the checkbox choice and the comment into
 * request values and passes them to submitRecommendation, which checks connectivity before
 * starting the background task. That task writes response, success, errorMessage and reportDetails
 * into this fragment's fields, and onPostExecute reads them back on the main thread.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpReportDetails;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PreVpRecommendationFragment extends Fragment {
    /**
     * Used both as the log tag and as the back-stack name for the inspection screen that is pushed
     * after a successful submit.
     */
    public static String TAG = PreVpRecommendationFragment.class.getSimpleName();

    private ImageButton backButton;
    private TextView titleView, countView;
    private CheckBox yesCheckBox, noCheckBox;
    private EditText commentInput;
    private TextInputLayout commentLayout;
    private Button submitButton;

    /**
     * These four fields are written in the task's doInBackground and read in its onPostExecute, so
     * they carry the last request's outcome between the two threads.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMessage;
    private PreVpReportDetails reportDetails;

    /**
     * Stays false until "yes" is ticked, so a submit with neither box ticked sends "N".
     */
    private boolean recommendYes = false;

    /**
     * actionName is sent as sAction. preVpId and token stay null when the fragment has no
     * arguments.
     */
    private String actionName = "recommendPreVpReport", preVpId, token;

    private RequestParams request = new RequestParams();

    public PreVpRecommendationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            preVpId = args.getString(PreVpReportDetailsFragment.KEY_PRE_VP_ID);
            token = args.getString(PreVpReportDetailsFragment.KEY_TOKEN);

            Log.d(TAG, "bundle: "+args);
        }
    }

    /**
     * Only a device that has a network connection and passes the compatibility check starts the
     * task. Otherwise any open progress dialog is closed and a message explains why.
     */
    private void submitRecommendation(String sMFAAcceptance, String sMFAComment, boolean active){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){
                new recommendPreVpReportTask(
                        actionName, token,
                        "ANDROID", preVpId,
                        sMFAAcceptance, sMFAComment,active
                ).execute();
                // execute returns immediately, so this flag is cleared as soon as the request is
                // queued, not after it finishes.
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String noConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noConnection, false);
        }
    }

    public void setupListeners(){
        backButton.setOnClickListener(this::onBackClicked);
        yesCheckBox.setOnCheckedChangeListener(this::onYesCheckedChanged);
        noCheckBox.setOnCheckedChangeListener(this::onNoCheckedChanged);
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The count only displays the current length against 1000. It does not limit the
                // input.
                countView.setText(String.valueOf(charSequence.length())+"/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (commentInput.getLayout() != null && commentInput.getLayout().getLineCount()>40){
                    commentInput.getText().delete(commentInput.getText().length()-1, commentInput.getText().length());
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reflects whichever box was ticked last. Unticking a box directly does not reset
                // the choice.
                String sMFARecommend = recommendYes ? "Y" : "N";

                String sMFAComment = TextUtils.isEmpty(commentInput.getText().toString()) ? "" : commentInput.getText().toString();


                // Always asks for the loading dialog, so the task shows it in onPreExecute and
                // dismisses it in onPostExecute.
                submitRecommendation(sMFARecommend, sMFAComment, true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pre_vp_recommendation, container, false);

        // Must run before setupListeners, which attaches listeners to the views bound here.
        bindViews(rootView);

        setupListeners();

        return rootView;
    }

    public void bindViews(View rootView){
        titleView = rootView.findViewById(R.id.toolbar_title);

        backButton = rootView.findViewById(R.id.toolbar_back_btn);
        yesCheckBox = rootView.findViewById(R.id.cb_yes);
        noCheckBox = rootView.findViewById(R.id.cb_no);
        commentLayout = rootView.findViewById(R.id.til_comment);
        commentInput = rootView.findViewById(R.id.edt_comment);
        countView = rootView.findViewById(R.id.tv_count);
        submitButton = rootView.findViewById(R.id.btn_submit);
        titleView.setText(getResources().getString(R.string.txt_recommendation));

    }

    /**
     * Takes the back-stack entry at index id and pops it and every entry above it. With an empty
     * stack nothing happens. An id past the last entry is not checked.
     */
    private void popBackStackTo (int  id){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount()>0){
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(id);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pops only the top entry, returning to whatever screen added this one.
     */
    private void onBackClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The two checkboxes exclude each other: ticking one unticks the other. That change reaches
     * the other listener with isChecked false, which then does nothing.
     */
    private void onYesCheckedChanged(CompoundButton view, boolean isChecked) {
        if (yesCheckBox.isChecked()) {
            recommendYes = true;
            noCheckBox.setChecked(false);
        }
    }

    private void onNoCheckedChanged(CompoundButton view, boolean isChecked) {
        if (noCheckBox.isChecked()) {
            recommendYes = false;
            yesCheckBox.setChecked(false);
        }
    }

    /**
     * Posts the recommendation on a background thread. Every path ends in onPostExecute, which
     * leaves this screen for the inspection list when the request succeeds.
     */
    private class recommendPreVpReportTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task run gets its own service instance.
         */
        WebService webService = new WebService();

        private String action, token, application,
                preVpId, recommendation,
                comment;


        /**
         * Decides whether onPreExecute shows the loading dialog and onPostExecute dismisses it.
         */
        private boolean showProgress;

        recommendPreVpReportTask(
                String action, String token,
                String application, String preVpId,
                String recommendation, String comment, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.preVpId = preVpId;
            this.recommendation = recommendation;
            this.comment = comment;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showProgress) {
                CommonUtilities.showLoadingDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Recreated on every run so parameters from an earlier submit do not carry over into
            // the shared field.
            request = new RequestParams();
            request.put("sAction", this.action);
            request.put("sToken", this.token);
            request.put("sApplication", this.application);
            request.put("iPreVpId", this.preVpId);
            request.put("sRecommendVp", this.recommendation);
            request.put("sComment", this.comment);

            response = webService.invokeProjectService(request);
            // parseBoolean yields true only for the text "true", ignoring case. A value such as
            // "1" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            // Read on every response, so errorMessage holds the server's error text for
            // onPostExecute to show.
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            // reportDetails is only replaced on success. On failure or a JSON error it keeps its
            // earlier value, and errorMessage is set and shown in onPostExecute on failure.
            if (success) {
                try {
                    JSONObject json = new JSONObject(response.get("data").toString());
                    reportDetails = new PreVpReportDetails(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(showProgress){
                // The dialog is dismissed before the activity check, so it closes even when the
                // fragment has been detached meanwhile.
                CommonUtilities.dismissProgressDialog();

            }
            if(getActivity() == null){
                return;
            }
            // Also covers a null success, which Boolean.TRUE.equals treats as failure.
            if(!Boolean.TRUE.equals(success)){
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                return;
            }
            // Pops every back-stack entry from index 0 up, inclusive, so the report and
            // recommendation screens leave the stack once the request has succeeded.
            popBackStackTo(0);
            // Replaces the frame container's content with the inspection list and records this
            // transaction under TAG, so back from the list pops it.
            PreVPInspectionFragment preVPInspectionFragment =
                    new PreVPInspectionFragment();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, preVPInspectionFragment).addToBackStack(TAG).commit();
        }
    }

}
