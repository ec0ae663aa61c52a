/*
 * Shows the owner and residents of one unit in a list and opens a profile for a tapped entry.
 * onCreate reads the session and the fragment arguments, then starts GetResidents when the network
 * is available and the device is compatible. onCreateView sets up the list view and header.
 * GetResidents posts the request on a background thread, flattens the reply into the shared
 * residents list, and then binds that list to the ListView on the UI thread. The fields response,
 * success, data and residents are written by doInBackground and read afterwards by onPostExecute.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.UnitResidentsAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class UnitResidencesListFragment extends Fragment {

    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask runs these two steps one
     * after the other, so the read sees the finished value.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    private UnitResidentsAdapter adapter;
    private ListView listView;
    private ImageButton backButton;
    private TextView nameView;
    private SessionManager session;
    Fragment profileFragment = null;

    /**
     * Sent as sAction on every request this fragment makes.
     */
    private String action = "getNeighbourhoodUnits2";
    /**
     * Shared by every GetResidents run; put replaces a key's earlier value, so a later run
     * overwrites the same four keys.
     */
    RequestParams params = new RequestParams();
    private String fragmentFrom;
    /**
     * Holds owners and residents in display order. Each GetResidents run appends to it without
     * clearing it first.
     */
    ArrayList<HashMap<String, Object>>  residents = new ArrayList<>();
    private String token = "";
    private String unitId;
    private String unitNo;
    private String blockStreetId;
    /**
     * Index of the unit inside each inner array of the reply's data, as traced in doInBackground.
     */
    private int selectedPosition;
    private String companyId = "";
    private String userType = "",residentName,residentGender,residentRelation,residentMobile,residentEmail,residentPhoto;
    private String keyword;

    ImageLoader instance = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle b = getArguments();
        fragmentFrom = b.getString("FRAGMENT_FROM");
        unitId = b.getString("UNIT_ID");
        unitNo = b.getString("UNIT_NO");
        blockStreetId = b.getString("BLOCK_STREET_ID");
        // Bundle.getInt returns 0 when the key is absent, so the first unit of each inner array is
        // used by default.
        selectedPosition = b.getInt("SELECTED_POSITION");
        keyword = b.getString("TYPED_KEYWORD");

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                // The task is created and executed from onCreate, so its onPreExecute runs
                // immediately on the UI thread and shows the loading dialog.
                new UnitResidencesListFragment.GetResidents(action, token, blockStreetId,keyword).execute();

                // CommonUtilities.pendingLogout is cleared only after the request is started here; it is left
                // unchanged when the host is unreachable or there is no internet.
                CommonUtilities.pendingLogout = false;
            } else {
                // Both failure branches close any progress dialog still open and show a message
                // instead of loading.
                CommonUtilities.dismissProgressDialog();
                String s = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), s, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String s = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), s, false);
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_unit_resident, container, false);

        listView = view.findViewById(R.id.lv_resident);
        nameView = view.findViewById(R.id.tv_name);
        backButton = view.findViewById(R.id.img_navigate_back);

        // The header shows the unit number passed in the arguments.
        nameView.setText(unitNo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Pops the top back-stack entry, which returns to the screen that added this
                    // fragment.
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        return view;
    }

    /**
     * Carries its own copies of the request values. The list it fills and the flags it sets are
     * the enclosing fragment's fields.
     */
    private class GetResidents extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String keyword;
        private final String blockStreetId;

        GetResidents(String action, String token, String blockStreetId,String keyword){
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.blockStreetId = blockStreetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is dismissed in onPostExecute by
            // CommonUtilities.dismissProgressDialog().
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            params.put("sAction", action);
            // Sends the fragment's token field rather than the task's own copy. Both hold the same
            // value passed from onCreate.
            params.put("sToken", UnitResidencesListFragment.this.token);
            params.put("iBlockStreetId", blockStreetId);
            params.put("sKeyword", keyword);

            // Runs on the background thread, so the UI stays responsive while the service replies.
            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE",String.valueOf(response));

            if(success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    for (int e = 0; e < data.length(); e++) {
                        // data is an array of arrays, and the unit is taken at selectedPosition
                        // from each one. For example, with data [[a,b],[c,d]] and selectedPosition
                        // 1, units b and then d are read. If an inner array is shorter than the
                        // index, a JSONException is thrown and handled below.
                        JSONObject jsonObject = data.getJSONArray(e).getJSONObject(selectedPosition);
                        JSONObject obj = jsonObject.getJSONObject("UNIT_OWNER");

                        String ownerName = obj.getString("name");
                        String ownerGender = obj.getString("gender");
                        String ownerPhoto = obj.getString("photo");
                        String ownerRelation = obj.getString("relation");
                        String ownerMobile = obj.getString("mobile");
                        String ownerEmail = obj.getString("email");

                        HashMap<String, Object> owner = new HashMap<>();
                        owner.put("name", ownerName);
                        owner.put("relation", ownerRelation);
                        owner.put("photo", ownerPhoto);
                        owner.put("gender", ownerGender);
                        owner.put("mobile", ownerMobile);
                        owner.put("email", ownerEmail);

                        // The owner is added before that unit's residents, so every unit's entries
                        // start with its owner.
                        residents.add(owner);

                        // getString turns a JSON null into the text "null", which is why the check
                        // below compares against that string. A missing RESIDENTS key throws
                        // instead.
                        String resident = jsonObject.getString("RESIDENTS");

                        // A unit with a null resident list adds only its owner.
                        if (resident != null && !resident.equals("null")) {
                            JSONArray jsonArray = new JSONArray(resident);

                            for (int f = 0; f < jsonArray.length(); f++) {
                                JSONObject residentObject = jsonArray.getJSONObject(f);
                                residentName = residentObject.getString("name");
                                residentGender = residentObject.getString("gender");
                                residentPhoto = residentObject.getString("photo");
                                residentRelation = residentObject.getString("relation");
                                residentMobile = residentObject.getString("mobile");
                                residentEmail = residentObject.getString("email");

                                HashMap<String, Object> residentEntry = new HashMap<>();
                                residentEntry.put("name", residentName);
                                residentEntry.put("relation", residentRelation);
                                residentEntry.put("photo", residentPhoto);
                                residentEntry.put("gender", residentGender);
                                residentEntry.put("mobile", residentMobile);
                                residentEntry.put("email", residentEmail);

                                residents.add(residentEntry);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Entries appended before the failing element stay in residents. Because
                    // success is still true, onPostExecute shows that partial list.
                    e.printStackTrace();
                    Log.d("SearchResidentInUnit", "Fail to catch json data. ");
                }

            }else{
                Log.e("SearchResidentInUnit", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the dialog opened in onPreExecute whether or not the request succeeded.
            CommonUtilities.dismissProgressDialog();

            // On failure the list view gets no adapter, so it stays empty.
            if (success) {
                try {
                    // The empty from/to arrays mean no columns are mapped by name here.
                    adapter = new UnitResidentsAdapter(getActivity(), residents, R.layout.grid_item_resident, new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);

                    // Lets the list react to typed text through the adapter's filter.
                    listView.setTextFilterEnabled(true);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            // CommonUtilities.isAdvertisementEnabled acts as a one-shot gate: it is cleared here so
                            // repeated taps open only one profile fragment until its back button
                            // sets it back to true.
                            if (CommonUtilities.isAdvertisementEnabled) {
                                CommonUtilities.isAdvertisementEnabled = false;

                                //start to unitResident profile fragment
                                HashMap<String, Object> h_value = (HashMap<String, Object>) adapter.getItem(i);

                                profileFragment = new UnitResidentProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle data = new Bundle();
                                data.putString("UNIT_NO", unitNo);
                                // HashMap is Serializable, so the whole entry can travel in the
                                // Bundle.
                                data.putSerializable("hashValue", h_value);
                                profileFragment.setArguments(data);
                                // The transaction adds and hides rather than replaces, so this
                                // fragment and its loaded list survive. Going back then shows the
                                // list again without a new request.
                                fragmentManager.beginTransaction().add(R.id.frame_container, profileFragment)
                                        .hide(UnitResidencesListFragment.this).addToBackStack("SearchVisitNeighbourhood").commit();
                            }

                        }
                    });

                } catch (Exception e) {
                    // Any failure while binding or wiring the list is only logged, and the list is
                    // left as it was.
                    Log.e("SearchResidentInUnit", "Error :" + e.getMessage());
                }
            }

        }
    }
}
