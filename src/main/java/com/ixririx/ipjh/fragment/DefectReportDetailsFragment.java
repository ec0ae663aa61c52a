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
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.ReportDetails;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One defect ticket: its summary, and the way to its items, inquiries, remarks, joint inspection,
 * linked tickets, and to adding items, confirming repairs and closing it.
 */
public class DefectReportDetailsFragment extends Fragment {

    private static final String TAG = "DRDetailsFragment";
    private String token, ticketId, fragmentFromRoot;
    private boolean staff;
    private ReportDetails details;
    private View rootView;
    private BroadcastReceiver detailsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        staff = "STAFF".equalsIgnoreCase(user.get("usertype")) || "OWNER".equalsIgnoreCase(user.get("usertype"));
        if (getArguments() != null) {
            ticketId = getArguments().getString("ticket_id");
            fragmentFromRoot = getArguments().getString("fragment_from");
        }
        detailsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DefectBroadcast.DEFECT_REPORT_GET_DEFECT_DETAILS.equals(intent.getAction())) {
                    loadDetails(intent.getBooleanExtra("show_progress", false));
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), detailsReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_defect_report_details, container, false);
        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        rootView.findViewById(R.id.btn_defect_items).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            args.putString("ticket_no", details.getTicketNo());
            args.putString("status", details.getStatus());
            args.putBoolean("require_joint_inspection", details.isJointInspectionRequired());
            args.putSerializable("defect_item_list", details.getCases());
            open(new DefectReportItemListingFragment(), args);
        });
        rootView.findViewById(R.id.btn_inquiry).setOnClickListener(v -> open(new DefectReportInquiryProgressFragment(), ticketArgs()));
        rootView.findViewById(R.id.btn_admin_remark).setOnClickListener(v -> open(new DefectReportAdminRemarkFragment(), ticketArgs()));
        rootView.findViewById(R.id.btn_schedule_history).setOnClickListener(v -> open(new DefectReportScheduleHistoryListingFragment(), ticketArgs()));
        rootView.findViewById(R.id.btn_joint_inspection).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            boolean scheduled = details.getJointInspection() != null && details.getJointInspection().getDetails() != null;
            args.putString("inspection_id", scheduled ? details.getJointInspection().getDetails().getInspectionId() : "");
            args.putString("schedule_type", scheduled ? "RESCHEDULE" : "SCHEDULE");
            open(new DefectReportJointInspectionScheduleFragment(), args);
        });
        rootView.findViewById(R.id.btn_linked_tickets).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            args.putString("unit_name", details.getUnit());
            open(new DefectReportLinkedTicketListingFragment(), args);
        });
        rootView.findViewById(R.id.btn_add_item).setOnClickListener(v -> {
            Bundle args = ticketArgs();
            args.putString("fragment_from_root", fragmentFromRoot);
            open(new DefectReportAddMoreItemFragment(), args);
        });
        rootView.findViewById(R.id.btn_repairs_completed).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            args.putSerializable("defect_item_list", details.getNewCases());
            open(new DefectReportRepairsCompletedFragment(), args);
        });
        rootView.findViewById(R.id.btn_reopen_items).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            args.putSerializable("defect_item", details.getNonRejectedCases());
            open(new DefectReportReopenDefectItemFragment(), args);
        });
        rootView.findViewById(R.id.btn_close_ticket).setOnClickListener(v -> {
            if (details == null) {
                return;
            }
            Bundle args = ticketArgs();
            args.putString("ticket_status", details.getStatus());
            args.putBoolean("require_joint_inspection", details.isJointInspectionRequired());
            args.putSerializable("defect_item", details.getNonRejectedCases());
            open(new DefectReportCloseSeveralItemsFragment(), args);
        });
        loadDetails(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(detailsReceiver);
    }

    private Bundle ticketArgs() {
        Bundle args = new Bundle();
        args.putString("fragment_from", TAG);
        args.putString("ticket_id", ticketId);
        return args;
    }

    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
    }

    private void loadDetails(boolean showProgress) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            new GetDetailsTask(showProgress).execute();
        }
    }

    private void showDetails() {
        String status = details.getStatus();
        // Staff close as the owner side's closer; residents as far as the owner-close setting allows.
        details.checkCanClose(staff, false, "", staff, staff);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(details.getTicketNo());
        ((TextView) rootView.findViewById(R.id.tv_unit)).setText(details.getUnit());
        ((TextView) rootView.findViewById(R.id.tv_reporter)).setText(details.getName());
        ((TextView) rootView.findViewById(R.id.tv_date)).setText(details.getCreatedTime());
        ((TextView) rootView.findViewById(R.id.tv_status)).setText(status);
        ((TextView) rootView.findViewById(R.id.tv_day)).setText(details.getDayTaken());
        rootView.findViewById(R.id.btn_add_item).setVisibility("N".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_joint_inspection).setVisibility(details.isJointInspectionRequired() && !"TC".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_linked_tickets).setVisibility(details.isLinkedDefect() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_repairs_completed).setVisibility(staff && "IP".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_reopen_items).setVisibility(!staff && "TC".equalsIgnoreCase(status) && details.isNotReopened() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_close_ticket).setVisibility(details.isCanClose() && !"TC".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
    }

    private class GetDetailsTask extends AsyncTask<Void, Void, Void> {
        private final boolean showProgress;
        private ReportDetails found;
        private String error;

        GetDetailsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getDefectReportDetail");
            params.put("sToken", token);
            params.put("iTicketId", ticketId);
            params.put("sRequestType", "GET");
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            error = response.get("error").toString();
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    found = new ReportDetails(new JSONObject(response.get("data").toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }
            if (!isAdded()) {
                return;
            }
            if (found != null) {
                details = found;
                showDetails();
            } else {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }
}
