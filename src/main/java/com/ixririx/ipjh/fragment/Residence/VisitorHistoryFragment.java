/*
 * Shows a resident's past visitors in a paged list loaded from a web service, with a keyword and
 * date search, a single-status filter dialog, pull-to-refresh and paging triggered by scrolling.
 * onCreate reads the session token, and onCreateView wires the views and starts the first request.
 * Each request goes through fetchVisitors or fetchVisitorsByStatus, which start a GetVisitors
 * task. The task parses rows off the main thread and, in onPostExecute, appends them to
 * allVisitors, the list the adapter holds. The scroll listener, the task and the reset paths share
 * pageOffset, loadedCount, loadingMore and requestStatus, and each path that starts a new list
 * zeroes pageOffset before fetching.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomResidenceVisitorAdapterHistory;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fragment that owns the visitor history list, its search panel and its filter dialog, and keeps
 * all paging state in its own fields.
 */
public class VisitorHistoryFragment extends Fragment {

    /**
     * Created in onCreate, before any view exists; its user details supply the token sent with
     * every request.
     */
    private SessionManager session;
    private LinearLayout contactParentLayout, contentLayout;
    private RelativeLayout loadingLayout;
    private LinearLayout messageLayout;
    private TextView messageText;
    /**
     * Used by GetVisitors for every request after the first one, because the first request shows
     * loadingLayout instead.
     */
    ProgressDialog progressDialog;
    /**
     * Sent as sAction on every request, whatever the status or search.
     */
    private final String visitorAction = "getVisitors3";
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Hold the last submitted search, with dates already in yyyy-MM-dd form; an empty string means
     * no keyword or no date bound. Scroll loads send them again, so later pages follow the same
     * search.
     */
    private String searchKeyword = "", searchFrom = "", searchTo = "";
    /**
     * Comma-separated default status set; fetchVisitors always sends this value as sType.
     */
    private String statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";
    /**
     * Status sent as sType by scroll loads of the current list. The filter dialog sets a single
     * status, and refresh or search set it back to statusFilter.
     */
    private String requestStatus = statusFilter;
    private ListView listView;
    private LinearLayout arrowDownLayout, searchLayout, eventListingLayout, filterLayout;
    private EditText searchInput, firstDateInput, lastDateInput, filterInput;
    private ImageView arrowDownImage, arrowUpImage;
    private Button searchButton, preRegisterButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Written in doInBackground and read in onPostExecute of the same task, which the AsyncTask
     * contract runs afterwards.
     */
    boolean success;
    CustomResidenceVisitorAdapterHistory adapter;
    JSONArray data;
    /**
     * Running count of rows received since the last reset. Search and the filter buttons set it to
     * 0. The scroll listener compares it with the list size, and a value of 0 selects the
     * empty-list message.
     */
    int loadedCount;
    RequestParams requestParams = new RequestParams();
    /**
     * Last reply from the service; onPostExecute reads its "error" entry to tell "No Record" apart
     * from other failures.
     */
    HashMap<String, Object> response;
    /**
     * True until the first task finishes. It chooses between the in-layout loading view and the
     * modal progress dialog, and whether a non-"No Record" failure replaces the screen with a
     * connection message.
     */
    boolean firstLoad = true;
    /**
     * Backing list of the adapter built for page 0. Later pages are appended to this same list, so
     * notifyDataSetChanged is enough for them to show.
     */
    ArrayList<HashMap<String, Object>> allVisitors = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows from allVisitors kept by the local status filter used when selectedStatuses is not
     * empty.
     */
    ArrayList<HashMap<String, Object>> filteredVisitors = new ArrayList<HashMap<String, Object>>();
    /**
     * Sent as iLimit. The scroll trigger also requires the list size to be a multiple of it, so a
     * shorter page stops paging.
     */
    final int pageSize = 20;
    /**
     * Offset of the page most recently requested, sent as iLastId: 0 for a new list, then 20, 40
     * and so on.
     */
    int pageOffset = 0;
    /**
     * True while a scroll-triggered page is in flight; it blocks a second trigger and lets
     * cancelPageLoad undo the offset step.
     */
    Boolean loadingMore = false;
    ArrayList<HashMap<String, Object>> tempVisitors = new ArrayList<HashMap<String, Object>>();

    //Year Month Day
    private int selectedYear, selectedMonth, selectedDay;
    private String selectedMonthText;

    /**
     * Set by a search or by opening the filter dialog; it selects the search-specific empty
     * message and hides the pre-register button.
     */
    private boolean isSearching = false;

    private LinearLayout filterApprovedLayout, filterPendingLayout, filterDeclinedLayout;
    String errorMessage;
    private AlertDialog filterDialog;

    ImageLoader appConfig = ImageLoader.getInstance();
    String[] enabledFlags = {"Y", "Y", "Y"};
    /**
     * Comma-separated statuses. When this is not empty, refresh and scroll filter the rows already
     * loaded instead of requesting new ones.
     */
    String selectedStatuses = "";
    /**
     * Forwarded unchanged to the details screen; it stays "" when the fragment has no arguments.
     */
    String fragmentFromRoot = "";

    /**
     * Runs before onCreateView, so the token and the progress dialog exist when the first fetch
     * starts there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        // Only the token is put into requests in this class; the other user values are kept in
        // fields.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Arguments are optional; without them fragmentFromRoot keeps its empty default.
        Bundle argument = this.getArguments();
        if (argument != null) {
            fragmentFromRoot = argument.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("VisitorHistory", "fragment from root: " + fragmentFromRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Binds views and listeners, then starts the first page request with the current search
        // fields, which are empty the first time.
        final View view = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) view.findViewById(R.id.vh_edt_input_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        contactParentLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) view.findViewById(R.id.linear_show);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        filterApprovedLayout = (LinearLayout) view.findViewById(R.id.ll_filter_approved);
        filterPendingLayout = (LinearLayout) view.findViewById(R.id.ll_filter_pending);
        filterDeclinedLayout = (LinearLayout) view.findViewById(R.id.ll_filter_declined);
        // The status filter row is shown on this screen; tapping its input opens the filter
        // dialog.
        filterLayout.setVisibility(View.VISIBLE);
        filterInput = (EditText) view.findViewById(R.id.img_filter);
        filterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        searchInput.setHint(getResources().getString(R.string.txt_search_name));
        firstDateInput = (EditText) view.findViewById(R.id.vh_edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Id 1 builds the from-date picker, which opens on today; id 2 builds the to-date
                // picker, which is bounded by the last picked date.
                Dialog dialog = createDatePickerDialog(1);
                dialog.show();
            }
        });
        lastDateInput = (EditText) view.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = createDatePickerDialog(2);
                dialog.show();
            }
        });
        arrowDownImage = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow-down row and the search panel take turns: one is shown while the other
                // is gone.
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });
        arrowUpImage = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });
        searchButton = (Button) view.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from handleSearch becomes a short toast instead of a crash, and
                // hideKeyboard is skipped in that case.
                try{
                    handleSearch("Search", v);
                    hideKeyboard(v);
                }catch (Exception e){
                    Toast.makeText(getActivity(),"Search Error",Toast.LENGTH_SHORT).show();
                    Log.e("VisitorHistory","Error :"+ e);
                }

            }
        });

        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving the screen.
                CommonUtilities.hideKeyboard(getActivity(), v);
                Fragment fragment = new InvitationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorHistory");
                fragment.setArguments(bundle);
                // The invitation screen is added over this one and this one is hidden, not
                // replaced, so the list and paging state are still there when the back stack
                // returns.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(CommonUtilities.screenOf(VisitorHistoryFragment.this)).addToBackStack("VisitorHistory").commit();
            }
        });

        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);
        // Same view as the earlier lookup; the listener below is attached to it.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        String errorMessage;
                        // Network and device checks come before any reset, so a refresh that
                        // cannot start keeps the rows already shown.
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCompatible()) {

                                refreshLayout.setRefreshing(true);

                                //Refresh Listview & Filter
                                filteredVisitors.clear();

                                pageOffset = 0;

                                // With no selected statuses, refresh drops all rows and the search
                                // state, then fetches page 0 with the default status set.
                                if (selectedStatuses.equals("")) {
                                    //fetch data with the default statuses
                                    allVisitors.clear();
                                    // The adapter is told about the cleared list right away, so
                                    // the view does not keep the old item count while the new
                                    // request runs.
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                    filterInput.getText().clear();
                                    searchKeyword = "";
                                    searchFrom = "";
                                    searchTo = "";
                                    requestStatus = statusFilter;
                                    fetchVisitors(pageOffset, pageSize, "", "", "");
                                } else {
                                    //filter loaded data by the selected statuses
                                    String[] tempSelectedStatuses = selectedStatuses.split(",");
                                    for (int j = 0; j < tempSelectedStatuses.length; j++) {
                                        String tempSelectedStatus = tempSelectedStatuses[j];
                                        for (int y = 0; y < allVisitors.size(); y++) {
                                            if (allVisitors.get(y).get("status").equals(tempSelectedStatus)) {
                                                filteredVisitors.add(allVisitors.get(y));
                                            }
                                        }
                                    }
                                    try {
                                        // A new adapter over filteredVisitors replaces the one
                                        // over allVisitors, which itself is left unchanged.
                                        adapter = new CustomResidenceVisitorAdapterHistory(getActivity(), filteredVisitors, R.layout.list_single_resident_visitor_item_history, new String[]{}, new int[]{});
                                        listView.setAdapter(adapter);
                                        listView.setTextFilterEnabled(true);
                                        adapter.notifyDataSetChanged();
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view,
                                                                    int position, long id) {
                                                // The shared flag is cleared before navigating so
                                                // that a second quick tap cannot open two profile
                                                // screens; the profile sets it again once loaded.
                                                if (CommonUtilities.isAdvertisementEnabled) {
                                                    CommonUtilities.isAdvertisementEnabled = false;
                                                    // The position indexes the current adapter's list,
                                                    // which here is filteredVisitors.
                                                    HashMap<String, Object> visitorData = (HashMap<String, Object>) adapter.getItem(position);

                                                    final String visitorId = (String) visitorData.get("visitorId");
                                                    String visitType = (String) visitorData.get("visitorType");
                                                    String regFormType = (String) visitorData.get("regFormType");

                                                    Fragment fragment = new VisitDetailsDailyFragment();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ID", visitorId);
                                                    // Rows opened from this listener tag the details
                                                    // screen with caller "VisitorUpcoming", while the
                                                    // listener built in onPostExecute uses
                                                    // "VisitorHistory".
                                                    bundle.putString("caller", "VisitorUpcoming");
                                                    bundle.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                                    fragment.setArguments(bundle);
                                                    fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(VisitorHistoryFragment.this)).add(R.id.frame_container, fragment).addToBackStack("VisitorProfileFragment").commit();
                                                } else {
                                                    Log.d("VisitorHistory", "flag disable");
                                                }

                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("VisitorHistory", "ERROR :" + e.getMessage());
                                    }
                                }

                                CommonUtilities.pendingLogout = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            errorMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                        }

                        // Runs right after the request starts, so the swipe spinner stops before
                        // the data arrives; from then on the task's progress dialog covers the
                        // wait.
                        refreshLayout.setRefreshing(false);
                    }
                }
        );

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows, 8 visible and the first visible at 12, 12+8 equals 20
                // (the bottom), 20 % 20 is 0 and loadedCount 20 >= 20, so the page at offset 20 is
                // requested. If a page brings the total to 33, then 33 % 20 is not 0 and paging
                // stops.
                if ((loadedCount >= totalItemCount)
                        && (totalItemCount > visibleItemCount)                                           // List view should not be empty
                        && (firstVisibleItem + visibleItemCount == totalItemCount)                         // In bottom
                        && (totalItemCount != 0)
                        && (totalItemCount % pageSize == 0)                                                // Full pages loaded
                        && (loadingMore == false)) {                                                   // To prevent loading multiple times

                    // Set before the request starts and cleared in onPostExecute when the request
                    // ends, which blocks repeat triggers while a page is in flight.
                    loadingMore = true;
                    // If the request cannot start or comes back failed, cancelPageLoad steps this
                    // back, so the next scroll asks for the same offset again.
                    pageOffset += pageSize; //Increase pageOffset
                    if (selectedStatuses.equals("")) {
                        //fetch data with the statuses of the current list
                        fetchVisitorsByStatus(pageOffset, pageSize, searchKeyword, searchFrom, searchTo, requestStatus);
                    } else {
                        //filter loaded data by the selected statuses
                        String[] tempSelectedStatuses = selectedStatuses.split(",");
                        for (int j = 0; j < tempSelectedStatuses.length; j++) {
                            String tempSelectedStatus = tempSelectedStatuses[j];
                            for (int y = 0; y < allVisitors.size(); y++) {
                                if (allVisitors.get(y).get("Status").equals(tempSelectedStatus)) {
                                    filteredVisitors.add(allVisitors.get(y));
                                }
                            }
                        }
                        try {
                            adapter = new CustomResidenceVisitorAdapterHistory(getActivity(), filteredVisitors, R.layout.list_single_resident_visitor_item_history, new String[]{}, new int[]{});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Same guard as the refresh listener: the shared flag is
                                    // cleared before navigating.
                                    if (CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;
                                        HashMap<String, Object> visitorData = (HashMap<String, Object>) adapter.getItem(position);

                                        final String visitorId = (String) visitorData.get("visitorId");
                                        String visitType = (String) visitorData.get("visitorType");
                                        String regFormType = (String) visitorData.get("regFormType");

                                        Fragment fragment = new VisitDetailsDailyFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", visitorId);
                                        bundle.putString("caller", "VisitorUpcoming");
                                        bundle.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                        fragment.setArguments(bundle);
                                        fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(VisitorHistoryFragment.this)).add(R.id.frame_container, fragment).addToBackStack("VisitorProfileFragment").commit();
                                    } else {
                                        Log.d("VisitorHistory", "flag disable");
                                    }

                                }
                            });
                        } catch (Exception e) {
                            Log.e("VisitorHistory", "ERROR :" + e.getMessage());
                        }
                    }

                }

            }

        });

        fetchVisitors(pageOffset, pageSize, searchKeyword, searchFrom, searchTo);

        return view;
    }


    /**
     * Posts one page request and turns its JSON rows into maps. Rows collect in the task's own
     * pageRows during the background step and reach allVisitors only in onPostExecute, so the
     * adapter's list changes only on the main thread.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {
        private final String token, action, type, keyword, searchFrom, searchTo;
        private final int lastId, limit;
        WebService webService = new WebService();
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<HashMap<String, Object>>();

        /**
         * lastId carries the row offset (pageOffset) and limit carries the page size; both fetch
         * methods pass them in that order.
         */
        GetVisitors(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams for each request, so no value from an earlier request is carried
            // over.
            requestParams = new RequestParams();
            requestParams.put("sToken", token);
            requestParams.put("sAction", action);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            // Blocks on the background thread. Boolean.parseBoolean gives true only for "true" in
            // any letter case, so any other value counts as failure.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());
                    // The count grows by the full array length before parsing, even if a later row
                    // fails to parse.
                    loadedCount += data.length();

                    for (int i = 0; i < data.length(); i++) {
                        // getString throws JSONException when a field is missing, which ends the
                        // loop; rows parsed before that stay in pageRows and are still shown.
                        JSONObject c = data.getJSONObject(i);
                        String visitorId = c.getString("visitorId");
                        String regFormType = c.getString("regFormType");
                        String visitorType = c.getString("visitorType");
                        String visitorGender = c.getString("visitorGender");
                        String visitorName = c.getString("visitorName");
                        String visitorPhoto = c.getString("visitorPhoto");
                        String visitType = c.getString("visitType");
                        String status = c.getString("status");
                        String visitDate = c.getString("visitDate");
                        String visitTime = c.getString("visitTime");
                        String checkIn = c.getString("checkIn");
                        String checkOut = c.getString("checkOut");


                        // These keys are the ones the adapter's click listeners read back:
                        // visitorId, visitorType, regFormType and status.
                        HashMap<String, Object> contentMap = new HashMap<String, Object>();
                        contentMap.put("visitorId", visitorId);
                        contentMap.put("regFormType", regFormType);
                        contentMap.put("visitorType", visitorType);
                        contentMap.put("visitorName", visitorName);
                        contentMap.put("visitorGender", visitorGender);
                        contentMap.put("visitorPhoto", visitorPhoto);
                        contentMap.put("visitType", visitType);
                        contentMap.put("status", status);
                        contentMap.put("visitDate", visitDate);
                        contentMap.put("visitTime", visitTime);
                        contentMap.put("checkIn", checkIn);
                        contentMap.put("checkOut", checkOut);

                        // adding HashMap to ArrayList
                        pageRows.add(contentMap);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorHistory", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorHistory", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first request swaps in the loading layout. Later requests show a non-cancelable
            // transparent dialog, whose content is set after show because the dialog builds its
            // default content when it is first shown.
            if (firstLoad) {
                showOnlyChild(loadingLayout);
            }
            else{
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended before the isAdded check, so the list keeps them even if the
            // fragment has been detached.
            allVisitors.addAll(pageRows);
            //if loaded not first load
            if(!firstLoad){
                progressDialog.dismiss();
            }
            if (isAdded()) {
                if (success) {

                    showOnlyChild(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    // lastId 0 marks the first page of a new list, which gets a fresh adapter over
                    // allVisitors. Later pages only notify, because they were appended to that
                    // same list.
                    if (lastId == 0) {
                        try {
                            adapter = new CustomResidenceVisitorAdapterHistory(getActivity(), allVisitors, R.layout.list_single_resident_visitor_item_history, new String[]{}, new int[]{});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    if (CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;
                                        HashMap<String, Object> visitorData = (HashMap<String, Object>) adapter.getItem(position);

                                        final String visitorId = (String) visitorData.get("visitorId");
                                        String regFormType = (String) visitorData.get("regFormType");
                                        String visitorType = (String) visitorData.get("visitorType");

                                        Fragment fragment = new VisitDetailsDailyFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", visitorId);
                                        bundle.putString("caller", "VisitorHistory");
                                        bundle.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);

                                        fragment.setArguments(bundle);
                                        fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(VisitorHistoryFragment.this)).add(R.id.frame_container, fragment).addToBackStack("VisitorProfileFragment").commit();
                                    } else {
                                        Log.d("Robin", "flag disable");
                                    }

                                }
                            });
                        } catch (Exception e) {
                            Log.e("VisitorHistory", "ERROR :" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } else {
                    // The "No Record" error is handled here. Any other failure on the first
                    // request shows the message layout instead of the loading layout.
                    if ("No Record".equals(response.get("error"))) {
                        // "No Record" with nothing loaded shows the empty message. After earlier
                        // pages it means the end of the list and shows a toast, except when limit
                        // is 1.
                        if (loadedCount == 0) {
                            showOnlyChild(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            if (isSearching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
                            }

                        } else {
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (firstLoad) {
                        showOnlyChild(messageLayout);
                        refreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                        messageText.setText(getResources().getString(R.string.lost_connection_to_host));
                    }
                }
            }
            // A page that did not load is asked for again on the next scroll.
            if (!success && lastId > 0 && lastId == pageOffset) {
                cancelPageLoad();
            }
            // Cleared on every finish, success or not. cancelPageLoad runs just before this
            // because it needs loadingMore still true: a scroll moves the offset from 20 to 40,
            // the request fails, lastId 40 equals pageOffset, and the offset goes back to 20.
            loadingMore = false;
            // Set to false after the first task finishes, whatever its result.
            firstLoad = false;
        }
    }

    /**
     * Undoes the offset step of a scroll load that did not run or did not return rows.
     */
    private void cancelPageLoad() {
        // Acts only while a scroll load is marked in flight, so the calls from a fresh fetch
        // (loadingMore false) leave pageOffset at 0.
        if (loadingMore) {
            pageOffset -= pageSize;
            loadingMore = false;
        }
    }

    /**
     * Starts a request for a new list (initial load, refresh or search) and always sends the
     * default statusFilter as sType. The parameters shadow the fields of the same names.
     */
    private void fetchVisitors(int pageOffset, int pageSize, String searchKeyword, String searchFrom, String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetVisitors(visitorAction, token, statusFilter, searchKeyword, searchFrom, searchTo, pageOffset, pageSize).execute();
            } else {
                // When the request cannot start, the shared progress dialog is dismissed and any
                // pending scroll step is rolled back before the message is shown.
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad();
                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Same checks and fallback as fetchVisitors, but sends the given status as sType; the scroll
     * listener and the filter buttons use it.
     */
    private void fetchVisitorsByStatus(int pageOffset, int pageSize, String searchKeyword, String searchFrom, String searchTo, String status) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetVisitors(visitorAction, token, status, searchKeyword, searchFrom, searchTo, pageOffset, pageSize).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad();
                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * The loading, content and message layouts sit under contactParentLayout. This hides every
     * child there and then shows the given view.
     */
    private void showOnlyChild(View view) {
        final int childCount = contactParentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = contactParentLayout.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Parses an English "dd MMM yyyy" date and returns it as "yyyy-MM-dd", or null when it cannot
     * be parsed. The picker text ends with a space, which parse(String) ignores because it reads
     * only from the start.
     */
    public static String convertDateFormat(String strData) {
        String strNewData;
        String strReturnData;
        strNewData = strData;
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date date;
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            date = inputFormat.parse(strNewData);
            strReturnData = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            strReturnData = null;
        }
        return strReturnData;
    }

    /**
     * Only the "Search" action does anything; any other action string leaves the screen unchanged.
     */
    public void handleSearch(String action, View view) {
        View focusView;
        boolean cancel;

        if (action.equals("Search")) {
            // set global variable
            isSearching = true;
            // reset error
            firstDateInput.setError(null);
            lastDateInput.setError(null);
            // read search input
            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            cancel = false;
            focusView = null;

            // check date
            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt search and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // Convert Date Format
                if (!searchFrom.equals("")) {
                    // Converted to the server's yyyy-MM-dd form only when not empty, so an empty
                    // bound stays "".
                    searchFrom = convertDateFormat(searchFrom);
                }
                if (!searchTo.equals("")) {
                    searchTo = convertDateFormat(searchTo);
                }
                searchKeyword = searchKeyword.toUpperCase();

                // fetch data based on search function
                allVisitors.clear();
                if (adapter != null) adapter.notifyDataSetChanged();

                pageOffset = 0;
                loadedCount = 0;
                // A search always goes back to the default status set, which drops any status
                // chosen in the filter dialog.
                requestStatus = statusFilter;
                fetchVisitors(pageOffset, pageSize, searchKeyword, searchFrom, searchTo);

                // The inputs are cleared only after the fetch has started; the submitted values
                // stay in the search fields, so scroll pages reuse them.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }

        }

    }

    /**
     * Does nothing unless loadedCount is 0; otherwise the current list stays visible.
     */
    public void showEmptyState() {
        //If no result found
        if (loadedCount == 0) {
            showOnlyChild(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);

            if (isSearching) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));

                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the from picker for id 1 and the to picker for id 2; any other id gives null.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case 1: {
                try {
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DATE);

                    DatePickerDialog dateFirst = new DatePickerDialog(getActivity(),
                            firstDateListener, year, month, day);
                    DatePicker dp = dateFirst.getDatePicker();
                    final Calendar cal = Calendar
                            .getInstance();

                    return dateFirst;

                } catch (Exception e) {
                    // Fallback picker that opens on the last picked date.
                    return new DatePickerDialog(getActivity(),
                            firstDateListener, selectedYear, selectedMonth,
                            selectedDay);
                }
            }
            case 2: {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DATE, selectedDay);
                    // set overwrites the year, month and day that the add calls changed, so the
                    // minimum becomes the last picked date at the current time of day. That keeps
                    // the to date from falling before a from date that was just picked.
                    calendar.set(selectedYear, selectedMonth, selectedDay);

                    DatePickerDialog dateLast = new DatePickerDialog(getActivity(),
                            lastDateListener, selectedYear,
                            selectedMonth, selectedDay);
                    dateLast.getDatePicker().setMinDate(
                            calendar.getTimeInMillis());

                    return dateLast;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth,
                            selectedDay);
                }
            }

            default:
                return null;
        }
    }

    /**
     * Pads 0 to 9 with a leading zero: 7 gives "07" and 12 gives "12". A four-digit year passes
     * through unchanged.
     */
    private static String formatTwoDigits(int n) {
        return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Writes "dd MMM yyyy " to match the input pattern of convertDateFormat. The month is shifted
     * by one because DatePicker months start at 0, and the pick is stored for the to-date picker.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            firstDateInput.setText(new StringBuilder().append(formatTwoDigits(selectedDay)).append(" ")
                    .append(selectedMonthText).append(" ").append(formatTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Same text format as the from-date listener. Because it overwrites the shared selected
     * fields, a later to-date picker opens on this date.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);

            lastDateInput.setText(new StringBuilder().append(formatTwoDigits(selectedDay)).append(" ")
                    .append(selectedMonthText).append(" ").append(formatTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Builds a dialog with four buttons; each one starts a new list limited to one status and
     * stores that status in requestStatus, so scroll pages keep it.
     */
    public void showFilterDialog() {
        LayoutInflater inflater = LayoutInflater
                .from(getActivity());
        View dialogLayout = inflater
                .inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        LinearLayout dialogLayoutView = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button btnParticipants = (Button) dialogLayout.findViewById(R.id.btn_chk_all);
        Button btnAccepted = (Button) dialogLayout.findViewById(R.id.btn_chk_approve);
        Button btnPending = (Button) dialogLayout.findViewById(R.id.btn_chk_pending);
        Button btnRejected = (Button) dialogLayout.findViewById(R.id.btn_chk_rejected);

        // The rounded backgrounds apply only on Lollipop and later; older versions keep the
        // layout's defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogLayoutView.setBackgroundResource(R.drawable.common_dialog);
            btnParticipants.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btnRejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try {
            // The button ids do not match their labels: btn_chk_all shows checked out, approve
            // shows expired, pending shows rejected and rejected shows cancelled.
            btnParticipants.setText(getResources().getString(R.string.txt_checked_out));
            btnAccepted.setText(getResources().getString(R.string.txt_expired));
            btnPending.setText(getResources().getString(R.string.txt_rejected));
            btnRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("VisitorHistory", "" + e.getMessage());
        }

        filterDialog = dialog.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();

        // Set as soon as the dialog opens, so an empty result after a filter shows the
        // search-specific message.
        isSearching = true;

        btnParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fetch data and reset the adapter.
                pageOffset = 0;

                allVisitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_checked_out));

                loadedCount = 0;
                requestStatus = "CHECKED_OUT";
                fetchVisitorsByStatus(pageOffset, pageSize, searchKeyword, searchFrom, searchTo, "CHECKED_OUT");
                // The dialog closes and the search panel collapses. The showEmptyState call after
                // it runs while the request is still in flight with loadedCount at 0, so the
                // message layout shows until onPostExecute swaps in the content.
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                //If no result found
                showEmptyState();
                hideKeyboard(view);
            }
        });

        btnAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fetch data and reset the adapter.
                pageOffset = 0;

                allVisitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_expired));

                loadedCount = 0;
                // Same flow as the first button, for the EXPIRED status.
                requestStatus = "EXPIRED";
                fetchVisitorsByStatus(pageOffset, pageSize, searchKeyword, searchFrom, searchTo, "EXPIRED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                //If no result found
                showEmptyState();
                hideKeyboard(view);
            }
        });

        btnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fetch data and reset the adapter.
                pageOffset = 0;

                allVisitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_rejected));

                loadedCount = 0;
                // Same flow as the first button, for the HISTORY_REJECTED status.
                requestStatus = "HISTORY_REJECTED";
                fetchVisitorsByStatus(pageOffset, pageSize, searchKeyword, searchFrom, searchTo, "HISTORY_REJECTED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                //If no result found
                showEmptyState();
                hideKeyboard(view);
            }
        });

        btnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fetch data and reset the adapter.
                pageOffset = 0;

                allVisitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_cancelled));

                loadedCount = 0;
                // Same flow as the first button, for the HISTORY_CANCELLED status.
                requestStatus = "HISTORY_CANCELLED";
                fetchVisitorsByStatus(pageOffset, pageSize, searchKeyword, searchFrom, searchTo, "HISTORY_CANCELLED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                //If no result found
                showEmptyState();
                hideKeyboard(view);
            }
        });

        // A tap outside closes the dialog and leaves the current list and requestStatus as they
        // were.
        filterDialog.setCanceledOnTouchOutside(true);
    }
}
