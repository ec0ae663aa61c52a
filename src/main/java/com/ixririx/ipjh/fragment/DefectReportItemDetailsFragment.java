package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.ReportDetails;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One defect item of a ticket, with the way to its rectification progress; reloaded when that
 * screen broadcasts a change to this item.
 */
public class DefectReportItemDetailsFragment extends Fragment {

    private static final String TAG = "DRItemDetailsFragment";
    private String token, ticketId, ticketNo, status;
    private Case caseData;
    private View rootView;
    private BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        Bundle bundle = getArguments();
        if (bundle != null) {
            ticketId = bundle.getString("ticket_id");
            ticketNo = bundle.getString("ticket_no");
            status = bundle.getString("status");
            caseData = bundle.getParcelable("case_detail");
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DefectBroadcast.DEFECT_REPORT_REFRESH_DEFECT_ITEM_DETAILS.equals(intent.getAction())) {
                    new ReloadCaseTask(intent.getStringExtra("caseId")).execute();
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_defect_report_item_details, container, false);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(ticketNo);
        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        rootView.findViewById(R.id.btn_rectification_progress).setVisibility("TC".equalsIgnoreCase(status) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_rectification_progress).setOnClickListener(v -> {
            Fragment fragment = new DefectReportRectificationProgressFragment();
            Bundle args = new Bundle();
            args.putString(DefectReportRectificationProgressFragment.fragmentFromKey, TAG);
            args.putString(DefectReportRectificationProgressFragment.tokenKey, token);
            args.putString(DefectReportRectificationProgressFragment.ticketNoKey, ticketNo);
            args.putParcelable(DefectReportRectificationProgressFragment.caseDetailKey, caseData);
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        });
        showCase();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void showCase() {
        ((TextView) rootView.findViewById(R.id.tv_defect_type)).setText(caseData.getType());
        ((TextView) rootView.findViewById(R.id.tv_defect_item)).setText(caseData.getCode() + " - " + caseData.getItem());
        ((TextView) rootView.findViewById(R.id.tv_location)).setText(caseData.getLocation());
        ((TextView) rootView.findViewById(R.id.tv_remark)).setText(caseData.getRemark());
        ((TextView) rootView.findViewById(R.id.tv_status)).setText(caseData.getStatus());
        ((TextView) rootView.findViewById(R.id.tv_reason)).setText(caseData.getRejectRemark());
    }

    /** Fetches the ticket again and shows the fresh copy of this item. */
    private class ReloadCaseTask extends AsyncTask<Void, Void, Case> {
        private final String caseId;

        ReloadCaseTask(String caseId) {
            this.caseId = caseId;
        }

        @Override
        protected Case doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getDefectReportDetail");
            params.put("sToken", token);
            params.put("iTicketId", ticketId);
            params.put("sRequestType", "GET");
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    ReportDetails details = new ReportDetails(new JSONObject(response.get("data").toString()));
                    for (Case item : details.getCases()) {
                        if (item.getId().equals(caseId)) {
                            return item;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Case found) {
            if (found != null && isAdded()) {
                caseData = found;
                showCase();
            }
        }
    }
}
