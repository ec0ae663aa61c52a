package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.DefectReport;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The defect ticket list, entry of the defect-report module: filtered by the filter screen's
 * broadcast, opens a ticket's details and the new-report form.
 */
public class DefectReportListingFragment extends Fragment {

    private static final String TAG = "DRListingFragment";
    private String token, fragmentFromRoot;
    private String dayTaken = "", keyword = "", startDate = "", endDate = "", filterStatus = "";
    private final ArrayList<DefectReport> reports = new ArrayList<>();
    private ArrayAdapter<DefectReport> adapter;
    private TextView noRecordText;
    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        if (getArguments() != null) {
            fragmentFromRoot = getArguments().getString("FRAGMENT_FROM");
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DefectBroadcast.DEFECT_REPORT_REFRESH_REPORT_LISTING.equals(intent.getAction())) {
                    if (intent.getBooleanExtra("from_filter", false)) {
                        dayTaken = intent.getStringExtra("day_taken");
                        keyword = intent.getStringExtra("keyword");
                        startDate = intent.getStringExtra("start_date");
                        endDate = intent.getStringExtra("end_date");
                        filterStatus = intent.getStringExtra("filter_status");
                    }
                    loadReports(intent.getBooleanExtra("show_progress", false));
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_listing, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_defect_report);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.btn_filter).setOnClickListener(v -> open(new DefectReportFilterFragment(), new Bundle()));
        view.findViewById(R.id.btn_add).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("fragment_from", TAG);
            args.putString("fragment_from_root", fragmentFromRoot);
            open(new DefectReportAddFragment(), args);
        });
        noRecordText = view.findViewById(R.id.tv_no_record);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            loadReports(true);
        });
        ListView listView = view.findViewById(R.id.lv_defect_report);
        adapter = new ArrayAdapter<DefectReport>(getActivity(), R.layout.list_single_defect_report_admin, R.id.tv_ticket_id, reports) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                DefectReport report = getItem(position);
                ((TextView) row.findViewById(R.id.tv_ticket_id)).setText(report.getTicketNo());
                ((TextView) row.findViewById(R.id.tv_date)).setText(report.getCreatedTime());
                ((TextView) row.findViewById(R.id.tv_unit)).setText(report.getUnit());
                ((TextView) row.findViewById(R.id.tv_reporter)).setText(report.getName());
                ((TextView) row.findViewById(R.id.tv_status)).setText(report.getStatus());
                ((TextView) row.findViewById(R.id.tv_day)).setText(report.getDayTaken());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Bundle args = new Bundle();
            args.putString("fragment_from", TAG);
            args.putString("ticket_id", reports.get(position).getTicketId());
            open(new DefectReportDetailsFragment(), args);
        });
        loadReports(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
    }

    private void loadReports(boolean showProgress) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            new GetReportsTask(showProgress).execute();
        }
    }

    private class GetReportsTask extends AsyncTask<Void, Void, Void> {
        private final boolean showProgress;
        private final ArrayList<DefectReport> found = new ArrayList<>();
        private boolean success;
        private String error;

        GetReportsTask(boolean showProgress) {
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
            params.put("sAction", "getDefectReports");
            params.put("sToken", token);
            params.put("sStatus", filterStatus);
            params.put("sKeyword", keyword);
            params.put("sStartDate", startDate);
            params.put("sEndDate", endDate);
            params.put("sDayTaken", dayTaken);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            if (success) {
                try {
                    JSONArray data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        found.add(new DefectReport(data.getJSONObject(i), true));
                    }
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
            reports.clear();
            reports.addAll(found);
            adapter.notifyDataSetChanged();
            noRecordText.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
            if (!success && !"No Record".equalsIgnoreCase(error)) {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }
}
