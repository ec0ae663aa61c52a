package com.ixririx.ipjh.fragment.Admin.handoverChecklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.ixririx.ipjh.entity.HandoverChecklist.HandoverUnits;
import com.ixririx.ipjh.entity.HandoverChecklist.UnitNoComparator;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The units of one block with their handover state; a unit opens its handover form. */
public class HandoverChecklistUnitFragment extends Fragment {

    private static final String TAG = HandoverChecklistUnitFragment.class.getSimpleName();
    private String token, blockId;
    private final ArrayList<HandoverUnits> units = new ArrayList<>();
    private ArrayAdapter<HandoverUnits> adapter;
    private TextView statusText;
    /** The handover form's answer: the units are loaded again. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetUnitsTask().execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        if (getArguments() != null) {
            blockId = getArguments().getString(HandoverChecklistFragment.BLOCK_ID_KEY);
        }
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, new IntentFilter("com.ixririx.ipjh.refresh_handover_listing"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_handover_checklist, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_handover_units);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.srl_no_data).setVisibility(View.GONE);
        statusText = view.findViewById(R.id.tv_status);
        ListView listView = view.findViewById(R.id.lv_handover_block);
        adapter = new ArrayAdapter<HandoverUnits>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, units) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                HandoverUnits unit = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(unit.getUnitNo() + "  " + unit.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(unit.isHandover() ? unit.getHandoverTime() : unit.getFormName());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            HandoverUnits unit = units.get(position);
            Fragment fragment = new HandoverFormFragment();
            Bundle args = new Bundle();
            args.putString("FRAGMENT_FROM", TAG);
            args.putBoolean("isHandover", unit.isHandover());
            args.putString("unitNo", unit.getUnitNo());
            args.putString("unitId", String.valueOf(unit.getUnitId()));
            args.putBoolean("assigned", unit.isAssigned());
            args.putString("formLink", unit.getFormLink());
            args.putString("formName", unit.getFormName());
            args.putString("formLinkPrint", unit.getFormLinkPrint());
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                    .add(R.id.frame_container, fragment).addToBackStack(TAG).commit();
        });
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            new GetUnitsTask().execute();
        }
        return view;
    }

    private class GetUnitsTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<HandoverUnits> found = new ArrayList<>();
        private String error;

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getHandoverUnits");
            params.put("sToken", token);
            params.put("sApplication", "ANDROID");
            params.put("iBlockId", blockId);
            HashMap<String, Object> response = new WebService().invokeMainWebService(params);
            error = response.get("error").toString();
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    JSONArray data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        found.add(new HandoverUnits(data.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(found, new UnitNoComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            units.clear();
            units.addAll(found);
            adapter.notifyDataSetChanged();
            statusText.setText(units.isEmpty() ? error : "");
        }
    }
}
