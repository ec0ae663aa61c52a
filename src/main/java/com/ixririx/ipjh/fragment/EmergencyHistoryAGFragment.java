/*
 * Shows a paged, filterable list of emergency (panic) events fetched from the project web service,
 * and opens an event's details when a row is tapped. onCreate reads the session token and user
 * type, and onCreateView wires the views and starts the first load through loadHistory.
 * loadHistory runs ReqHistoryTask2, which requests one page and parses it into row maps. Rows are
 * gathered off the main thread and appended to the shared historyList in onPostExecute, where the
 * first page (offset 0) builds CustomEmergencyHistoryAdapter and later pages only refresh it.
 * Searching, swipe-to-refresh and scrolling to the end all go through loadHistory with the filter
 * fields kept on the fragment; search and refresh first clear the list and reset offset and
 * loadedCount.
 */
package com.ixririx.ipjh.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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

public class EmergencyHistoryAGFragment extends Fragment {

    private AVLoadingIndicatorView loadingIndicator;
    private ListView historyListView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout noHistoryLayout;
    private TextView noResultText;
    // Origin taken from the arguments; forwarded to the details screen as FRAGMENT_FROM_ROOT
    private String fragmentFrom = "";

    private LinearLayout arrowUpLayout, arrowDownLayout, searchLayout;
    private EditText firstDateEdit, lastDateEdit;
    private Spinner filterSpinner;
    private Button searchButton;
    /**
     * Day, month and year from the most recent pick in either date dialog. Month is zero-based as
     * DatePicker reports it. The end-date dialog opens on these values and uses them as its
     * minimum.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String monthText;

    private SessionManager sessionManager;
    /**
     * Read from the session in onCreate. token goes with every request as sToken, and userType
     * picks the toolbar title and whether the toolbar is shown.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    private String accessLevel = "";
    /**
     * Service action sent as sAction. The task parses the data array only when its action is this
     * same string.
     */
    private String actionName = "getMyPanicEvents";

    private String panicJson, userJson;
    /**
     * A single RequestParams object is shared by every task the fragment starts, so each request
     * writes over the same keys instead of building fresh parameters.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseData, requestSuccess and dataArray are written by a task's background step and read
     * afterwards in its onPostExecute. They live on the fragment, so a later task replaces them.
     */
    HashMap<String, Object> responseData;
    boolean requestSuccess;
    JSONArray dataArray;
    /**
     * Number of items the server has returned since the last reset. It also counts items that
     * parsing skipped, and it drives both paging and the empty-state check.
     */
    int loadedCount;
    private ReqHistoryTask2 historyTask = null;
    private CustomEmergencyHistoryAdapter historyAdapter;
    /**
     * Backing list of the adapter. It is cleared by search, refresh and first loads, and it is
     * appended to only in onPostExecute.
     */
    ArrayList<HashMap<String, Object>> historyList = new ArrayList<HashMap<String, Object>>();
    /**
     * Set once any search has run. After that, onPostExecute leaves the no-result text as laid out
     * instead of replacing it.
     */
    private boolean searchPerformed = false;

    /**
     * Current filters. They are kept after the search inputs are cleared, so refresh and paging
     * repeat the same query.
     */
    private String filterEventType = "", filterKeyword = "";
    /**
     * Set to yyyy-MM-dd once a search converts them; an empty value means that side of the range
     * has no bound.
     */
    private String dateFrom = "", dateTo = "";

    /**
     * Rows asked for per request. A page shorter than this marks the end of data in the scroll
     * listener.
     */
    final int pageSize = 20;
    /**
     * Row offset of the page being requested, sent as iLastId. A value of 0 means a first page,
     * which makes onPostExecute bind a new adapter.
     */
    int offset = 0;
    /**
     * Stops a second page request from starting while one is running. It is cleared when the task
     * finishes or when loadHistory cannot start one.
     */
    Boolean loadingMore = false;
    private String loadMode = "first"; //first for loading show loader, second for searching show progress dialog
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Spinner entries built in setupFilterSpinner. Index 0 is the placeholder that means no event
     * type filter.
     */
    private String[] filterOptions = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is checked with requireLogin before its user details are read into the
        // fields used by every request.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // With no arguments the empty default remains. If the arguments lack this key,
            // getString gives null, and that null is what gets forwarded later.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryAGFragment", "bundle: " + bundle + fragmentFrom);
        }

        // Owners and staff, in any letter case, get the ADMIN access level; other user types keep
        // it empty.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            accessLevel = "ADMIN";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency_ag_history, container, false);

        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        historyListView = rootView.findViewById(R.id.lvHistory);
        arrowDownLayout = rootView.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = rootView.findViewById(R.id.ll_arrow_up);
        searchLayout = rootView.findViewById(R.id.ll_search);
        filterSpinner = rootView.findViewById(R.id.spin_filterby);
        firstDateEdit = rootView.findViewById(R.id.edt_first_date);
        lastDateEdit = rootView.findViewById(R.id.edt_last_date);
        searchButton = rootView.findViewById(R.id.btn_search);
        swipeRefresh = rootView.findViewById(R.id.srl_refresh);
        noHistoryLayout = rootView.findViewById(R.id.rl_no_emergency_history);
        noResultText = rootView.findViewById(R.id.tv_no_result);

        // Called before any listener below can read the spinner's selection, so the adapter is
        // always in place when search is pressed.
        setupFilterSpinner();

        TextView title = rootView.findViewById(R.id.toolbar_title);

        // Staff and secguardhs users, in any case, keep the toolbar with the event-history title.
        // Every other user type gets the other title and a hidden toolbar.
        if (userType.equalsIgnoreCase("staff") || userType.equalsIgnoreCase("secguardhs")) {
            title.setText(getResources().getString(R.string.txt_emergency_event_history));
        } else {
            title.setText(getResources().getString(R.string.txt_emergency_history));
            View toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);
        }

        ImageButton toolbarBackBtn = rootView.findViewById(R.id.toolbar_back_btn);
        toolbarBackBtn.setVisibility(View.VISIBLE);
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back when there is anything on the back stack. Otherwise it swaps the
                // residence home screen directly into frame_container in place of this screen.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .setPrimaryNavigationFragment(EmergencyHistoryAGFragment.this)
                            .commit();

                    popBackStackOnce();
                }
            }
        });

        // The filter icon gets its image but stays hidden; the arrow layouts below open the search
        // panel instead.
        ImageButton toolbarFilterBtn = rootView.findViewById(R.id.toolbar_icon);
        toolbarFilterBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_ic));
        toolbarFilterBtn.setVisibility(View.GONE);


        // Show the search option when the down arrow is clicked
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        // Collapse the search option when the up arrow is clicked
        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // Both date fields open a picker instead of taking typed input. Argument 1 builds the
        // start-date dialog and 2 builds the end-date dialog.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = createDatePickerDialog(1);
                // Display the dialog
                dialog.show();
            }
        });

        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = createDatePickerDialog(2);
                // Display the dialog
                dialog.show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before validation runs, so even a rejected search changes how a later empty
                // result is shown.
                searchPerformed = true;
                View focusView = null;
                boolean cancel = false;

                // Get the date and event type values from the views
                dateFrom = firstDateEdit.getText().toString();

                // Both empty text and the literal NULL count as no start date.
                if (dateFrom.equals(null) || dateFrom.equals("") || dateFrom.equals("NULL")) {
                    dateFrom = "";
                }

                dateTo = lastDateEdit.getText().toString();

                if (dateTo.equals(null) || dateTo.equals("") || dateTo.equals("NULL")) {
                    dateTo = "";
                }

                // The placeholder entry at index 0 is compared by its text and sent as an empty
                // event type, which means no type filter.
                filterEventType = filterSpinner.getSelectedItem().toString();

                if (filterEventType.equalsIgnoreCase(getResources().getString(R.string.txt_please_select))) {
                    filterEventType = "";
                }

                // An end date is required once a start date is given
                if (!TextUtils.isEmpty(dateFrom) && TextUtils.isEmpty(dateTo)) {
                    lastDateEdit.setError(getString(R.string.error_field_required));
                    focusView = lastDateEdit;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt search and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // No errors
                    // Set the selected date and event type as the search criteria

                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // Conversion runs only after validation, so an unparseable field turns into
                    // null here instead of blocking the search.
                    if (!dateFrom.equals("")) {
                        dateFrom = formatDateToIso(dateFrom);
                    }

                    if (!dateTo.equals("")) {
                        dateTo = formatDateToIso(dateTo);
                    }

                    // A search starts over. The list is emptied and the adapter told at once so no
                    // stale rows stay on screen, and offset and loadedCount reset so paging counts
                    // from the new result.
                    historyList.clear();
                    if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                    offset = 0;
                    loadedCount = 0;

                    // Mode second shows the modal progress dialog. Offset 0 makes onPostExecute
                    // rebind the adapter to the refreshed list.
                    loadHistory(offset, pageSize, "OTHER", filterEventType, filterKeyword, dateFrom, dateTo, "second");

                }

                // The inputs are reset whether the search ran or was rejected, but the stored
                // filter fields survive for refresh and paging.
                firstDateEdit.setText("");
                lastDateEdit.setText("");
                filterSpinner.setSelection(0);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Code to refresh the data in the list view
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefresh.setRefreshing(true);
                        historyList.clear();
                        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                        offset = 0;
                        loadedCount = 0;
                        loadHistory(offset, pageSize, "OTHER", filterEventType, filterKeyword, dateFrom, dateTo, "second");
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

                // The spinner stops straight away, even when a load started, because the task
                // shows its own progress dialog in mode second.
                swipeRefresh.setRefreshing(false);

            }
        });

        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More rows load only when all three hold: the server count covers every row in
                // the list, the list is longer than the screen, and its last row is visible. For
                // example, with 20 loaded, 20 rows and 8 visible, a first visible position of 12
                // gives 12 + 8 = 20, so a page is asked for.
                if ((loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount)) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // A full page keeps loadedCount a multiple of 20, so 40 asks for more. A
                        // count of 37 means the last page was short, and paging stops. When the
                        // total is an exact multiple, one extra request comes back with no rows.
                        boolean loadMore = loadedCount % pageSize == 0; //false = end of data
                        if (loadMore && !loadingMore) {
                            //load more the list
                            loadingMore = true;
                            // offset is the number of rows the server has returned and is sent as
                            // iLastId, so the server treats it as a row offset, not a record id. A
                            // page that failed is asked for again at the same offset.
                            offset = loadedCount;
                            loadHistory(offset, pageSize, "OTHER", filterEventType, filterKeyword, dateFrom, dateTo, "second");
                        }
                    }
                }
            }
        });

        //Initial Loading
        historyList.clear();
        // Each time the view is created, the list reloads from offset 0 in mode first, which shows
        // the inline loader rather than a dialog.
        offset = 0;
        loadedCount = 0;

        loadHistory(offset, pageSize, "OTHER", filterEventType, filterKeyword, dateFrom, dateTo, loadMode);

        return rootView;
    }

    /**
     * Pops back to and including the first back-stack entry, which empties the whole stack. Does
     * nothing when the stack is already empty.
     */
    private void popBackStackOnce() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(0);

            fragmentManager.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the task that loads the emergency history when a connection is available.
     *
     * @param lastid
     * @param limit
     * @param searchType
     * @param eventType
     * @param keyword
     * @param searchFrom yyyy-MM-dd
     * @param searchTo   yyyy-MM-dd
     * @param loadMode   "first" for the initial load, otherwise a progress dialog is shown
     */

    public void loadHistory(int lastid, int limit, String searchType, String eventType, String keyword, String searchFrom, String searchTo, String loadMode) {
        // Mode first empties the list here. Search and refresh clear it themselves before calling
        // with mode second, and page loads keep the rows already shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if (loadMode.equalsIgnoreCase("first"))
                    historyList.clear();
                // The task is not kept in a field, so calls that overlap each run their own task
                // against the shared request and response fields.
                new ReqHistoryTask2(actionName, token, lastid, limit, searchType, eventType, keyword, searchFrom, searchTo, loadMode).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // loadingMore is released so a later scroll can try again, and any open progress
                // dialog is closed before the message is shown.
                loadingMore = false;
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            loadingMore = false;
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    // Handle the selected date from the DatePickerDialog
    private DatePickerDialog.OnDateSetListener fromDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year,
                                      int month, int day) {
                    // The pick is stored on the shared fields, so the end-date dialog can open on
                    // it and use it as its minimum.
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;

                    // DatePicker months run from 0, so 1 is added before looking up the month
                    // abbreviation.
                    monthText = CommonString.toMonthAbbr(selectedMonth + 1);
                    // The text reads day, month abbreviation, year and a trailing space.
                    // padTwoDigits turns day 7 into 07 and leaves a four-digit year as it is.
                    firstDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
                    // The end-date field is enabled once a start date has been chosen.
                    lastDateEdit.setEnabled(true);
                }
            };

    // Handle the selected date from the DatePickerDialog
    private DatePickerDialog.OnDateSetListener toDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year,
                                      int month, int day) {
                    // Writes the same fields as the start pick, so reopening the end dialog starts
                    // from the last end date picked.
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;

                    monthText = CommonString.toMonthAbbr(selectedMonth + 1);
                    // Same layout as the start field, which formatDateToIso expects when the
                    // search converts it.
                    lastDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
                }
            };

    // Create a DatePickerDialog with the specified date
    protected Dialog createDatePickerDialog(int check) {
        // Stays null, and is returned as null, for any argument other than 1 or 2.
        DatePickerDialog dialog = null;

        switch (check) {
            case 1:
                // Start from today's date
                try {
                    // The start dialog opens on today's date and sets no date limits.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(getActivity(),
                            fromDateListener,
                            year,
                            month,
                            day);
                    DatePicker dp = dialog.getDatePicker();
                    Calendar calendar2 = Calendar.getInstance();

                } catch (Exception e) {
                    // If building the dialog throws, it opens on the last picked date instead.
                    dialog = new DatePickerDialog(getActivity(),
                            fromDateListener,
                            selectedYear,
                            selectedMonth,
                            selectedDay);
                }

                break;

            case 2:
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DATE, selectedDay);
                    // The set call replaces the day, month and year that the add calls produced.
                    // The minimum therefore becomes the last picked day at the current time of
                    // day, so the end date cannot fall before the start date.
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    dialog = new DatePickerDialog(getActivity(),
                            toDateListener,
                            selectedYear,
                            selectedMonth,
                            selectedDay);
                    DatePicker dp = dialog.getDatePicker();
                    dp.setMinDate(calendar.getTimeInMillis());

                } catch (Exception e) {
                    // If building the dialog or setting its minimum throws, the dialog opens
                    // without a minimum date.
                    dialog = new DatePickerDialog(getActivity(),
                            toDateListener,
                            selectedYear,
                            selectedMonth,
                            selectedDay);
                }
                break;

        }
        return dialog;
    }

    /**
     * Builds the five event-type choices. Index 0 is the placeholder that the search button maps
     * to no filter.
     */
    public void setupFilterSpinner() {
        filterOptions = new String[5];
        filterOptions[0] = getResources().getString(R.string.txt_please_select);
        filterOptions[1] = getResources().getString(R.string.txt_general);
        filterOptions[2] = getResources().getString(R.string.txt_ambulance);
        filterOptions[3] = getResources().getString(R.string.txt_fire);
        filterOptions[4] = getResources().getString(R.string.txt_burglary);

        // The selection is read only when search is pressed, so both callbacks are left empty.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            // When No Item Selected
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, filterOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // The placeholder is replaced by a zero-height, gone view, so it cannot be picked
                // from the drop-down. It still shows as the closed spinner's text, because getView
                // is not overridden.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Passing null instead of convertView keeps the hidden placeholder view from
                    // being reused for a real entry.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(dayAdapter);

    }

    //Format single digit with a leading zero
    private static String padTwoDigits(int value) {
        // 7 gives 07 and 12 gives 12; values of 10 or more, including four-digit years, pass
        // through unchanged.
        if (value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }
    }

    // Function to format an input date string into "yyyy-MM-dd" format
    public static String formatDateToIso(String inputDate) {
        // Stays null when parsing fails, so the caller gets null, not the original text.
        String outputDate = null;
        // The English locale matches English month abbreviations whatever the device language.
        // DateFormat.parse reads from the start and ignores trailing text, so the space that the
        // date fields end with does no harm.
        try {
            // Define the expected input date format
            SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

            // Define the desired output date format
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // Parse the input date string to a Date object
            Date date = inputFormat.parse(inputDate);

            // Format the Date object as a string in the desired output format
            outputDate = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputDate;
    }

    //CUSTOM ADAPTER
    public class CustomEmergencyHistoryAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomEmergencyHistoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast needs data to be an ArrayList of HashMaps. A cast copies nothing, so items
            // is the same list object that was passed in, here historyList.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                ViewHolder holder;
                // Only a fresh row inflates the layout and looks up its views. A recycled row
                // reuses the ViewHolder stored in its tag.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_ag_emergency_history, null);
                    holder = new ViewHolder();

                    holder.dateTimeText = vi.findViewById(R.id.tv_date_time);
                    holder.addressText = vi.findViewById(R.id.tv_address);
                    holder.eventTypeText = vi.findViewById(R.id.tv_event_type);
                    holder.nameText = vi.findViewById(R.id.tv_name);
                    holder.unitText = vi.findViewById(R.id.tv_unit_no);
                    holder.photoView = vi.findViewById(R.id.iv_photo);

                    vi.setTag(holder);
                } else {
                    holder = (ViewHolder) vi.getTag();
                }

                HashMap<String, Object> map = new HashMap<String, Object>();
                map = (HashMap<String, Object>) getItem(position);

                // Keys match the ones ReqHistoryTask2 puts in each row map. A row built without a
                // panic section lacks the first four.
                String panicId = (String) map.get("panicId");
                String eventType = (String) map.get("eventType");
                String location = (String) map.get("location");
                String date = (String) map.get("panicStart");
                String name = (String) map.get("name");
                String unit = (String) map.get("unit");
                String photo = (String) map.get("photo");
                String gender = (String) map.get("gender");

                String unitNumber = "";

                // A unit that is null, the text null (what a JSON null reads as through getString)
                // or empty shows nothing. A unit of 12 shows as two spaces then (12).
                if (unit.equalsIgnoreCase(null)
                        || unit.equalsIgnoreCase("null") || unit.equalsIgnoreCase("")) {
                    unitNumber = "";
                } else {
                    unitNumber = "  " + "("+unit+")";
                }

                String eventTypeStr = "";
                eventTypeStr = CommonUtilities.capitalize(eventType);

                holder.dateTimeText.setText(date);
                holder.addressText.setText(location);
                holder.eventTypeText.setText(eventTypeStr);
                holder.nameText.setText(name);
                holder.unitText.setText(unitNumber);

                // Without a photo URL, gender F gets the female default image and any other value
                // the male one. With a URL, the image loader fills the view from it.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {
                    if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                    }
                } else {
                    imageLoader.displayImage(photo, holder.photoView);
                }

            } catch (Exception e) {
                // Any failure while filling the row, such as an absent value, is logged, and the
                // view is returned as filled so far.
                Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
            }

            return vi;
        }

        private class ViewHolder {
            TextView dateTimeText, addressText, eventTypeText, nameText, unitText;
            ImageView photoView;
        }
    }

    // Fetches one page of panic event history into historyList.
    public class ReqHistoryTask2 extends AsyncTask<Void, Void, Void> {

        /**
         * Every request value is copied in when the task is built, so later changes to the
         * fragment's filter fields do not affect a running task.
         */
        private final String action;
        private final String token;
        private final String searchType;
        private final String eventType;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int limit;
        private final int lastId;
        private final String loadMode;

        WebService webService = new WebService();
        /**
         * Rows are gathered here off the main thread. They are appended to historyList only in
         * onPostExecute, because the adapter reads that list on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<HashMap<String, Object>>();

        ReqHistoryTask2(String action, String token, int lastId, int limit, String searchType, String eventType, String keyword, String searchFrom, String searchTo, String loadMode) {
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
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadMode.equalsIgnoreCase("first")) {
                // initial load shows the inline loader
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                //for searching show loading dialog(wait progress dialog)
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keys sent to the project service. The dates are yyyy-MM-dd or empty, and iLastId
            // carries the row offset.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sType", searchType);
            requestParams.put("sEventType", eventType);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);

            responseData = webService.invokeProjectService(requestParams);
            // success is read from the response map as text and parsed as a boolean, so only a
            // value of true, in any case, counts as success.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    //get 'data' array
                    if (action == actionName) {
                        dataArray = new JSONArray(responseData.get("data").toString());
                        // Counted before parsing, so every item the server sent advances paging.
                        // That includes items skipped below and items left unread after a JSON
                        // error.
                        loadedCount += dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonChildObjectMasterItem = dataArray.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();


                            // Fetch data from panic division
                            if (!jsonChildObjectMasterItem.getString("panic").equalsIgnoreCase("")) {
                                panicJson = jsonChildObjectMasterItem.getString("panic");
                                JSONObject panicjson = new JSONObject(panicJson);

                                String panicId = panicjson.getString("panicId");
                                String eventType = panicjson.getString("eventType");
                                String location = panicjson.getString("location");
                                String date = panicjson.getString("panicStart");

                                map.put("panicId", panicId);
                                map.put("eventType", eventType);
                                map.put("location", location);
                                map.put("panicStart", date);
                            }

                            // Fetch data from user division
                            if (!jsonChildObjectMasterItem.getString("user").equalsIgnoreCase("")) {
                                userJson = jsonChildObjectMasterItem.getString("user");
                                JSONObject userjson = new JSONObject(userJson);

                                String name = userjson.getString("name");
                                String unit = userjson.getString("unit");
                                String photo = userjson.getString("photo");
                                String gender = userjson.getString("gender");

                                map.put("name", name);
                                map.put("unit", unit);
                                map.put("photo", photo);
                                map.put("gender", gender);

                                // A row is kept only when its user section is non-empty. An item
                                // without one is dropped even if its panic data was read.
                                pageRows.add(map);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error stops the loop, but rows parsed before it stay in pageRows and
                    // are still appended.
                    e.printStackTrace();
                    Log.d("EmergencyHistoryAGFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyHistoryAGFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // Rows are appended before the isAdded check, so historyList grows even when the view
            // is no longer attached.
            historyList.addAll(pageRows);
            // loadingMore is cleared on every outcome, so a failed page can be asked for again by
            // scrolling.
            loadingMore = false;

            // Closes whichever indicator onPreExecute opened for this mode.
            if (loadMode.equalsIgnoreCase("first"))
                CommonUtilities.hideLoader(loadingIndicator);
            else
                CommonUtilities.dismissProgressDialog();

            // Views are touched only while the fragment is attached to its activity.
            if (isAdded()) {
                if (requestSuccess) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);

                    // Offset 0 means a first page from an initial load, a search or a refresh, so
                    // a new adapter is bound to historyList along with the click handler. Later
                    // pages only notify the existing adapter.
                    if (lastId == 0) {
                        Log.d("EmergencyHistoryAGFragment", "emergencyHistoryList: " + historyList);

                        try {
                            if (getActivity() != null) {
                                historyAdapter = new CustomEmergencyHistoryAdapter(getActivity(), historyList, R.layout.list_ag_emergency_history,
                                        new String[]{}, new int[]{});
                                historyListView.setAdapter(historyAdapter);
                                historyListView.setTextFilterEnabled(true);

                                historyAdapter.notifyDataSetChanged();


                                // Tapping a row opens its event details, passing the panic id and
                                // the screen this list was opened from.
                                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        try {
                                            HashMap<String, Object> map = (HashMap<String, Object>) historyAdapter.getItem(i);

                                            String panicId = (String) map.get("panicId");

                                            Fragment fragment;
                                            fragment = new PanicEventDetailsNewFragment();

                                            Bundle args = new Bundle();
                                            args.putString("FRAGMENT_FROM", "EmergencyHistoryAGFragment");
                                            args.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                                            args.putString("PanicId", panicId);

                                            fragment.setArguments(args);

                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            // add together with addToBackStack keeps this fragment
                                            // underneath, so going back returns to this list as
                                            // already loaded.
                                            fragmentManager.beginTransaction()
                                                    .add(R.id.frame_container, fragment)
                                                    .setPrimaryNavigationFragment(EmergencyHistoryAGFragment.this)
                                                    .addToBackStack("EmergencyHistoryAGFragment")
                                                    .commit();

                                            // An open search panel is collapsed, so it is not
                                            // still open on return.
                                            if (arrowUpLayout.getVisibility() == View.VISIBLE) {
                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("EmergencyHistoryAGFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
                        }
                    } else {
                        historyAdapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } else {
                    //No data return
                    if (loadedCount == 0) {
                        swipeRefresh.setVisibility(View.GONE);

                        // Both branches show the empty layout. After a search its own message
                        // stays; without a search, the no-history text is set.
                        if (searchPerformed) {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                            noResultText.setText(getResources().getString(R.string.txt_no_search_emergency_history));
                        }
                    }
                }
            }
        }
    }
}
