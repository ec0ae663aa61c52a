/*
 * Shows a paged, searchable list of account statements and opens the chosen statement's HTML in
 * EAccountStatementFragment. onCreate reads the session token and the FRAGMENT_FROM argument.
 * onCreateView sets up the toolbar, binds the views (which also requests the first page) and wires
 * the listeners. Every load goes through loadStatements, which starts a GetAccountStatementsTask;
 * the task posts the request in the background, turns the JSON rows into maps and, on the UI
 * thread, appends them to the statements list the adapter shows. The offset, loadedCount,
 * isLoading and isSearching fields are shared by the scroll, search and refresh listeners and the
 * task, and together they decide which page and filter to fetch next.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fragment that lists account statements, with search by keyword and date range, pull to refresh
 * and paging on scroll.
 */
public class AccountStatementListingFragment extends Fragment {

    /**
     * Sent as sAction on every request. GetAccountStatementsTask parses rows only when its action
     * is this same field, and loadStatements always passes it.
     */
    private String actionName = "getMyStatement";
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";
    /**
     * Search filter saved when the search button is pressed. The scroll listener reuses it to
     * fetch later pages of the same search while isSearching is true.
     */
    private String searchKeyword;
    private String searchFromDate;
    private String searchToDate;
    private SessionManager sessionManager;

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean isSuccess;
    String errorMessage;
    JSONArray dataArray;

    /**
     * The one list that backs the adapter. Search and refresh clear it, and onPostExecute appends
     * each page to it. Because the adapter holds this same list, notifyDataSetChanged is enough to
     * show the changes.
     */
    ArrayList<HashMap<String, Object>> statements = new ArrayList<>();
    AccountStatementAdapter adapter = null;
    private String statementName;
    private String statementType;
    private String statementDate;
    private String statementHtml;
    private String statementLatest;
    private LinearLayout rootLayout;
    private LinearLayout arrowUpLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout searchLayout;
    private RelativeLayout noAccountLayout;
    private ListView statementListView;
    private EditText searchInput;
    private EditText firstDateInput;
    private EditText lastDateInput;
    private TextView noAccountText;
    private Button searchButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isSearching = false;
    /**
     * The page size is the iLimit for every request. offset is the iLastId of the next request and
     * grows by pageSize per scroll page, so 0, 20, 40 and so on. loadedCount adds up every row
     * parsed by any task.
     */
    final int pageSize = 20;
    int offset = 0;
    int loadedCount = 0;
    /**
     * Set when a scroll page is requested and cleared in onPostExecute after a successful load. It
     * stops the scroll listener from starting a second request for the same page.
     */
    Boolean isLoading = false;
    /**
     * The FRAGMENT_FROM argument from onCreate. It chooses how the back button leaves this screen.
     */
    private String fragmentFrom = "";

    public AccountStatementListingFragment() {
    }

    /**
     * Handles the start date picker. It stores the picked date in the selected fields and writes
     * the day, the month abbreviation and the year into the start field, separated by spaces and
     * followed by a trailing space. It then enables the end date field.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // DatePicker months start at 0, so 1 is added before the value is passed to
            // toMonthAbbr.
            selectedMonthName = CommonString.toMonthAbbr(selectedMonth + 1);

            String _selectedMonth = padTwoDigits(selectedDay);
            String _selectedDay = padTwoDigits(selectedYear);
            firstDateInput.setText(_selectedMonth + " " + selectedMonthName + " " + _selectedDay + " ");

            lastDateInput.setEnabled(true);
        }
    };

    /**
     * Handles the end date picker. It fills the end field the same way and also overwrites the
     * selected fields.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthName = CommonString.toMonthAbbr(selectedMonth + 1);

            String _selectedMonth = padTwoDigits(selectedDay);
            String _selectedDay = padTwoDigits(selectedYear);
            lastDateInput.setText(_selectedMonth + " " + selectedMonthName + " " + _selectedDay + " ");
        }
    };

    /**
     * The date most recently picked in either dialog. The end date dialog opens on it and uses it
     * as its minimum date.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String selectedMonthName;

    /**
     * Looks up every view this fragment uses. It then requests the first unfiltered page at offset
     * 0, so the list starts loading as soon as the view is created.
     */
    private void bindViews(View _view) {

        rootLayout = (LinearLayout) _view.findViewById(R.id.ll_root);
        arrowDownLayout = (LinearLayout) _view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) _view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) _view.findViewById(R.id.ll_search);
        noAccountLayout = (RelativeLayout) _view.findViewById(R.id.rl_no_account_statement);
        statementListView = (ListView) _view.findViewById(R.id.lv_account_statement);
        searchButton = (Button) _view.findViewById(R.id.btn_search);
        searchInput = (EditText) _view.findViewById(R.id.edt_input_search);
        firstDateInput = (EditText) _view.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText) _view.findViewById(R.id.edt_last_date);
        noAccountText = (TextView) _view.findViewById(R.id.tv_no_account_statement);
        swipeRefreshLayout = (SwipeRefreshLayout)_view.findViewById(R.id.srl_refresh);

        loadStatements("", "", "", offset, pageSize);
    }

    /**
     * Runs the request only when the network is available and isDeviceCompatible passes. Otherwise
     * it dismisses any progress dialog and shows the matching message, and no task starts. The
     * task runs asynchronously, so this method returns before any rows arrive.
     */
    private void loadStatements(String keyword, String dateFrom, String dateTo, int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAccountStatementsTask(actionName, token, keyword, dateFrom, dateTo, lastId, limit).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Pads one-digit values with a leading zero: 7 becomes "07" and 12 stays "12".
     */
    private static String padTwoDigits(int n) {
        return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
    }

    /**
     * Turns dates typed in the "dd MMM yyyy" pattern into the request format, for example "05 Mar
     * 2024" into "2024-03-05". On a ParseException, such as an empty field, it returns null.
     */
    public static String convertDateFormat(String input) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String outputText = null;
        try {
            Date date = inputFormat.parse(input);
            outputText = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputText;
    }

    /**
     * Builds the date dialog for id 1 (start date) or id 2 (end date). Any other id returns null.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            // The start date dialog opens on today's date. If building it throws, the fallback
            // dialog opens on the last selected date.
            case 1:
                try {
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    dateDlg.getDatePicker();
                    Calendar.getInstance();
                    return dateDlg;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {
                    Calendar calendar = Calendar.getInstance();

                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DAY_OF_MONTH, selectedDay);
                    // This set replaces the year, month and day with the selected date and keeps
                    // the current time of day. The minimum date below is therefore the last picked
                    // date.
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    // the end date may not be earlier than the chosen start date
                    dateDlg.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    return dateDlg;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        return null;
    }

    /**
     * Calls requireLogin, then reads the token and the other user fields from the session before
     * any request is made. The token is sent with every statement request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        // When this fragment was opened from NotificationDialogActivity, FRAGMENT_FROM makes the
        // back button use the activity's back handling instead of popping the fragment back stack.
        Bundle bundle = getArguments();
        if (bundle != null){
            if(bundle.containsKey("FRAGMENT_FROM")){
                fragmentFrom =  bundle.getString("FRAGMENT_FROM");
            }
        }

        Log.d("AccountStatementListingFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_statement_listing, container, false);
        // Inflate the layout for this fragment

        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_account_statement));

        ImageButton icon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        icon.setVisibility(View.GONE);

        ImageButton backBtn= (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        bindViews(view);
        setListeners();

        return view;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {

        // Returning false leaves the touch unconsumed. The keyboard is hidden, and the touch still
        // reaches the views below.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = v;
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        firstDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        // The two arrows switch between the collapsed bar and the expanded search panel. Only one
        // of them is visible at a time.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });

        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });

        // Saves the keyword and date texts as the active search and resets the list to the first
        // page. It then clears the inputs, so the next search starts empty.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                View focusView = null;
                boolean cancel = false;

                isSearching = true;
                searchKeyword = searchInput.getText().toString();
                searchFromDate = firstDateInput.getText().toString();
                searchToDate = lastDateInput.getText().toString();
                firstDateInput.setError(null);
                lastDateInput.setError(null);

                // The only check is that a start date needs an end date. An end date given alone,
                // or no dates at all, passes.
                if (!TextUtils.isEmpty(searchFromDate) && TextUtils.isEmpty(searchToDate)) {
                    lastDateInput.setError(getString(R.string.error_field_required));
                    focusView = lastDateInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // The dates are converted to the request format here. An empty field becomes
                    // null, as described at convertDateFormat.
                    searchFromDate = convertDateFormat(searchFromDate);
                    searchToDate = convertDateFormat(searchToDate);

                    // The list and the offset are reset before the request. onPostExecute then
                    // sees lastId 0 and builds a new adapter for the first page.
                    statements.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    offset = 0;
                    loadStatements(searchKeyword, searchFromDate, searchToDate, offset, pageSize);
                    searchInput.setText("");
                    firstDateInput.setText("");
                    lastDateInput.setText("");
                }

            }
        });

        // The loading indicator is shown and then switched off at the end of this method. The task
        // runs asynchronously, so the indicator only spans the start of the request. The progress
        // dialog shows the actual loading.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // A pull to refresh reloads unfiltered data and ends any search, so a
                        // later scroll pages the unfiltered list.
                        isSearching = false;
                        statements.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        offset = 0;
                        loadStatements("", "", "", offset, pageSize);
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Opens the tapped row's HTML in EAccountStatementFragment and marks this fragment as the
        // origin.
        statementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> hash = (HashMap<String, Object>) adapter.getItem(position);
                String textHtml = (String) hash.get("html");

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AccountStatementListingFragment");
                bundle.putString("html", textHtml);

                Fragment fragment = new EAccountStatementFragment();
                fragment.setArguments(bundle);

                // This fragment is hidden rather than replaced, so its views and loaded rows are
                // still there when the back stack entry is popped.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .hide(AccountStatementListingFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("AccountStatementListingFragment")
                        .commit();
            }
        });

        statementListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only when the last row is visible, the list is longer than one screen, it
                // is not empty and no rows are shown beyond loadedCount.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount && ((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0) {
                    // A page shorter than pageSize means the end was reached. With 20 rows,
                    // scrolling to the bottom requests offset 20. If that page returns 13 rows,
                    // the total of 33 is not a multiple of 20, so paging stops.
                    if (!(totalItemCount % 20 == 0) || isLoading) {
                        return;
                    }

                    isLoading = true;
                    offset += pageSize;
                    if (isSearching) {
                        loadStatements(searchKeyword, searchFromDate, searchToDate, offset, pageSize);
                    } else {
                        loadStatements("", "", "", offset, pageSize);
                    }
                }
            }
        });
    }

    /**
     * Runs one statement request. The background step fills pageRows, and onPostExecute merges
     * them into statements on the UI thread. It also writes the fragment's shared response,
     * isSuccess, errorMessage and dataArray fields.
     */
    private class GetAccountStatementsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Rows of this page only. They are kept separate so that the list the adapter shows is
         * changed only on the UI thread.
         */
        WebService webService = new WebService();
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        private final String action;
        private final String token;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int lastId;
        private final int limit;

        GetAccountStatementsTask(String action, String token, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingMessage = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), loadingMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // requestParams is a shared fragment field. Each put replaces the previous value for
            // that key, so each request carries only the current filter and page.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            response = webService.invokeProjectService(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    // True for every task started through loadStatements, because it passes the
                    // actionName field itself.
                    if (action == actionName) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Counted when the rows are parsed. This total limits paging in the scroll
                        // listener.
                        loadedCount += dataArray.length();

                        // A record that lacks any of the five keys throws a JSONException. That
                        // ends the loop, and only the rows collected before it are kept.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject statementRecord = dataArray.getJSONObject(i);
                            statementName = statementRecord.getString("name");
                            statementType = statementRecord.getString("type");
                            statementDate = statementRecord.getString("date");
                            statementHtml = statementRecord.getString("html");
                            statementLatest = statementRecord.getString("latest");


                            HashMap<String, Object> hashMap = new HashMap<String, Object>();
                            hashMap.put("name", statementName);
                            hashMap.put("type", statementType);
                            hashMap.put("date", statementDate);
                            hashMap.put("html", statementHtml);
                            hashMap.put("latest", statementLatest);

                            // Rows are collected here and appended to the list the adapter holds
                            // in onPostExecute, where notifyDataSetChanged shows them.
                            pageRows.add(hashMap);

                        }

                        Log.d("AccountStatementListingFragment", "Account statatement list[" + pageRows.size() + "]" + pageRows);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AccountStatementListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AccountStatementListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            // The progress dialog is dismissed before either outcome, so a failed request also
            // removes the loading indicator.
            CommonUtilities.dismissProgressDialog();

            Log.d("AccountStatementListingFragment", "status: " + isSuccess);
            if (isSuccess) {
                // The rows are appended even when the JSON could not be parsed, in which case
                // pageRows holds only the rows parsed before the error.
                statements.addAll(pageRows);
                noAccountLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                try {
                    // The first page (lastId 0) creates the adapter over the statements list and
                    // attaches it. Later pages only notify the existing adapter.
                    if (lastId == 0) {
                        adapter = new AccountStatementAdapter(getActivity(), statements, R.layout.list_single_account_statement,
                                new String[]{}, new int[]{});
                        statementListView.setAdapter(adapter);

                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lastId == 0) {
                // A failed first page hides the list and shows the empty message; the message text
                // depends on whether a search was made.
                swipeRefreshLayout.setVisibility(View.GONE);
                if (isSearching){
                    noAccountText.setText(getResources().getString(R.string.txt_no_result_account_statement));
                }else{
                    noAccountText.setText(getResources().getString(R.string.txt_no_account_statement));
                }
                noAccountLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * SimpleAdapter over the statement maps. The from and to arrays are empty, and getView fills
     * each row itself.
     */
    private class AccountStatementAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        AccountStatementAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);

            this.context = context;
            // Holds the list it was given. Callers pass the statements field, so appends made
            // elsewhere show after notifyDataSetChanged.
            this.items = (ArrayList<HashMap<String, Object>>) items;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                ViewHolder holder;

                // Recycled row views keep their ViewHolder in the tag, so the three TextViews are
                // looked up only when a row is first inflated.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_single_account_statement, null);
                    holder = new ViewHolder();
                    holder.monthView = (TextView) view.findViewById(R.id.tv_month);
                    holder.dateView = (TextView) view.findViewById(R.id.tv_date);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_statement_name);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                HashMap<String, Object> hash = (HashMap<String, Object>) getItem(position);

                String stateName = (String) hash.get("name");
                String stateDate = (String) hash.get("date");

                // Takes the month label from the row's date. For example, "05 Mar 2024" gives
                // "MAR". If the date cannot be parsed, the label stays empty and the date text is
                // still shown.
                SimpleDateFormat inputDate = new SimpleDateFormat("dd MMM yyyy",  Locale.ENGLISH);
                SimpleDateFormat outputDate = new SimpleDateFormat("MMM", Locale.ENGLISH);
                Date date = new Date();
                String monthText = "";
                try {
                    date = inputDate.parse(stateDate);
                    monthText = outputDate.format(date).toUpperCase();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("AccountStatementListingFragment", "parse date: "+date);
                Log.d("AccountStatementListingFragment", "month text: "+monthText);
                holder.monthView.setText(monthText);
                holder.nameView.setText(stateName);
                holder.dateView.setText(stateDate);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Caches the row's month, date and name views for reuse in getView.
         */
        private class ViewHolder {
            TextView monthView;
            TextView dateView;
            TextView nameView;
        }
    }
}
