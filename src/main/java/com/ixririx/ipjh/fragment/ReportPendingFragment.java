/*
 * Lists the report categories that have pending ("IN_PROGRESS") reports for the logged-in user,
 * fetched from a web service. onCreate reads the session, maps the user type to the role that is
 * sent with the request, reads the navigation arguments and registers a broadcast receiver that
 * triggers a reload. onCreateView inflates the views and starts the first load. loadReports
 * empties the shared list and starts ReqReportTask, which parses rows off the main thread into its
 * own list; onPostExecute swaps those rows into reportItems, builds a new adapter and wires each
 * row click to open ReportListingFragment with that category's details.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class ReportPendingFragment extends Fragment {

    private TextView incidentCountView;
    private TextView noReportView;
    private ListView reportListView;

    /**
     * Replaced by a new instance after each successful load; it stays null until the first one.
     */
    private CustomReportAdapter reportAdapter;

    private SessionManager sessionManager;
    /**
     * These session and navigation values start empty and are filled in onCreate; a user type that
     * matches no case leaves userRole and adminAccess empty.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String adminAccess = "";
    private String userRole = "";
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    private LinearLayout descriptionLayout;
    private LinearLayout noReportLayout;

    /**
     * A single dialog, created in onCreate, is shown by every task in onPreExecute and dismissed
     * in onPostExecute.
     */
    ProgressDialog progressDialog;

    private ReportPendingFragment.ReqReportTask reportTask = null;
    RequestParams requestParams = new RequestParams();
    /**
     * Written by doInBackground and read afterwards in onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean requestSuccess;
    JSONArray dataArray;
    JSONArray typeArray;

    /**
     * Scratch values that are overwritten for each parsed row; only total is read after parsing,
     * for the summary line.
     */
    private String total;
    private String typeId;
    private String typeName;
    private String typeStatus;
    private String latestReportTime;
    private String latestUpdateTime;
    private String count;

    /**
     * Read by the adapter and changed only on the main thread. Each load collects its rows
     * separately and replaces the contents here, so that rows from the last load are not repeated.
     */
    ArrayList<HashMap<String, Object>> reportItems = new ArrayList<>();

    /**
     * Any matching broadcast reloads the list, and loadReports clears the current rows before
     * fetching.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReportPendingFragment", "report received: "+intent.getAction());
            if (intent.getAction().equals("com.ixririx.ipjh.refresh_report_listing")) {
                loadReports();
            }
        }
    };

    /**
     * The filter holds only the refresh action, so no other broadcast reaches the receiver.
     */
    private static IntentFilter createRefreshIntentFilter() {
        final IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("com.ixririx.ipjh.refresh_report_listing");
        return refreshIntentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read, so the token and IDs come from a
        // logged-in session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The comparisons ignore case. For example, "staff" gives the role ADMIN and admin access
        // ADMIN, while "committee" gives the role ADMIN but leaves admin access empty.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        }
        else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            userRole = "ADMIN";
        }

        if(userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            adminAccess = "ADMIN";
        }

        // FRAGMENT_FROM_ROOT is passed on to ReportListingFragment when a row is clicked.
        Bundle passedBundle = getArguments();
        if (passedBundle != null) {
            fragmentFrom = passedBundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = passedBundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("ReportPendingFragment", "bundle: " + passedBundle);
        }

        // On API 33 and later, registration takes an exported or not-exported flag, and here the
        // receiver is registered as exported. Older versions register through the activity. Any
        // exception is only printed, so the screen still loads but will not refresh on broadcasts.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), refreshReceiver, createRefreshIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
            }
            else {
                getActivity().registerReceiver(refreshReceiver, createRefreshIntentFilter());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both failure branches close the progress dialog managed by CommonUtilities, not this
     * fragment's own dialog, and then show a message; in those cases the list keeps its previous
     * rows.
     */
    public void loadReports() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                //clear the list to avoid showing previous data
                reportItems.clear();
                // The adapter is null before the first successful load. It shares reportItems, so
                // notifying it after the clear empties the visible list right away.
                if (reportAdapter != null) {
                    reportAdapter.notifyDataSetChanged();
                }
                // Each call starts a new task. AsyncTask.execute runs tasks one after another on a
                // shared serial executor, so a refresh that arrives during a load waits behind it.
                new ReportPendingFragment.ReqReportTask(token, userRole).execute();
                CommonUtilities.pendingLogout = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String messageTxt = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), messageTxt, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String messageTxt = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), messageTxt, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_report_new, container, false);

        descriptionLayout = rootView.findViewById(R.id.ll_description);
        descriptionLayout.setBackgroundColor(Color.parseColor("#ffd3d4"));
        incidentCountView = rootView.findViewById(R.id.tv_incident_count);
        noReportLayout = rootView.findViewById(R.id.ll_no_report);
        noReportView = rootView.findViewById(R.id.tv_no_report);
        reportListView = (ListView) rootView.findViewById(R.id.lvReport);

        // The fetch is started from view creation, so any recreation of this view fetches the data
        // again.
        loadReports();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ReportPendingFragment", "DESTROY");
        // Matches the registration made in onCreate, so the receiver stops firing once the
        // fragment is destroyed.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * The adapter binds rows itself in getView; the empty from/to arrays leave SimpleAdapter's own
     * column binding with nothing to do.
     */
    public class CustomReportAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        public CustomReportAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                   String[] from, int[] to) {

            super(context, data, resource, from, to);

            this.context = context;
            // The cast expects an ArrayList of HashMaps. reportItems meets that, so the adapter
            // holds the same list object as the fragment.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("ReportPendingFragment", "reportList: "+items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a recycled row reuses the holder stored in its tag, so the
            // lookups run only when a row is first inflated.
            View vi = convertView;

            try {
                ViewHolder holder = null;
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_report_new, null);
                    holder = new ViewHolder();
                    holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.titleView = (TextView) vi.findViewById(R.id.tv_report_title);
                    holder.latestReportView = (TextView) vi.findViewById(R.id.tv_latest_date);
                    holder.latestUpdateView = (TextView) vi.findViewById(R.id.tv_latest_update);
                    holder.countView = (TextView) vi.findViewById(R.id.tv_count);
                    holder.swipeLayout = (SwipeLayout) vi.findViewById(R.id.sl_reveal);

                    // Swiping is turned off, so rows act as plain list items.
                    holder.swipeLayout.setSwipeEnabled(false);
                    vi.setTag(holder);
                }
                else {
                    holder = (ViewHolder) vi.getTag();
                }

                // SimpleAdapter.getItem returns the map at this position in the shared list.
                HashMap<String, Object> mapData = (HashMap<String, Object>) getItem(position);

                final String typeName = (String) mapData.get("typeName");
                final String typeStatus = (String) mapData.get("typeStatus");
                final String latestReportTime = (String) mapData.get("latestReportTime");
                final String latestUpdateTime = (String) mapData.get("latestUpdateTime");
                final String count = (String) mapData.get("count");

                holder.titleView.setText(typeName);

                // Severity picks the title color. Any other status keeps the color the view
                // already has, which for a reused row comes from the row it showed before.
                if (typeStatus.equalsIgnoreCase("HIGH")) {
                    holder.titleView.setTextColor(Color.parseColor("#f00000"));
                }
                else if (typeStatus.equalsIgnoreCase("MEDIUM")) {
                    holder.titleView.setTextColor(Color.parseColor("#f8ae0d"));
                }
                else if (typeStatus.equalsIgnoreCase("LOW")) {
                    holder.titleView.setTextColor(Color.parseColor("#31d912"));
                }

                // The org.json getString call turns a JSON null into the text "null". So both
                // "null" and an empty value are shown as a dash after the label.
                if (latestReportTime.equalsIgnoreCase("null") || latestReportTime.equalsIgnoreCase("")) {
                    holder.latestReportView.setText(getResources().getString(R.string.txt_latest_report) + " " + "-");
                }
                else {
                    holder.latestReportView.setText(getResources().getString(R.string.txt_latest_report) + " " + CommonUtilities.formatDateTime(latestReportTime));
                }

                if (latestUpdateTime.equalsIgnoreCase("null") || latestUpdateTime.equalsIgnoreCase("")) {
                    holder.latestUpdateView.setText(getResources().getString(R.string.txt_latest_update) + " " + "-");
                }
                else {
                    holder.latestUpdateView.setText(getResources().getString(R.string.txt_latest_update) + " " + CommonUtilities.formatDateTime(latestUpdateTime));
                }

                holder.countView.setText(count);
            }
            catch (Exception e) {
                // Any error while binding is only logged, and the row is returned as far as it was
                // filled.
                Log.e("CustomReportAdapter", "Error :"+e.getMessage());
            }
            return vi;
        }

        private class ViewHolder
        {
            TextView titleView, latestReportView, latestUpdateView, countView;
            SwipeLayout swipeLayout;
            ProgressBar progressBar;
        }
    }

    /**
     * Fetches the pending categories off the main thread and applies them to the screen in
     * onPostExecute.
     */
    public class ReqReportTask extends AsyncTask<Void, Void, Boolean> {

        private final String action = "getReportsByCategory";
        private final String token, userType, type;
        /**
         * Rows are collected here off the main thread and copied into reportItems only in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> loadedItems = new ArrayList<>();

        WebService webService = new WebService();

        ReqReportTask(String token, String userType) {
            this.token = token;
            this.userType = userType;
            // The type is fixed for this screen and is also passed on in the row-click bundle.
            this.type = "IN_PROGRESS";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // sUserType carries the role (RESIDENT, ADMIN or empty) that the fragment passed in,
            // not the raw user type.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sUserType", userType);
            requestParams.put("sType", type);

            response = webService.invokeProjectService(requestParams);

            // parseBoolean gives true only for the text "true", in any case; any other value
            // counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first element of data is used: its total feeds the summary, and its
                    // type array gives one row per category.
                    JSONObject dataObject = dataArray.getJSONObject(0);

                    total = dataObject.getString("total");
                    typeArray = new JSONArray(dataObject.get("type").toString());

                    // Each category becomes a map with six string keys, which getView and the
                    // click handler read back under the same names.
                    for (int j = 0; j < typeArray.length(); j++) {
                        JSONObject typeObject = typeArray.getJSONObject(j);
                        typeId = typeObject.getString("typeId");
                        typeName = typeObject.getString("typeName");
                        typeStatus = typeObject.getString("typeStatus");
                        latestReportTime = typeObject.getString("latestReportTime");
                        latestUpdateTime = typeObject.getString("latestUpdateTime");
                        count = typeObject.getString("count");

                        HashMap<String, Object> userFamily = new HashMap<>();

                        userFamily.put("typeId", typeId);
                        userFamily.put("typeName", typeName);
                        userFamily.put("typeStatus", typeStatus);
                        userFamily.put("latestReportTime", latestReportTime);
                        userFamily.put("latestUpdateTime", latestUpdateTime);
                        userFamily.put("count", count);

                        loadedItems.add(userFamily);
                    }
                }
                catch (JSONException e) {
                    // requestSuccess is still true here, so onPostExecute shows the list with
                    // whatever rows were parsed before the error.
                    Log.e("ReportPendingFragment", action +" Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    return requestSuccess;
                }
                catch (NullPointerException e) {
                    Log.e("ReportPendingFragment", "Webservice "+ action +" returns null. Error: " + e);
                    return requestSuccess;
                }
            }

            return requestSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            reportTask = null;

            // The dialog is dismissed even when the fragment is detached. The isAdded check below
            // is needed because getResources and getActivity fail once the fragment is no longer
            // attached.
            progressDialog.dismiss();

            if (isAdded()) {

                if (requestSuccess) {
                    // Clearing and then adding all rows replaces the list contents instead of
                    // adding to the previous load.
                    reportItems.clear();
                    reportItems.addAll(loadedItems);
                    descriptionLayout.setVisibility(View.VISIBLE);
                    reportListView.setVisibility(View.VISIBLE);
                    noReportLayout.setVisibility(View.GONE);
                    String incidentTxt = getResources().getString(R.string.txt_total_pending_report);
                    incidentCountView.setText(incidentTxt + " " + total);

                    //INITIALIZE CUSTOMELISTVIEW
                    try {
                        // A new adapter is built over the same reportItems list on each successful
                        // load, and the click listener is set again each time.
                        reportAdapter = new CustomReportAdapter(
                                getActivity(),
                                reportItems,
                                R.layout.list_group_common,
                                new String[]{},
                                new int[]{}
                        );
                        reportListView.setAdapter(reportAdapter);
                        reportListView.setTextFilterEnabled(true);
                        reportAdapter.notifyDataSetChanged();

                        //ON ITEM CLICK LISTENER
                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                //CHANGE BASED ON ROLE
                                CommonUtilities.navigateHomeByRole(getActivity(), ReportPendingFragment.this.userType);

                                HashMap<String, Object> mapData = (HashMap<String, Object>) reportAdapter.getItem(position);

                                String categoryId = (String) mapData.get("typeId");
                                String categoryName = (String) mapData.get("typeName");
                                String categoryStatus = (String) mapData.get("typeStatus");
                                String latestReportTime = (String) mapData.get("latestReportTime");
                                String latestUpdateTime = (String) mapData.get("latestUpdateTime");
                                String count = (String) mapData.get("count");

                                //CREATE A NEW BUNDLE TO TRANSFER DATA
                                Bundle bundle = new Bundle();
                                bundle.putString("typeId", categoryId);
                                bundle.putString("typeName", categoryName);
                                bundle.putString("typeStatus", categoryStatus);
                                bundle.putString("latestReportTime", latestReportTime);
                                bundle.putString("latestUpdateTime", latestUpdateTime);
                                bundle.putString("count", count);
                                bundle.putString("FRAGMENT_FROM", "ReportPendingFragment");
                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                // type is the task's fixed "IN_PROGRESS" value.
                                bundle.putString("type", type);

                                //INITIALIZE NEW FRAGMENT TO NAVIGATE TO
                                Fragment fragment = new ReportListingFragment();
                                // The transaction hides the fragment returned by screenOf and adds
                                // the new one on top, with a back-stack entry. Because hiding
                                // keeps this view alive, pressing back shows the list again
                                // without reloading it.
                                fragment.setArguments(bundle);
                                //SHOW THE NEW FRAGMENT IN THE FRAME CONTAINER
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .hide(CommonUtilities.screenOf(ReportPendingFragment.this))
                                        .add(R.id.frame_container, fragment)
                                        .addToBackStack("ReportPendingFragment")
                                        .commit();

                            }
                        });

                    } catch (Exception e) {
                        Log.e("ReportPendingFragment", "Error :" + e.getMessage());
                    }
                }
                else {
                    // A response that is not successful is shown as "no pending reports": the
                    // summary and list are hidden and the empty-state message appears.
                    descriptionLayout.setVisibility(View.GONE);
                    reportListView.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.VISIBLE);
                    noReportView.setText(getResources().getString(R.string.txt_no_incident_report));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The background is made transparent so only the custom indicator shows. The layout is
            // set after show() because the dialog installs its own content the first time it is
            // shown, which would replace a layout set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

}
