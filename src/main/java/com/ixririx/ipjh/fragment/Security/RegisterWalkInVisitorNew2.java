package com.ixririx.ipjh.fragment.Security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Walk-in registration, the visit: block/street, unit and resident visited ("getUnits2",
 * "getUnitResidents"), visit purpose and number of visitors. RegisterWalkInVisitorNew1's lookup of
 * the visitor's previous visit arrives by broadcast while this step is open. "Next" hands every
 * value on to RegisterWalkInVisitorNew5, with the resident as the contact to call.
 */
public class RegisterWalkInVisitorNew2 extends Fragment {

    private static final String SHOW_LAST_VISIT = "com.ixririx.ipjh.walkin_show_last_visit";
    private static final String[] PURPOSES = {"DROPOFF", "CONTRACTOR", "FAMILY_FRIEND", "OPENHOUSE", "OTHERS"};

    private String token;
    private Bundle args = new Bundle();
    private Spinner blockSpinner, unitSpinner, residentSpinner, purposeSpinner;
    private EditText visitorCountEdit;
    private final List<JSONObject> blockStreets = new ArrayList<>();
    private final List<JSONObject> units = new ArrayList<>();
    private final List<JSONObject> residents = new ArrayList<>();

    private final BroadcastReceiver lastVisitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            args.putString("visitor_info", intent.getStringExtra("visitor_info"));
            args.putString("visitation_info", intent.getStringExtra("visitation_info"));
            args.putString("has_previous_data", intent.getStringExtra("has_previous_data"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("token");
        if (getArguments() != null) {
            args = new Bundle(getArguments());
        }
        ContextCompat.registerReceiver(getActivity(), lastVisitReceiver, new IntentFilter(SHOW_LAST_VISIT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(lastVisitReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new2, container, false);
        ((TextView) view.findViewById(R.id.tv_walkin_fragment_name)).setText(getResources().getString(R.string.txt_walk_in_registration));
        blockSpinner = view.findViewById(R.id.sp_walkin_block_street);
        unitSpinner = view.findViewById(R.id.sp_walkin_unit);
        residentSpinner = view.findViewById(R.id.sp_walkin_resident);
        purposeSpinner = view.findViewById(R.id.sp_walkin_visit_purpose);
        visitorCountEdit = view.findViewById(R.id.et_walkin_no_of_visitor);

        List<String> purposeLabels = new ArrayList<>();
        for (int id : new int[]{R.string.txt_drop_off_pick_up, R.string.txt_contractor, R.string.txt_family_friend, R.string.txt_open_house_party, R.string.txt_others}) {
            purposeLabels.add(getResources().getString(id));
        }
        purposeSpinner.setAdapter(adapter(purposeLabels));
        // A scanned pass (RegisterWalkInVisitorNew1's qr values) names its unit, resident, purpose and
        // number of visitors: they are preselected.
        select(purposeSpinner, Arrays.asList(PURPOSES).indexOf(args.getString("qrVisitPurpose")));
        if (!TextUtils.isEmpty(args.getString("qrTotalVisitors"))) {
            visitorCountEdit.setText(args.getString("qrTotalVisitors"));
        }

        blockSpinner.setOnItemSelectedListener(new Selected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                units.clear();
                residents.clear();
                residentSpinner.setAdapter(adapter(labels(residents, "Name")));
                try {
                    JSONArray childUnits = new JSONArray(blockStreets.get(position).getString("ChildUnit"));
                    for (int i = 0; i < childUnits.length(); i++) {
                        units.add(childUnits.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    units.clear();
                }
                unitSpinner.setAdapter(adapter(labels(units, "UnitNo")));
                select(unitSpinner, indexOf(units, "PropertyId", args.getString("qrUnitId")));
            }
        });
        unitSpinner.setOnItemSelectedListener(new Selected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                RequestParams params = new RequestParams();
                params.put("sAction", "getUnitResidents");
                params.put("iUnitId", units.get(position).optString("PropertyId"));
                new ListTask(params, residents, residentSpinner, "Name").execute();
            }
        });
        view.findViewById(R.id.img_navigate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_walkin_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        RequestParams params = new RequestParams();
        params.put("sAction", "getUnits2");
        params.put("sToken", token);
        new ListTask(params, blockStreets, blockSpinner, "BlockStreet").execute();
        return view;
    }

    private void next() {
        if (residents.isEmpty() || residentSpinner.getSelectedItemPosition() < 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_fill_in) + " " + getResources().getString(R.string.txt_resident), Toast.LENGTH_SHORT).show();
            return;
        }
        String count = visitorCountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(count)) {
            visitorCountEdit.setError(getResources().getString(R.string.txt_field_required));
            return;
        }
        JSONObject resident = residents.get(residentSpinner.getSelectedItemPosition());
        JSONObject unit = units.get(unitSpinner.getSelectedItemPosition());
        Bundle bundle = new Bundle(args);
        bundle.putString("residentId", resident.optString("UserId"));
        bundle.putString("residentName", resident.optString("Name"));
        bundle.putString("residentMobile", resident.optString("Mobile"));
        bundle.putString("ownerMobile", resident.optString("Mobile"));
        bundle.putString("unitNo", unit.optString("UnitNo"));
        bundle.putString("propertyId", unit.optString("PropertyId"));
        bundle.putString("visitPurpose", PURPOSES[purposeSpinner.getSelectedItemPosition()]);
        bundle.putString("noOfVisitor", count);
        // A scanned pass's visitor (RegisterWalkInVisitorNew1's qr values) is the one registered.
        bundle.putString("visitorId", args.getString("qrVisitorId"));
        bundle.putString("visitorName", args.getString("qrVisitorName"));
        ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
        HashMap<String, Object> contact = new HashMap<>();
        contact.put("priority", "1");
        contact.put("contactName", resident.optString("Name"));
        contact.put("mobile", resident.optString("Mobile"));
        contacts.add(contact);
        bundle.putSerializable("Contact", contacts);

        Fragment fragment = new RegisterWalkInVisitorNew5();
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment).addToBackStack("RegisterWalkInVisitorNew2").commit();
    }

    /** Selects the position, when there is one (not -1). */
    private static void select(Spinner spinner, int position) {
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }

    /** The position of the first row whose key holds the value, else -1. */
    private static int indexOf(List<JSONObject> rows, String key, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the block or street whose units hold the unit unitId, else -1. */
    private int blockOf(String unitId) {
        for (int i = 0; i < blockStreets.size(); i++) {
            try {
                JSONArray childUnits = new JSONArray(blockStreets.get(i).getString("ChildUnit"));
                for (int u = 0; u < childUnits.length(); u++) {
                    if (childUnits.getJSONObject(u).optString("PropertyId").equals(unitId)) {
                        return i;
                    }
                }
            } catch (JSONException e) {
                // a block without units holds none
            }
        }
        return -1;
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
    }

    private static List<String> labels(List<JSONObject> rows, String key) {
        List<String> labels = new ArrayList<>();
        for (JSONObject row : rows) {
            labels.add(row.optString(key));
        }
        return labels;
    }

    private abstract static class Selected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Loads one list action's rows into the given list and shows their key values in the spinner. */
    private class ListTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final RequestParams params;
        private final List<JSONObject> rows;
        private final Spinner spinner;
        private final String labelKey;

        ListTask(RequestParams params, List<JSONObject> rows, Spinner spinner, String labelKey) {
            this.params = params;
            this.rows = rows;
            this.spinner = spinner;
            this.labelKey = labelKey;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            return new WebService().invokeProjectService(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            if (!isAdded()) {
                return;
            }
            rows.clear();
            if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                try {
                    JSONArray data = new JSONArray(String.valueOf(response.get("data")));
                    for (int i = 0; i < data.length(); i++) {
                        rows.add(data.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    rows.clear();
                }
            } else {
                CommonUtilities.showMessageDialog(getActivity(), String.valueOf(response.get("error")), false);
            }
            spinner.setAdapter(adapter(labels(rows, labelKey)));
            select(spinner, spinner == blockSpinner ? blockOf(args.getString("qrUnitId")) : indexOf(rows, "UserId", args.getString("qrResidentId")));
        }
    }
}
