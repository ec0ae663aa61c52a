package com.ixririx.ipjh.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CloseTicketRemarkAdapter;
import com.ixririx.ipjh.entity.DefectReport.CloseTicketRemark;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The staff's close of a defect ticket: the earlier close remarks, then the signatory's name and
 * remark; the items not selected are reopened.
 */
public class DefectReportAdminCloseTicketFragment extends Fragment {

    private String token, ticketId, reopenedCaseIds;
    private final ArrayList<CloseTicketRemark> remarks = new ArrayList<>();
    private CloseTicketRemarkAdapter adapter;
    private EditText nameInput, remarkInput;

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
            reopenedCaseIds = bundle.getString("reopened_case_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_admin_close_ticket, container, false);
        Bundle bundle = getArguments();
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_close_ticket);
        ((TextView) view.findViewById(R.id.tv_selected_count)).setText(getString(R.string.txt_close_several_item_confirmation_message)
                .replace("[selectedItemCount]", String.valueOf(bundle.getString("selected_item_count")))
                .replace("[totalCount]", String.valueOf(bundle.getString("total_item_count"))));
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        nameInput = view.findViewById(R.id.et_name);
        remarkInput = view.findViewById(R.id.et_remark);
        adapter = new CloseTicketRemarkAdapter(getActivity(), remarks);
        ((ListView) view.findViewById(R.id.lv_close_remark)).setAdapter(adapter);
        view.findViewById(R.id.btn_close_ticket).setOnClickListener(v -> {
            if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                nameInput.setError(getString(R.string.txt_field_required));
            } else {
                send(new CloseTicketTask());
            }
        });
        send(new GetRemarksTask());
        return view;
    }

    private void send(AsyncTask<Void, Void, HashMap<String, Object>> task) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            task.execute();
        }
    }

    private class GetRemarksTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getDefectCloseRemark");
            params.put("sToken", token);
            params.put("iTicketId", ticketId);
            return new WebService().invokeProjectService(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            if (!isAdded() || !Boolean.parseBoolean(response.get("success").toString())) {
                return;
            }
            try {
                JSONArray data = new JSONArray(response.get("data").toString());
                for (int i = 0; i < data.length(); i++) {
                    remarks.add(new CloseTicketRemark(data.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class CloseTicketTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "addDefectSignatureAdmin");
            params.put("sToken", token);
            params.put("iTicketId", ticketId);
            params.put("arrCaseId", reopenedCaseIds);
            params.put("sName", nameInput.getText().toString().trim());
            params.put("sRemark", remarkInput.getText().toString().trim());
            return new WebService().invokeProjectService(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (!Boolean.parseBoolean(response.get("success").toString())) {
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
                return;
            }
            for (String action : new String[]{DefectBroadcast.DEFECT_REPORT_GET_DEFECT_DETAILS, DefectBroadcast.DEFECT_REPORT_REFRESH_REPORT_LISTING}) {
                getActivity().sendBroadcast(new Intent(action).putExtra("show_progress", false));
            }
            // Back past the several-items screen too, to the ticket.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack(fm.getBackStackEntryAt(Math.max(fm.getBackStackEntryCount() - 2, 0)).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
