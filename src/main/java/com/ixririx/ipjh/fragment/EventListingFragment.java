/*
 * Shows a community's events in an expandable list grouped as this month, upcoming and history,
 * with a keyword and date-range search and a delete action for administrators. onCreate reads the
 * session and works out the role, and onCreateView wires the views and starts the first load
 * through loadEvents. GetEventListingTask calls the project web service, parses the reply into
 * per-group lists of string maps, and then builds a fresh EventListingAdapter over groupTitles and
 * groupedEvents. Search, swipe-to-refresh, the refresh broadcast and a finished delete all start
 * that same task again. Both background tasks write to the shared responseMap, requestParams and
 * isSuccess fields, which their onPostExecute steps then read on the main thread.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Hidden, rather than replaced, when the add, details or edit screens are opened, so its state and
 * list survive until the back stack is popped.
 */
public class EventListingFragment extends Fragment {
    private LinearLayout arrowDownLayout, searchLayout, noEventLayout, eventListingLayout;
    private ExpandableListView eventListView;
    private Button addEventButton, searchButton;
    private ImageView arrowDownButton, arrowUpButton;
    private EditText searchInput,firstDateInput,lastDateInput;
    private SwipeRefreshLayout refreshLayout;
    private TextView noEventText;
    /**
     * Set by the parsing loop in GetEventListingTask; each holds the last array parsed and is
     * replaced on every load.
     */
    JSONArray currentJsonArray, upcomingJsonArray, historyJsonArray, currentChildJsonArray;

    private int selectedYear, selectedMonth, selectedDay;
    private String selectedMonthName, searchKeyword,searchFrom,searchTo;
    /**
     * Scratch values for the parsing loop, overwritten for each event before being copied into a
     * fresh map; the two lines below do the same for the other groups.
     */
    private String currentEventId, currentEventName, currentEventType,currentEventStatus, currentEventDate, currentEventPhoto, currentParticipant, currentParticipate, currentRequiredReg, currentRegEndDate, currentModifiedTime;

    private String upcomingEventId, upcomingEventName, upcomingEventType,upcomingEventStatus, upcomingEventDate, upcomingEventPhoto, upcomingParticipant, upcomingParticipate, upcomingRequiredReg, upcomingRegEndDate, upcomingModifiedTime;
    private String historyEventId, historyEventName, historyEventType,historyEventStatus, historyEventDate, historyEventPhoto, historyParticipant, historyParticipate,historyRequiredReg, historyRegEndDate, historyModifiedTime;

    /**
     * Rebuilt after every successful load, so a reference held before a reload points to the
     * previous lists.
     */
    private EventListingAdapter eventAdapter;

    /**
     * Sent as the sAction parameter to tell the service which operation to run; the next constant
     * is for deletion.
     */
    private final String getEventAction = "getEventList";
    private final String deleteEventAction = "deleteEvent";
    /**
     * Filled from the session in onCreate; userRole stays empty for any user type that is not in
     * either role list.
     */
    private String token = "",userId = "", companyId = "", userType = "",sType = "", userRole = "";
    private String fragmentFrom = "",fragmentFromCache = "",fragmentFromRoot = "";

    /**
     * isSearchActive switches the post-load handling to clear the search inputs and show the "not
     * found" text; canAddEvent gates only the toolbar add icon.
     */
    private boolean isSearchActive = false, canAddEvent = true;

    private SessionManager sessionManager;
    /**
     * Only ever set back to null when a load finishes; tasks are started without storing them
     * here.
     */
    private GetEventListingTask currentTask = null;
    ProgressDialog progressDialog;
    /**
     * Written by whichever background task ran last and read right after in that same task.
     */
    HashMap<String, Object> responseMap;
    ArrayList<HashMap<String, Object>> currentEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> upcomingEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> historyEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> groupTitles = new ArrayList<HashMap<String, Object>>();
    HashMap<String, ArrayList<HashMap<String, Object>>> groupedEvents = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    RequestParams requestParams = new RequestParams();
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Shared by both tasks: each doInBackground stores the parsed "success" flag here and its
     * onPostExecute reads it back.
     */
    Boolean isSuccess;

    private AccountSettingManager accountSettings;

    private AlertDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The progress dialog is created here, before the view exists, because the load started in
        // onCreateView shows it in onPreExecute.
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Session details are read straight after the login check, and the token from them is sent
        // with every request.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Maps user types to two roles; RESIDENT hides admin controls and participant counts,
        // ADMIN shows the add button and enables swipe-to-delete on cancelled events.
        if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
            userRole = "RESIDENT";
        }else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") ||
                userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            userRole = "ADMIN";
        }
        Bundle bundle = this.getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            // The same argument is kept twice; fragmentFromRoot decides how the back button leaves
            // and is passed on to the details screen.
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM");
            Log.d("EventListingFragment", "bundle: " + bundle + fragmentFrom);
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAccountSettingsMap();

        // Management is turned off only when roles have been loaded, the role map is not empty and
        // the event-management permission says not allowed; otherwise canAddEvent keeps its
        // default of true.
        if (CommonUtilities.isSystemRoleLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {
            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
                canAddEvent = false;
            }
        }

        try {
            // From Android 13 a runtime receiver must state whether it is exported, so the
            // ContextCompat call passes RECEIVER_EXPORTED; older versions register directly on the
            // activity. Failures are only printed, leaving the screen without broadcast refreshes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), refreshReceiver, createRefreshFilter(), ContextCompat.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets other screens ask this list to reload by sending the refresh action, for example after
     * an event is added or edited.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("EventListingFragment", "event received: " + intent.getAction());

            // Any other action reaching this receiver is only logged and ignored.
            if (intent.getAction().equals("com.ixririx.ipjh.refresh_event_listing")) {
                loadEvents();
            }
        }
    };

    /**
     * Static because the same filter is built for both registration paths in onCreate.
     */
    private static IntentFilter createRefreshFilter() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.ixririx.ipjh.refresh_event_listing");
        return theFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_listing, container, false);
        noEventLayout = view.findViewById(R.id.ll_no_event);
        arrowDownLayout = view.findViewById(R.id.ll_arrow_down);
        searchLayout = view.findViewById(R.id.ll_search);
        eventListingLayout = view.findViewById(R.id.ll_event_listing);
        searchInput = view.findViewById(R.id.edt_input_search);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        noEventText = view.findViewById(R.id.tv_no_event);

        // Started before the listeners are wired; onPostExecute runs on the main thread only after
        // this method returns, so the views assigned below are set by the time the result is
        // shown.
        loadEvents();

        //Search event using date
        firstDateInput = (EditText) view.findViewById(R.id.edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Id 1 opens a picker for the start date starting at today; id 2 below opens one
                // for the end date.
                createDatePickerDialog(1).show();
            }
        });

        lastDateInput = (EditText) view.findViewById(R.id.edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                createDatePickerDialog(2).show();
            }
        });

        //Search bar expand button
        arrowDownButton = view.findViewById(R.id.iv_arrow_down);
        arrowDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The search panel and the small expand strip take turns: opening one hides the
                // other, and the collapse arrow below reverses it.
                searchLayout.setVisibility(view.VISIBLE);
                arrowDownLayout.setVisibility(view.GONE);
            }
        });

        //search bar collapse button
        arrowUpButton = view.findViewById(R.id.iv_arrow_up);
        arrowUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchLayout.setVisibility(view.GONE);
                arrowDownLayout.setVisibility(view.VISIBLE);
            }
        });

        eventListView = view.findViewById(R.id.lv_event);
        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView v, int first, int total, int last) {
            }

            public void onScrollStateChanged(AbsListView v, int state) {
                // Any scroll state change closes the soft keyboard so it does not cover the list
                // while browsing.
                hideKeyboard(v);
            }
        });

        addEventButton = view.findViewById(R.id.btn_add_event);

        // This in-list add button shows for every administrator regardless of canAddEvent, while
        // the toolbar add icon further down needs both.
        if(userRole.equalsIgnoreCase(("ADMIN"))){
            addEventButton.setVisibility(view.VISIBLE);
        }else{
            addEventButton.setVisibility(view.GONE);
        }

        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventAddEditFragment eventAddEditFragment = new EventAddEditFragment();

                // The listing is hidden and the add screen added on top with a back-stack entry,
                // so Back returns to this same instance with its list intact.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(EventListingFragment.this).add(R.id.frame_container,eventAddEditFragment).addToBackStack("EventListingFragment").commit();
            }
        });

        searchButton = view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Failures inside performSearch, such as a null field, are logged instead of
                    // crashing the click handler.
                    performSearch("Search", v);
                } catch (Exception e) {
                    Log.e("EventListingFragment", "Error :" + e);
                }
            }
        });

        //Hide keyboard if click outside of EditText
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the touch carry on to the views beneath, so the keyboard is hidden
        // as a side effect without blocking scrolling or taps.
        eventListingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The network check comes first and the device check second; each failure shows
                // its own message and starts no request.
                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCompatible()){
                        refreshLayout.setRefreshing(true);

                        // The lists are emptied and the adapter notified so old rows disappear at
                        // once; the task then swaps in new lists when it finishes.
                        currentEvents.clear();
                        upcomingEvents.clear();
                        historyEvents.clear();
                        groupTitles.clear();
                        groupedEvents.clear();
                        if (eventAdapter != null) eventAdapter.notifyDataSetChanged();
                        loadEvents();
                        // Each successful start of a request clears the shared pending-logout
                        // flag; the same line follows every request start in this class.
                        CommonUtilities.pendingLogout =false;
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(),msg,false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(),msg,false);
                }
                // The swipe spinner is turned off as soon as the request has started, leaving the
                // progress dialog shown by the task as the only loading sign.
                refreshLayout.setRefreshing(false);
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.toolbar_title);
        if(userRole.equalsIgnoreCase("ADMIN")){
            txt_title.setText(getResources().getString(R.string.txt_manage_event));
        }else{
            txt_title.setText(getResources().getString(R.string.txt_event));
        }
        ImageButton btn_add = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // Needs both the ADMIN role and the management permission to be shown, unlike the in-list
        // add button above.
        btn_add.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add));

        if(userRole.equalsIgnoreCase("ADMIN")  && canAddEvent){
            btn_add.setVisibility(view.VISIBLE);
        }else{
            btn_add.setVisibility(view.GONE);
        }

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventAddEditFragment eventAddEditFragment = new EventAddEditFragment();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(EventListingFragment.this).add(R.id.frame_container,eventAddEditFragment).addToBackStack("EventListingFragment").commit();
            }
        });

        ImageButton btn_back = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        btn_back.setVisibility(view.VISIBLE);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the list was opened from the residence home menu, Back builds a new home
                // fragment in the container; otherwise it pops the previous entry off the back
                // stack.
                if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .hide(EventListingFragment.this).replace(R.id.frame_container, residenceHomeBottomMenuFragment).commit();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EventListingFragment", "DESTROY");
        // Removes the receiver registered in onCreate so the broadcast no longer reaches this
        // fragment once it is gone.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Only the "Search" action does anything; other values return without any change.
     */
    public void performSearch(String sEventAction, View v) {
        if(sEventAction.equals("Search")) {
            // From here on every load takes the search path in onPostExecute, which clears the
            // inputs and uses the not-found message when the request fails.
            isSearchActive = true;
            firstDateInput.setError(null);
            lastDateInput.setError(null);
            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            // The picker writes dates as "dd MMM yyyy", and the service gets "yyyy-MM-dd"; an
            // empty or unparsable field becomes null through convertDateFormat.
            searchFrom = convertDateFormat(searchFrom);
            searchTo = lastDateInput.getText().toString();
            searchTo = convertDateFormat(searchTo);


            // Clearing and notifying now removes the previous results from the screen while the
            // search request runs.
            groupTitles.clear();
            groupedEvents.clear();
            currentEvents.clear();
            upcomingEvents.clear();
            historyEvents.clear();
            if (eventAdapter != null) eventAdapter.notifyDataSetChanged();

            if(CommonUtilities.isNetworkAvailable(getActivity())) {
                if(CommonUtilities.isDeviceCompatible()){
                    // The view that was clicked is passed in so the task can close the keyboard
                    // once results arrive.
                    new GetEventListingTask(getEventAction, token, searchKeyword, searchFrom, searchTo, v).execute();
                    CommonUtilities.pendingLogout =false;
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(),msg,false);
                }
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(),msg,false);
            }
        }
    }

    /**
     * Starts the delete request only when the network and device checks pass; on success
     * DeleteEventTask reloads the list itself.
     */
    public void deleteEvent(String eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()){
                new DeleteEventTask(deleteEventAction, token, eventId).execute();
                CommonUtilities.pendingLogout =false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),msg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),msg,false);
        }
    }

    public void loadEvents() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()){
                // An empty keyword, empty date range and a null view ask for the full, unfiltered
                // list and skip the keyboard step on completion.
                new GetEventListingTask(getEventAction, token,"","", "", null).execute();
                CommonUtilities.pendingLogout =false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),msg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),msg,false);
        }
    }

    public void hideKeyboard(View v){
        // The keyboard is closed for the window that holds the given view; any view on screen
        // works since only its window token is used.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns the dialog without showing it; any id other than 1 or 2 gives null, which the
     * callers never pass.
     */
    protected Dialog createDatePickerDialog(int id)
    {
        switch(id)
        {
            case 1:
                try {
                    // The start picker opens on today's date and sets no limits.
                    Calendar today = Calendar.getInstance();
                    int year = today.get(Calendar.YEAR);
                    int month = today.get(Calendar.MONTH);
                    int day = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    DatePicker datePicker = dialog.getDatePicker();
                    Calendar maxDate = Calendar.getInstance();
                    return dialog;
                }catch (Exception e){
                    // If building the dialog fails, a plain picker opens on the last date picked
                    // instead.
                    return new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:
                try {
                    Calendar minDate = Calendar.getInstance();
                    minDate.add(Calendar.YEAR, selectedYear);
                    minDate.add(Calendar.MONTH, selectedMonth);
                    minDate.add(Calendar.DATE, selectedDay);
                    // After this set call, the end picker's minimum is the year, month and day
                    // last picked in either picker, so the end date cannot come before it.
                    minDate.set(selectedYear,selectedMonth,selectedDay);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker datePicker = dialog.getDatePicker();
                    datePicker.setMinDate(minDate.getTimeInMillis());

                    return dialog;
                }catch (Exception e){
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }

        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day_of_month)
        {
            // Both listeners store into the same selected fields, so the end picker's minimum
            // follows whichever date was chosen last.
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day_of_month;
            // DatePicker months run from 0 to 11, hence the +1 before looking up the short month
            // name.
            selectedMonthName = CommonString.toMonthAbbr(selectedMonth+1);
            // Builds text such as "05 <month> <year> " with a trailing space; convertDateFormat
            // only parses this back if the month abbreviation matches an English MMM name.
            firstDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day_of_month)
        {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day_of_month;
            selectedMonthName = CommonString.toMonthAbbr(selectedMonth+1);
            lastDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Adds a leading zero below 10: 5 becomes "05" and 12 stays "12"; larger numbers such as a
     * four-digit year are returned as they are.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    //Convert String date format from dd MMM yyyy to yyyy-MM-dd
    public static String convertDateFormat(String _date) {
        // Stays null when parsing fails, so callers get null, not an exception, for an empty or
        // wrongly formed date.
        String od = null;
        SimpleDateFormat parser = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            // parse(String) reads from the start and ignores text after a full match, so the
            // trailing space added by the pickers does not stop it.
            Date date = parser.parse(_date);
            od = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return od;
    }

    /**
     * Runs one list request: the web call and JSON parsing happen off the main thread, then
     * onPostExecute rebuilds the adapter and picks between the list and the empty-state layout.
     */
    public class GetEventListingTask extends AsyncTask<Void, Void, Boolean> {
        private final String action, token, keyword,searchFrom,searchTo;
        private final String thisMonthTitle, upcomingTitle, historyTitle;
        private final View v;
        WebService webService = new WebService();

        GetEventListingTask(String action, String token, String keyword, String searchFrom,String searchTo, View v) {
            // Group titles are read here on the main thread while the fragment is attached; they
            // also serve as the keys that join groupTitles to groupedEvents.
            this.thisMonthTitle = getResources().getString(R.string.txt_this_month_capital);
            this.upcomingTitle = getResources().getString(R.string.txt_upcoming_capital);
            this.historyTitle = getResources().getString(R.string.txt_history_capital);
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.v = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh parameter set for each request so keys from earlier requests are not sent
            // again.
            requestParams = new RequestParams();
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("sKeyword", this.keyword);
            requestParams.put("sSearchFrom", this.searchFrom);
            requestParams.put("sSearchTo", this.searchTo);

            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any case; anything else,
            // including a null-text value, counts as failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            // New instances rather than clearing the old ones, so the adapter still on screen
            // keeps its own lists until the new adapter replaces it.
            groupTitles = new ArrayList<HashMap<String, Object>>();
            groupedEvents = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            currentEvents = new ArrayList<HashMap<String, Object>>();
            upcomingEvents = new ArrayList<HashMap<String, Object>>();
            historyEvents = new ArrayList<HashMap<String, Object>>();

            if(isSuccess){
                try {
                    // The data value is expected to be an array of objects, each holding Current,
                    // Upcoming and History entries whose values are themselves JSON arrays as
                    // text.
                    currentJsonArray = new JSONArray(responseMap.get("data").toString());
                    String currentEvent = "", upcomingEvent = "", historyEvent = "";
                    for(int i = 0; i < currentJsonArray.length(); i++){
                        JSONObject objectData = currentJsonArray.getJSONObject(i);
                        // org.json's getString turns a JSON null into the text "null", so that
                        // value is skipped and the variable keeps its previous content.
                        if(!objectData.getString("Current").equals("null")) {
                            currentEvent = objectData.getString("Current");
                        }

                        if(!currentEvent.equals("")) {

                            currentChildJsonArray = new JSONArray(currentEvent);
                            for(int j = 0; j < currentChildJsonArray.length(); j++){
                                JSONObject childData = currentChildJsonArray.getJSONObject(j);
                                // Every key is read with getString, so a missing key throws
                                // JSONException, ends parsing, and keeps whatever groups were
                                // already complete.
                                currentEventId = childData.getString("eventId");
                                currentEventName = childData.getString("eventName");
                                currentEventType = childData.getString("eventType");
                                currentEventStatus = childData.getString("eventStatus");
                                currentEventDate = childData.getString("eventDate");
                                currentEventPhoto = childData.getString("eventPhoto");
                                currentParticipant = childData.getString("participant");
                                currentParticipate = childData.getString("participate");
                                currentRequiredReg = childData.getString("requiredReg");
                                currentRegEndDate = childData.getString("regEndDate");
                                currentModifiedTime = childData.getString("modifiedtime");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("eventId", currentEventId);
                                map.put("eventName", currentEventName);
                                map.put("eventType", currentEventType);
                                map.put("eventStatus", currentEventStatus);
                                map.put("eventDate", currentEventDate);
                                map.put("eventPhoto", currentEventPhoto);
                                map.put("participant", currentParticipant);
                                map.put("participate", currentParticipate);
                                map.put("requiredReg", currentRequiredReg);
                                map.put("regEndDate", currentRegEndDate);
                                map.put("modifiedtime", currentModifiedTime);

                                currentEvents.add(map);
                            }
                            // A group is listed only when its array has at least one event; an
                            // empty array adds no title and so no header.
                            if(currentChildJsonArray.length() > 0) {
                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                String title = thisMonthTitle;
                                hashMap.put("groupTitle", title);
                                groupTitles.add(hashMap);
                                // groupTitles decides the order of headers and groupedEvents maps
                                // each title to its rows; the adapter needs both kept in step.
                                groupedEvents.put(title, currentEvents);
                            }
                        }

                        if(!objectData.getString("Upcoming").equals("null")) {
                            upcomingEvent = objectData.getString("Upcoming");
                        }
                        if(!upcomingEvent.equals("")) {
                            upcomingJsonArray = new JSONArray(upcomingEvent);
                            for(int j = 0; j < upcomingJsonArray.length(); j++){
                                JSONObject childData = upcomingJsonArray.getJSONObject(j);

                                upcomingEventId = childData.getString("eventId");
                                upcomingEventName = childData.getString("eventName");
                                upcomingEventType = childData.getString("eventType");
                                upcomingEventStatus = childData.getString("eventStatus");
                                upcomingEventDate = childData.getString("eventDate");
                                upcomingEventPhoto = childData.getString("eventPhoto");
                                upcomingParticipant = childData.getString("participant");
                                upcomingParticipate = childData.getString("participate");
                                upcomingRequiredReg = childData.getString("requiredReg");
                                upcomingRegEndDate = childData.getString("regEndDate");
                                upcomingModifiedTime = childData.getString("modifiedtime");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("eventId", upcomingEventId);
                                map.put("eventName", upcomingEventName);
                                map.put("eventType", upcomingEventType);
                                map.put("eventStatus", upcomingEventStatus);
                                map.put("eventDate", upcomingEventDate);
                                map.put("eventPhoto", upcomingEventPhoto);
                                map.put("participant", upcomingParticipant);
                                map.put("participate", upcomingParticipate);
                                map.put("requiredReg", upcomingRequiredReg);
                                map.put("regEndDate", upcomingRegEndDate);
                                map.put("modifiedtime", upcomingModifiedTime);

                                upcomingEvents.add(map);
                            }
                            if(upcomingJsonArray.length() > 0) {
                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                String title = upcomingTitle;
                                hashMap.put("groupTitle", title);
                                groupTitles.add(hashMap);
                                groupedEvents.put(title, upcomingEvents);
                            }
                        }

                        if(!objectData.getString("History").equals("null")) {
                            historyEvent = objectData.getString("History");
                        }
                        if(!historyEvent.equals("")) {
                            historyJsonArray = new JSONArray(historyEvent);
                            // History is read from last to first, so server order A, B, C is shown
                            // as C, B, A.
                            for(int j = historyJsonArray.length()-1; j >= 0; j--){
                                JSONObject childData = historyJsonArray.getJSONObject(j);
                                historyEventId = childData.getString("eventId");
                                historyEventName = childData.getString("eventName");
                                historyEventType = childData.getString("eventType");
                                historyEventStatus = childData.getString("eventStatus");
                                historyEventDate = childData.getString("eventDate");
                                historyEventPhoto = childData.getString("eventPhoto");
                                historyParticipant = childData.getString("participant");
                                historyParticipate = childData.getString("participate");
                                historyRequiredReg = childData.getString("requiredReg");
                                historyRegEndDate = childData.getString("regEndDate");
                                historyModifiedTime = childData.getString("modifiedtime");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("eventId", historyEventId);
                                map.put("eventName", historyEventName);
                                map.put("eventType", historyEventType);
                                map.put("eventStatus", historyEventStatus);
                                map.put("eventDate", historyEventDate);
                                map.put("eventPhoto", historyEventPhoto);
                                map.put("participant", historyParticipant);
                                map.put("participate", historyParticipate);
                                map.put("requiredReg", historyRequiredReg);
                                map.put("regEndDate", historyRegEndDate);
                                map.put("modifiedtime", historyModifiedTime);

                                historyEvents.add(map);

                            }
                            if(historyJsonArray.length() > 0) {
                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                String title = historyTitle;
                                hashMap.put("groupTitle", title);
                                groupTitles.add(hashMap);
                                groupedEvents.put(title, historyEvents);
                            }
                         }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; isSuccess stays true and the groups finished
                    // before the error are still shown.
                    Log.e("EventListingFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EventListingFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            // The result is also in the shared isSuccess field, which onPostExecute reads rather
            // than its parameter.
            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field and closing the dialog come first so they happen on both the
            // success and the failure path.
            currentTask = null;
            progressDialog.dismiss();
            // The empty-state layout shows only when the request fails; a successful reply with no
            // events produces an adapter with no groups and an empty list.
            if (isSuccess) {
                refreshLayout.setVisibility(View.VISIBLE);
                eventListView.setVisibility(View.VISIBLE);
                noEventLayout.setVisibility(View.GONE);
                // The expand strip comes back only while the search panel is closed, so an open
                // panel is not paired with its opener.
                if (searchLayout.getVisibility() != View.VISIBLE) arrowDownLayout.setVisibility(View.VISIBLE);
                if(isSearchActive){
                    if(v != null){
                        hideKeyboard(v);
                    }
                    // After a search the inputs are cleared and the panel collapsed, so the next
                    // load starts with an empty search.
                    searchInput.getText().clear();
                    firstDateInput.getText().clear();
                    lastDateInput.getText().clear();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                }
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The group indicator sits between 40dp and 10dp from the right edge; at 1080
                    // pixels wide and density 3 that is 960 to 1050.
                    int width = dm.widthPixels;

                    // Before API 18 only absolute bounds exist; from then on the relative version
                    // is used, which follows the layout direction.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                        eventListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    }else {
                        eventListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    eventAdapter = new EventListingAdapter(getActivity(), groupTitles, groupedEvents);
                    eventListView.setAdapter(eventAdapter);
                    eventListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Every group is expanded so all events are visible without tapping headers.
                    for (int i = 0; i < groupTitles.size(); i++) {
                        eventListView.expandGroup(i);
                    }

                    eventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            String groupName = (String) eventAdapter.getGroup(groupPosition).get("groupTitle");
                            // The event id from the tapped row is the only value the details
                            // screen receives, together with where it was opened from.
                            String eventId = (String) eventAdapter.getChild(groupPosition, childPosition).get("eventId");

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "EventListingFragment");
                            bundle.putString("EventId", eventId);
                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

                            EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                            eventDetailsFragment.setArguments(bundle);

                            // The details screen is added on top of the hidden list with a
                            // back-stack entry, so Back returns to the same list.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .hide(EventListingFragment.this).add(R.id.frame_container,eventDetailsFragment).addToBackStack("EventListingFragment").commit();
                            return true;
                        }
                    });

                } catch (Exception e) {
                    Log.e("EventListingFragment", "Error :" + e.getMessage());
                }
            }else{
                refreshLayout.setVisibility(View.GONE);
                eventListView.setVisibility(View.GONE);
                noEventLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);

                // A failed search shows the not-found message and hides the add button; a failed
                // plain load shows a role-specific message instead.
                if(isSearchActive){
                    //hide keyboard and search layout after error occurred
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    searchInput.getText().clear();
                    firstDateInput.getText().clear();
                    lastDateInput.getText().clear();
                    //set message to textview if no event searched
                    noEventText.setText(getResources().getString(R.string.txt_no_event_found));
                    addEventButton.setVisibility(View.GONE);
                    if(v != null){
                        hideKeyboard(v);
                    }
                }
                else {
                    // Residents get a plain no-events text; every other role, including an empty
                    // one, gets the create-event prompt and the add button.
                    if(userRole.equalsIgnoreCase("RESIDENT")) {
                        noEventText.setText(getResources().getString(R.string.txt_no_event_resident));
                    }else{
                        noEventText.setText(getResources().getString(R.string.txt_organizing_create_event));
                        addEventButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute closes
            // it.
            progressDialog.setCancelable(false);
            // The transparent window background lets the custom loading layout set below show
            // without the default dialog frame.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The content is set after show because the dialog installs its own content when first
            // shown, which would replace a view set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Sends one delete request and reloads the whole list if it succeeds; on failure only the
     * loading dialog is closed.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, eventId;
        WebService webService = new WebService();

        DeleteEventTask(String action, String token, String eventId ) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the shared requestParams object instead of building a new one.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iEventId", this.eventId);
            responseMap = webService.invokeProjectService(requestParams);

            // Stored in the shared field so onPostExecute can decide whether to reload.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Uses the shared loading dialog from CommonUtilities, not this fragment's
            // progressDialog, pairing with showLoadingDialog in onPreExecute.
            CommonUtilities.dismissProgressDialog();
            if(isSuccess){
                loadEvents();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Binds the group titles and their event maps to the expandable list; each child row is found
     * by taking the group's title and looking it up in the map of children.
     */
    public class EventListingAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater = null;
        private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();

        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
        private final int[][] GROUP_STATE_SETS = {EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET};

        private ArrayList<HashMap<String, Object>> parentGroups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
        /**
         * Rows are cached by "group-child" position, so each position inflates its row once and
         * reuses it for the life of this adapter, whatever view the list offers back.
         */
        HashMap<String, View> childViewCache = new HashMap<String, View>();

        private Activity activity;

        public EventListingAdapter(Activity a, ArrayList<HashMap<String, Object>> parentCommonItems, HashMap<String, ArrayList<HashMap<String, Object>>> childrenCommonItems) {
            this.parentGroups = parentCommonItems;
            this.childrenByGroup = childrenCommonItems;
            this.activity = a;

            // Without an activity the inflater stays null, and later view building fails inside
            // the try blocks, which return a null row.
            if (activity != null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d("EventListingFragment", "parentlist: " + parentGroups + " childlist: " + childrenByGroup);
        }

        @Override
        public HashMap<String, Object> getChild(int p, int c) {
            // Finds the group's title first and then the child list under that key; a title with
            // no entry in the map would throw here.
            return childrenByGroup.get(getGroup(p).get("groupTitle")).get(c);
        }

        @Override
        public long getChildId(int p, int c) {
            // Ids are positions within the group, matching hasStableIds returning false.
            return c;
        }

        @Override
        public View getChildView(int p, int c, boolean isLastChild, View cv, ViewGroup parent) {
            // Key such as "1-3" for group 1, child 3, used for the row cache.
            final String childId = p + "-" + c;
            final HashMap<String, Object> commonItem = getChild(p, c);
            final String eventName = (String) commonItem.get("eventName");
            final String eventDate = (String) commonItem.get("eventDate");
            final String regEndDate = (String) commonItem.get("regEndDate");
            final String requiredReg = (String) commonItem.get("requiredReg");
            final String participant = (String) commonItem.get("participant");
            final String participate = (String) commonItem.get("participate");
            final String eventPhoto = (String) commonItem.get("eventPhoto");
            final String eventStatus = (String) commonItem.get("eventStatus");
            final String eventId = (String) commonItem.get("eventId");
            final String modifiedTime = (String) commonItem.get("modifiedtime");

            Log.d("EventListingFragment", "eventPhoto: " + eventPhoto);


            View vi = childViewCache.get(childId);

            final String groupTitle = (String) getGroup(p).get("groupTitle");

            try{
                ViewHolderTier2 vh = null;
                // A newly inflated row gets its holder stored as the view tag, so later calls for
                // the same position read the holder back.
                if (vi == null) {
                    vh = new ViewHolderTier2();

                    vi = inflater.inflate(R.layout.list_item_event, null);
                    vh.participantLayout = (LinearLayout) vi.findViewById(R.id.ll_participant);
                    vh.eventNameText = (TextView) vi.findViewById(R.id.tv_event_name);
                    vh.eventDateText = (TextView) vi.findViewById(R.id.tv_event_date);
                    vh.eventStatusText = (TextView) vi.findViewById(R.id.tv_event_status);
                    vh.responseText = (TextView) vi.findViewById(R.id.tv_response);
                    vh.cancelledText = (TextView) vi.findViewById(R.id.tv_event_cancelled);
                    vh.trashButton = (ImageButton) vi.findViewById(R.id.img_trash);
                    vh.photoImage = (CircleImageView) vi.findViewById(R.id.img_photo);
                    vh.participantCountText = (TextView) vi.findViewById(R.id.tv_participant_count);
                    vh.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    vh.swipeLayout = vi.findViewById(R.id.sl_reveal);

                    vi.setTag(vh);
                    childViewCache.put(childId, vi);
                } else {
                    vh = (ViewHolderTier2) vi.getTag();
                }

                vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Swiping from the right reveals the bottom wrapper with the trash button under
                // the row.
                vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper));
                vh.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onStartOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("EventListingFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onStartClose");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d("EventListingFragment", "onUpdate");
                    }
                });

                // Status "C" marks a cancelled event: the red cancelled line with the modified
                // time replaces the status text, and only administrators can swipe to reach the
                // delete button.
                if(eventStatus.equalsIgnoreCase("C")){
                    // for cancel events

                    vh.eventStatusText.setVisibility(View.GONE);
                    vh.cancelledText.setVisibility(View.VISIBLE);
                    vh.cancelledText.setText(Html.fromHtml(("<font color='#F00000'>Event cancelled on " + modifiedTime + "</font>")));

                    if(userRole.equalsIgnoreCase(("ADMIN"))){
                        vh.swipeLayout.setSwipeEnabled(true);
                    }else{
                        vh.swipeLayout.setSwipeEnabled(false);
                    }
                }
                else{
                    vh.eventStatusText.setVisibility(View.VISIBLE);
                    vh.cancelledText.setVisibility(View.GONE);
                    // For events that are not cancelled swipe is off, so the delete button cannot
                    // be reached.
                    vh.swipeLayout.setSwipeEnabled(false);
                }

                //show number of participant only for non-resident users
                if(userRole.equalsIgnoreCase("RESIDENT")){
                    vh.participantLayout.setVisibility(View.GONE);
                }
                else {
                    vh.participantLayout.setVisibility(View.VISIBLE);
                }

                vh.eventNameText.setText(CommonUtilities.encodeSecureValue(eventName));
                vh.eventDateText.setText(eventDate);
                // When registration is required ("Y") the closing date is shown; otherwise the
                // status line is hidden.
                if(requiredReg.equalsIgnoreCase("Y")){
                   vh.eventStatusText.setText(Html.fromHtml(("<font color='#f8ae0d'>Registration close on " + regEndDate + "</font>")));
                }else{
                    vh.eventStatusText.setVisibility(View.GONE);
                }

                // Only residents see their own response; status "A" uses the future wording
                // (Joining) and any other status the past wording (Joined).
                if(userRole.equalsIgnoreCase("RESIDENT")){
                    if(eventStatus.equalsIgnoreCase("A")){
                        //event active
                        if(participate.equalsIgnoreCase("Y")){
                            vh.responseText.setText(Html.fromHtml(("Response : <font color='#31d912'>Joining</font>")));
                        }
                        else if(participate.equalsIgnoreCase("N")){
                            vh.responseText.setText(Html.fromHtml(("Response : <font color='#F00000'>Not Joining</font>")));

                        }
                        else if(participate.isEmpty()){
                            vh.responseText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        //event not active
                        if(participate.equalsIgnoreCase("Y")){
                            vh.responseText.setText(Html.fromHtml(("Response : <font color='#31d912'>Joined</font>")));
                        }
                        else if(participate.equalsIgnoreCase("N")){
                            vh.responseText.setText(Html.fromHtml(("Response : <font color='#F00000'>Not Joined</font>")));
                        }
                        else if(participate.isEmpty()) {
                            vh.responseText.setVisibility(View.GONE);
                        }
                    }
                }else{
                    vh.responseText.setVisibility(View.GONE);
                }
                vh.participantCountText.setText(participant);

                // A photo is loaded only when the value is non-empty and CommonUtilities classes
                // it as an image; displayImage loads it in the background with memory and disk
                // caching.
                if (eventPhoto != null && !eventPhoto.isEmpty() && CommonUtilities.isFileType(eventPhoto, "image")) {
                    vh.photoImage.setVisibility(View.GONE);
                    vh.photoProgress.setVisibility(View.VISIBLE);
                    vh.imageLoader.displayImage(eventPhoto, vh.photoImage, vh.imageOptions);
                    vh.photoProgress.setVisibility(View.GONE);

                } else {
                    vh.photoProgress.setVisibility(View.GONE);
                }
                vh.photoImage.setVisibility(View.VISIBLE);

                vh.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation before deleting; the delete request starts only
                        // from the dialog's positive button.
                        showActionConfirmDialog("delete",eventId);
                    }
                });

            } catch (Exception e) {
            }
            return vi;
        }

        @Override
        public int getChildrenCount(int p) {
            // Counts by title lookup, the same path getChild uses.
            return childrenByGroup.get(getGroup(p).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int p) {
            return parentGroups.get(p);
        }

        @Override
        public int getGroupCount() {
            return parentGroups.size();
        }

        @Override
        public long getGroupId(int p) {
            return p;
        }

        @Override
        public View getGroupView(int p, boolean isExpanded, View cv, ViewGroup parent) {
            final HashMap<String, Object> commonItem = getGroup(p);
            final int count = getChildrenCount(p);

            try{
                ViewHolderTier1 vh = null;
                // Group headers use the list's own recycled view rather than the position cache
                // used for child rows.
                if (cv == null) {
                    cv = inflater.inflate(R.layout.list_group_common, null);
                    vh = new ViewHolderTier1();
                    vh.groupLayout = (LinearLayout) cv.findViewById(R.id.ll_group);
                    vh.titleText = (TextView) cv.findViewById(R.id.tv_parent_title);
                    cv.setTag(vh);
                } else {
                    vh = (ViewHolderTier1) cv.getTag();
                }
                // The title colour is the same whether the group is expanded or collapsed.
                if(isExpanded){
                    vh.titleText.setTextColor(Color.parseColor("#757575"));
                }else{
                    vh.titleText.setTextColor(Color.parseColor("#757575"));
                }

                vh.titleText.setText((String) commonItem.get("groupTitle"));

            } catch (Exception e) {
            }

            return cv;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int gp, int cp) {
            // Returning true is what lets taps reach the child click listener that opens event
            // details.
            return true;
        }

        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleText;
        }

        private class ViewHolderTier2 {
            private LinearLayout participantLayout;
            private ImageButton trashButton;
            private CircleImageView photoImage;
            private TextView eventNameText;
            private TextView eventDateText;
            private TextView eventStatusText;
            private TextView responseText;
            private TextView participantCountText;
            private TextView cancelledText;
            private ProgressBar photoProgress;
            private SwipeLayout swipeLayout;

            /**
             * Each holder gets its own options object, while the image loader itself is the
             * library's shared instance.
             */
            private ImageLoader imageLoader = ImageLoader.getInstance();
            private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
    }

    /**
     * Builds a two-button confirmation from a custom layout; "delete" sets the message and deletes
     * on confirm, while any other action only closes the dialog.
     */
    private void showActionConfirmDialog(String action,String eventId){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout root = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) promptsView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptsView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied from Lollipop onward; older
        // versions keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            imgIcon.setImageResource(R.drawable.icon_alert);

            if(action.equalsIgnoreCase("delete")){
                tvMsg.setText(getResources().getString(R.string.txt_delete_event));
            }
        }catch (Exception e){
            Log.e("EventListingFragment", "" + e.getMessage());
        }

        confirmDialog = alertDialogBuilder.create();
        // The transparent window background lets the custom layout's own shape show as the
        // dialog's outline.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming with "cancel" does nothing but close the dialog.
                if (action.equalsIgnoreCase("cancel")) {
                } else if (action.equalsIgnoreCase("delete")) {
                    deleteEvent(eventId);
                }
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel: 40dp at density 2.0 is 80.0 +
     * 0.5 = 80.5, cut to 80.
     */
    public int dpToPx(float dp) {
        Resources r = getResources();
        float px = dp * r.getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }
}
