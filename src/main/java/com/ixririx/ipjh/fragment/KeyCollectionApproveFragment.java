/*
 * Loads the approved key-collection appointments for one date and shows them as an expandable list
 * with one group per slot. onCreate reads the session token and the date argument, and
 * onCreateView builds the toolbar and starts the first load; a swipe starts later loads. Each load
 * runs GetApprovedTask, which shows a loading dialog, posts the action, token and date through
 * WebService off the main thread, and parses the reply into fresh group and child collections. On
 * completion it swaps these into groupList and childMap and binds them to a
 * CustomApproveExpandAdapter.
 */
package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomApproveExpandAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyCollectionApproveFragment extends Fragment {
    private ExpandableListView expandableListView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageButton backButton;

    /**
     * Sent as sAction; GetApprovedTask also checks its own copy against this value before parsing,
     * so the two must match for any rows to be built.
     */
    private String action = "getApprovedKCAppointments";
    RequestParams params = new RequestParams();
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    Fragment fragment = null;
    String date;

    /**
     * Written on the background thread in doInBackground and read back on the main thread in
     * onPostExecute, so they hold whatever the last task to run left in them.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;

    private SessionManager sessionManager;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

    /**
     * One map per slot with id, time, totalBookAvailable, totalBooked and adminInCharge; childMap
     * holds each slot's child rows under its slot id. Both are replaced as whole objects, never
     * edited in place.
     */
    ArrayList<HashMap<String, String>> groupList = new ArrayList<>();
    HashMap<String, ArrayList<HashMap<String, String>>> childMap = new HashMap<>();

    private void initViews(View view) {
        expandableListView = view.findViewById(R.id.elv_approve);
        swipeRefresh = view.findViewById(R.id.srl_refresh);
    }

    /**
     * Starts a load only when the network is available and isDeviceCompatible passes; otherwise
     * any progress dialog is dismissed and a message names the failed check. A new task is built
     * each time because an AsyncTask can be executed only once.
     */
    private void fetchApprovedData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new KeyCollectionApproveFragment.GetApprovedTask(action, token, date).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same two checks run again inside fetchApprovedData.
                if (CommonUtilities.isNetworkAvailable(getActivity())){
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefresh.setRefreshing(true);
                        // The lists are replaced before refetching; the task builds its own lists
                        // and hands them over when it finishes.
                        groupList = new ArrayList<>();
                        childMap = new HashMap<>();
                        fetchApprovedData();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
                // The task runs asynchronously, so the spinner is cleared at the end of this same
                // call; the task's loading dialog shows the real progress.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        // Without arguments, date stays null and is used as-is for the toolbar title and the sDate
        // parameter.
        if (bundle != null) {
            date = bundle.getString("bundle_date");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_collection_approved, container, false);
        View tBar = view.findViewById(R.id.common_toolbar);
        backButton = tBar.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.ic_toolbar_back);
        TextView title = tBar.findViewById(R.id.toolbar_title);
        title.setText(date);

        initViews(view);

        setupBackButton();
        // onCreateView runs again when the fragment comes back from the back stack, so each return
        // reloads the list.
        fetchApprovedData();
        setupRefresh();

        return view;
    }

    /**
     * Inner class so it can read and write the fragment's fields. It builds its results in
     * newGroupList and newChildMap and publishes them only in onPostExecute, so a running load
     * never edits the lists an adapter already holds.
     */
    public class GetApprovedTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String date;
        private final ArrayList<HashMap<String, String>> newGroupList = new ArrayList<>();
        private final HashMap<String, ArrayList<HashMap<String, String>>> newChildMap = new HashMap<>();

        GetApprovedTask(String action, String token, String date) {
            this.action = action;
            this.token = token;
            this.date = date;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The shared params field is rebuilt for every task, so values from an earlier request
            // do not carry over.
            params = new RequestParams();
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sDate", date);

            // Blocking network call, which is why it runs here. success is true only when the
            // success entry's text equals true, ignoring case.
            response = webService.invokeProjectService(params);
            success = Boolean.parseBoolean(response.get("success").toString());

            /* DISPLAY RESPONSE ON LOGCAT */
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the fragment's own action is parsed; a task built with another action
                    // would finish with empty lists.
                    if (action.equals(KeyCollectionApproveFragment.this.action)) {
                        KeyCollectionApproveFragment.this.data = new JSONArray(response.get("data").toString());

                        for (int x = 0; x < KeyCollectionApproveFragment.this.data.length(); x++) {
                            JSONObject json = KeyCollectionApproveFragment.this.data.getJSONObject(x);
                            String slot = "SLOT";
                            String bookings = "BOOKINGS";
                            String id = "id";
                            String time = "time";
                            String totalBookAvailable = "totalBookAvailable";
                            String totalBooked = "totalBooked";
                            String adminInCharge = "adminInCharge";
                            String bookingID = "bookingId";
                            String residentName = "residentName";
                            String residentMobile = "residentMobile";
                            String unit = "unit";

                            // getString turns the SLOT value into text, which is then parsed again
                            // as an object, so the slot is accepted either as a nested object or
                            // as JSON-encoded text.
                            String jsonSlot = json.getString(slot);
                            JSONObject oSlot = new JSONObject(jsonSlot);

                            String slotId = oSlot.getString(id);
                            String slotTime = oSlot.getString(time);
                            String slotAvailable = oSlot.getString(totalBookAvailable);
                            String slotBooked = oSlot.getString(totalBooked);
                            String slotAdmin = oSlot.getString(adminInCharge);

                            HashMap<String, String> groups = new HashMap<String, String>();
                            groups.put(id, slotId);
                            groups.put(time, slotTime);
                            groups.put(totalBookAvailable, slotAvailable);
                            groups.put(totalBooked, slotBooked);
                            groups.put(adminInCharge, slotAdmin);

                            newGroupList.add(groups);

                            // The first child of every slot is a summary row with the counts and
                            // the admin, so each child list has at least two rows: the summary,
                            // then either the bookings or one placeholder.
                            ArrayList<HashMap<String, String>> listier = new ArrayList<HashMap<String, String>>();
                            HashMap<String, String> tempChild = new HashMap<>();
                            tempChild.put(totalBooked, slotBooked);
                            tempChild.put(totalBookAvailable, slotAvailable);
                            tempChild.put(adminInCharge, slotAdmin);

                            listier.add(tempChild);

                            String jsonBookings = json.getString(bookings);
                            // The literal text null, which is what getString yields for a JSON
                            // null, and empty text both count as no bookings.
                            if (!jsonBookings.equals("null") && !TextUtils.isEmpty(jsonBookings)) {
                                JSONArray oBookings = new JSONArray(jsonBookings);
                                for (int y = 0; y < oBookings.length(); y++) {
                                    JSONObject jsonBooking = oBookings.getJSONObject(y);

                                    String bookingId = jsonBooking.getString(bookingID);
                                    String resident = jsonBooking.getString(residentName);
                                    String mobile = jsonBooking.getString(residentMobile);
                                    String location = jsonBooking.getString(unit);

                                    HashMap<String, String> lists = new HashMap<String, String>();
                                    lists.put(bookingID, bookingId);
                                    lists.put(residentName, resident);
                                    lists.put(residentMobile, mobile);
                                    lists.put(unit, location);

                                    listier.add(lists);
                                }

                                // Keyed by slot id: if two slots share an id, the later slot's
                                // children replace the earlier ones, while groupList keeps both
                                // groups.
                                newChildMap.put(slotId, listier);
                            } else {
                                HashMap<String, String> lists = new HashMap<String, String>();
                                lists.put(bookingID, "");
                                lists.put(residentName, "");
                                lists.put(residentMobile, "");
                                lists.put(unit, "");
                                // The placeholder records the slot's index in the data array, so
                                // the third slot gets position 2; booking rows carry no position
                                // key.
                                lists.put("position", String.valueOf(x));
                                listier.add(lists);
                                newChildMap.put(slotId, listier);
                            }
                            Log.d("KeyCollectionApproveFragment", "running listtier2: " + newChildMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionApproveFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionApproveFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground; onPostExecute dismisses the dialog
            // only while the fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The views are touched only when isAdded() is true.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {
                    // The new lists replace the fragment's only on success. After a failed load
                    // the old adapter stays bound, so the screen keeps the previous data even
                    // though a refresh has already emptied groupList and childMap.
                    groupList = newGroupList;
                    childMap = newChildMap;
                    Log.d("KeyCollectionApproveFragment","onPostExecute: " + String.valueOf(KeyCollectionApproveFragment.this.data.length()));
                    // Any exception while building the adapter or expanding the first group is
                    // logged rather than thrown.
                    try {
                        if ((getActivity()) != null) {
                            Log.d("KeyCollectionApproveFragment",  "listier1: " + groupList);
                            Log.d("KeyCollectionApproveFragment",  "listtier2: " + childMap);
                            CustomApproveExpandAdapter expandableAdapter = new CustomApproveExpandAdapter(getActivity(), groupList, childMap);
                            expandableListView.setAdapter(expandableAdapter);
                            expandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                            expandableListView.expandGroup(0);
                        }
                    } catch (Exception e) {
                        Log.e("KeyCollectionApproveFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                }
            }
        }
    }
}
