/*
 * Shows the signed-in user's checked-in visits as a list that loads twenty rows at a time from the
 * project web service. onCreateView resets the list and calls loadVisits, which checks
 * connectivity and starts a GetMyVisit task. That task sends the request and parses each JSON row
 * into a map in the background, then in onPostExecute appends the rows to visits and either
 * creates the adapter for the first page or refreshes it. Scrolling to the end, pull-to-refresh
 * and the search form all go through loadVisits, reusing the keyword and date filters kept in
 * fields. The task writes shared fields such as response, requestSuccess and totalCount, while
 * firstLoad and isLoadingMore decide which loader is shown and whether another page may be
 * requested.
 */
package com.ixririx.ipjh.fragment.MyAccount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import com.ixririx.ipjh.adapter.MyVisitsAdapter;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVisitCheckedInFragment extends Fragment {
    /**
     * Sent as sAction with every request, while visitStatus below is sent as sType, so this screen
     * only asks for checked-in visits.
     */
    private final String actionName = "getMyVisits2";

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * These three hold the filters of the last accepted search; refresh and paging reuse them, and
     * the two dates hold yyyy-MM-dd text or are empty.
     */
    private String keyword = "";
    private String dateFrom = "";
    private String dateTo = "";
    private String visitStatus = "CHECKED_IN";
    private String fromRoot = "";

    RequestParams requestParams = new RequestParams();
    private SessionManager sessionManager;
    /**
     * True until the first task finishes: the first request shows the inline indicator and every
     * later one shows the modal progress dialog.
     */
    boolean firstLoad = true;
    /**
     * Set by the first accepted search and never set back to false in this class; it chooses
     * between the no-search-result and the no-visits message.
     */
    private boolean isSearching = false;
    MyVisitsAdapter visitsAdapter;
    ProgressDialog progressDialog;
    JSONArray dataArray;
    /**
     * Running count of rows received since the last reset; each page's array length is added in
     * the background, and both the scroll test and the No Record branch read it.
     */
    int totalCount;
    String noInternetMessage;

    /**
     * Written by GetMyVisit on its background thread and read again in onPostExecute, so each
     * task's result lives here between the two steps.
     */
    HashMap<String, Object> response;
    boolean requestSuccess;
    ArrayList<HashMap<String, Object>> visits = new ArrayList<>();
    ArrayList<HashMap<String, Object>> cachedVisits = new ArrayList<>();
    /**
     * Rows asked for per request; the scroll test also uses it to tell a full page from a short
     * last one.
     */
    final int pageSize = 20;
    int offset = 0;
    /**
     * True while a next-page request is pending; it stops the scroll listener from starting
     * another one.
     */
    Boolean isLoadingMore = false;

    ImageLoader settings = ImageLoader.getInstance();
    String[] flags = {"Y", "Y", "Y"};
    private String extraText = "";
    private ListView listView;
    private LinearLayout messageLayout;
    private TextView messageText;
    private ImageView arrowDownButton;
    private ImageView arrowUpButton;
    private LinearLayout arrowDownLayout;
    private LinearLayout searchLayout;
    private LinearLayout eventListingLayout;
    private EditText searchInput;
    private EditText firstDateInput;
    private EditText lastDateInput;
    private Button searchButton;
    private Button preRegisterButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last date picked in either picker; both listeners overwrite these same fields, and
     * createDatePicker(2) opens at them and uses them as its minimum.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String monthText;
    private LinearLayout contactParentLayout;
    private LinearLayout linearShow;
    private RelativeLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Pads to two digits, so 7 becomes "07" and 12 stays "12"; years are already four digits and
     * pass through unchanged.
     */
    private static String formatTwoDigits(int value) {
        if (value >= 10) {
            return String.valueOf((value));
        } else {
            return "0" + String.valueOf((value));
        }
    }

    /**
     * Writes the picked date into the start field as day, month abbreviation and year plus a
     * trailing space, the form toIsoDate later parses. DatePicker months are zero-based, hence the
     * +1.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.toMonthAbbr(selectedMonth+1);
            firstDateInput.setText(formatTwoDigits(selectedDay) + " " + monthText + " "
                    + formatTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Same as the start listener but fills the end field; it also overwrites the shared selected
     * date.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.toMonthAbbr(selectedMonth+1);
            lastDateInput.setText(formatTwoDigits(selectedDay) + " " + monthText + " "
                    + formatTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Starts a GetMyVisit task only when the network is up and the device check passes. Otherwise
     * it dismisses any dialog, shows a message and clears isLoadingMore, so a later scroll can try
     * that page again.
     */
    private void loadVisits(int lastId, int limit, String keyword, String dateFrom, String dateTo){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new GetMyVisit(actionName, token, visitStatus, keyword, dateFrom, dateTo, lastId, limit).execute();
            }else {
                CommonUtilities.dismissProgressDialog();
                isLoadingMore = false;
                String lostInternet = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),lostInternet,false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            isLoadingMore = false;
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),noInternetMessage,false);
        }
    }

    /**
     * Hides every child of the parent layout and then shows the given one, so the list panel and
     * the message panel are never visible together.
     */
    private void showOnlyView(View viewToShow) {
        for (int i = 0; i < this.contactParentLayout.getChildCount(); i++) {
            this.contactParentLayout.getChildAt(i).setVisibility(View.GONE);
        }
        viewToShow.setVisibility(View.VISIBLE);
    }

    /**
     * Converts the "dd MMM yyyy" text from the date fields into "yyyy-MM-dd" using English month
     * names. The trailing space the listeners add is ignored because parse(String) stops after the
     * pattern. Text that does not parse returns null.
     */
    public static String toIsoDate(String givenDateString) {
        String isoFormatString = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            Date date = sdf.parse(givenDateString);

            isoFormatString = isoFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isoFormatString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read; the token read here is sent with
        // every request.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // fromRoot is only logged here and later passed on to the visit detail screen.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("MyVisitCheckedIn", "fragment from root: " + fromRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds a search panel opened and closed by the two arrows, the list inside the
        // pull-to-refresh container, and a message panel for empty results.
        View rootView = inflater.inflate(R.layout.fragment_visitor_registration_approval, container, false);

        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        listView = (ListView) rootView.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) rootView.findViewById(R.id.vh_edt_input_search);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        contactParentLayout = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        linearShow = (LinearLayout) rootView.findViewById(R.id.linear_show);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contact_loading);
        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        // Any exception from search or from hiding the keyboard is caught, so a failed search ends
        // in a toast and a log line.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    search("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :" + e);
                }

            }
        });

        searchInput.setHint(getResources().getString(R.string.txt_search_name));

        firstDateInput = (EditText) rootView.findViewById(R.id.vh_edt_first_date);
        // Tapping a date field opens a picker: id 1 is the start date and id 2 is the end date.
        firstDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createDatePicker(1).show();
            }
        });
        lastDateInput = (EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createDatePicker(2).show();
            }

        });

        arrowDownButton = (ImageView) rootView.findViewById(R.id.vh_in_arrow_down);
        // The arrows open and close the search panel by swapping it with the collapsed arrow bar.
        arrowDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);

            }
        });
        arrowUpButton = (ImageView) rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

            }
        });
        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    search("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :" + e);
                }

            }
        });
        preRegisterButton = (Button)rootView.findViewById(R.id.btn_pre_register);
        preRegisterButton.setText(getString(R.string.txt_pre_registration_now));
        // Opens the neighbourhood search on top of this screen: the new fragment is added, this
        // one is hidden, and the transaction goes on the back stack so Back returns to the list as
        // it was. FRAGMENT_FROM tells the new screen where it was opened from.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.showLoadingDialog(getActivity(), userType);

                Fragment newFragment = new SearchNeighbourhoodFragmentNew();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyVisitCheckedIn");
                newFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, newFragment)
                        .hide(CommonUtilities.screenOf(MyVisitCheckedInFragment.this))
                        .addToBackStack("MyVisitCheckedIn").commit();
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // A pull clears the list and reloads from offset 0 with the current filters, or shows a
        // connection message if no request can be made.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        refreshLayout.setRefreshing(true);

                        // A refresh keeps the current keyword and date filters but restarts from
                        // offset 0 and resets totalCount.
                        visits.clear();
                        if (visitsAdapter != null) visitsAdapter.notifyDataSetChanged();
                        offset = 0;
                        totalCount = 0;
                        loadVisits(offset, pageSize, keyword, dateFrom, dateTo);
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lostInternet = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostInternet, false);

                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                }

                // This runs right after the request starts, because loadVisits only launches a
                // task; the swipe spinner therefore stops at once and the task's own loader shows
                // progress.
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A next page is requested only when the last row is visible, the list is longer
                // than the screen, and the loaded count is a non-zero multiple of 20. For example,
                // after 20 rows the offset becomes 20; if that page returns 15 rows, 35 is not a
                // multiple of 20, so paging stops.
                if (totalCount >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount &&
                        totalItemCount != 0 && totalItemCount % pageSize == 0 && !isLoadingMore) {
                    // Set this before the request starts so repeated onScroll calls during the
                    // same fling cannot queue the same page twice. onPostExecute clears it when a
                    // request completes, and loadVisits clears it when no request is made.
                    isLoadingMore = true;
                    // The offset is the number of rows already loaded: 0, 20, 40 and so on. It is
                    // sent to the server as iLastId.
                    offset = totalItemCount;
                    loadVisits(offset, pageSize, keyword, dateFrom, dateTo);
                }
            }
        });

        // The initial load starts at offset 0 with empty filters. Each time the view is recreated,
        // the list is reset and a new load is issued from offset 0.
        visits.clear();
        offset = 0;
        totalCount = 0;
        loadVisits(offset, pageSize, keyword, dateFrom, dateTo);

        return rootView;
    }

    /**
     * Acts only when flag is "Search". It reads the form, checks it, and if valid starts a fresh
     * load from offset 0 with the new filters.
     */
    public void search(String flag, View view) {
        if (flag.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            isSearching = true;
            // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);
            keyword = searchInput.getText().toString();
            dateFrom = firstDateInput.getText().toString();
            dateTo = lastDateInput.getText().toString();

            // A start date without an end date is rejected with an error on the end field and no
            // request. An end date alone, or no dates at all, is accepted.
            if (!TextUtils.isEmpty(dateFrom) && TextUtils.isEmpty(dateTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                // Empty dates stay empty and are sent that way; non-empty ones are converted to
                // yyyy-MM-dd.
                if (!dateFrom.equals("")) {
                    dateFrom = toIsoDate(dateFrom);
                }

                if (!dateTo.equals("")) {
                    dateTo = toIsoDate(dateTo);
                }

                // The keyword is sent in upper case.
                keyword = keyword.toUpperCase();

                visits.clear();
                if (visitsAdapter != null) visitsAdapter.notifyDataSetChanged();
                offset = 0;
                totalCount = 0;
                loadVisits(offset, pageSize, keyword, dateFrom, dateTo);

                // The inputs are cleared after the request starts, but the filters stay in the
                // fields, so paging and refresh keep using them.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");

            }

        }
    }

    /**
     * Hides the soft keyboard using the window token of the tapped view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Id 1 builds the start-date picker, opened at today's date. Id 2 builds the end-date picker,
     * opened at the last picked date and not allowing earlier dates. Any other id returns null.
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {


            case 1:
                try {
                    Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(this.getActivity(), fromDateListener, mYear, mMonth, mDay);
                    DatePicker datePicker = dialog.getDatePicker();

                    Calendar todate = Calendar.getInstance();

                    return dialog;
                } catch (Exception e) {
                    // If building the dialog throws, a plain picker opened at the last picked date
                    // is returned instead.
                    return new DatePickerDialog(this.getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.YEAR, selectedYear);
                    c.add(Calendar.MONTH, selectedMonth);
                    c.add(Calendar.DAY_OF_MONTH, selectedDay);
                    // set replaces the year, month and day changed by the adds above, so the
                    // minimum is the last picked date at the current time of day.
                    c.set(selectedYear, selectedMonth, selectedDay);
                    DatePickerDialog dialog = new DatePickerDialog(this.getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                    // The end date cannot be earlier than the chosen start date
                    dialog.getDatePicker().setMinDate(c.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(this.getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }
            default:
                return null;
        }
    }

    /**
     * Runs one page request. Parameters are fixed when the task is created; the rows go into its
     * own list, and the shared fields carry the outcome to onPostExecute.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitType;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int limit;
        private final int lastId;
        /**
         * Collects this task's rows off the UI thread; they reach the displayed list only in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> loaded = new ArrayList<>();

        GetMyVisit(String action, String token, String visitType, String keyword,
                   String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.visitType = visitType;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new parameter set is built for each request and stored in the fragment field, so
            // the latest task's parameters are the ones kept there.
            requestParams = new RequestParams();
            requestParams.put("sToken", token);
            requestParams.put("sAction", action);
            requestParams.put("sType", visitType);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);
            response = webService.invokeProjectService(requestParams);
            // Check for request response
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // The count grows by the array length before any row is parsed.
                    totalCount += dataArray.length();

                    for (int i = 0; i < dataArray.length(); i++) {

                        // getString throws JSONException when a key is missing, which ends the
                        // loop; rows parsed before that point stay in loaded.
                        JSONObject currentObject = dataArray.getJSONObject(i);
                        String visitorId = currentObject.getString("visitorId");
                        String registrationFormType = currentObject.getString("regFormType");
                        String visitorType = currentObject.getString("visitorType");
                        String residentName = currentObject.getString("residentName");
                        String gender = currentObject.getString("residentGender");
                        String photoUrl = currentObject.getString("residentPhoto");
                        String visitType = currentObject.getString("visitType");
                        String status = currentObject.getString("status");
                        String qrCodeJson = currentObject.getString("qrCode");
                        String visitDate = currentObject.getString("visitDate");
                        String visitTime = currentObject.getString("visitTime");
                        String checkInTime = currentObject.getString("checkIn");
                        String checkOutTime = currentObject.getString("checkOut");

                        HashMap<String, Object> item = new HashMap<>();
                        item.put("visitorId", visitorId);
                        item.put("regFormType", registrationFormType);
                        item.put("visitorType", visitorType);
                        item.put("residentName", residentName);
                        item.put("residentGender", gender);
                        item.put("residentPhoto", photoUrl);
                        item.put("visitType", visitType);
                        item.put("status", status);
                        item.put("qrCode", qrCodeJson);
                        item.put("visitDate", visitDate);
                        item.put("visitTime", visitTime);
                        item.put("checkIn", checkInTime);
                        item.put("checkOut", checkOutTime);


                        // Rows are collected here on the background thread and added to the list
                        // the adapter displays in onPostExecute.
                        loaded.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitCheckedIn", "Fail to catch json data. ");
                }

            } else {
                Log.e("MyVisitCheckedIn", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rows are appended on the UI thread before the adapter is created or notified, so the
            // list and the adapter's view of it change together.
            visits.addAll(loaded);

            // The loader closed here matches the one onPreExecute opened, since firstLoad has not
            // changed yet.
            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoader(loadingIndicator);
            }

            // If the fragment is no longer attached, no views or resources are touched, but the
            // flags at the end are still reset.
            if (isAdded()) {
                if (requestSuccess) {
                    if (firstLoad) {
                        showOnlyView(linearShow);
                    }

                    showOnlyView(linearShow);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    // A request from offset 0 (first load, refresh or search) builds a new adapter
                    // over visits and sets the item click handler. Later pages only notify the
                    // existing adapter.
                    if (lastId == 0) {

                        try {
                            visitsAdapter = new MyVisitsAdapter(getActivity(), visits, R.layout.list_single_resident_visitor_item,
                                    new String[]{}, new int[]{});
                            listView.setAdapter(visitsAdapter);
                            listView.setTextFilterEnabled(true);
                            visitsAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The shared flag lets only one tap open a detail screen: it
                                    // is cleared before navigating, and while it is false taps are
                                    // only logged. This class never sets it back to true.
                                    if(CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;

                                        CommonUtilities.showLoadingDialog(getActivity(), userType);

                                        HashMap<String ,Object> myVisitor = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                        String visitorId = (String) myVisitor.get("visitorId");

                                        // The detail screen gets the visitor id, the caller name
                                        // and fromRoot, and is added over this hidden fragment on
                                        // the back stack.
                                        Fragment newFragment = new MyVisitDetail2();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", visitorId);
                                        bundle.putString("caller", "MyVisitCheckedFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT",fromRoot);
                                        newFragment.setArguments(bundle);

                                        fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(MyVisitCheckedInFragment.this))
                                                .add(R.id.frame_container, newFragment).addToBackStack("MyVisitCheckedIn").commit();
                                    }else
                                        Log.d("MyVisitCheckedIn", "flag disable");
                                }
                            });
                        } catch (Exception e) {
                            Log.e("MyVisitCheckedIn", "ERROR :" + e.getMessage());

                        }

                    } else
                        visitsAdapter.notifyDataSetChanged();

                } else {
                    // Only the No Record error changes the screen; other failures leave the
                    // current view as it is.
                    if (response.get("error").equals("No Record")) {
                        Log.d("Robin", String.valueOf(totalCount));
                        // With nothing loaded since the last reset, the message panel replaces the
                        // list. With rows already shown, the empty page just means the end was
                        // reached, and a toast says so.
                        if (totalCount == 0) {

                            showOnlyView(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            // After a search, the no-results text is shown and the pre-register
                            // button is hidden; otherwise the no-visits text keeps the button.
                            if (isSearching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                                preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
                            }
                        } else {
                            // The calls shown here always use a limit of pageSize, so the
                            // end-of-list toast appears whenever an empty page follows loaded
                            // rows.
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            // Both flags are cleared on every outcome, so later requests use the progress dialog
            // and scrolling may request another page.
            firstLoad = false;
            isLoadingMore = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first request uses the inline indicator; later ones show a non-cancelable dialog
            // with a transparent window whose content is replaced by the loading layout after
            // show().
            if (firstLoad) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }
}
