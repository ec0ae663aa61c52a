package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adds ("action_type" Add) or edits (Edit, with the announcement's fields in the arguments) an
 * announcement: title, content, post now or at a time, and its recipients. The residents recipient
 * ("RESIDENTOWNER") is narrowed to blocks, levels and streets in AnnouncementSelectResidentsFragment,
 * which reads and resets the static views and list below and leaves the chosen ids in the
 * preference arrStreetLevels.
 */
public class EditAnnouncementFragment extends Fragment {

    public static List<String> selectedRecipients = new ArrayList<>();
    public static View sendToRentalSwitch;
    public static ImageView residentsIcon, onlyOwnerIcon;
    public static TextView residentsLabel, onlyOwnerLabel;

    private String token, actionType = "Add", announcementId = "";
    private Bundle arguments;
    private SharedPreferences prefs;
    private EditText titleInput, contentInput, postTimeInput;
    private CheckBox postNowCheck, managementCheck, committeeCheck, securityCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        token = sessionManager.getUserDetails().get("token");
        prefs = getActivity().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        // A selection of an earlier form must not be sent with this one.
        prefs.edit().remove("arrSelectedBlockStreetLevels").remove("arrStreetLevels").apply();
        selectedRecipients = new ArrayList<>();

        arguments = getArguments() != null ? getArguments() : new Bundle();
        actionType = arguments.getString("action_type", "Add");
        announcementId = arguments.getString("announcementId", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_announcement, container, false);
        titleInput = view.findViewById(R.id.edt_title);
        contentInput = view.findViewById(R.id.edt_content);
        postNowCheck = view.findViewById(R.id.cb_post_now);
        postTimeInput = view.findViewById(R.id.edt_post_time);
        managementCheck = view.findViewById(R.id.cb_management);
        committeeCheck = view.findViewById(R.id.cb_committee);
        securityCheck = view.findViewById(R.id.cb_security);
        sendToRentalSwitch = view.findViewById(R.id.switch_rental);
        residentsIcon = view.findViewById(R.id.img_residents);
        residentsLabel = view.findViewById(R.id.tv_residents);
        onlyOwnerIcon = view.findViewById(R.id.img_only_owner);
        onlyOwnerLabel = view.findViewById(R.id.tv_only_owner);

        ((TextView) view.findViewById(R.id.toolbar_title)).setText(
                "Edit".equals(actionType) ? R.string.txt_edit_announcement : R.string.txt_add_announcement);
        if ("Edit".equals(actionType)) {
            titleInput.setText(CommonUtilities.encodeSecureValue(arguments.getString("title", "")));
            contentInput.setText(CommonUtilities.encodeSecureValue(arguments.getString("content", "")));
            postNowCheck.setChecked(!"N".equals(arguments.getString("postNow")));
            postTimeInput.setText(arguments.getString("postTime", ""));
            managementCheck.setChecked("Y".equals(arguments.getString("shareManagement")));
            committeeCheck.setChecked("Y".equals(arguments.getString("shareCommittee")));
            securityCheck.setChecked("Y".equals(arguments.getString("shareSecurity")));
            ((CompoundButton) sendToRentalSwitch).setChecked("Y".equals(arguments.getString("shareRent")));
            if ("Y".equals(arguments.getString("shareResident"))) {
                select("RESIDENTOWNER", residentsLabel);
                new AnnouncementSelectResidentsFragment().restoreSelection(getActivity());
            } else if ("Y".equals(arguments.getString("shareResidentOwner"))) {
                select("ONLYOWNER", onlyOwnerLabel);
            }
        }
        postTimeInput.setVisibility(postNowCheck.isChecked() ? View.GONE : View.VISIBLE);
        postNowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                postTimeInput.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        view.findViewById(R.id.ll_residents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRecipients.contains("RESIDENTOWNER")) {
                    unselect("RESIDENTOWNER", residentsLabel);
                    return;
                }
                select("RESIDENTOWNER", residentsLabel);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(EditAnnouncementFragment.this)
                        .add(R.id.frame_container, new AnnouncementSelectResidentsFragment())
                        .addToBackStack("EditAnnouncementFragment")
                        .commit();
            }
        });
        view.findViewById(R.id.ll_only_owner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRecipients.contains("ONLYOWNER")) {
                    unselect("ONLYOWNER", onlyOwnerLabel);
                } else {
                    select("ONLYOWNER", onlyOwnerLabel);
                }
            }
        });
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void select(String recipient, TextView label) {
        selectedRecipients.add(recipient);
        label.setTextColor(getResources().getColor(R.color.actionbar_background));
        if ("RESIDENTOWNER".equals(recipient)) {
            sendToRentalSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void unselect(String recipient, TextView label) {
        selectedRecipients.remove(recipient);
        label.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        if ("RESIDENTOWNER".equals(recipient)) {
            sendToRentalSwitch.setVisibility(View.GONE);
            prefs.edit().remove("arrSelectedBlockStreetLevels").remove("arrStreetLevels").apply();
        }
    }

    private static String flag(boolean on) {
        return on ? "Y" : "N";
    }

    private void submit() {
        EditText missing = TextUtils.isEmpty(titleInput.getText().toString().trim()) ? titleInput
                : TextUtils.isEmpty(contentInput.getText().toString().trim()) ? contentInput
                : !postNowCheck.isChecked() && TextUtils.isEmpty(postTimeInput.getText().toString().trim()) ? postTimeInput : null;
        if (missing != null) {
            missing.setError(getString(R.string.error_field_required));
            missing.requestFocus();
            return;
        }
        boolean residents = selectedRecipients.contains("RESIDENTOWNER");
        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", "Edit".equals(actionType) ? "editAnnouncement3" : "addAnnouncement3");
        requestParams.put("sToken", token);
        requestParams.put("iAnnouncementId", announcementId);
        requestParams.put("sTitle", CommonUtilities.transformSecureValue(titleInput.getText().toString().trim()));
        requestParams.put("sContent", CommonUtilities.transformSecureValue(contentInput.getText().toString().trim()));
        requestParams.put("sPostNow", flag(postNowCheck.isChecked()));
        requestParams.put("sPostTime", postNowCheck.isChecked() ? "" : postTimeInput.getText().toString().trim());
        requestParams.put("sShareManagement", flag(managementCheck.isChecked()));
        requestParams.put("sShareResidentOwner", flag(residents || selectedRecipients.contains("ONLYOWNER")));
        requestParams.put("sShareResident", flag(residents));
        requestParams.put("sShareRent", flag(residents && ((CompoundButton) sendToRentalSwitch).isChecked()));
        requestParams.put("sShareCommittee", flag(committeeCheck.isChecked()));
        requestParams.put("sShareSecurity", flag(securityCheck.isChecked()));
        requestParams.put("sStreetLevels", residents ? prefs.getString("arrStreetLevels", "") : "");
        new SaveTask(requestParams).execute();
    }

    private class SaveTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final RequestParams requestParams;

        SaveTask(RequestParams requestParams) {
            this.requestParams = requestParams;
        }

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            return new WebService().invokeProjectService(requestParams);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> responseMap) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (Boolean.parseBoolean(String.valueOf(responseMap.get("success")))) {
                prefs.edit().remove("arrSelectedBlockStreetLevels").remove("arrStreetLevels").apply();
                // AnnouncementNewFragment reloads on this broadcast.
                getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_announcement_listing").setPackage(getActivity().getPackageName()));
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                Toast.makeText(getActivity(), R.string.txt_upload_announcement_failed_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
