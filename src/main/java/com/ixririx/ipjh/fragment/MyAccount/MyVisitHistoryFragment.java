/*
 * Shows the signed-in user's past visits as a paged list, loaded from a web service by an
 * AsyncTask. onCreate reads the session token. onCreateView wires up keyword search, two date
 * pickers, a status filter dialog, pull-to-refresh and scroll paging, then starts the first fetch.
 * Every fetch goes through fetchVisits or fetchVisitsByStatus, which record the status in
 * pageStatus and launch GetMyVisit. That task parses rows in the background, then appends them to
 * the shared visits list and either builds a new adapter for the first page or notifies the
 * existing one. Callers must reset offset, itemCount and visits before any fresh query, because
 * paging relies on them.
 */
package com.ixririx.ipjh.fragment.MyAccount;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.ixririx.ipjh.adapter.MyVisitAdapterHistory;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVisitHistoryFragment extends Fragment{

    String noInternetMessage;
    /**
     * Null until the first successful first-page load, which is why every list clear checks it
     * before notifying; a new instance is created for each first page.
     */
    MyVisitAdapterHistory adapter;
    /**
     * contactParent holds the alternative screens (loading, list, message) that showOnlyView
     * switches between.
     */
    private LinearLayout messageLayout, arrowDownLayout, searchLayout, showLayout, eventListingLayout, filterApprovedLayout, filterDeclinedLayout, filterPendingLayout,
            contactParent, filterLayout;
    private TextView messageText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    /**
     * Reassigned each time showStatusFilterDialog runs; the button handlers dismiss whichever
     * instance is current.
     */
    private android.app.AlertDialog filterDialog;
    private Button searchButton,preRegisterButton;
    private ImageView arrowDownButton, arrowUpButton;
    private RelativeLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Written by GetMyVisit.doInBackground and read back in its onPostExecute; these are fragment
     * fields, not task locals.
     */
    HashMap<String, Object> response;
    boolean success;
    /**
     * Created in onCreate and shown by onPreExecute for every fetch after the first; the first
     * fetch uses the full-screen loader instead.
     */
    ProgressDialog progressDialog;
    SessionManager sessionManager;


    private EditText searchInput, firstDateInput, lastDateInput,filterText;
    /**
     * Sent as sAction on every request.
     */
    private final String actionName = "getMyVisits2";
    /**
     * statusFilter is the comma-separated default list of four history statuses that fetchVisits
     * sends as sType. keyword, fromDate and toDate hold the last search; performSearch stores the
     * dates as yyyy-MM-dd.
     */
    private String token = "", userId = "", companyId = "", userType = "", keyword = "", fromDate = "", toDate = "", statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED", fragmentFromRoot = "";

        /**
         * Last date picked in either picker; month is zero-based as DatePicker reports it. Both
         * listeners write these fields, and the end-date picker reads them for its opening and
         * minimum date.
         */
        private int year, month, day;
        private String monthText;
        /**
         * Replaced at the start of every doInBackground, so each request starts from empty
         * parameters.
         */
        RequestParams request = new RequestParams();
        /**
         * Read only by onRefresh, where an empty value makes the refresh reload the default
         * unfiltered list.
         */
        private String selectedStatuses = "";
        /**
         * Status string of the most recent fetch, so scroll paging asks for later pages with the
         * same filter.
         */
        private String pageStatus = statusFilter;
        /**
         * True until the first result arrives while the fragment is attached; it picks the
         * full-screen loader over the progress dialog.
         */
        boolean firstLoad = true;
        JSONArray dataArray;
        /**
         * Backing list handed to the adapter; rows are appended to it only on the UI thread in
         * onPostExecute.
         */
        ArrayList<HashMap<String, Object>> visits = new ArrayList<>();
        ArrayList<HashMap<String, Object>> filteredVisits = new ArrayList<>();
        /**
         * Rows asked for per request. onScroll loads more only while the list length is a multiple
         * of this, so a short page such as 15 rows after a full 20 (35 total) ends paging.
         */
        final int PAGE_SIZE = 20;
        /**
         * itemCount is the running total of rows received since the last reset. offset is sent as
         * iLastId and grows by PAGE_SIZE per extra page: 0, 20, 40.
         */
        int itemCount,offset = 0;
        /**
         * Keeps onScroll from starting a second page request while one is pending; onPostExecute
         * clears it only on a successful response.
         */
        Boolean isLoading = false;
        ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();

        /**
         * Set by a search and by opening the filter dialog; it switches the empty-state text to
         * the search message and hides the pre-register button.
         */
        private boolean  isSearching = false;
        /**
         * Pads to two digits: 7 gives "07", 12 stays "12". Years are already four digits and pass
         * through unchanged.
         */
        private static String twoDigits(int n) {
        return (n>=10) ? String.valueOf(n) : "0"+String.valueOf(n);
        }

        ImageLoader appHelper = ImageLoader.getInstance();

        /**
         * One web request per instance. All query values are fixed in the constructor, and parsed
         * rows are kept in a per-task buffer until the UI thread merges them.
         */
        private class GetMyVisit extends AsyncTask<Void, Void, Void>{
        WebService webService = new WebService();
        /**
         * Snapshot of the query taken when the task is created, so later edits to the fragment's
         * keyword or dates do not change a request already in flight.
         */
        private final String token, action, type, keyword, searchFrom, searchTo;
        private final int limit, lastId;
        /**
         * Filled off the UI thread and copied into visits only in onPostExecute, so the adapter's
         * list is never touched from the background.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        /**
         * lastId is the paging offset (0 for a first page) and limit is the page size.
         */
        GetMyVisit(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type= type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Builds the form parameters: token, action, the status list as sType, keyword, both
            // dates, limit and lastId.
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", searchFrom);
            request.put("sSearchTo", searchTo);
            request.put("iLimit",limit);
            request.put("iLastId",lastId);

            // Blocking call, allowed here because doInBackground runs off the UI thread; the map
            // returned is read below for "success", "data" and "error".
            response = webService.invokeProjectService(request);
            // Boolean.parseBoolean gives true only for the text "true" in any case; anything else
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This runs on the background thread and collects rows into a local list.
                    // They are copied into the shared visits list, and the adapter is told about
                    // the change, in onPostExecute.
                    dataArray = new JSONArray(response.get("data").toString());
                    // Counts the whole page before parsing, so itemCount includes rows even if one
                    // of them fails to parse below.
                    itemCount += dataArray.length();
                    // getString throws JSONException for a missing key, which leaves the loop
                    // through the catch below. Rows parsed before the bad object stay in rows, and
                    // success stays true, so they are still shown.
                    for(int i = 0; i < dataArray.length(); i++){
                        JSONObject dataObj = dataArray.getJSONObject(i);
                        String visitorId = dataObj.getString("visitorId");
                        String regFormType = dataObj.getString("regFormType");
                        String visitorType = dataObj.getString("visitorType");
                        String residentName = dataObj.getString("residentName");
                        String residentGender = dataObj.getString("residentGender");
                        String residentPhoto = dataObj.getString("residentPhoto");
                        String visitType = dataObj.getString("visitType");
                        String status = dataObj.getString("status");
                        String qrCode = dataObj.getString("qrCode");
                        String visitDate = dataObj.getString("visitDate");
                        String visitTime = dataObj.getString("visitTime");
                        String checkin = dataObj.getString("checkIn");
                        String checkout = dataObj.getString("checkOut");

                        // These keys are what the rest of this class reads back; the click
                        // handlers use visitorId to open the detail screen.
                        HashMap<String, Object> visitorDetail = new HashMap<>();
                        visitorDetail.put("visitorId", visitorId );
                        visitorDetail.put("regFormType", regFormType);
                        visitorDetail.put("visitorType", visitorType);
                        visitorDetail.put("residentName", residentName);
                        visitorDetail.put("residentGender", residentGender);
                        visitorDetail.put("residentPhoto", residentPhoto);
                        visitorDetail.put("visitType", visitType);
                        visitorDetail.put("status", status);
                        visitorDetail.put("qrCode", qrCode);
                        visitorDetail.put("visitDate", visitDate);
                        visitorDetail.put("visitTime", visitTime);
                        visitorDetail.put("checkIn", checkin);
                        visitorDetail.put("checkOut", checkout);
                        rows.add(visitorDetail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitorHistory", "Fail to catch json data. ");
                }
            }else{
                    // No rows are collected; onPostExecute decides what to show from the "error"
                    // entry.
                    Log.e("MyVisitorHistory","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes whichever loader onPreExecute opened, chosen by the same firstLoad flag.
            if(!firstLoad) {
                progressDialog.dismiss();
            }
            else{
                CommonUtilities.hideLoader(loadingIndicator);
            }

            // getResources and getActivity need an attached fragment; if it has been detached, the
            // rows are dropped and firstLoad is left unchanged.
            if (isAdded()) {
                if (success) {
                    // Appends, so successive pages build up in request order.
                    visits.addAll(rows);
                    if(firstLoad)
                        showOnlyView(showLayout);
                    showOnlyView(showLayout);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    // lastId 0 means the first page of a new query, so a new adapter is bound to
                    // visits; later pages only notify the adapter already in place.
                    if (lastId == 0)  {
                        try {
                                adapter = new MyVisitAdapterHistory(getActivity(), visits, R.layout.list_single_resident_visitor_item_history,
                                        new String[]{}, new int[]{}
                                );
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                                    // One-shot gate: it is cleared before navigating, so further
                                    // taps only log until the static flag is set true again.
                                    if(CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;

                                        CommonUtilities.navigateHomeByRole(getActivity(), userType);

                                        // Looks up the tapped row through the adapter, so the
                                        // position matches the list currently shown.
                                        String visitorId = (String) ((HashMap) adapter.getItem(position)).get("visitorId");

                                        // new fragment instance
                                        Fragment fragment = new MyVisitDetail2();
                                        // fragment manager of the host activity
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        // The detail screen gets the visitor id, this screen as
                                        // caller, and the root marker received in onCreate.
                                        Bundle args = new Bundle();
                                        args.putString("ID", visitorId);
                                        args.putString("caller", "MyVisitHistoryFragment");
                                        args.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                        fragment.setArguments(args);
                                        // Hides this screen instead of replacing it and adds a
                                        // back-stack entry, so pressing back shows the list again
                                        // with its state kept.
                                        fm.beginTransaction().hide(CommonUtilities.screenOf(MyVisitHistoryFragment.this))
                                                .add(R.id.frame_container, fragment)
                                                .addToBackStack("MyVisitHistory").commit();
                                    }else{
                                        Log.d("MyVisitorHistory", "flag disable");
                                    }

                                }
                            });
                        }catch(Exception e){
                            Log.e("MyVisitorHistory", "ERROR :" + e.getMessage());
                        }
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    // Allows the next scroll-triggered page request.
                    isLoading = false;
                } else {
                    // Only the "No Record" error changes the UI; any other failure leaves the
                    // current view as it is.
                    if (response.get("error").equals("No Record")) {
                        Log.d("Jack",String.valueOf(itemCount));
                        // itemCount 0 means nothing was received for this query, so the empty
                        // state is shown. A non-zero count means paging ran past the last row.
                        if(itemCount == 0){
                            showOnlyView(messageLayout);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            if(isSearching){
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            }else
                                    messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                        }else{
                            // The toast is skipped only for one-row requests; every call in this
                            // class passes PAGE_SIZE, so it shows.
                            if(limit != 1)
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Set after the first attached result, success or not, so later fetches use the
                // progress dialog.
                firstLoad = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // showOnlyView hides the list and message screens while the first page loads.
            if(firstLoad)
                showOnlyView(loadingLayout);
            else {
                // Content is set after show() because the dialog builds its own layout when first
                // shown, which would replace an earlier content view.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }

    /**
     * Queries with the default history status list and records it in pageStatus, so scroll paging
     * stays unfiltered. If the network is down or the device check fails, it closes the shared
     * progress dialog and shows a message instead.
     */
    private void fetchVisits(int lastId, int limit, String keyword, String searchFrom, String searchTo){
        pageStatus = statusFilter;
        if (CommonUtilities.isNetworkAvailable(this.getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                new GetMyVisit(actionName,this.token, statusFilter, keyword, searchFrom, searchTo, lastId, limit).execute();
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this.getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            this.noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this.getActivity(), this.noInternetMessage, false);
        }
    }

    /**
     * Same checks as fetchVisits but sends a single status, which becomes pageStatus for later
     * pages.
     */
    private void fetchVisitsByStatus(int lastId, int limit, String keyword, String searchFrom, String searchTo, String status){
        pageStatus = status;
        if (CommonUtilities.isNetworkAvailable(this.getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                new GetMyVisit(actionName,this.token, status, keyword, searchFrom, searchTo, lastId, limit).execute();
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this.getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            this.noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this.getActivity(), this.noInternetMessage, false);
        }
    }

    /**
     * Hides every child of contactParent, then shows the given view; the view passed should be one
     * of those children.
     */
    private void showOnlyView(View viewToBeDisplayed)
        {
            int count = this.contactParent.getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = this.contactParent.getChildAt(i);
                child.setVisibility(View.GONE);
            }
            viewToBeDisplayed.setVisibility(View.VISIBLE);
        }

    /**
     * Turns the pickers' "dd MMM yyyy" text into the yyyy-MM-dd form sent to the server, so day 5
     * of the third month becomes year-03-05. SimpleDateFormat.parse ignores trailing text such as
     * the pickers' trailing space. It returns null when the text cannot be parsed.
     */
    public static String convertDate(String dateInMilliseconds) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            String output = null;
            Date date;
            try{
                date = sdf.parse(dateInMilliseconds);
                output = sdf1.format(date);
            }catch (ParseException e){
                e.printStackTrace();
                }
            return output;
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            progressDialog = new ProgressDialog(getActivity());
            // session manager
            sessionManager = new SessionManager(getActivity().getApplicationContext());

            // Checked before user details are read, so the fields below come from a logged-in
            // session.
            sessionManager.requireLogin();

            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();

            token    = user.get("token");
            userId   = user.get("userid");
            companyId = user.get("companyid");
            userType = user.get("usertype");

            Bundle args = getArguments();
            if (args != null)
                fragmentFromRoot = args.getString("FRAGMENT_FROM_ROOT");
            Log.d("MyVisitorHistory", "fragment from root: " + fragmentFromRoot);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_my_visits, container, false);

            messageLayout =  view.findViewById(R.id.linear_msg);
            messageText = view.findViewById(R.id.tv_msg);
            listView = view.findViewById(R.id.listView);
            arrowDownLayout = view.findViewById(R.id.vh_ll_arrow_down);
            searchLayout =  view.findViewById(R.id.vh_ll_search);
            eventListingLayout =  view.findViewById(R.id.vh_ll_event_listing);
            searchInput = view.findViewById(R.id.vh_edt_input_search);
            loadingIndicator = view.findViewById(R.id.loading_indicator);
            contactParent =  view.findViewById(R.id.ll_contact_parent);
            showLayout = view.findViewById(R.id.linear_show);
            filterLayout = view.findViewById(R.id.ll_filter);
            filterApprovedLayout = view.findViewById(R.id.ll_filter_approved);
            filterPendingLayout = view.findViewById(R.id.ll_filter_pending);
            filterDeclinedLayout = view.findViewById(R.id.ll_filter_declined);
            filterLayout.setVisibility(View.VISIBLE);
            filterText = view.findViewById(R.id.img_filter);
            // The filter EditText acts as a button; its text later shows the chosen status, and
            // onRefresh clears it.
            filterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatusFilterDialog();
                }
            });

            searchInput.setHint(getResources().getString(R.string.txt_search_name));

            firstDateInput = view.findViewById(R.id.vh_edt_first_date);
            firstDateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Id 1 builds the start-date picker and id 2 the end-date picker.
                    createDatePicker(1).show();
                }
            });
            lastDateInput = view.findViewById(R.id.vh_edt_last_date);
            lastDateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createDatePicker(2).show();
                }
            });

            arrowDownButton = view.findViewById(R.id.vh_in_arrow_down);
            arrowDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // The two arrows toggle between the expanded search panel and the collapsed arrow
                // bar.
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                }
            });
            arrowUpButton = view.findViewById(R.id.vh_iv_arrow_up);
            arrowUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                }
            });
            searchButton = view.findViewById(R.id.vh_btn_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception from the search is reported as a toast instead of escaping the
                    // click handler.
                    try {
                        performSearch("Search", view);
                        hideKeyboard(view);
                    }catch(Exception e){
                        Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                        Log.e("MyVisitorHistory", "Error :" + e);
                    }
                }
            });

            preRegisterButton = view.findViewById(R.id.btn_pre_register);
            preRegisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the neighbourhood search screen over this one, with a back-stack entry
                    // to return here.
                    CommonUtilities.navigateHomeByRole(getActivity(),userType);
                    Fragment fragment = new SearchNeighbourhoodFragmentNew();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM","MyVisitorHistory");
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_container, fragment)
                            .hide(CommonUtilities.screenOf(MyVisitHistoryFragment.this))
                            .addToBackStack("MyVisitorHistory")
                            .commit();
                }
            });
            loadingLayout =  view.findViewById(R.id.rl_contact_loading);

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

            // Pull-to-refresh clears the list and offset. With selectedStatuses set, it rebuilds a
            // filtered adapter from visits; otherwise it resets all search state and refetches the
            // default first page.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if(CommonUtilities.isDeviceCompatible()) {
                            swipeRefreshLayout.setRefreshing(true);
                                    visits.clear();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                    offset = 0;
                                    if (!selectedStatuses.equals("")) {
                                        // Collects matching rows grouped by the order of the
                                        // comma-separated statuses, not by their order in visits.
                                        String[] status = selectedStatuses.split(",");
                                        for (int i = 0; i < status.length; i++) {
                                            for (int j = 0; j < visits.size(); j++) {
                                                if (visits.get(j).get("status").equals(status[i])) {
                                                    filteredVisits.add(visits.get(j));
                                                }
                                            }
                                        }

                                        try {
                                            adapter = new MyVisitAdapterHistory(getActivity(), filteredVisits, R.layout.list_single_resident_visitor_item_history,
                                                    new String[]{}, new int[]{}
                                            );
                                            listView.setAdapter(adapter);
                                            listView.setTextFilterEnabled(true);
                                            adapter.notifyDataSetChanged();
                                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                                                    if (CommonUtilities.isAdvertisementEnabled) {
                                                        CommonUtilities.isAdvertisementEnabled = false;
                                                        String visitorId = (String) ((HashMap) adapter.getItem(position)).get("visitorId");

                                                        // new fragment instance
                                                        Fragment fragment = new MyVisitDetail2();
                                                        // fragment manager of the host activity
                                                        FragmentManager fm = getActivity().getSupportFragmentManager();

                                                        Bundle args = new Bundle();
                                                        args.putString("ID", visitorId);
                                                        // This handler labels the caller and back-stack
                                                        // entry differently from the first-page handler in
                                                        // onPostExecute.
                                                        args.putString("caller", "MyUpcomingVisitFragment");
                                                        args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                                        fragment.setArguments(args);

                                                        fm.beginTransaction().hide(CommonUtilities.screenOf(MyVisitHistoryFragment.this))
                                                                .add(R.id.frame_container, fragment)
                                                                .addToBackStack("MyVisitUpcoming").commit();
                                                    } else {
                                                        Log.d("MyVisitorHistory", "flag disable");
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e("MyVisitorHistory", "ERROR :" + e.getMessage());
                                        }
                                    } else {
                                        visits.clear();
                                        // Clears the status label and counters so the empty-state
                                        // check and paging start from zero for the reload.
                                        filterText.getText().clear();
                                        itemCount = 0;
                                        keyword = fromDate = toDate = "";
                                        fetchVisits(offset, PAGE_SIZE, "", "", "");
                                    }
                                    CommonUtilities.pendingLogout = Boolean.FALSE;
                            }else{
                                CommonUtilities.dismissProgressDialog();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), message, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    // Runs right after the fetch is launched, so the swipe spinner stops at once
                    // while the task's own loader shows progress.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // All received rows must already be in the list and the list must overflow the
                    // screen, so a short first page never triggers paging.
                    if(itemCount >= totalItemCount && totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            // Example: 20 rows with 8 visible and the first visible at 12 gives 12
                            // + 8 = 20, which is the bottom; 20 % 20 is 0, so offset becomes 20
                            // and the next page is requested.
                            if (totalItemCount % PAGE_SIZE == 0) {
                                if (!isLoading) {
                                    isLoading = true;
                                    offset += PAGE_SIZE;
                                    // Reuses pageStatus and the last keyword and dates, so the
                                    // next page matches the filter and search already shown.
                                    fetchVisitsByStatus(offset, PAGE_SIZE, keyword, fromDate, toDate, pageStatus);
                                }
                            }
                        }
                    }
                }
            });

            // First load: offset is 0 and the search fields are empty, so onPostExecute builds the
            // adapter.
            fetchVisits(offset, PAGE_SIZE, keyword, fromDate, toDate);

            return view;
        }

        /**
         * Acts only when value is "Search"; the view argument is not used.
         */
        public void performSearch(String value, View v) {
            if(value.equals("Search")){
                isSearching = true;
                firstDateInput.setError(null);
                lastDateInput.setError(null);
                // Reads the inputs into the shared fields, which scroll paging later reuses.
                keyword = searchInput.getText().toString();
                fromDate = firstDateInput.getText().toString();
                toDate = lastDateInput.getText().toString();
                View focusView = null;
                boolean cancel = false;
                // An end date is required once a start date is given.
                if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                    lastDateInput.setError(getString(R.string.error_field_required));
                    focusView = lastDateInput;
                    cancel = true;
                }

                if (cancel) {
                    // Focus the field with the error.
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    // Converts only non-empty dates, so an empty value is sent as an empty string.
                    if(!fromDate.equals("")){
                        fromDate = convertDate(fromDate);
                    }
                    if(!toDate.equals("")){
                        toDate = convertDate(toDate);
                    }
                    // The keyword is upper-cased before it is sent.
                    keyword = keyword.toUpperCase();
                    // Resets the list and paging counters before the request, so the result is
                    // treated as a new first page.
                    visits.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    offset = 0;
                    itemCount = 0;
                    // Uses fetchVisits, so a search always resets the status filter to the default
                    // history list.
                    fetchVisits(0, PAGE_SIZE, keyword, fromDate, toDate);
                    // Clearing the inputs is safe here because their values were already copied
                    // into the fields above.
                    firstDateInput.setText("");
                    lastDateInput.setText("");
                    searchInput.setText("");
                }
            }

        }

    /**
     * The filter handlers call this right after resetting itemCount and launching a request, so
     * the empty message shows until onPostExecute switches to the list when rows arrive.
     */
    public void showEmptyMessage() {
            if (itemCount == 0){
                showOnlyView(messageLayout);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                if (isSearching){
                    messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                    preRegisterButton.setVisibility(View.GONE);
                } else
                    messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    /**
     * Stores the picked date in the shared fields, which also set the end picker's minimum. It
     * writes "dd MMM yyyy " into the start field, passing month + 1 so the abbreviation lookup
     * gets months 1 to 12.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
            // called when a date is picked in the dialog
            @Override
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                year  = selectedYear;
                month = selectedMonth;
                day   = selectedDay;
                monthText = CommonString.toMonthAbbr(month + 1);
                // Show selected date
                firstDateInput.setText(new StringBuilder().append(twoDigits(day))
                        .append(" ").append(monthText).append(" ")
                        .append(twoDigits(year)).append(" "));
            }
        };

    /**
     * Same as the start listener but fills the end field. It also overwrites the shared date
     * fields, so the next end picker opens on this date.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
            // called when a date is picked in the dialog
            @Override
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {

                year  = selectedYear;
                month = selectedMonth;
                day   = selectedDay;
                monthText = CommonString.toMonthAbbr(month + 1);
                lastDateInput.setText(new StringBuilder().append(twoDigits(day))
                        .append(" ").append(monthText).append(" ")
                        .append(twoDigits(year)).append(" "));
            }
        };

    /**
     * Id 1 opens the start picker on today. Id 2 opens the end picker on the last picked date and
     * blocks earlier days. Any other id returns null. If building a picker throws, a plain dialog
     * using the shared fields is returned without a minimum date.
     */
    protected Dialog createDatePicker(int id){
        switch(id) {
                case 1:
                    try {
                        final Calendar calendar = Calendar.getInstance();
                        int yy = calendar.get(Calendar.YEAR);
                        int mm = calendar.get(Calendar.MONTH);
                        int dd = calendar.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fromDateListener,yy, mm, dd);
                        DatePicker datePicker = datePickerDialog.getDatePicker();

                        Calendar cal = Calendar.getInstance();


                        return datePickerDialog;
                    }catch(Exception e){
                        return new DatePickerDialog(getActivity(), fromDateListener,year, month,day);
                    }

                case 2:
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // calendar.set below fixes year, month and day to the last picked date
                        // while keeping the current time of day, and that instant becomes the
                        // minimum date.
                        calendar.add(Calendar.YEAR,year);
                        calendar.add(Calendar.MONTH,month);
                        calendar.add(Calendar.DAY_OF_MONTH,day);
                        calendar.set(year, month, day);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), toDateListener,year, month, day);
                        DatePicker datePicker = datePickerDialog.getDatePicker();
                        datePicker.setMinDate(calendar.getTimeInMillis());


                        return datePickerDialog;
                    }catch (Exception e){
                        return new DatePickerDialog(getActivity(), toDateListener,year, month,day);
                    }

            }
            return null;
        }

    /**
     * Builds the status filter dialog. Each of its four buttons resets paging, labels the filter
     * field, fetches the first page for one status, then collapses the search panel and shows the
     * interim empty state.
     */
    public void showStatusFilterDialog(){

            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_status, null);
            android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(getActivity());

            mBuilder.setView(mView);
            mBuilder.setCancelable(false);

            LinearLayout layout = mView.findViewById(R.id.layout_root);
            // Labels come from the setText calls below, not from the view ids: btn_chk_all becomes
            // checked-out and btn_chk_approve becomes expired.
            Button checkoutButton = (Button) mView.findViewById(R.id.btn_chk_all);
            Button expiredButton = (Button) mView.findViewById(R.id.btn_chk_approve);
            Button rejectedButton = (Button) mView.findViewById(R.id.btn_chk_pending);
            Button cancelledButton = (Button) mView.findViewById(R.id.btn_chk_rejected);

            // Rounded dialog backgrounds are applied only on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layout.setBackgroundResource(R.drawable.common_dialog);
                checkoutButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                cancelledButton.setBackgroundResource(R.drawable.common_dialog_button_white);
            }

            try {
                checkoutButton.setText(getResources().getString(R.string.txt_checked_out));
                expiredButton.setText(getResources().getString(R.string.txt_expired));
                rejectedButton.setText(getResources().getString(R.string.txt_rejected));
                cancelledButton.setText(getResources().getString(R.string.txt_cancelled));
            } catch (Exception e) {
                Log.e("MyVisitorHistory", "" + e.getMessage());
            }

            filterDialog = mBuilder.create();
            // Transparent window background, so only the layout's own background is seen.
            filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            filterDialog.show();

            // Set as soon as the dialog opens, so any later empty state uses the search message.
            isSearching = true;
            checkoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing visits and resetting offset and itemCount first makes the fetched
                    // page a new first page, with lastId 0, and a new adapter.
                    offset = 0;
                    visits.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    filterText.setText(getResources().getString(R.string.txt_checked_out));
                    itemCount = 0;
                    // The status passed here becomes pageStatus, so scrolling loads more
                    // checked-out rows only.
                    fetchVisitsByStatus(offset, PAGE_SIZE, keyword, fromDate, toDate, "CHECKED_OUT");
                    filterDialog.dismiss();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    showEmptyMessage();
                    hideKeyboard(v);
                }
            });

            expiredButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offset = 0;
                    visits.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    filterText.setText(getResources().getString(R.string.txt_expired));
                    itemCount = 0;
                    // Same sequence as the checked-out button, for expired visits.
                    fetchVisitsByStatus(offset, PAGE_SIZE, keyword, fromDate, toDate, "EXPIRED");
                    filterDialog.dismiss();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    showEmptyMessage();
                    hideKeyboard(v);
                }
            });

            rejectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offset = 0;
                    visits.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    filterText.setText(getResources().getString(R.string.txt_rejected));
                    itemCount = 0;
                    // Same sequence, for rejected visits.
                    fetchVisitsByStatus(offset, PAGE_SIZE, keyword, fromDate, toDate, "HISTORY_REJECTED");
                    filterDialog.dismiss();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    showEmptyMessage();
                    hideKeyboard(v);
                }
            });

            cancelledButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offset = 0;
                    visits.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    filterText.setText(getResources().getString(R.string.txt_cancelled));
                    itemCount = 0;
                    // Same sequence, for cancelled visits.
                    fetchVisitsByStatus(offset, PAGE_SIZE, keyword, fromDate, toDate, "HISTORY_CANCELLED");
                    filterDialog.dismiss();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    showEmptyMessage();
                    hideKeyboard(v);
                }
            });

            // Enabling outside-touch cancel also makes the dialog cancelable again, overriding the
            // builder's setCancelable(false), so back or a tap outside closes it without a choice.
            filterDialog.setCanceledOnTouchOutside(true);
    }
}
