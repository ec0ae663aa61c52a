package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
 * The resident's emergency contacts (getEmergencyContacts). A row opens EmergencyContactDetailFragment;
 * the buttons open adding a neighbour, creating a contact through a shared link, and choosing the
 * active contacts.
 */
public class EmergencyContactFragment extends Fragment {

    /** The server's field of each row, in the order of the argument keys of the detail screen. */
    private static final String[] FIELDS = {"id", "name", "mobile", "photo", "status", "gender", "linktoken", "type", "addedfrom", "unitno", "hasdevices"};
    private static final String[] ARGUMENTS = {"iEmergencyId", "sName", "sMobile", "sPhoto", "sStatus", "sGender", "sLinkToken", "sType", "sAddedFrom", "sUnitNo", "hasDevices"};

    private String token = "";
    private final ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
    private ListView listView;
    private View noContactView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        token = sessionManager.getUserDetails().get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency_contact, container, false);
        listView = rootView.findViewById(R.id.lv_emergency_contact);
        noContactView = rootView.findViewById(R.id.tv_no_emergency_contact);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            for (int i = 0; i < FIELDS.length; i++) {
                bundle.putString(ARGUMENTS[i], contacts.get(position).get(FIELDS[i]));
            }
            open(new EmergencyContactDetailFragment(), bundle);
        });
        rootView.findViewById(R.id.btn_emy_add_neighbour).setOnClickListener(v -> open(new EmergencyAddNeighbourFragment(), null));
        rootView.findViewById(R.id.btn_emy_create_new).setOnClickListener(v -> open(new EmergencyContactCreateNewFragment(), null));
        rootView.findViewById(R.id.btn_emy_choose_active).setOnClickListener(v -> open(new EmergencyContactEditFragment(), null));
        new GetContactsTask().execute();
        return rootView;
    }

    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment).hide(this).addToBackStack("EmergencyContact").commit();
    }

    private class GetContactsTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getEmergencyContacts");
            requestParams.put("sToken", token);
            return new WebService().invokeProjectService(requestParams);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            if (!isAdded()) return;
            contacts.clear();
            try {
                if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                    JSONArray rows = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        HashMap<String, String> contact = new HashMap<>();
                        for (String field : FIELDS) {
                            contact.put(field, row.getString(field));
                        }
                        contacts.add(contact);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            noContactView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setAdapter(new SimpleAdapter(getActivity(), contacts, android.R.layout.simple_list_item_2,
                    new String[]{"name", "mobile"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
