/*
 * Shows one incident type's reports from the project web service as an expandable list, split into
 * a group for the user's own reports and a group for everyone else's. onCreate reads the session
 * and navigation arguments and registers a refresh receiver, and onCreateView binds the views,
 * wires the listeners and starts the first load. Each load or keyword search runs a
 * GetReportListing task that sends the request in the background, rebuilds the shared groups and
 * reportsByGroup collections, and on the UI thread hands them to a new ReportListingAdapter.
 * Tapping a report swaps this fragment for a ReportDetailFragmentNew, and a matching broadcast
 * reloads the list.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListingFragment extends Fragment {

    /**
     * Log tag used by every Log call in the fragment and its inner classes.
     */
    private final String tag = "ReportListingFragment";

    //DEFINE VIEW TO BRING FROM XML
    private ImageButton backButton;
    private TextView titleView;
    private EditText searchInput;
    private LinearLayout noReportView, visitorView;
    private ExpandableListView reportList;

    /**
     * Written by the background task and read afterwards; response is the raw service map and
     * success its parsed flag, which onPostExecute reads.
     */
    HashMap<String, Object> response;
    Boolean success;
    ProgressDialog progressDialog;
    /**
     * Parsing scratch: the outer data array and the two nested arrays of the entry being parsed.
     */
    JSONArray dataArray, myReportArray, otherReportArray;

    private SessionManager sessionManager;
    /**
     * Filled from the session in onCreate; role is left empty when the user type matches neither
     * mapping below.
     */
    private String token = "", userId = "", userName = "", userType = "", role = "";
    private String condoId, companyId, userPhoto;
    /**
     * Per-report scratch values, overwritten for each report parsed and then copied into that
     * report's map.
     */
    private String myReportId, myCaseId, myIncidentName, myLocationRemark, myLocation, myReportStatus, myResolvedTime, myCreatedTime;
    private String otherReportId, otherCaseId, otherIncidentName, otherLocationRemark, otherLocation, otherReportStatus, otherResolvedTime, otherCreatedTime;
    private String typeId, type, typeName;
    private boolean isAdmin;

    private ReportListingAdapter adapter;
    /**
     * Replaced by a new instance on every request, so values from an earlier search never carry
     * over.
     */
    RequestParams requestParams = new RequestParams();
    ArrayList<HashMap<String, Object>> myReports = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> otherReports = new ArrayList<HashMap<String, Object>>();

    /**
     * Each entry is a map with one key, "groupTitle"; the list's order is the order in which
     * groups are shown.
     */
    ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
    /**
     * Keyed by the same title strings stored in groups; the adapter and the child click handler
     * both find a group's reports through this lookup.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> reportsByGroup = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private GetReportListing reportTask = null;

    /**
     * Navigation arguments; rootFragment is forwarded unchanged to the detail screen.
     */
    private String fromFragment = "", previousFragment = "", rootFragment = "";
    boolean searchTriggered = false;

    /**
     * Loads the user's session values, maps the user type to the role sent to the service, reads
     * the report type and navigation arguments, and registers the refresh receiver for the
     * fragment's whole lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.requireLogin();

        // The map is read by the same lowercase keys the service and the rest of the app use, such
        // as "token" and "usertype".
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        userPhoto = user.get("userphoto");

        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            isAdmin = true;
        } else {
            isAdmin = false;
        }

        // Comparisons ignore case, so "resident" and "ResidentOwner" both map to RESIDENT, while
        // an unlisted type leaves role as an empty string.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            role = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF")
                || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            role = "ADMIN";
        }

        // Without arguments, typeId, type and typeName stay null; typeName is later set as the
        // title and compared in the adapter.
        Bundle arguments = getArguments();
        if (arguments != null) {
            typeId = arguments.getString("typeId");
            type = arguments.getString("type");
            typeName = arguments.getString("typeName");

            fromFragment = arguments.getString("FRAGMENT_FROM");
            previousFragment = arguments.getString("fragment_before");
            rootFragment = arguments.getString("FRAGMENT_FROM_ROOT");
            Log.d(tag, "bundle: "+arguments);
        }

        // A failed registration is only printed, so the screen still works but will not react to
        // refresh broadcasts.
        try{
            // From Android 13 an explicit export flag is passed through ContextCompat;
            // getContext() is the host activity here, so the activity-level unregister in
            // onDestroy matches both branches.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), refreshReceiver, createRefreshFilter(), ContextCompat.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Views must be bound before listeners are attached and before the load starts, since all
     * three steps use the view fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_listing_new, container, false);

        bindViews(view);
        setListeners();
        loadReports();

        return view;
    }

    /**
     * Unregistering here rather than in onDestroyView keeps the receiver alive while the fragment
     * sits removed on the back stack behind the detail screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * The title is filled from the typeName argument at bind time; no later code changes it.
     */
    public void bindViews(View view) {
        //FIND ALL VIEW
        backButton = view.findViewById(R.id.ib_navigate_back);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(typeName);
        searchInput = view.findViewById(R.id.edt_input_search);
        noReportView = view.findViewById(R.id.ll_no_report);
        visitorView = view.findViewById(R.id.ll_visitor);
        reportList = view.findViewById(R.id.lv_report);
    }

    /**
     * Fetches every report of this type by passing an empty keyword; searchReports differs only by
     * sending the search box text instead.
     */
    public void loadReports() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Each call starts a new task, so repeated loads can run at once and whichever
                // finishes last decides what is shown.
                new GetReportListing(token, typeId, role, type, "").execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // Both failure branches only dismiss any shared progress dialog and show a
                // message; the current list stays as it was.
                CommonUtilities.dismissProgressDialog();
                String resBodyMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resBodyMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String resBodyMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resBodyMsg, false);
        }
    }

    /**
     * Uses the window token of whichever view is passed, so any view attached to this window will
     * do.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends the box text as sKeyword, for example "lift" for a search, with the same network and
     * device checks as loadReports.
     */
    public void searchReports() {
        String text = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetReportListing(token, typeId, role, type, text).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String resBodyMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resBodyMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String resBodyMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resBodyMsg, false);
        }
    }

    /**
     * Wires navigation, search and keyboard dismissal; the child click listener is attached later,
     * once a result has arrived.
     */
    public void setListeners() {

        // Pops the activity's back stack, returning to whichever transaction added this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        // Only the key-down of Enter runs a search and consumes the event; the key-up and all
        // other keys return false so the text box handles them normally.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN)){
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            searchTriggered = true;
                            searchReports();
                            hideKeyboard(v);
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // Returns false so the touch still reaches the view after the keyboard is hidden.
        visitorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Any change of scroll state, including the start of a fling, hides the keyboard.
        reportList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation; for example 40 dp at density
     * 2.75 gives 110.5 and so 110 px.
     */
    public int dpToPx(float dp) {
        Resources r = getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fetches and parses one page of reports: onPreExecute shows the loading dialog,
     * doInBackground calls the service and fills the fragment's shared collections, and
     * onPostExecute binds them to the list on the UI thread.
     */
    public class GetReportListing extends AsyncTask<Void, Void, Boolean> {
        private final String action = "getReports2";
        WebService webService = new WebService();
        private final String token;
        private final String incidentId;
        private final String userType;
        private final String type;
        private final String keyword;

        /**
         * The second argument is the report type id and the third is the role computed in
         * onCreate, sent as iIncidentId and sUserType.
         */
        GetReportListing(String token, String incidentId, String userType, String type, String keyword) {
            this.token = token;
            this.incidentId = incidentId;
            this.userType = userType;
            this.type = type;
            this.keyword = keyword;
        }

        /**
         * Runs off the UI thread and writes the fragment's response, success and collection
         * fields, so those fields must not be read until onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", this.token);
            requestParams.put("iIncidentId", this.incidentId);
            requestParams.put("sUserType", this.userType);
            requestParams.put("sType", this.type);
            requestParams.put("sKeyword", this.keyword);
            // Blocking call; it returns a map expected to hold at least "success" and, on success,
            // "data".
            response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" count
            // as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            // All four collections are replaced with empty ones before parsing, so a failed or
            // unparsable response leaves the list with no groups rather than showing stale rows.
            myReports = new ArrayList<HashMap<String, Object>>();
            reportsByGroup = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            groups = new ArrayList<HashMap<String, Object>>();
            otherReports = new ArrayList<HashMap<String, Object>>();

            if (success) {
                try {

                    String myReportStr = "", otherReportStr = "";

                    //{"success":"true","errormesg":"","data":[{"My Report":"","Others":""}]}
                    dataArray = new JSONArray(response.get("data").toString());
                    // Each element carries two fields, "My Report" and "Others", and each holds
                    // the text of a JSON array of report objects rather than a nested array.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonResponse = dataArray.getJSONObject(i);

                        // The literal text "null" is treated as absent, leaving the string as it
                        // was.
                        if (!jsonResponse.getString("My Report").equals("null")) {
                           myReportStr = jsonResponse.getString("My Report");
                        }

                        // An empty string adds no group at all, so a user with no own reports sees
                        // only the others group.
                        if (!myReportStr.equals("")) {

                            // Every report object must carry all eight keys read below; a missing
                            // key throws JSONException and stops the parse, keeping whatever
                            // groups were already added.
                            myReportArray = new JSONArray(myReportStr);

                            for (int j = 0; j < myReportArray.length(); j++) {

                                JSONObject myReportResponse = myReportArray.getJSONObject(j);

                                myReportId = myReportResponse.getString("reportid");
                                myCaseId = myReportResponse.getString("caseid");
                                myIncidentName = myReportResponse.getString("incidentname");
                                myLocationRemark = myReportResponse.getString("locationremark");
                                myLocation = myReportResponse.getString("location");
                                myReportStatus = myReportResponse.getString("reportstatus");
                                myResolvedTime = myReportResponse.getString("resolvedtime");
                                myCreatedTime = myReportResponse.getString("createdtime");

                                HashMap<String, Object> myReport = new HashMap<String, Object>();
                                myReport.put("reportid", myReportId);
                                myReport.put("caseid", myCaseId);
                                myReport.put("incidentname", myIncidentName);
                                myReport.put("locationremark", myLocationRemark);
                                myReport.put("location", myLocation);
                                myReport.put("reportstatus", myReportStatus);
                                myReport.put("resolvedtime", myResolvedTime);
                                myReport.put("createdtime", myCreatedTime);

                                myReports.add(myReport);
                            }

                            // The group header is appended to groups and its list stored under the
                            // same localized title, which keeps the two structures in step for the
                            // adapter.
                            if (dataArray.length() > 0) {

                                final HashMap<String, Object> groupTitle = new HashMap<String, Object>();
                                String my_report = getResources().getString(R.string.txt_my_report);
                                groupTitle.put("groupTitle", my_report);
                                groups.add(groupTitle);
                                reportsByGroup.put(my_report, myReports);
                            }
                        }

                        if (!jsonResponse.getString("Others").equals("null")) {
                            otherReportStr = jsonResponse.getString("Others");
                        }

                        // Parsed the same way as the user's own reports, but its group is appended
                        // after theirs, so it is shown second.
                        if (!otherReportStr.equals("")) {

                            otherReportArray = new JSONArray(otherReportStr);

                            for (int j = 0; j < otherReportArray.length(); j++) {

                                JSONObject otherReportResponse = otherReportArray.getJSONObject(j);

                                otherReportId = otherReportResponse.getString("reportid");
                                otherCaseId = otherReportResponse.getString("caseid");
                                otherIncidentName = otherReportResponse.getString("incidentname");
                                otherLocationRemark = otherReportResponse.getString("locationremark");
                                otherLocation = otherReportResponse.getString("location");
                                otherReportStatus = otherReportResponse.getString("reportstatus");
                                otherResolvedTime = otherReportResponse.getString("resolvedtime");
                                otherCreatedTime = otherReportResponse.getString("createdtime");

                                // This local map shadows the field of the same name, so the field
                                // is reached through ReportListingFragment.this on the add below.
                                HashMap<String, Object> otherReports = new HashMap<String, Object>();
                                otherReports.put("reportid", otherReportId);
                                otherReports.put("caseid", otherCaseId);
                                otherReports.put("incidentname", otherIncidentName);
                                otherReports.put("locationremark", otherLocationRemark);
                                otherReports.put("location", otherLocation);
                                otherReports.put("reportstatus", otherReportStatus);
                                otherReports.put("resolvedtime", otherResolvedTime);
                                otherReports.put("createdtime", otherCreatedTime);

                                ReportListingFragment.this.otherReports.add(otherReports);
                            }

                            if (dataArray.length() > 0) {
                                final HashMap<String, Object> groupTitle = new HashMap<>();
                                String other_report = getResources().getString(R.string.txt_other_report);
                                groupTitle.put("groupTitle", other_report);
                                groups.add(groupTitle);
                                // The local map is out of scope here, so this stores the
                                // fragment's list of other reports.
                                reportsByGroup.put(other_report, otherReports);
                            }
                        }
                    }
                } catch (JSONException e) {

                    // A parse error is only logged; success stays true, so the list is shown with
                    // the groups parsed before the error.
                    Log.e(tag, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {

                    Log.e(tag, "Webservice " + action + " returns null. Error: " + e);
                }
            }
            // Returns the service flag, not whether parsing succeeded.
            return success;
        }

        /**
         * Reads the fragment's success field, which holds the same value doInBackground returned.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            reportTask = null;
            progressDialog.dismiss();
            // On success the list is shown even when no group was parsed, in which case it is
            // simply empty; the empty-state view appears only when the service reports failure.
            if (ReportListingFragment.this.success) {
                reportList.setVisibility(View.VISIBLE);
                noReportView.setVisibility(View.GONE);

                try {
                    // place the group indicator near the right edge of the screen
                    DisplayMetrics metrics = new DisplayMetrics();
                    // The indicator is placed between 40 dp and 10 dp from the right edge; for a
                    // 1080 px screen at density 3 that is 960 to 1050 px.
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    // Before API 18 only the absolute setter exists; from API 18 the relative one
                    // is used so the bounds follow layout direction.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                        reportList.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    else
                        reportList.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));

                    // A new adapter is built for each result, so its row cache starts empty every
                    // time.
                    adapter = new ReportListingAdapter(getActivity(), groups, reportsByGroup);
                    reportList.setAdapter(adapter);
                    reportList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Expands every group so all reports are visible without tapping a header.
                    for (int i = 0; i < groups.size(); i++) {
                        reportList.expandGroup(i);
                    }

                    reportList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                    int childPosition, long id) {
                            // The title doubles as the key into reportsByGroup, so the tapped
                            // child is found through the same lookup the adapter uses.
                            String groupTitle = (String) groups.get(groupPosition).get("groupTitle");
                            boolean isMyReport = false;
                            // is_my_report is true only when the title equals the literal "My
                            // Report", whatever the localized group title is.
                            if (groupTitle.equals("My Report")) {
                                isMyReport = true;
                            }

                            // The reportid value must be a decimal integer string;
                            // Integer.parseInt throws otherwise.
                            int reportId = Integer.parseInt((String) reportsByGroup.get(groupTitle).get(childPosition).get("reportid"));

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("is_my_report", isMyReport);
                            bundle.putString("incident_type_id", typeId);
                            bundle.putInt("report_id", reportId);
                            bundle.putString("FRAGMENT_FROM", "ReportListingFragment");
                            bundle.putString("FRAGMENT_FROM_ROOT", rootFragment);
                            bundle.putString("type", ReportListingFragment.this.type);
                            bundle.putString("typeName", typeName);

                            ReportDetailFragmentNew reportDetailFragment = new ReportDetailFragmentNew();
                            reportDetailFragment.setArguments(bundle);
                            // Removes this fragment and adds the detail screen in one transaction
                            // on the back stack, so popping it re-adds this fragment, recreates
                            // its view and reloads the list.
                            getActivity().getSupportFragmentManager().beginTransaction().remove(ReportListingFragment.this).add(R.id.frame_container, reportDetailFragment).addToBackStack("ReportListingFragment").commit();

                            return true;
                        }
                    });

                } catch (Exception e) {
                    // Any failure while binding is only logged, which can leave the list visible
                    // without an adapter or click handler.
                    Log.e(tag, "Error :" + e.getMessage());
                }
            } else {
                reportList.setVisibility(View.GONE);
                noReportView.setVisibility(View.VISIBLE);
            }

        }


        /**
         * Runs on the UI thread before the request; the dialog cannot be cancelled, so it stays
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show(), so the dialog's own layout, built when it is first shown, is
            // replaced by the loading indicator view.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Adapts the groups list and the title-keyed report map into group headers and report rows;
     * children are always found by looking up a group's title in the map.
     */
    public class ReportListingAdapter extends BaseExpandableListAdapter {
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
        private LayoutInflater inflater = null;
        private Activity activity;

        private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();
        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
        /**
         * Drawable state sets indexed by expansion, 0 for collapsed and 1 for expanded.
         */
        private final int[][] GROUP_STATE_SETS = {EMPTY_STATE_SET, // 0
                GROUP_EXPANDED_STATE_SET // 1
        };

        /**
         * Inflated rows keyed by "group-child" position, for example "1-3" for the fourth report
         * of the second group; a row is reused only for the same position.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * Keeps references to the lists it is given, so they should not be changed while this
         * adapter is attached.
         */
        public ReportListingAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup) {

            this.groups = groups;
            this.childrenByGroup = childrenByGroup;
            this.activity = activity;
            // The inflater is obtained only when an activity is given; without one, row inflation
            // fails and the exception is swallowed by the empty catch blocks.
            if (activity != null) {
                this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(tag, "parentlist: " + this.groups + " childlist: " + this.childrenByGroup);
        }

        /**
         * Finds the group's title, looks up that title's report list and returns the report at the
         * child index.
         */
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            return childrenByGroup.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        /**
         * Ids are plain positions, matching hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Builds or reuses the row for one report from viewCache instead of convertView, then
         * fills date, case id, location and a status line whose label and text depend on
         * reportstatus.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final String viewKey = groupPosition + "-" + childPosition;
            final HashMap<String, Object> child = getChild(groupPosition, childPosition);
            final String incidentName = (String) child.get("incidentname");
            final String createdTime = (String) child.get("createdtime");
            final String caseId = (String) child.get("caseid");
            final String location = (String) child.get("location");
            final String reportStatus = (String) child.get("reportstatus");
            final String resolvedTime = (String) child.get("resolvedtime");

            HashMap<String, Object> parentItem = getGroup(groupPosition);
            String groupTitle = (String) parentItem.get("groupTitle");

            final ReportListingFragment.ReportListingAdapter.ViewHolderTier2 holder2;
            View row = viewCache.get(viewKey);
            try {
                if (row == null) {
                    holder2 = new ReportListingFragment.ReportListingAdapter.ViewHolderTier2();
                    row = inflater.inflate(R.layout.list_item_report, null);
                    holder2.dateTime = row.findViewById(R.id.tv_datetime);
                    holder2.caseId = row.findViewById(R.id.tv_caseId);
                    holder2.location = row.findViewById(R.id.tv_location);
                    holder2.status = row.findViewById(R.id.tv_status);
                    row.setTag(holder2);
                    viewCache.put(viewKey, row);
                } else {
                    holder2 = (ReportListingFragment.ReportListingAdapter.ViewHolderTier2) row.getTag();
                }
                // For the type named "Others" (any case) the incident name follows the date, for
                // example "<formatted date> , <incident name>", because that type groups several
                // incidents.
                if (typeName.equalsIgnoreCase("Others")) {
                    holder2.dateTime.setText(CommonUtilities.formatDateTime(createdTime) + " , " + incidentName);
                } else {
                    holder2.dateTime.setText(CommonUtilities.formatDateTime(createdTime));
                }
                holder2.caseId.setText(caseId);
                // The location string is passed through CommonUtilities.encodeSecureValue before
                // being shown.
                holder2.location.setText(CommonUtilities.encodeSecureValue(location));
                // Status codes are compared ignoring case; N, RO and IP show a coloured state
                // label after the status prefix, built as HTML so Html.fromHtml applies the font
                // colour.
                if (reportStatus.equalsIgnoreCase("N")) {
                    holder2.status.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#f00000'>" + getResources().getString(R.string.txt_new) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("RO")) {
                    holder2.status.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#4bcff6'>" + getResources().getString(R.string.txt_reopen) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("IP")) {
                    holder2.status.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " <font color='#f8ae0d'>" + getResources().getString(R.string.txt_in_progress) + "</font>"));
                } else if (reportStatus.equalsIgnoreCase("RS")) {
                    // RS shows the resolved label followed by the formatted resolved time rather
                    // than a state word.
                    holder2.status.setText(Html.fromHtml(getResources().getString(R.string.txt_resolved_on) + " <font color='#31d912'>" + CommonUtilities.formatDateTime(resolvedTime) + "</font>"));
                } else {
                    // Any other code, including an empty one, shows a plain dash.
                    holder2.status.setText("-");
                }
            } catch (Exception e) {
            }

            return row;
        }

        /**
         * Uses the same title lookup as getChild, so every title in groups needs a list under that
         * key in the map.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return childrenByGroup.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Unlike child rows, group headers recycle convertView and keep their views in a holder
         * stored as the view's tag.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> parent_item = getGroup(groupPosition);
            int child_count = getChildrenCount(groupPosition);
            final ReportListingFragment.ReportListingAdapter.ViewHolderTier1 holder;

            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_group_common, null);
                    holder = new ReportListingFragment.ReportListingAdapter.ViewHolderTier1();
                    holder.container = convertView.findViewById(R.id.ll_group);
                    holder.title = convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ReportListingFragment.ReportListingAdapter.ViewHolderTier1) convertView.getTag();
                }

                if (isExpanded) {
                    holder.title.setTextColor(Color.parseColor("#757575"));
                } else {
                    holder.title.setTextColor(Color.parseColor("#757575"));
                }

                // The header text is the group title, the same string used as the map key.
                holder.title.setText((String) parent_item.get("groupTitle"));

            } catch (Exception e) {
            }

            return (convertView);
        }

        /**
         * Holder for a group header's container and title views.
         */
        private class ViewHolderTier1 {

            private TextView title;
            private LinearLayout container;

        }

        /**
         * Holder for the four text views of a report row.
         */
        private class ViewHolderTier2 {

            private TextView dateTime, caseId, location, status;


        }

        /**
         * False because ids are derived from positions, which change whenever a new result is
         * bound.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * All rows are selectable, which lets the child click listener in onPostExecute fire for
         * every report.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }
    }

    /**
     * Reloads the list whenever the refresh action is broadcast, for example after a report
     * changes elsewhere in the app.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(tag, "report received: " + intent.getAction());

            if (intent.getAction().equals("com.ixririx.ipjh.refresh_report_listing")) {
                loadReports();
            }
        }
    };

    /**
     * Static so the same filter can be built in both registration branches of onCreate before any
     * instance state is needed.
     */
    private static IntentFilter createRefreshFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.ipjh.refresh_report_listing");
        return filter;
    }
}
