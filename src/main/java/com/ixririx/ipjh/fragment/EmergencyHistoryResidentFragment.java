/*
 * Shows a signed-in resident's own panic-event history as a paged list and lets them narrow it by
 * event type and date range. Each call to loadHistory starts a ReqHistoryTask2. The task posts one
 * request, parses the page in the background, and then on the main thread appends the rows to
 * historyItems, which the list adapter shares. Paging state lives in fragment fields that every
 * task reads and writes: loadedCount, pageOffset, isLoadingMore, requestSucceeded and
 * historyArray. The initial load, pull-to-refresh, search and scroll-to-bottom all go through
 * loadHistory. A load with offset 0 builds a new adapter, while any later load only tells the
 * existing adapter that its data changed.
 */
package com.ixririx.ipjh.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class EmergencyHistoryResidentFragment extends Fragment {
    private SessionManager sessionManager;

    /**
     * Sent as sAction on every request. doInBackground also compares the task's action against
     * this field before it parses rows.
     */
    private String actionName = "getMyPanicEvents";
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String userRole = "";
    /**
     * Comes from the FRAGMENT_FROM argument and is passed on as FRAGMENT_FROM_ROOT when a history
     * row opens the event details screen.
     */
    private String fromFragment = "";

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout arrowDownLayout, arrowUpLayout, searchLayout;
    private Spinner eventTypeSpinner;
    private EditText fromDateEdit, toDateEdit;
    private Button searchButton;

    /**
     * One instance is shared by every task. Each put replaces the earlier value for that key, so
     * each request carries only the latest task's values.
     */
    RequestParams requestParams = new RequestParams();
    private ReqHistoryTask2 historyTask = null;

    private AVLoadingIndicatorView loadingIndicator;
    private ListView historyList;
    private CustomEmergencyHistoryAdapter historyAdapter;
    private RelativeLayout noHistoryLayout;
    private TextView noResultText;

    /**
     * Set to true by the first search press, and nothing in this class sets it back. It only
     * decides which empty-result view is shown when a load fails.
     */
    private boolean isSearching = false;
    private String eventTypeFilter = "";//general,ambulance,fire,burglary
    private String keywordFilter = "";
    private String fromDate = "";
    private String toDate = "";
    /**
     * Only the load started from onCreateView passes this value. Refresh, search and scroll paging
     * pass "second", so they show the progress dialog instead of the inline indicator.
     */
    private String loadMode = "first";
    private String[] eventTypeNames = null;
    private String panicJson;

    //spinner method
    public void setupFilterSpinner() {
        // Index 0 is the placeholder. The search handler compares the selected text with this same
        // string and sends an empty event type when the placeholder is still selected.
        eventTypeNames = new String[5];
        eventTypeNames[0] = getResources().getString(R.string.txt_please_select);
        eventTypeNames[1] = getResources().getString(R.string.txt_general);
        eventTypeNames[2] = getResources().getString(R.string.txt_ambulance);
        eventTypeNames[3] = getResources().getString(R.string.txt_fire);
        eventTypeNames[4] = getResources().getString(R.string.txt_burglary);
        // Selection changes are ignored here. The search button reads the spinner's current item
        // when it is pressed.
        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Application of the Array to the Spinner
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_with_white_font, eventTypeNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The placeholder row gets a hidden TextView of zero height, so it cannot be
                // picked from the drop-down list even though the closed spinner still shows it.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Passing null instead of convertView stops a recycled, hidden placeholder
                    // view from being reused for a real event-type row.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        // This layout applies only to the drop-down rows. The closed spinner keeps the white-font
        // layout given to the constructor.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The Array transfer to spinner
        eventTypeSpinner.setAdapter(spinnerArrayAdapter);
    }

    private ImageLoader appConfig = ImageLoader.getInstance();
    /**
     * Both date listeners write these fields. The "to" picker therefore opens on, and has as its
     * minimum, whichever date was picked last, from either field.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String selectedMonthText;

    //store the picked date and show it in the date field
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // DatePicker months start at 0, so 1 is added before the month is turned into its
            // abbreviation.
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            // The text ends with a space, and the year is never padded because it has four digits.
            // convertDateFormat still parses this text, because SimpleDateFormat.parse(String)
            // ignores characters left over after the date.
            fromDateEdit.setText((padTwoDigits(selectedDay) + " " + selectedMonthText + " " + padTwoDigits(selectedYear) + " "));
            // The "to" field is enabled once a start date is chosen. Search also rejects a start
            // date that has no end date.
            toDateEdit.setEnabled(true);
        }
    };

    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            // Unlike the start-date listener, this one does not change whether any field is
            // enabled.
            toDateEdit.setText((padTwoDigits(selectedDay) + " " + selectedMonthText + " " + padTwoDigits(selectedYear) + " "));
        }
    };

    private static String padTwoDigits(int num) {
        // Adds a leading zero only to values below 10, so 7 becomes "07" and 12 stays "12".
        // Negative values would also get the prefix.
        return num >= 10 ? String.valueOf(num) :  "0" + String.valueOf(num);
    }

    // convert from dd MMM yyyy to yyyy-MM-dd
    public static String convertDateFormat(String oldDate) {
        String newDate = null;
        // Both formats use Locale.ENGLISH, so the month abbreviation is parsed the same way
        // whatever the device language. The text must use English month abbreviations, or parsing
        // fails.
        SimpleDateFormat oldFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
        try {
            Date date = oldFormat.parse(oldDate);
            newDate = newFormat.format(date);
        }
        catch (ParseException pex){
            pex.printStackTrace();
        }
        // Returns null when parsing fails. The caller stores that null as fromDate or toDate, and
        // it is then sent with the request.
        return newDate;
    }

    //Get the latest emergency history
    ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();

    //scroller
    final int pageSize = 20;
    /**
     * Counts every row the server returned since the last reset, including rows skipped for an
     * empty panic value. It can therefore be larger than historyItems.size().
     */
    int loadedCount;
    /**
     * The offset sent as iLastId. It is 0 for the first page and set to loadedCount when the list
     * is scrolled to its end.
     */
    int pageOffset = 0;
    /**
     * Holds the raw data array of the most recent response. It is only used to log a row count
     * after a first-page load.
     */
    JSONArray historyArray;
    HashMap<String, Object> responseData;
    /**
     * Set by every task from the response's success field. onPostExecute reads it to choose
     * between showing the list and showing the empty view.
     */
    boolean requestSucceeded;
    /**
     * Guards scroll paging. The scroll listener sets it, and it is cleared when a task finishes or
     * when loadHistory cannot start a task.
     */
    Boolean isLoadingMore = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Login is checked before the session details are read, because the token and user type
        // below come from that session.
        sessionManager.requireLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userId = userDetails.get("userid");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromFragment = arguments.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryResidentFragment", "bundle: " + arguments);
        }
        // Compares ignoring case, so "owner" or "STAFF" also gives the ADMIN role. Any other user
        // type leaves userRole empty.
        boolean adminFlag = userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff");
        if (adminFlag) {
            userRole = "ADMIN";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view lookup below must happen before setupFilterSpinner and the listeners run,
        // because they use these fields.
        View view = inflater.inflate(R.layout.fragment_emergency_personal_history, container, false);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        historyList = view.findViewById(R.id.lvHistory);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        eventTypeSpinner = (Spinner) view.findViewById(R.id.spin_filterby);
        fromDateEdit = (EditText) view.findViewById(R.id.edt_first_date);
        toDateEdit = (EditText) view.findViewById(R.id.edt_last_date);
        searchButton = (Button) view.findViewById(R.id.btn_search);
        swipeRefresh = view.findViewById(R.id.srl_refresh);
        noHistoryLayout = (RelativeLayout) view.findViewById(R.id.rl_no_emergency_history);
        noResultText = view.findViewById(R.id.tv_no_result);
        setupFilterSpinner(); //for spinner design

        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_emergency_history));

        //hide toolbar icon
        final ImageButton toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // The toolbar icon is given a transparent background and hidden, so this screen shows only
        // the title and the back button.
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.transparent_background));
        toolbarIcon.setVisibility(View.GONE);

        //determine which back action
        ImageButton toolbarBackBtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarBackBtn.setVisibility(View.VISIBLE);
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is a back stack entry, going back just pops it. Otherwise the home menu
                // fragment takes over the container and this screen is hidden.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, residenceHomeBottomMenuFragment)
                            .hide(CommonUtilities.screenOf(EmergencyHistoryResidentFragment.this))
                            .commit();
                    // Runs after the replace transaction has been committed. It pops every back
                    // stack entry, the first one included, only when at least one entry exists.
                    popToFirstBackStackEntry();
                }
            }
        });

        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Expands the search panel and swaps the down arrow for the up arrow.
                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Collapses the search panel and shows the down arrow again. The up arrow's
                // visibility is not changed here.
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });
        fromDateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Id 1 opens the start-date picker on today's date. Id 2 opens the end-date picker
                // with its minimum set to the last picked date.
                createDatePickerDialog(1).show();
            }

        });
        // Related to Date
        toDateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isSearching = true;
                fromDate = fromDateEdit.getText().toString();
                // Empty text and the literal text "NULL" are both treated as no date.
                if (fromDate.equals(null) || fromDate.equals("") || fromDate.equals("NULL")) {
                    fromDate = "";
                }
                toDate = toDateEdit.getText().toString();
                if (toDate.equals(null) || toDate.equals("") || toDate.equals("NULL")) {
                    toDate = "";
                }
                boolean cancel = false;
                View inputView = null;
                // The filter value sent to the server is the spinner's display text, taken from
                // localized resources. The placeholder becomes an empty string.
                eventTypeFilter = eventTypeSpinner.getSelectedItem().toString();
                if (eventTypeFilter.equalsIgnoreCase(getResources().getString(R.string.txt_please_select)))
                    eventTypeFilter = "";
                //Validate Date and from Date
                if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                    // An end date without a start date is accepted. Only a start date without an
                    // end date blocks the search.
                    toDateEdit.setError(getString(R.string.error_field_required));
                    inputView = toDateEdit;
                    cancel = true;
                }
                if (cancel) {
                    inputView.requestFocus();
                } else {
                    // The panel closes only when the search goes ahead. On a validation error it
                    // stays open with focus on the end-date field.
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    if (!fromDate.equals("")) {
                        // Converts the displayed text into the yyyy-MM-dd form the request
                        // expects, for example a displayed day "07" becomes the "-07" at the end.
                        fromDate = convertDateFormat(fromDate);
                    }
                    if (!toDate.equals("")) {
                        toDate = convertDateFormat(toDate);
                    }
                    // The list is emptied and the paging counters are reset before loading. Scroll
                    // paging then starts again from offset 0 with the new filters.
                    historyItems.clear();
                    if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                    pageOffset = 0;
                    loadedCount = 0;
                    // Offset 0 makes onPostExecute build a new adapter and item click listener for
                    // the filtered results.
                    loadHistory(0, pageSize, "MY", eventTypeFilter, keywordFilter, fromDate, toDate, "second");
                }
                // The inputs and spinner are reset whether or not the search went ahead. The
                // chosen filters stay in the fields the next refresh or page load uses.
                fromDateEdit.setText("");
                toDateEdit.setText("");
                eventTypeSpinner.setSelection(0);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same network and device checks as loadHistory are made here first, so a
                // refresh that fails a check leaves the current list in place.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefresh.setRefreshing(true);
                        historyItems.clear();
                        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                        pageOffset = 0;
                        loadedCount = 0;
                        // Uses the last search filters, so a refresh reloads the filtered results
                        // instead of the full history.
                        loadHistory(0, pageSize, "MY", eventTypeFilter, keywordFilter, fromDate, toDate, "second");
                        CommonUtilities.pendingLogout = Boolean.FALSE;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lost_connection = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lost_connection, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String no_network = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), no_network, false);
                }
                // The swipe spinner is cleared straight away, even when a load has started. The
                // "second" load mode shows its own progress dialog instead.
                swipeRefresh.setRefreshing(false);
            }
        });

        //scroll to bottom load next list
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Besides the conditions in the comment below, the list must be taller than the
            // screen, so a short first page never triggers paging. loadedCount must also be at
            // least the row count, which holds because skipped server rows still add to
            // loadedCount.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is requested only when the last row is on screen and the number of
                // rows the server returned is a whole multiple of pageSize. For example, 40 rows
                // ask for the page at offset 40, while 37 rows mean the last page came back short
                // and there is nothing more to fetch.
                if (loadedCount >= totalItemCount &&
                        totalItemCount > visibleItemCount &&
                        firstVisibleItem + visibleItemCount == totalItemCount &&
                        totalItemCount != 0 &&
                        loadedCount % pageSize == 0 &&
                        !isLoadingMore) {
                    // Set before the request starts so further scroll callbacks during the same
                    // fling don't fire duplicate requests. It is cleared when the page load ends
                    // or cannot start.
                    isLoadingMore = true;
                    // pageOffset is sent as iLastId, so it works as a row offset rather than a
                    // record id. It is the number of rows the server has returned, so a page that
                    // failed is asked for again.
                    pageOffset = loadedCount;
                    loadHistory(pageOffset, pageSize, "MY", eventTypeFilter, keywordFilter, fromDate, toDate, "second");
                }
            }
        });

        //Setup to display the latest emergency list
        historyItems.clear();
        // The initial load clears the list and counters, so a recreated view does not keep rows
        // from an earlier load.
        pageOffset = 0;
        loadedCount = 0;
        loadHistory(0, pageSize, "MY", eventTypeFilter, keywordFilter, fromDate, toDate, loadMode);
        return view;
    }

    public void loadHistory(int iLastId, int iLimit, String sType, String sEventType, String sKeyword,
                            String sSearchFrom, String sSearchTo, String loadMode) {
        // When either check fails, isLoadingMore is cleared so a later scroll can ask for the page
        // again, and an error dialog is shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Only the initial load clears the shared list here. Refresh and search clear it
                // themselves before calling this method.
                if (loadMode.equalsIgnoreCase("first")) {
                    historyItems.clear();
                }
                // Each call makes a new task. Any tasks already running go on writing the shared
                // fragment fields.
                new ReqHistoryTask2(actionName, token, iLastId, iLimit, sType, sEventType, sKeyword, sSearchFrom, sSearchTo, loadMode).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            } else {
                isLoadingMore = false;
                CommonUtilities.dismissProgressDialog();
                String lost_connection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lost_connection, false);
            }
        } else {
            isLoadingMore = false;
            CommonUtilities.dismissProgressDialog();
            String no_network = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_network, false);
        }
    }

    //display the history rows: time, address and event type
    public class CustomEmergencyHistoryAdapter extends SimpleAdapter {
        /**
         * After construction this is the same list the fragment appends to. It is not a copy, so
         * notifyDataSetChanged shows the new rows.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader settings = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        private class ViewHolder {
            TextView timeText;
            TextView addressText;
            TextView eventTypeText;
        }

        /**
         * The from and to arrays are passed empty because getView binds each row itself.
         */
        public CustomEmergencyHistoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast works only when the caller passes an ArrayList. The fragment passes
            // historyItems.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row view gets a ViewHolder stored in its tag, so a recycled row skips the
                // findViewById lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_personal_emergency_history, null);
                    holder = new ViewHolder();
                    holder.timeText = (TextView) convertView.findViewById(R.id.tv_time_date);
                    holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.eventTypeText = (TextView) convertView.findViewById(R.id.tv_event_type);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Each item is one of the maps built in doInBackground, with the keys panicId,
                // eventType, location and panicStart.
                HashMap<String, Object> history = (HashMap<String, Object>) getItem(position);
                String cPanicid = (String) history.get("panicId");
                String sType = (String) history.get("eventType");
                String sLocation = (String) history.get("location");
                String panicStarttime = (String) history.get("panicStart");
                // The event type is capitalized for display. The location and start time are shown
                // as the server sent them.
                String sReturn = CommonUtilities.capitalize(sType);
                holder.timeText.setText(panicStarttime);
                holder.addressText.setText(sLocation);
                holder.eventTypeText.setText(sReturn);

            } catch (Exception e) {
                // Any error is logged, and the row is returned as it was, possibly with stale text
                // from a recycled view.
                Log.e("EmergencyHistoryResidentFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }
    }


    /**
     * One network round trip for one page. onPreExecute shows loading, doInBackground requests and
     * parses the page, and onPostExecute updates the list.
     */
    public class ReqHistoryTask2 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final int lastId;
        private final int limit;
        private final String action;
        private final String token;
        private final String searchType;
        private final String eventType;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final String loadMode;
        /**
         * Rows parsed for this task only. They are kept apart from historyItems until
         * onPostExecute adds them on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<>();

        ReqHistoryTask2(String action, String token, int lastId, int limit, String searchType, String eventType,
                        String keyword, String searchFrom, String searchTo, String loadMode) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.searchType = searchType;
            this.eventType = eventType;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.loadMode = loadMode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Written into the shared requestParams. Because every key is put again, values left
            // by an earlier task are overwritten.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sType", searchType);
            requestParams.put("sEventType", eventType);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            // The result must contain a success entry, and a data entry when success is true. Both
            // are read through toString.
            responseData = webService.invokeProjectService(requestParams);
            // The fields filled in here (responseData, requestSucceeded, historyArray,
            // loadedCount) belong to the fragment and are shared by every task. A refresh started
            // while an older page is still loading writes to the same fields.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            // Boolean.parseBoolean is true only for the text "true", ignoring case, so any other
            // success value counts as a failure.
            if (requestSucceeded) {
                try {
                    // Format data array
                    if (action == actionName) {
                        // Each element of the data array is an object whose panic field holds
                        // another JSON object encoded as a string.
                        historyArray = new JSONArray(responseData.get("data").toString());
                        // Added before the rows are filtered, so rows with an empty panic value
                        // still count toward the page-size check used by the scroll listener.
                        loadedCount += historyArray.length();
                        for (int i = 0; i < historyArray.length(); i++) {
                            JSONObject single = historyArray.getJSONObject(i);
                            // Rows with an empty panic string are skipped and never appear in the
                            // list.
                            if (!single.getString("panic").equalsIgnoreCase("")) {
                                //Personal emergency
                                panicJson = single.getString("panic");
                                // A missing key in the nested object throws JSONException and
                                // stops the loop. Rows parsed before that point stay in pageItems.
                                JSONObject Array = new JSONObject(panicJson);
                                String panicId = Array.getString("panicId");
                                String eventType = Array.getString("eventType");
                                String location = Array.getString("location");
                                String panicStart = Array.getString("panicStart");

                                HashMap<String, Object> history = new HashMap<>();
                                history.put("panicId", panicId);
                                history.put("eventType", eventType);
                                history.put("location", location);
                                history.put("panicStart", panicStart);
                                pageItems.add(history);
                            }
                        }
                    }
                } catch (JSONException je) {
                    // On a parse error the loop stops early. The rows already parsed are still
                    // added in onPostExecute, and requestSucceeded stays true.
                    je.printStackTrace();
                    Log.d("EmergencyHistoryResidentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyHistoryResidentFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The rows are added on the main thread because historyItems is the adapter's backing
            // list. This happens even if the fragment is no longer attached.
            historyItems.addAll(pageItems);
            isLoadingMore = false;
            // Hides whichever loading UI onPreExecute showed for this load mode.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // View updates happen only while the fragment is attached, since getResources and the
            // view fields need it.
            if (isAdded()) {
                if (requestSucceeded) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);
                    // A first page or a reset page gets a new adapter and click listener. Later
                    // pages only notify the adapter that already exists.
                    if (lastId == 0) {
                        // historyArray stays null if the JSON parse failed before it was assigned.
                        Log.d("Jack", String.valueOf(historyArray != null ? historyArray.length() : 0));
                        try {
                            if (getActivity() != null) {
                                // The adapter wraps historyItems itself, so rows added later show
                                // up after notifyDataSetChanged.
                                historyAdapter = new CustomEmergencyHistoryAdapter(getActivity(), historyItems, R.layout.list_personal_emergency_history, new String[]{}, new int[]{});
                                historyList.setAdapter(historyAdapter);
                                historyList.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();

                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            // Reads the row through the adapter, so the position
                                            // matches what is on screen.
                                            HashMap<String, Object> history = (HashMap<String, Object>) historyAdapter.getItem(position);
                                            String panicId = (String) history.get("panicId");
                                            PanicEventDetailsNewFragment eventDetailFragment = new PanicEventDetailsNewFragment();
                                            Bundle bundleEventDetail = new Bundle();
                                            bundleEventDetail.putString("FRAGMENT_FROM", "EmergencyHistoryResidentFragment");
                                            bundleEventDetail.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                            bundleEventDetail.putString("PanicId", panicId);
                                            eventDetailFragment.setArguments(bundleEventDetail);
                                            // The details screen is added on top and this screen
                                            // is hidden instead of replaced. Because the
                                            // transaction goes on the back stack, back returns to
                                            // this list with its rows still loaded.
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .add(R.id.frame_container, eventDetailFragment)
                                                    .hide(CommonUtilities.screenOf(EmergencyHistoryResidentFragment.this))
                                                    .addToBackStack("EmergencyHistoryResidentFragment")
                                                    .commit();
                                            //close the search box
                                            if(arrowUpLayout.getVisibility() == View.VISIBLE){
                                                // If the search panel was open, it is collapsed so
                                                // the list screen is back in its default state on
                                                // return.
                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }
                                        } catch (IndexOutOfBoundsException e){
                                            Log.e("EmergencyHistoryResidentFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("EmergencyHistoryResidentFragment", "Error :" + e.getMessage());
                        }
                    } else {
                        // Later pages reuse the adapter built for offset 0, which shares
                        // historyItems.
                        historyAdapter.notifyDataSetChanged();
                    }
                    // Cleared again after a successful update, just as it was before the isAdded
                    // check.
                    isLoadingMore = false;
                } else {
                    // Handle loading error
                    if (loadedCount == 0) {
                        // The list is hidden only when nothing has loaded since the last reset. A
                        // failed later page keeps the rows already shown.
                        swipeRefresh.setVisibility(View.GONE);
                        //check is it filter searched or other reason
                        if (isSearching) {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Both branches show the empty view. Only the branch for a non-search
                            // load changes its message text.
                            noHistoryLayout.setVisibility(View.VISIBLE);
                            noResultText.setText(getResources().getString(R.string.txt_no_search_emergency_history));
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The load mode decides the loading UI: the inline indicator for the initial load, the
            // modal dialog for everything else.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }


    /**
     * Pops back to and including the first back stack entry, which empties the whole stack. When
     * the stack is already empty it does nothing.
     */
    private void popToFirstBackStackEntry() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    //For Date Picker
    protected Dialog createDatePickerDialog(int id) {
        // Any id other than 1 or 2 returns null, and calling show on that result would throw.
        switch (id) {
            case 1:
                try {
                    // The start-date picker opens on the current date.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog mFrom = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);
                    DatePicker fromDatePicker = mFrom.getDatePicker();
                    Calendar fromMaxCalendar = Calendar.getInstance();
                    return mFrom;

                } catch (Exception e) {
                    // If building the dialog fails, a plain dialog opens on the last picked date,
                    // which is all zeros before any pick.
                    return new DatePickerDialog(getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:

                try {
                    // Only the call to set is used for the minimum date. It overwrites the year,
                    // month and day, so the adds above do not change the result, while the hour
                    // and minute stay at the current time.
                    final Calendar mcurrentDate = Calendar.getInstance();
                    mcurrentDate.add(Calendar.YEAR, selectedYear);
                    mcurrentDate.add(Calendar.MONTH, selectedMonth);
                    mcurrentDate.add(Calendar.DATE, selectedDay);
                    mcurrentDate.set(selectedYear, selectedMonth, selectedDay); // the last picked date becomes the earliest selectable date
                    // The end-date picker opens on the last date picked with either picker.
                    DatePickerDialog toDatePickerDialog = new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker toDatePicker = toDatePickerDialog.getDatePicker();
                    toDatePicker.setMinDate(mcurrentDate.getTimeInMillis()); //minDate must be enable for to date
                    return toDatePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        // Reached only for ids other than 1 and 2, since both cases return from inside their try
        // and catch blocks.
        return null;
    }
}
