package com.ixririx.ipjh.fragment.Admin;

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

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.PreVp.PreVpCase;
import com.ixririx.ipjh.entity.PreVp.PreVpReportDetails;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** The defect items of a pre-VP report; each opens its details. Reloaded when a rectification is uploaded. */
public class PreVpCaseListingFragment extends Fragment {

    public static final String CASES_BUNDLE_KEY = "pre_vp_cases";
    private static final String TAG = "PreVpCaseListingFragment";
    private final ArrayList<PreVpCase> cases = new ArrayList<>();
    private ArrayAdapter<PreVpCase> adapter;
    private BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cases.addAll((ArrayList<PreVpCase>) getArguments().getSerializable(CASES_BUNDLE_KEY));
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DefectBroadcast.DEFECT_REPORT_REFRESH_PREVP_CASE_LISTING.equals(intent.getAction())) {
                    new ReloadCasesTask(intent.getStringExtra("pre_vp_id")).execute();
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_vp_case_listing, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_cases);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.tv_no_record).setVisibility(cases.isEmpty() ? View.VISIBLE : View.GONE);
        ListView listView = view.findViewById(R.id.lv_cases);
        adapter = new ArrayAdapter<PreVpCase>(getActivity(), R.layout.list_single_pre_vp_item_detail, R.id.tv_item_number, cases) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PreVpCase preVpCase = getItem(position);
                ((TextView) row.findViewById(R.id.tv_item_number)).setText(preVpCase.getSequence());
                ((TextView) row.findViewById(R.id.tv_location)).setText(preVpCase.getLocation());
                ((TextView) row.findViewById(R.id.tv_priority)).setText(preVpCase.getPriority());
                ((TextView) row.findViewById(R.id.tv_status)).setText(preVpCase.getStatus());
                ((TextView) row.findViewById(R.id.tv_remark)).setText(preVpCase.getDescription());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Fragment fragment = new PreVpItemDetailsFragment();
            Bundle args = new Bundle(getArguments());
            args.putSerializable(PreVpItemDetailsFragment.CASE_KEY, cases.get(position));
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        });
        return view;
    }

    private class ReloadCasesTask extends AsyncTask<Void, Void, PreVpReportDetails> {
        private final String preVpId;

        ReloadCasesTask(String preVpId) {
            this.preVpId = preVpId;
        }

        @Override
        protected PreVpReportDetails doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getPreVpReportDetail");
            params.put("sToken", getArguments().getString(PreVpReportDetailsFragment.KEY_TOKEN));
            params.put("sApplication", "ANDROID");
            params.put("iPreVpId", preVpId);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            try {
                return Boolean.parseBoolean(response.get("success").toString())
                        ? new PreVpReportDetails(new JSONObject(response.get("data").toString())) : null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(PreVpReportDetails details) {
            if (details != null && isAdded()) {
                cases.clear();
                cases.addAll(details.getCases());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
