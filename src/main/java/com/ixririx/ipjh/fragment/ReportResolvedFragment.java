/*
 * Shows the signed-in user's resolved report categories as a list, with one row per category
 * giving its name coloured by severity, its latest report and update times, and a count. onCreate
 * reads the session, maps the user type to a role and registers a refresh receiver. onCreateView
 * binds the views and calls refreshReports, which also runs whenever the refresh broadcast
 * arrives. refreshReports starts a ReqReportTask that sends the role and the type RESOLVED to the
 * web service in the background. On the main thread the task then fills reportList and attaches a
 * new CustomReportAdapter, or shows the no-report layout. Tapping a row opens
 * ReportListingFragment for that category.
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

public class ReportResolvedFragment extends Fragment{
    private static final String TAG = "ReportResolvedFragment";

    private ListView reportListView;
    private TextView incidentCountText;
    private LinearLayout descriptionLayout;
    private LinearLayout noReportLayout;
    private TextView noReportText;
    /**
     * Created once in onCreate and reused by every ReqReportTask run: it is shown in onPreExecute
     * and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    /**
     * Written by the background task while it parses. totalCount feeds the header text, and the
     * per-row fields are left holding the values of the last row parsed.
     */
    private String totalCount;
    private String typeId;
    private String typeName;
    private String typeStatus;
    private String latestReportTime;
    private String latestUpdateTime;
    private String count;

    private SessionManager sessionManager;

    /**
     * Filled from the session in onCreate. The task sends role as sUserType, while a row tap
     * passes the raw userType on.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String adminRole = "";
    private String role = "";
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";

    private ReqReportTask reportTask = null;
    RequestParams requestParams = new RequestParams();
    /**
     * Response state shared between doInBackground and onPostExecute. AsyncTask runs these two in
     * order, so onPostExecute reads the values of its own run.
     */
    JSONArray responseData;
    HashMap<String, Object> responseMap;
    JSONArray typeList;
    Boolean requestSuccess;

    /**
     * Backing list for CustomReportAdapter. It is changed only on the main thread, in
     * onPostExecute.
     */
    ArrayList<HashMap<String, Object>> reportList = new ArrayList<>();
    CustomReportAdapter reportAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The comparisons ignore case, so "Staff" and "STAFF" both match. For example, "Staff"
        // sets both adminRole and role to "ADMIN", and "ResidentOwner" sets role to "RESIDENT". A
        // type outside both lists leaves role empty, and the task then sends that empty value.
        // userType must not be null here, because equalsIgnoreCase is called on it.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            adminRole = "ADMIN";
        }

        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            role = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF")
                || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            role = "ADMIN";
        }

        Bundle incomingBundle = this.getArguments();
        // Arguments are optional, and without them both origin fields stay empty. A missing key
        // makes getString return null, and fragmentFromRoot is later forwarded unchanged to
        // ReportListingFragment.
        if(incomingBundle!=null) {
            fragmentFrom = incomingBundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = incomingBundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(TAG, "bundle: " + incomingBundle);
        }

        // The receiver stays registered from here until onDestroy, so broadcasts reach the
        // fragment even while its view is gone. A registration failure is only printed, and the
        // list then reloads only when the view is created.
        try {
            // From API 33 the ContextCompat form is used, which takes an explicit export flag;
            // here the receiver is registered as exported.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
            } else{
                ContextCompat.registerReceiver(getContext(), refreshReceiver, createRefreshFilter(), ContextCompat.RECEIVER_EXPORTED);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "report received: " + intent.getAction());
            // Only the action added by createRefreshFilter triggers a reload.
            if(intent.getAction().equals("com.ixririx.ipjh.refresh_report_listing")){
                refreshReports();
            }
        }
    };

    private static IntentFilter createRefreshFilter(){
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.ipjh.refresh_report_listing");
        return filter;
    }

    /**
     * The task replaces the contents of reportList on the main thread when it finishes, so a
     * refresh never duplicates rows.
     */
    public void refreshReports(){
        // The network check comes before the device check. Either failure dismisses the shared
        // CommonUtilities progress dialog and shows its own message, and no task is started.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new ReqReportTask(token, role).execute();
                // pendingLogout is cleared only after a task has been started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches the RESOLVED categories through getReportsByCategory. Parsing results go into outer
     * fragment fields, and reportList is filled on the main thread once the task finishes.
     */
    public class ReqReportTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        private final String action = "getReportsByCategory";
        private final String token;
        /**
         * Holds the role chosen in onCreate, not the raw session user type.
         */
        private final String userType;
        private final String reportType;
        /**
         * Rows collect here off the main thread and are copied into reportList only in
         * onPostExecute. Each task instance starts with an empty list, because a new task is
         * created on every refresh.
         */
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        ReqReportTask(String token, String userType) {
            this.token = token;
            this.userType = userType;
            this.reportType = "RESOLVED";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made non-cancelable with a transparent window. It gets the loading
            // layout only after show, because show runs the dialog's own setup, which sets its own
            // layout and would replace a content view set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // A new RequestParams is built for each run, so params from an earlier request never
            // carry over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sUserType", userType);
            requestParams.put("sType", reportType);

            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true", in any case. Any other value, such
            // as "1", counts as failure, and the method then returns before reading data.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (!requestSuccess){
                return requestSuccess;
            }

            try {
                // Expects data to be an array whose first object holds the total and a type array.
                // For example, [{"total":"3","type":[{...},{...},{...}]}] gives totalCount "3" and
                // three rows.
                responseData = new JSONArray(responseMap.get("data").toString());

                JSONObject response = responseData.getJSONObject(0);
                totalCount =  response.getString("total");

                typeList = new JSONArray(response.get("type").toString());

                // Each type entry needs all six keys, and getString throws JSONException on a
                // missing one. That stops the loop but keeps the rows already added to loadedList.
                // requestSuccess stays true, so onPostExecute still shows those rows.
                for (int j = 0; j < typeList.length(); j++){
                    JSONObject typeObj = typeList.getJSONObject(j);
                    typeId = typeObj.getString("typeId");
                    typeName = typeObj.getString("typeName");
                    typeStatus = typeObj.getString("typeStatus");
                    latestReportTime = typeObj.getString("latestReportTime");
                    latestUpdateTime = typeObj.getString("latestUpdateTime");
                    count = typeObj.getString("count");

                    HashMap<String, Object> reportMap = new HashMap<>();
                    reportMap.put("typeId", typeId);
                    reportMap.put("typeName", typeName);
                    reportMap.put("typeStatus", typeStatus);
                    reportMap.put("latestReportTime", latestReportTime);
                    reportMap.put("latestUpdateTime", latestUpdateTime);
                    reportMap.put("count", count);

                    loadedList.add(reportMap);
                }


            } catch (JSONException e) {
                Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
            } catch (NullPointerException e) {
                Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
            }

            return requestSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // reportTask is cleared and the dialog dismissed before the isAdded check, so the
            // dialog closes even when no view work follows.
            reportTask = null;
            progressDialog.dismiss();

            // isAdded() gates all view work, so a result that arrives after the fragment has gone
            // touches no views.
            if (isAdded()) {
                // Reads the shared requestSuccess field, which holds the same value that is passed
                // in as success.
                if (requestSuccess) {
                    incidentCountText.setText(getResources().getString(R.string.txt_total_resolved_report) + " " + totalCount);
                    descriptionLayout.setVisibility(View.VISIBLE);
                    reportListView.setVisibility(View.VISIBLE);
                    noReportLayout.setVisibility(View.GONE);
                    reportList.clear();
                    reportList.addAll(loadedList);

                    try {
                        // A new adapter is built on every success. Its empty from and to arrays
                        // leave all binding to CustomReportAdapter.getView.
                        reportAdapter = new CustomReportAdapter(getActivity(), reportList, R.layout.list_group_common, new String[] {}, new int[] {});
                        reportListView.setAdapter(reportAdapter);
                        reportListView.setTextFilterEnabled(true);

                        reportAdapter.notifyDataSetChanged();

                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                                // Passes the session user type, not the role sent to the server.
                                // This call runs before the bundle is built and the listing is
                                // opened.
                                CommonUtilities.navigateHomeByRole(getActivity(), ReportResolvedFragment.this.userType);

                                // getItem returns the reportList entry at this position, which is
                                // the map built in doInBackground, so these six strings are the
                                // values parsed from the server.
                                HashMap<String,Object> mapResult = (HashMap<String,Object>) reportAdapter.getItem(position);
                                String typeId = (String) mapResult.get("typeId");
                                String typeName = (String) mapResult.get("typeName");
                                String typeStatus = (String) mapResult.get("typeStatus");
                                String latestReportTime = (String) mapResult.get("latestReportTime");
                                String latestUpdateTime = (String) mapResult.get("latestUpdateTime");
                                String count = (String) mapResult.get("count");

                                Bundle reportBundle = new Bundle();
                                reportBundle.putString("typeId", typeId);
                                reportBundle.putString("typeName", typeName);
                                reportBundle.putString("typeStatus", typeStatus);
                                reportBundle.putString("latestReportTime", latestReportTime);
                                reportBundle.putString("latestUpdateTime", latestUpdateTime);
                                reportBundle.putString("count", count);

                                // The listing receives the row's six fields plus three more: its
                                // origin, the root passed in to this fragment, and the fixed type
                                // RESOLVED.
                                reportBundle.putString("FRAGMENT_FROM", "ReportResolvedFragment");
                                reportBundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                reportBundle.putString("type", "RESOLVED");

                                Fragment fragment = new ReportListingFragment();
                                fragment.setArguments(reportBundle);
                                // The tab screen holding this page is hidden and ReportListingFragment
                                // is added in one transaction, pushed on the back stack under
                                // "ReportResolvedFragment" so Back reverses both.
                                getActivity().getSupportFragmentManager().beginTransaction().hide(CommonUtilities.screenOf(ReportResolvedFragment.this)).add(R.id.frame_container, fragment).addToBackStack("ReportResolvedFragment").commit();

                            }
                        });

                    } catch(Exception ex) {
                        Log.e(TAG, "Error :" + ex.getMessage());
                    }

                } else {

                    // NO DATA FOUND
                    descriptionLayout.setVisibility(View.GONE);
                    reportListView.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.VISIBLE);
                    // An empty type array with success true takes the branch above and shows an
                    // empty list. This branch runs only when the success flag is not "true".
                    noReportText.setText(getResources().getString(R.string.txt_no_resolved_incident_report_msg));
                }
            }
        }
    }

    /**
     * Binds each reportList row into list_single_report_new itself in getView. As a result, the
     * layout and the from/to mapping given to SimpleAdapter are never used for rows.
     */
    public class CustomReportAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        private class ViewHolder {
            public ProgressBar photoProgress;
            public TextView titleText;
            public TextView latestReportText;
            public TextView latestUpdateText;
            public TextView countText;
            SwipeLayout swipeLayout;

        }

        public CustomReportAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);

            this.context = context;
            // The cast needs data to be an ArrayList of HashMap, which holds for reportList. items
            // refers to that same list object.
            items = (ArrayList<HashMap<String,Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "reportList: " + items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            try {
                // A row is inflated only when the list offers no recycled view. The holder stored
                // in the tag avoids repeated findViewById calls, and swiping is switched off once
                // for each new row.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_report_new, null);

                    viewHolder = new ViewHolder();
                    viewHolder.photoProgress = convertView.findViewById(R.id.pb_photo);
                    viewHolder.titleText = convertView.findViewById(R.id.tv_report_title);
                    viewHolder.latestReportText = convertView.findViewById(R.id.tv_latest_date);
                    viewHolder.latestUpdateText = convertView.findViewById(R.id.tv_latest_update);
                    viewHolder.countText = convertView.findViewById(R.id.tv_count);
                    viewHolder.countText.setTextColor(Color.parseColor("#666666"));
                    viewHolder.swipeLayout = convertView.findViewById(R.id.sl_reveal);
                    viewHolder.swipeLayout.setSwipeEnabled(false);

                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                HashMap<String,Object> mapResult = (HashMap<String,Object>) getItem(position);
                String typeName = (String) mapResult.get("typeName");
                String typeStatus = (String) mapResult.get("typeStatus");
                String latestReportTime = (String) mapResult.get("latestReportTime");
                String latestUpdateTime = (String) mapResult.get("latestUpdateTime");
                String count = (String) mapResult.get("count");

                viewHolder.titleText.setText(typeName);
                // HIGH, MEDIUM and LOW, matched in any case, each get their own title colour; any
                // other status sets no colour.
                if (typeStatus.equalsIgnoreCase("HIGH")){
                    viewHolder.titleText.setTextColor(Color.parseColor("#f00000"));
                } else if (typeStatus.equalsIgnoreCase("MEDIUM")){
                    viewHolder.titleText.setTextColor(Color.parseColor("#f8ae0d"));
                } else if (typeStatus.equalsIgnoreCase("LOW")){
                    viewHolder.titleText.setTextColor(Color.parseColor("#31d912"));
                }

                // org.json's getString renders a JSON null as the text "null". Both that text and
                // an empty string therefore show "-" instead of a formatted time.
                if (latestReportTime.equalsIgnoreCase("null") || latestReportTime.equalsIgnoreCase("")){
                    viewHolder.latestReportText.setText(getResources().getString(R.string.txt_latest_report) + " " + "-");
                } else {
                    viewHolder.latestReportText.setText(getResources().getString(R.string.txt_latest_report) + " " + CommonUtilities.formatDateTime(latestReportTime));
                }

                if (latestUpdateTime.equalsIgnoreCase("null") || latestUpdateTime.equalsIgnoreCase("")){
                    viewHolder.latestUpdateText.setText(getResources().getString(R.string.txt_latest_update) + " " + "-");

                } else {
                    viewHolder.latestUpdateText.setText(getResources().getString(R.string.txt_latest_update) + " " + CommonUtilities.formatDateTime(latestUpdateTime));
                }

                viewHolder.countText.setText(count);

            } catch(Exception e) {
                Log.e("CustomReportAdapter", "Error :" + e.getMessage());
            }

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_report_new, container, false);
        descriptionLayout = rootView.findViewById(R.id.ll_description);
        descriptionLayout.setBackgroundColor(Color.parseColor("#e7e7e7"));

        incidentCountText = rootView.findViewById(R.id.tv_incident_count);
        noReportLayout = rootView.findViewById(R.id.ll_no_report);
        noReportText = rootView.findViewById(R.id.tv_no_report);
        reportListView = rootView.findViewById(R.id.lvReport);

        // Each time the view is created, a fresh request starts, after the views it will fill have
        // been bound.
        refreshReports();

        return rootView;
    }

    /**
     * Unregisters the receiver registered in onCreate. It is called even if that registration failed,
     * and in that case unregisterReceiver throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }
}
