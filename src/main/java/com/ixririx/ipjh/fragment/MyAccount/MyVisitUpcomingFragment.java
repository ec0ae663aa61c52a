/*
 * Shows the signed-in user's upcoming visits as a list that loads from the project web service in
 * pages of twenty, with keyword and date search, a one-status filter dialog, pull-to-refresh and
 * loading of more rows on scroll. onCreate reads the token and user fields from the session, and
 * onCreateView binds the views and listeners and then starts the first load. loadVisits and
 * loadVisitsByStatus check connectivity and start a GetMyVisit task. That task posts the request
 * in the background, turns each JSON record into a map, and on the UI thread appends the rows to
 * the shared visits list. Paging state lives in fields shared by the scroll listener, the search
 * and filter handlers and the task: lastId, loadedCount, loading, firstLoad and pagedStatus.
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVisitUpcomingFragment extends Fragment {
    /**
     * Sent as sAction on every request, whichever loader starts it.
     */
    private final String action = "getMyVisits2";
    /**
     * Filled from the session in onCreate; token becomes sToken on each request, and userType
     * picks the home screen in navigateHomeByRole.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    MyVisitsAdapter visitsAdapter;
    String noInternetMessage;
    boolean success;
    /**
     * keyword, fromDate and toDate keep the last submitted search so the status filter and later
     * pages reuse it. statusFilter is the comma-separated status set that loadVisits sends as
     * sType, so an unfiltered load asks for all four upcoming states.
     */
    private String keyword = "", fromDate = "", toDate = "", statusFilter = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";
    private String fromRoot = "";
    /**
     * Each GetMyVisit constructor overwrites this with the type it sends, so the next page
     * requested on scroll uses the same status set as the last request.
     */
    private String pagedStatus = statusFilter;

    /**
     * request, response, success and dataArray are written by the task's background step and read
     * by its onPostExecute.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * Created once in onCreate and reused by every request after the first as a blocking loader.
     */
    ProgressDialog progressDialog;

    private AVLoadingIndicatorView loadingIndicator;
    private SessionManager sessionManager;

    /**
     * Chooses the loader: the inline indicator for the first request and the progress dialog for
     * later ones; onPostExecute clears it once the fragment is attached.
     */
    boolean firstLoad = true;
    /**
     * Rows from every page are appended here, and the adapter built for offset 0 is bound to this
     * same list, so later pages only need a notify; it is cleared before each reload from offset 0
     * so rows do not repeat.
     */
    ArrayList<HashMap<String, Object>> visits = new ArrayList<>();
    /**
     * Rebuilt from visits, grouped by status, when selectedStatuses is not empty.
     */
    ArrayList<HashMap<String, Object>> filteredVisits = new ArrayList<>();

    /**
     * Running total of records received since the last reset; the task adds each page's array
     * length. The scroll listener uses it to tell whether every fetched row is on screen, and the
     * empty-message checks use zero to mean nothing was found.
     */
    int loadedCount;
    /**
     * lastId is the offset sent as iLastId, and it grows by pageSize per page: 0, then 20, then
     * 40.
     */
    final int pageSize = 20;
    int lastId = 0;
    /**
     * Set by the scroll listener before it asks for the next page so further scroll events do not
     * start more requests; onPostExecute clears it after a successful response.
     */
    Boolean loading = false;
    private LinearLayout messageLayout, filterLayout, filterApprovedLayout, filterPendingLayout, filterDeclinedLayout;
    private LinearLayout arrowDownLayout, searchLayout, eventListingLayout, parentLayout, showLayout;
    private Button searchButton, preRegisterButton;
    private TextView messageText;
    private ImageView arrowDownImage, arrowUpImage;
    private EditText searchInput, firstDateEdit, lastDateEdit, filterEdit;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Set by a search or by opening the status dialog; it switches the empty text to the search
     * version and hides the pre-register button.
     */
    private boolean searching = false;
    /**
     * year, month and day hold the date last chosen in either picker, with the month counted from
     * zero; year stays 0 until a date is picked, and the to-date picker checks that.
     */
    private int year;
    private int month;
    private int day;
    private String monthText;
    ImageLoader settings = ImageLoader.getInstance();

    String[] flags = {"Y", "Y", "Y"};
    private AlertDialog statusDialog;
    /**
     * When not empty, refresh and paging rebuild filteredVisits from rows already loaded instead
     * of calling the service; it starts empty.
     */
    private String selectedStatuses = "";

    /**
     * requireLogin runs before the user details are read. The keys token, userid, companyid and
     * usertype fill the session fields. fromRoot comes from the FRAGMENT_FROM_ROOT argument and is
     * passed on to the detail screen. Bundle.getString returns null if that key is absent, and
     * fromRoot stays empty if there are no arguments at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // get token
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("MyVisitUpcoming", "fragment from root: " + fromRoot);
    }

    /**
     * Binds the views, attaches every listener, and then starts the first load at offset 0 with
     * the stored search values, which are still empty. Offset 0 makes the first task build a new
     * adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_visits, container, false);
        messageLayout = view.findViewById(R.id.linear_msg);
        messageText = view.findViewById(R.id.tv_msg);
        listView = view.findViewById(R.id.listView);
        refreshLayout = view.findViewById(R.id.pullToRefresh);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        messageLayout = view.findViewById(R.id.linear_msg);
        messageText = view.findViewById(R.id.tv_msg);
        listView = view.findViewById(R.id.listView);
        arrowDownLayout = view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = view.findViewById(R.id.vh_ll_search);
        eventListingLayout = view.findViewById(R.id.vh_ll_event_listing);
        searchInput = view.findViewById(R.id.vh_edt_input_search);
        parentLayout = view.findViewById(R.id.ll_contact_parent);
        showLayout = view.findViewById(R.id.linear_show);

        filterLayout = view.findViewById(R.id.ll_filter);
        filterApprovedLayout = view.findViewById(R.id.ll_filter_approved);
        filterPendingLayout = view.findViewById(R.id.ll_filter_pending);
        filterDeclinedLayout = view.findViewById(R.id.ll_filter_declined);
        // The filter bar is always shown; filterEdit opens the status dialog when tapped and
        // afterwards shows the label of the chosen status.
        filterLayout.setVisibility(View.VISIBLE);
        filterEdit = view.findViewById(R.id.img_filter);
        filterEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusFilterDialog();
            }
        });

        searchInput.setHint(getResources().getString(R.string.txt_search_name)); //SETUP SEARCH
        firstDateEdit = view.findViewById(R.id.vh_edt_first_date);
        // Picker 1 fills the from-date field and picker 2 the to-date field; see createDatePicker.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(1).show();
            }
        });
        lastDateEdit = view.findViewById(R.id.vh_edt_last_date);
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });
        arrowDownImage = view.findViewById(R.id.vh_in_arrow_down);
        // The two arrows swap between the open search panel and the collapsed bar.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });

        arrowUpImage = view.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });
        searchButton = view.findViewById(R.id.vh_btn_search);
        // Any exception from the search or from hiding the keyboard is caught here and shown as a
        // short toast instead of reaching the framework.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    performSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitUpcoming", "Error :" + e);
                }
            }
        });

        preRegisterButton = view.findViewById(R.id.btn_pre_register);
        // The home screen for the user's role is chosen first. The search screen is then added on
        // top while this fragment is only hidden, so its list and paging state are still there
        // when the back stack entry "MyVisitUpcoming" is popped; FRAGMENT_FROM tells the new
        // screen where it was opened from.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment preRegFragment;
                preRegFragment = new SearchNeighbourhoodFragmentNew();
                Bundle preRegBundle = new Bundle();
                preRegBundle.putString("FRAGMENT_FROM", "MyVisitUpcoming");
                preRegFragment.setArguments(preRegBundle);
                fragmentManager.beginTransaction().add(R.id.frame_container, preRegFragment).hide(CommonUtilities.screenOf(MyVisitUpcomingFragment.this)).addToBackStack("MyVisitUpcoming").commit();
            }
        });

        // Both connectivity checks must pass. Otherwise the shared progress dialog is dismissed
        // and a message dialog explains whether the internet or the host is unreachable.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // The spinner is turned off again at the end of this same callback; the
                        // load is asynchronous, so the task's own loader shows progress from then
                        // on.
                        refreshLayout.setRefreshing(true);
                        filteredVisits.clear();
                        // Resetting the offset makes the next task build a fresh adapter, and the
                        // next page on scroll starts from 20 again.
                        lastId = 0;
                        if (!selectedStatuses.equals("")) {

                            // Rows are grouped in the order the statuses are listed, each group
                            // keeping the loaded order. For example, "PENDING,APPROVED" puts every
                            // pending row first and then every approved one.
                            String[] arrayStatus = selectedStatuses.split(",");
                            for (int s = 0; s < arrayStatus.length; s++) {
                                String currentStatus = arrayStatus[s];
                                for (int j = 0; j < visits.size(); j++) {
                                    if (visits.get(j).get("status").equals(currentStatus)) {
                                        filteredVisits.add(visits.get(j));
                                    }
                                }
                            }
                            try {
                                visitsAdapter = new MyVisitsAdapter(
                                        getActivity(), filteredVisits, R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{}
                                );
                                listView.setAdapter(visitsAdapter);
                                listView.setTextFilterEnabled(true);
                                visitsAdapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                                        // The shared flag is cleared before navigating, so a
                                        // second quick tap only logs until the flag is set to true
                                        // again.
                                        if (CommonUtilities.isAdvertisementEnabled) {
                                            CommonUtilities.isAdvertisementEnabled = false;
                                            // The tapped row's visitorId is sent to the detail
                                            // screen as "ID", together with a caller tag and the
                                            // root marker this fragment received.
                                            HashMap<String, Object> clickedListViewItem = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                            String clickedVisitorID = (String) clickedListViewItem.get("visitorId");

                                            Fragment selectFragment = null;
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            selectFragment = new MyVisitDetail2();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", clickedVisitorID);
                                            bundle.putString("caller", "MyUpcomingVisitFragment");
                                            bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                            selectFragment.setArguments(bundle);

                                            // Hiding instead of replacing keeps this list alive
                                            // underneath, so back returns to it as it was.
                                            fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(MyVisitUpcomingFragment.this)).add(R.id.frame_container, selectFragment).addToBackStack("MyVisitUpcoming").commit();
                                        } else {
                                            Log.d("MyVisitUpcoming", "flag disable");
                                        }

                                    }
                                });

                            } catch (Exception e) {
                                Log.e("MyVisitUpcoming", "ERROR :" + e.getMessage());
                            }
                        } else {
                            // Without a local filter the list is emptied, the filter label is
                            // cleared, and page 0 is requested with the default status set and no
                            // search terms.
                            visits.clear();
                            if (visitsAdapter != null) visitsAdapter.notifyDataSetChanged();
                            filterEdit.getText().clear();
                            loadVisits(lastId, pageSize, "", "", "");
                        }

                        // The shared logout flag is reset on every refresh that passes both
                        // connectivity checks.
                        CommonUtilities.pendingLogout = Boolean.FALSE;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String hostMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), hostMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternetMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the last item of a full page becomes visible
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0) {
                        // A new page is requested only when the row count is a multiple of 20,
                        // since a short page means the server had no more. For example, 40 rows at
                        // the bottom ask for offset 40, but 35 rows ask for nothing. The loading
                        // flag blocks repeated requests while one is running.
                        if ((totalItemCount % pageSize == 0) && loading == false) {
                            loading = true;
                            // The offset moves ahead before the request, so the task sees a
                            // non-zero offset and appends to the existing adapter instead of
                            // replacing it.
                            lastId = lastId + pageSize;
                            if (!selectedStatuses.equals("")) {

                                String[] arrayStatus = selectedStatuses.split(",");
                                for (int s = 0; s < arrayStatus.length; s++) {
                                    String currentStatus = arrayStatus[s];
                                    for (int j = 0; j < visits.size(); j++) {
                                        if (visits.get(j).get("status").equals(currentStatus)) {
                                            filteredVisits.add(visits.get(j));
                                        }

                                    }
                                }
                                try {
                                    visitsAdapter = new MyVisitsAdapter(
                                            getActivity(), filteredVisits, R.layout.list_single_resident_visitor_item,
                                            new String[]{}, new int[]{}
                                    );
                                    listView.setAdapter(visitsAdapter);
                                    listView.setTextFilterEnabled(true);
                                    visitsAdapter.notifyDataSetChanged();
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                                            if (CommonUtilities.isAdvertisementEnabled) {
                                                CommonUtilities.isAdvertisementEnabled = false;
                                                HashMap<String, Object> clickedListViewItem = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                                String clickedVisitorID = (String) clickedListViewItem.get("visitorId");

                                                Fragment selectFragment = null;
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                selectFragment = new MyVisitDetail2();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", clickedVisitorID);
                                                bundle.putString("caller", "MyUpcomingVisitFragment");
                                                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                                selectFragment.setArguments(bundle);

                                                fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(MyVisitUpcomingFragment.this)).add(R.id.frame_container, selectFragment).addToBackStack("MyVisitUpcoming").commit();
                                            } else {
                                                Log.d("MyVisitUpcoming", "flag disable");
                                            }

                                        }
                                    });

                                } catch (Exception e) {
                                    Log.e("MyVisitUpcoming", "ERROR :" + e.getMessage());
                                }
                            } else {
                                // The next page uses the status set of the last request and the
                                // stored keyword and dates, so paging keeps whatever filter
                                // produced the current list.
                                loadVisitsByStatus(lastId, pageSize, keyword, fromDate, toDate, pagedStatus);
                            }

                        }
                    }
                }
            }
        });

        // The first request runs with firstLoad still true, so it uses the inline loading
        // indicator.
        loadVisits(lastId, pageSize, keyword, fromDate, toDate);


        return view;
    }

    /**
     * Only the "Search" action does anything. A from date without a to date is rejected and focus
     * moves to the to-date field, while a to date alone is accepted. Dates are converted to
     * year-month-day form and the keyword is uppercased. The list, the offset and loadedCount are
     * reset before page 0 is requested with the default status set. The input fields are cleared
     * afterwards, but the stored keyword and dates stay for paging.
     */
    public void performSearch(String action, View v) {

        if (action.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            searching = true;

            firstDateEdit.setError(null);
            lastDateEdit.setError(null);

            keyword = searchInput.getText().toString();

            fromDate = firstDateEdit.getText().toString();
            toDate = lastDateEdit.getText().toString();

            if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                lastDateEdit.setError(getString(R.string.error_field_required));
                focusView = lastDateEdit;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                // An empty date is sent as an empty string, not converted; a date that fails to
                // parse becomes null.
                if (!fromDate.equals("")) {
                    fromDate = toIsoDate(fromDate);
                }

                if (!toDate.equals("")) {
                    toDate = toIsoDate(toDate);
                }

                keyword = keyword.toUpperCase();

                visits.clear();
                if (visitsAdapter != null) visitsAdapter.notifyDataSetChanged();
                lastId = 0;
                loadedCount = 0;
                loadVisits(0, pageSize, keyword, fromDate, toDate);

                firstDateEdit.setText("");
                lastDateEdit.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * Parses display text shaped like day, abbreviated month and four-digit year, in the default
     * locale, and writes it as yyyy-MM-dd. Parsing stops once the pattern is matched, so the
     * trailing space the pickers add is ignored. Text that does not match the pattern returns null
     * instead of throwing.
     */
    public static String toIsoDate(String reference) { //Convert to date format
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        String result;
        try {
            result = isoFormat.format(format.parse(reference));
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Case 1 opens at today with the from listener. In case 2 with no date picked yet (year 0),
     * the to picker opens at today with no limit. Otherwise it opens at the last picked date, and
     * the set call fixes the calendar to that day so earlier days cannot be chosen. If building a
     * dialog throws, a plain dialog is made from the stored date fields instead; any other
     * argument returns null.
     */
    protected Dialog createDatePicker(int availableSeatNo) {
        Dialog ddfr = null;

        switch (availableSeatNo) {
            case 1:
                try {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);

                    datePicker.getDatePicker();
                    Calendar mycal = Calendar.getInstance();

                    return datePicker;
                } catch (Exception ex) {
                }
                ddfr = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);
                break;
            case 2:
                try {
                    //Min Date
                    Calendar c = Calendar.getInstance();
                    if (year == 0) {
                        return new DatePickerDialog(getActivity(), toDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }

                    c.add(Calendar.YEAR, year);
                    c.add(Calendar.MONTH, month);
                    c.add(Calendar.DATE, day);
                    c.set(year, month, day);
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), toDateListener, year, month, day);
                    datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
                    return datePicker;
                } catch (Exception ex) {
                }
                ddfr = new DatePickerDialog(getActivity(), toDateListener, year, month, day);
                break;
        }
        return ddfr;
    }

    /**
     * Pads single digits with a leading zero: 7 gives "07" and 12 stays "12"; a four-digit year
     * passes unchanged.
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + n;
    }

    /**
     * Stores the picked date in the shared fields, which the to-date picker later uses as its
     * minimum. The month arrives counted from zero, so one is added before it is turned into an
     * abbreviation. The field text is day, month abbreviation and year followed by a space, in the
     * form toIsoDate parses.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yearInput, int monthInput, int dayInput) {
            year = yearInput;
            month = monthInput;
            day = dayInput;
            monthText = CommonString.toMonthAbbr(month + 1);
            firstDateEdit.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthText).append(" ").append(twoDigits(year)).append(" "));
        }
    };

    /**
     * Same as the from listener but fills the to-date field; it also overwrites the shared date,
     * so the next to-date picker is limited by this choice.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yearInput, int monthInput, int dayInput) {
            year = yearInput;
            month = monthInput;
            day = dayInput;
            monthText = CommonString.toMonthAbbr(month + 1);
            lastDateEdit.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthText).append(" ").append(twoDigits(year)).append(" "));
        }
    };

    /**
     * Each of the four buttons sends one status, matched to its label: accepted to APPROVED,
     * pending to PENDING, rejected to UPCOMING_REJECTED, and cancelled to UPCOMING_CANCELLED. Each
     * one clears the list and counters, restarts paging at offset 0 with the stored keyword and
     * dates, closes the dialog and collapses the search panel. The rounded backgrounds are applied
     * only on Lollipop and later.
     */
    public void showStatusFilterDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnAll = (Button) dialogView.findViewById(R.id.btn_chk_all);
        Button btnApproved = (Button) dialogView.findViewById(R.id.btn_chk_approve);
        Button btnPending = (Button) dialogView.findViewById(R.id.btn_chk_pending);
        Button btnRejected = (Button) dialogView.findViewById(R.id.btn_chk_rejected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAll.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btnRejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }
        try {
            btnAll.setText(getResources().getString(R.string.txt_status_accept));
            btnApproved.setText(getResources().getString(R.string.txt_status_pending));
            btnPending.setText(getResources().getString(R.string.txt_rejected));
            btnRejected.setText(getResources().getString(R.string.txt_cancelled));

        } catch (Exception e) {
            Log.e("MyVisitUpcoming", "" + e.getMessage());
        }
        statusDialog = dialogBuilder.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        statusDialog.show();

        // Set as soon as the dialog opens, so the search version of the empty text is used even if
        // the dialog is closed without a choice.
        searching = true;
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterEdit.setText(getResources().getString(R.string.txt_status_accept));
                loadedCount = 0;
                // showEmptyMessage runs just after the request starts, while loadedCount is still
                // zero, so the empty message shows until a successful response switches back to
                // the list.
                loadVisitsByStatus(lastId, pageSize, keyword, fromDate, toDate, "APPROVED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyMessage();
                hideKeyboard(v);
            }
        });
        btnApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterEdit.setText(getResources().getString(R.string.txt_status_pending));
                loadedCount = 0;
                loadVisitsByStatus(lastId, pageSize, keyword, fromDate, toDate, "PENDING");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyMessage();
                hideKeyboard(v);
            }
        });
        btnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterEdit.setText(getResources().getString(R.string.txt_rejected));
                lastId = 0;
                loadedCount = 0;
                loadVisitsByStatus(lastId, pageSize, keyword, fromDate, toDate, "UPCOMING_REJECTED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyMessage();
                hideKeyboard(v);
            }
        });
        btnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterEdit.setText(getResources().getString(R.string.txt_cancelled));
                lastId = 0;
                loadedCount = 0;
                loadVisitsByStatus(lastId, pageSize, keyword, fromDate, toDate, "UPCOMING_CANCELLED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyMessage();
                hideKeyboard(v);
            }
        });

        // An outside tap closes the dialog without changing the filter or the list.
        statusDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Does nothing once any record has been received. Otherwise it shows only the message area,
     * and during a search it hides the pre-register button.
     */
    public void showEmptyMessage() {
        if (loadedCount == 0) {
            showOnlyChild(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (searching) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    /**
     * Uses the window token of the tapped view to close the soft keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs one request per instance. Its own offset and limit shadow the fragment's fields, so the
     * page logic in onPostExecute sees the offset this request was made with even if scrolling has
     * changed the fragment's value since. Parsed rows wait in page until onPostExecute appends
     * them on the UI thread.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final int lastId;
        private final int limit;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();

        GetMyVisit(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;
            pagedStatus = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (firstLoad) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", searchFrom);
            request.put("sSearchTo", searchTo);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    loadedCount += dataArray.length();
                    Log.d("MyVisitUpcoming", loadedCount + " " + dataArray.length());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jo_inside = dataArray.getJSONObject(i);
                        String visitorId = jo_inside.getString("visitorId");
                        String regFormType = jo_inside.getString("regFormType");
                        String visitorType = jo_inside.getString("visitorType");
                        String residentName = jo_inside.getString("residentName");
                        String residentGender = jo_inside.getString("residentGender");
                        String residentPhoto = jo_inside.getString("residentPhoto");
                        String visitType = jo_inside.getString("visitType");
                        String status = jo_inside.getString("status");
                        String qrCode = jo_inside.getString("qrCode");
                        String visitDate = jo_inside.getString("visitDate");
                        String visitTime = jo_inside.getString("visitTime");
                        String checkIn = jo_inside.getString("checkIn");
                        String checkOut = jo_inside.getString("checkOut");

                        HashMap<String, Object> visit = new HashMap<>();
                        visit.put("visitorId", visitorId);
                        visit.put("regFormType", regFormType);
                        visit.put("visitorType", visitorType);
                        visit.put("residentName", residentName);
                        visit.put("residentGender", residentGender);
                        visit.put("residentPhoto", residentPhoto);
                        visit.put("visitType", visitType);
                        visit.put("status", status);
                        visit.put("qrCode", qrCode);
                        visit.put("visitDate", visitDate);
                        visit.put("visitTime", visitTime);
                        visit.put("checkIn", checkIn);
                        visit.put("checkOut", checkOut);

                        page.add(visit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitUpcoming", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitUpcoming", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            visits.addAll(page);

            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoader(loadingIndicator);
            }

            if (isAdded()) {
                if (success) {
                    showOnlyChild(showLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    if (lastId == 0) {
                        try {
                            visitsAdapter = new MyVisitsAdapter(
                                    getActivity(), visits, R.layout.list_single_resident_visitor_item,
                                    new String[]{}, new int[]{}
                            );
                            listView.setAdapter(visitsAdapter);
                            listView.setTextFilterEnabled(true);
                            visitsAdapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                                    if (CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;
                                        // Unlike the refresh and scroll handlers, this one also
                                        // resets to the role's home screen before adding the
                                        // detail screen.
                                        CommonUtilities.navigateHomeByRole(getActivity(), userType);
                                        HashMap<String, Object> clickedListViewItem = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                        String clickedVisitorID = (String) clickedListViewItem.get("visitorId");

                                        Fragment selectFragment = null;
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        selectFragment = new MyVisitDetail2();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", clickedVisitorID);
                                        bundle.putString("caller", "MyUpcomingVisitFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                        selectFragment.setArguments(bundle);

                                        fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(MyVisitUpcomingFragment.this)).add(R.id.frame_container, selectFragment).addToBackStack("MyVisitUpcoming").commit();
                                    } else {
                                        Log.d("MyVisitUpcoming", "flag disable");
                                    }

                                }
                            });

                        } catch (Exception e) {
                            Log.e("MyVisitUpcoming", "ERROR :" + e.getMessage());
                        }
                    } else {
                        visitsAdapter.notifyDataSetChanged();
                    }
                    loading = false;
                } else {
                    // A "No Record" error with nothing loaded shows the empty message, and outside
                    // a search it turns the button into a pre-registration prompt. If rows were
                    // already loaded it means the end of the list, shown as a toast unless the
                    // request asked for a single record.
                    if (response.get("error").equals("No Record")) {
                        Log.d("Jack", String.valueOf(loadedCount));
                        if (loadedCount == 0) {

                            showOnlyChild(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            if (searching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                                preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
                            }
                        } else if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Cleared only while attached, so a response that arrives after detaching leaves
                // the next request using the inline indicator.
                firstLoad = false;
            }
        }
    }

    /**
     * Sends the default status set, so a search or refresh undoes a status filter for its first
     * page. Both failure paths dismiss the shared progress dialog, keep the no-internet text in
     * its field and show a message dialog instead of starting the task.
     */
    private void loadVisits(int lastId, int limit, String keyword, String searchFrom, String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyVisit(action, token, statusFilter, keyword, searchFrom, searchTo, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String hostMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), hostMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }
    }

    /**
     * Same checks as loadVisits, but the caller chooses the status set, which then becomes
     * pagedStatus for the pages that follow.
     */
    private void loadVisitsByStatus(int lastId, int limit, String keyword, String searchFrom, String searchTo, String status) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyVisit(action, token, status, keyword, searchFrom, searchTo, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String hostMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), hostMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }
    }

    /**
     * Hides every direct child of the parent layout and then shows the given view. For example,
     * passing messageLayout leaves only the message visible, and the callers then make the refresh
     * container visible again themselves.
     */
    private void showOnlyChild(View view) {
        int childCount = parentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            parentLayout.getChildAt(i).setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);

    }

}
