package com.ixririx.ipjh.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The admin remarks of one incident report (the "adminremark" entries of getFeedbackReport), with a
 * box to add one. Opened from ReportDetailFragmentNew with "report_id" in the arguments; Back
 * returns to the detail, which reloads.
 */
public class ReportAdminRemarkFragment extends Fragment {

    /** The entries of getFeedbackReport's data listed here, and the action that adds one. */
    protected String listKey = "adminremark";
    protected String addAction = "addReportRemark";
    protected int titleId = R.string.txt_admin_remark;

    private String token = "";
    private int reportId;
    private final ArrayList<HashMap<String, String>> entries = new ArrayList<>();
    private ListView listView;
    private EditText remarkEditText;
    private View noDataLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        token = sessionManager.getUserDetails().get("token");
        if (getArguments() != null) {
            reportId = getArguments().getInt("report_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_admin_remark, container, false);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(titleId);
        listView = rootView.findViewById(R.id.lv_admin_remark);
        remarkEditText = rootView.findViewById(R.id.edt_remark);
        noDataLayout = rootView.findViewById(R.id.ll_no_admin_remark);
        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        rootView.findViewById(R.id.ib_send_remark).setOnClickListener(v -> {
            String remark = remarkEditText.getText().toString().trim();
            if (remark.isEmpty()) {
                CommonUtilities.showMessageDialog(getActivity(), getString(R.string.txt_please_insert_remark), false);
            } else {
                new ReportTask(addAction, remark).execute();
            }
        });
        new ReportTask("getFeedbackReport", null).execute();
        return rootView;
    }

    /** Runs one action on the report: the listing when remark is null, else the add. */
    private class ReportTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final String action;
        private final String remark;

        ReportTask(String action, String remark) {
            this.action = action;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("sRequestType", "GET");
            if (remark != null) {
                requestParams.put("sRemark", CommonUtilities.transformSecureValue(remark));
            }
            return new WebService().invokeProjectService(requestParams);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) return;
            boolean success = Boolean.parseBoolean(String.valueOf(response.get("success")));
            if (remark != null) {
                if (success) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), String.valueOf(response.get("error")), false);
                }
                return;
            }
            entries.clear();
            try {
                if (success) {
                    JSONObject report = new JSONArray(response.get("data").toString()).getJSONObject(0);
                    String list = report.optString(listKey, "null");
                    JSONArray rows = list.equals("null") || list.isEmpty() ? new JSONArray() : new JSONArray(list);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("adminname", row.getString("adminname"));
                        entry.put("remark", row.getString("remark"));
                        entry.put("createdtime", row.getString("createdtime"));
                        entries.add(entry);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            noDataLayout.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setAdapter(new SimpleAdapter(getActivity(), entries, R.layout.list_single_defect_report_admin_remark,
                    new String[]{"adminname", "remark", "createdtime"}, new int[]{R.id.tv_name, R.id.tv_msg, R.id.tv_date_time}));
        }
    }
}
