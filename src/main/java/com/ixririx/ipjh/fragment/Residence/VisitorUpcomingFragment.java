/*
 * Shows a resident's upcoming visitors as a paged list from the project web service, with keyword
 * and date search, a single-status filter dialog, pull-to-refresh and load-more on scroll. Every
 * load goes through loadVisitors or loadVisitorsByStatus, which check connectivity and start a
 * GetVisitors task. The task fetches one page in the background and appends it in onPostExecute to
 * visitorList, the list the adapter wraps. offset, totalCount, loadingMore, pageStatus and the
 * stored keyword and dates are fragment state shared by the search, filter, refresh and scroll
 * handlers, and each of those handlers resets offset and totalCount before asking for a first page
 * again. Tapping a row opens a visit details screen on top of this one.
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
import com.ixririx.ipjh.adapter.CustomResidenceVisitorAdapter;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import config.AppConfig;

public class VisitorUpcomingFragment extends Fragment {
    String statusMessage;
    private TextView messageText;
    private LinearLayout messageLayout, eventListingLayout, arrowDownLayout, searchLayout, showLayout, contactParentLayout;
    private LinearLayout filterLayout, approvedFilterLayout, pendingFilterLayout, declinedFilterLayout;
    private ListView visitorListView;
    CustomResidenceVisitorAdapter visitorAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout loadingLayout;
    private EditText searchInput, firstDateInput, lastDateInput, statusFilterInput;
    private ImageView arrowDownImage, arrowUpImage;
    private Button searchButton, preRegisterButton;
    private SessionManager sessionManager;
    ProgressDialog progressDialog;
    private AlertDialog filterDialog;

    /**
     * requestSucceeded, responseMap and dataArray are written by GetVisitors.doInBackground and
     * read back in onPostExecute, so they hold the result of whichever task last finished its
     * background step.
     */
    boolean requestSucceeded;
    HashMap<String, Object> responseMap;
    JSONArray dataArray;
    /**
     * Running count of rows received since the last reset. When the server answers "No Record", it
     * decides between the empty-state message and the no-more toast, and the scroll listener
     * compares it with the list's item count.
     */
    int totalCount;
    private final String action = "getVisitors3";
    /**
     * token, userId, companyId and userType are filled from the session in onCreate. keyword,
     * dateFrom and dateTo keep the last search so that scroll pages repeat it. statusTypes is the
     * comma-joined set sent as sType by every default load.
     */
    private String token = "", userId = "", companyId = "", userType = "", keyword = "", dateFrom = "", dateTo = "", statusTypes = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED", fromRoot = "";
    /**
     * Replaced by a new instance in each GetVisitors.doInBackground before any parameter is put
     * into it.
     */
    RequestParams request = new RequestParams();
    /**
     * Stays true until the first GetVisitors finishes. While it is true, the in-layout loading
     * view is used instead of the progress dialog, and a failure shows the lost-connection
     * message.
     */
    boolean firstLoad = true;
    /**
     * visitorList backs the adapter for normal loads. It is cleared on every reset and grows by
     * one page each time a task finishes.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>(), filteredVisitorList = new ArrayList<>();
    /**
     * Used both as the request limit and as the step by which offset advances.
     */
    final int PAGE_SIZE = 20;
    /**
     * Sent as iLastId with the next request; 0 means a first page, and onPostExecute builds a new
     * adapter in that case.
     */
    int offset = 0;
    /**
     * Set by the scroll listener while a page is in flight. It is cleared on success or by
     * cancelPageLoad.
     */
    Boolean loadingMore = false;
    /**
     * Once true, an empty result shows the search no-results text and hides the pre-register
     * button. It is set by performAction and by opening the filter dialog, and nothing in this
     * class sets it back to false.
     */
    private boolean searchMode = false;
    AppConfig appConfig = AppConfig.getInstance();
    String[] statusFlags = {"Y", "Y", "Y"};
    private String statusFilter = "";
    /**
     * Status string used for load-more pages. loadVisitors sets it to statusTypes and
     * loadVisitorsByStatus sets it to the chosen status, so scrolled pages keep the status of the
     * first page.
     */
    private String pageStatus = statusTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused by every GetVisitors task after the first, which shows it
        // in onPreExecute and dismisses it in onPostExecute.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token read here is sent as sToken with every page request.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // FRAGMENT_FROM_ROOT is only passed on to the details screen opened from a row. With no
        // arguments, fromRoot stays empty.
        Bundle fragmentFrom = getArguments();
        if (fragmentFrom != null) {
            fromRoot = fragmentFrom.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("VisitorUpcoming", "fragment from root: " + fromRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);

        // Layout Intialization
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        visitorListView = (ListView) view.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) view.findViewById(R.id.vh_edt_input_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        contactParentLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        showLayout = (LinearLayout) view.findViewById(R.id.linear_show);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        approvedFilterLayout = (LinearLayout) view.findViewById(R.id.ll_filter_approved);
        pendingFilterLayout = (LinearLayout) view.findViewById(R.id.ll_filter_pending);
        declinedFilterLayout = (LinearLayout) view.findViewById(R.id.ll_filter_declined);
        // The filter row is forced visible here whatever the layout declares.
        filterLayout.setVisibility(View.VISIBLE);
        statusFilterInput = (EditText) view.findViewById(R.id.img_filter);

        // Tapping the status field opens the filter dialog; the field's text later shows the label
        // of the chosen status.
        statusFilterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusFilterDialog();
            }
        });

        searchInput.setHint(getResources().getString(R.string.txt_search_name));
        firstDateInput = (EditText) view.findViewById(R.id.vh_edt_first_date);
        // Picker 1 opens on today's date and fills the from-date field.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(1).show();
            }
        });
        lastDateInput = (EditText) view.findViewById(R.id.vh_edt_last_date);
        // Picker 2 starts on the last date picked and does not allow an earlier date.
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });
        arrowDownImage = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        // The down arrow and the up arrow swap the collapsed bar and the search panel, so only one
        // of the two is visible at a time.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });
        arrowUpImage = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

            }
        });
        searchButton = (Button) view.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the search or from hiding the keyboard is caught, logged and
                // reported as a short toast.
                try {
                    performAction("Search", view);
                    hideKeyboard(view);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorUpcoming", "Error :" + e);
                }
            }
        });

        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // navigateHomeByRole runs before the transaction. The invitation screen is then
                // added on top, with FRAGMENT_FROM set to VisitorUpcoming.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                Fragment cFragment = new InvitationFragment();
                Bundle cArgs = new Bundle();
                cArgs.putString("FRAGMENT_FROM", "VisitorUpcoming");
                cFragment.setArguments(cArgs);
                // add plus hide, rather than replace, keeps this fragment and its loaded rows
                // alive under the invitation screen, and the back stack entry returns to it.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, cFragment).hide(CommonUtilities.screenOf(VisitorUpcomingFragment.this)).addToBackStack("VisitorUpcoming").commit();
            }
        });

        // Shown alone by onPreExecute while the very first request runs.
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);

        // A refresh needs both network and a compatible device. Otherwise an error dialog is shown
        // and the current rows are left in place.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {


                        // The indicator is switched on here and off again at the end of this
                        // handler, before the started request returns.
                        refreshLayout.setRefreshing(true);
                        filteredVisitorList.clear();
                        // offset goes back to 0 in both branches below.
                        offset = 0;

                        if (!statusFilter.equals("")) {
                            String[] filters = statusFilter.split(",");
                            for (int i = 0; i < filters.length; i++) {
                                String keyStatus = filters[i];
                                for (int f = 0; f < visitorList.size(); f++) {
                                    if (visitorList.get(f).get("status").equals(keyStatus)) {
                                        filteredVisitorList.add(visitorList.get(f));
                                    }
                                }
                            }

                            try {
                                visitorAdapter = new CustomResidenceVisitorAdapter(getActivity(), filteredVisitorList, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (CommonUtilities.isAdvertisementEnabled) {
                                            CommonUtilities.isAdvertisementEnabled = false;
                                            HashMap<String, Object> item = (HashMap<String, Object>) visitorAdapter.getItem(position);
                                            String visitorId = (String) item.get("visitorId");
                                            String visitorType = (String) item.get("visitorType");
                                            String visitorForm = (String) item.get("regFormType");


                                            Fragment currentFragment = new VisitDetailsDailyFragment();
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            Bundle args = new Bundle();
                                            args.putString("ID", visitorId);
                                            args.putString("caller", "VisitorUpcoming");
                                            args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                            currentFragment.setArguments(args);

                                            fm.beginTransaction().hide(CommonUtilities.screenOf(VisitorUpcomingFragment.this)).add(R.id.frame_container, currentFragment).addToBackStack("VisitorProfileFragment").commit();

                                        } else {
                                            Log.d("VisitorUpcoming", "flag disable");

                                        }
                                    }
                                });

                            } catch (Exception e) {
                                Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                            }
                        } else {
                            // With no status filter, everything is reset and reloaded from offset
                            // 0 with no keyword or dates. The stored keyword and dateFrom/dateTo
                            // fields are cleared as well, so later pages match the first one.
                            visitorList.clear();
                            if (visitorAdapter != null) visitorAdapter.notifyDataSetChanged();
                            keyword = "";
                            dateFrom = "";
                            dateTo = "";
                            totalCount = 0;
                            statusFilterInput.getText().clear();
                            loadVisitors(offset, PAGE_SIZE, "", "", "");  // DEFAULT SEARCH FALSE
                        }
                        CommonUtilities.pendingLogout = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String err = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), err, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String err = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), err, false);
                }
                // Runs as soon as the load has been started, not when it ends. The task's loading
                // view or progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        // LOADMORE LISTENER
        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A next page is requested only when all of these hold: totalCount is at least the
                // row count, the list is longer than the screen, the last row is visible, and the
                // row count is a non-zero multiple of PAGE_SIZE, which means the last page came
                // back full. Example: 20 rows after the first page give 20 % 20 == 0, so reaching
                // the end asks for offset 20. If that page returns 7 rows, 27 % 20 is 7 and no
                // further request is made.
                if (totalCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        if (((firstVisibleItem + visibleItemCount) == totalItemCount)
                                && (totalItemCount != 0) && totalItemCount % PAGE_SIZE == 0) {

                            if (!loadingMore) {
                                // The guard is cleared in onPostExecute unless the server reports
                                // no more records, so scroll events during a load do not queue
                                // duplicate pages.
                                loadingMore = true;
                                // offset moves forward before the request. If the request cannot
                                // be sent or fails, cancelPageLoad moves it back.
                                offset += PAGE_SIZE;


                                if (!statusFilter.equals("")) {
                                    String[] filters = statusFilter.split(",");
                                    for (int i = 0; i < filters.length; i++) {
                                        String keyStatus = filters[i];
                                        for (int f = 0; f < visitorList.size(); f++) {
                                            if (visitorList.get(f).get("status").equals(keyStatus)) {
                                                filteredVisitorList.add(visitorList.get(f));
                                            }
                                        }
                                    }



                                    try {
                                        visitorAdapter = new CustomResidenceVisitorAdapter(getActivity(), filteredVisitorList, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                        visitorListView.setAdapter(visitorAdapter);
                                        visitorListView.setTextFilterEnabled(true);
                                        visitorAdapter.notifyDataSetChanged();
                                        visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                if (CommonUtilities.isAdvertisementEnabled) {
                                                    CommonUtilities.isAdvertisementEnabled = false;
                                                    HashMap<String, Object> item = (HashMap<String, Object>) visitorAdapter.getItem(position);
                                                    String visitorId = (String) item.get("visitorId");
                                                    String visitorType = (String) item.get("visitorType");
                                                    String visitorForm = (String) item.get("regFormType");


                                                    Fragment currentFragment = new VisitDetailsDailyFragment();
                                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                                    Bundle args = new Bundle();
                                                    args.putString("ID", visitorId);
                                                    args.putString("caller", "VisitorUpcoming");
                                                    args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                                    currentFragment.setArguments(args);

                                                    fm.beginTransaction().hide(CommonUtilities.screenOf(VisitorUpcomingFragment.this)).add(R.id.frame_container, currentFragment).addToBackStack("VisitorProfileFragment").commit();

                                                } else {
                                                    Log.d("VisitorUpcoming", "flag disable");

                                                }

                                            }
                                        });

                                    } catch (Exception e) {
                                        Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                                    }
                                } else {
                                    // Scroll pages reuse the stored keyword, dates and pageStatus,
                                    // so they continue whatever search or status filter produced
                                    // the first page.
                                    loadVisitorsByStatus(offset, PAGE_SIZE, keyword, dateFrom, dateTo, pageStatus);
                                }

                            }
                        }
                    }
                }
            }
        });
        // The first load starts when the view is created, using the current field values. Because
        // firstLoad is still true, it shows the loading layout.
        loadVisitors(offset, PAGE_SIZE, keyword, dateFrom, dateTo);
        return view;
    }

    /**
     * Zero-pads values below 10: 7 gives "07", while 12 gives "12". Four-digit years pass through
     * unchanged.
     */
    private static String formatTwoDigits(int num) {
        return (num >= 10) ? String.valueOf(num) : "0" + String.valueOf(num);
    }

    /**
     * Last date picked in either picker. Both listeners write these fields, the to-date picker
     * reads them for its start and minimum, and they stay 0 until a date is picked.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String selectedMonthText;

    /**
     * The picker's monthOfYear counts from 0, hence the +1 before looking up the abbreviation. The
     * text is day, month abbreviation, year and a trailing space, the shape toIsoDate parses with
     * "dd MMM yyyy"; SimpleDateFormat.parse(String) leaves the trailing space unread.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);

            firstDateInput.setText(formatTwoDigits(selectedDay) + " " + (selectedMonthText) + " " + formatTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Writes the same text shape to the to-date field. It also overwrites the shared selected
     * date, which the next to-date picker starts from.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            lastDateInput.setText(formatTwoDigits(selectedDay) + " " + (selectedMonthText) + " " + formatTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Only "Search" is handled, and any other action does nothing. The keyword and dates are
     * stored in fields before the request so scroll pages can repeat them, and the inputs are
     * cleared once the load has started.
     */
    public void performAction(String action, View view) {
        if (action.equals("Search")) {

            boolean cancel = false;
            View focusView = null;
            // Reset errors.
            searchMode = true;
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            keyword = searchInput.getText().toString();
            dateFrom = firstDateInput.getText().toString();
            dateTo = lastDateInput.getText().toString();

            if (!TextUtils.isEmpty(dateTo) && TextUtils.isEmpty(dateTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();

            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // Dates are sent as yyyy-MM-dd. An empty field stays empty, and text that
                // toIsoDate cannot parse becomes null.
                if (!dateFrom.equals("")) {
                    dateFrom = toIsoDate(dateFrom);
                }

                if (!dateTo.equals("")) {
                    dateTo = toIsoDate(dateTo);
                }

                // The keyword is sent and stored upper-cased.
                keyword = keyword.toUpperCase();
                // Clearing and notifying before the reload empties the current adapter at once.
                // offset 0 then makes onPostExecute build a fresh adapter, and totalCount 0 lets a
                // "No Record" answer show the empty state.
                visitorList.clear();
                if (visitorAdapter != null) visitorAdapter.notifyDataSetChanged();
                offset = 0;
                totalCount = 0;
                loadVisitors(offset, PAGE_SIZE, keyword, dateFrom, dateTo);
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }

    }

    /**
     * Starts a page request for the default status set and makes that set the status for later
     * scroll pages, replacing any single status chosen in the filter dialog. The parameters shadow
     * the fields of the same names.
     */
    private void loadVisitors(int offset, int limit, String keyword, String dateFrom, String dateTo) {
        pageStatus = statusTypes;
        // Network availability is checked first, then device compatibility. Either failure
        // dismisses the progress dialog, undoes a pending scroll step through cancelPageLoad and
        // shows an error dialog, and no task is started.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new GetVisitors(action, token, statusTypes, keyword, dateFrom, dateTo, offset, limit).execute();

            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad(offset);
                String err = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(offset);
            statusMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), statusMessage, false);
        }
    }

    /**
     * Undoes the offset step of a scroll load that did not run or did not load.
     */
    private void cancelPageLoad(int lastId) {
        // Only a non-zero offset equal to the current one is undone, so a first-page load, or a
        // request made stale by a later reset, leaves offset alone. Example: a scroll moved offset
        // from 20 to 40 and the request failed. lastId 40 equals offset, so offset returns to 20
        // and loadingMore clears, letting the next scroll retry the same page.
        if (lastId != 0 && lastId == offset) {
            offset -= PAGE_SIZE;
            loadingMore = false;
        }
    }

    /**
     * Works like loadVisitors but sends the given status, which is also kept in pageStatus so
     * further scroll pages ask for it too.
     */
    private void loadVisitorsByStatus(int offset, int limit, String keyword, String dateFrom, String dateTo, String status) {
        pageStatus = status;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new GetVisitors(action, token, status, keyword, dateFrom, dateTo, offset, limit).execute();

            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad(offset);
                String err = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(offset);
            statusMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), statusMessage, false);
        }
    }


    /**
     * Fetches one page. The constructor values are final copies, so changes to the fragment's
     * offset or keyword while the task runs do not alter this request. onPostExecute uses the
     * task's own offset, which shadows the fragment's field.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, type, keyword, dateFrom, dateTo;
        private final int limit, offset;
        /**
         * Rows parsed on the background thread are held here and only reach visitorList on the
         * main thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        GetVisitors(String action, String token, String type, String keyword, String dateFrom, String dateTo, int offset, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // iLastId carries the offset and iLimit the page size. sType is either the
            // comma-joined status set or a single status.
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", this.keyword);
            request.put("sSearchFrom", dateFrom);
            request.put("sSearchTo", dateTo);
            request.put("iLimit", limit);
            request.put("iLastId", offset);
            responseMap = webService.invokeProjectService(request);
            // The success entry is read as text and parsed, so only the text true, in any letter
            // case, counts as success.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSucceeded) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // totalCount accumulates across pages. Only a new search, a refresh or a
                    // status-filter choice resets it to 0. The empty-state check in onPostExecute depends on it.
                    totalCount += dataArray.length();
                    // Each row needs all twelve keys, and getString throws JSONException on a
                    // missing one, which ends the loop. Rows already in pageRows are still
                    // appended, while totalCount has already counted the whole array.
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject cField = dataArray.getJSONObject(i);

                        String visitorId = cField.getString("visitorId");
                        String regFormType = cField.getString("regFormType");
                        String visitorType = cField.getString("visitorType");
                        String visitorGender = cField.getString("visitorGender");
                        String visitorName = cField.getString("visitorName");
                        String visitorPhoto = cField.getString("visitorPhoto");
                        String visitType = cField.getString("visitType");
                        String status = cField.getString("status");
                        String visitDate = cField.getString("visitDate");
                        String visitTime = cField.getString("visitTime");
                        String checkIn = cField.getString("checkIn");
                        String checkOut = cField.getString("checkOut");

                        // One map per row; the row-click handlers read visitorId from it to open
                        // the details screen.
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("visitorId", visitorId);
                        map.put("regFormType", regFormType);
                        map.put("visitorType", visitorType);
                        map.put("visitorName", visitorName);
                        map.put("visitorGender", visitorGender);
                        map.put("visitorPhoto", visitorPhoto);
                        map.put("visitType", visitType);
                        map.put("status", status);
                        map.put("visitDate", visitDate);
                        map.put("visitTime", visitTime);
                        map.put("checkIn", checkIn);
                        map.put("checkOut", checkOut);


                        // Rows are collected here and appended in onPostExecute to the same list
                        // the first-page adapter wraps. Later pages therefore become visible
                        // through notifyDataSetChanged alone.
                        pageRows.add(map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorUpcoming", "Fail to catch json data. ");
                }

            } else {
                // Nothing is added on failure. onPostExecute then decides what to show from
                // responseMap's error entry.
                Log.e("VisitorUpcoming", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended before the isAdded check, so they are kept even when the fragment
            // is no longer attached.
            visitorList.addAll(pageRows);

            // onPreExecute shows the progress dialog only when firstLoad was false, so it is
            // dismissed under the same condition.
            if (!firstLoad) {
                progressDialog.dismiss();
            }
            // View updates are skipped when the fragment is detached, but firstLoad is still
            // cleared at the end.
            if (isAdded()) {
                if (requestSucceeded) {
                    // The list area becomes the only visible child of the parent layout, and the
                    // refresh container and list are made visible explicitly.
                    showOnly(showLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    visitorListView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    // Offset 0 means a fresh list after creation or a reset, so a new adapter and
                    // click listener are attached. Other offsets only notify the existing adapter.
                    if (offset == 0) {
                        try {
                            visitorAdapter = new CustomResidenceVisitorAdapter(getActivity(), visitorList, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                            visitorListView.setAdapter(visitorAdapter);
                            visitorListView.setTextFilterEnabled(true);
                            visitorAdapter.notifyDataSetChanged();
                            visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The shared flag is cleared before navigating, so further
                                    // taps are logged and ignored until other code sets it true
                                    // again.
                                    if (CommonUtilities.isAdvertisementEnabled) {
                                        CommonUtilities.isAdvertisementEnabled = false;
                                        HashMap<String, Object> item = (HashMap<String, Object>) visitorAdapter.getItem(position);

                                        String visitorId = (String) item.get("visitorId");
                                        String visitorForm = (String) item.get("regFormType");
                                        String visitorType = (String) item.get("visitorType");

                                        Fragment currentFragment = new VisitDetailsDailyFragment();
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        Bundle args = new Bundle();
                                        args.putString("ID", visitorId);
                                        args.putString("caller", "VisitorUpcoming");
                                        args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                        currentFragment.setArguments(args);

                                        // The details screen is added over this one, which is
                                        // hidden rather than replaced, so back returns to the list
                                        // with its rows.
                                        fm.beginTransaction().hide(CommonUtilities.screenOf(VisitorUpcomingFragment.this)).add(R.id.frame_container, currentFragment).addToBackStack("VisitorProfileFragment").commit();

                                    } else {
                                        Log.d("VisitorUpcoming", "flag disable");

                                    }
                                }
                            });

                        } catch (Exception e) {
                            Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    // A successful page frees the scroll listener to request the next one.
                    loadingMore = false;
                } else {
                    // A "No Record" answer with no rows since the last reset shows the empty
                    // state. With rows already counted, it means the end of the list was reached,
                    // and loadingMore stays set.
                    if (responseMap.get("error").equals("No Record")) {
                        if (totalCount == 0) {
                            showOnly(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            visitorListView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            // In search mode, the no-results text is shown and the pre-register
                            // button is hidden.
                            if (searchMode) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_not_invited_yet));
                            }
                        } else if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other failure gives back a page that did not load, and on the first
                        // load shows the message layout instead of the loading layout.
                        cancelPageLoad(offset);
                        if (firstLoad) {
                            showOnly(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            visitorListView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            messageText.setText(getResources().getString(R.string.lost_connection_to_host));
                        }
                    }
                }
            }

            // Cleared after every finished task, successful or not, so only the very first request
            // uses the loading layout.
            firstLoad = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread from execute(), before doInBackground. The first request
            // shows the in-layout loading view. Later requests show the shared progress dialog,
            // which cannot be cancelled, with its content view set after show() once the dialog
            // window exists.
            if (firstLoad) {
                showOnly(loadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

    }

    /**
     * Hides every child of contactParentLayout and then shows the given view, so only one of the
     * loading, list and message areas stays visible. Callers adjust the refresh container, list
     * and message layout separately afterwards.
     */
    private void showOnly(View showView) {
        int childCount = contactParentLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = contactParentLayout.getChildAt(i);
            child.setVisibility(View.GONE);
        }

        showView.setVisibility(View.VISIBLE);
    }

    /**
     * Converts picker text in the "dd MMM yyyy" pattern, with English month names, to
     * "yyyy-MM-dd". A parse failure is printed and null is returned instead.
     */
    public static String toIsoDate(String date) {
        SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String inActiveDate = null;
        try {

            inActiveDate = format2.format(format1.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inActiveDate;
    }

    /**
     * Shows the no-visitor message only when no rows have been counted since the last reset. The
     * filter buttons call it right after starting a request with totalCount just set to 0, so the
     * message shows until that request's onPostExecute puts the list back.
     */
    public void showEmptyState(){
        if(totalCount==0) {
            showOnly(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            visitorListView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (searchMode) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }
    /**
     * Hides the soft keyboard through the window token of the given view; it is called after a
     * search and after a filter choice.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * n 1 builds the from-date picker and n 2 the to-date picker; any other value returns null. If
     * building fails, a plain picker on the stored date with the same listener is returned
     * instead.
     */
    protected Dialog createDatePicker(int n) {
        switch (n) {
            case 1:
                try {
                    // The from-date picker opens on the current date and has no limits set.
                    final Calendar c = Calendar.getInstance();

                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog fromDateDiag = new DatePickerDialog(getActivity(), fromDateListener, mYear, mMonth, mDay);
                    DatePicker fromDatePickerWidget = fromDateDiag.getDatePicker();
                    Calendar maxDate = Calendar.getInstance();
                    return fromDateDiag;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:
                try {
                    final Calendar c = Calendar.getInstance();
                    // The set() call below fixes the calendar on the stored year, month and day,
                    // keeping the current time of day. That instant becomes the picker's minimum,
                    // so the to-date cannot be earlier than the date picked last.
                    c.add(Calendar.YEAR, selectedYear);
                    c.add(Calendar.MONTH, selectedMonth);
                    c.add(Calendar.DAY_OF_MONTH, selectedDay);
                    c.set(selectedYear, selectedMonth, selectedDay); //start time
                    DatePickerDialog toDateDiag = new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker toDatePickerWidget = toDateDiag.getDatePicker();
                    toDatePickerWidget.setMinDate(c.getTimeInMillis());
                    return toDateDiag;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }

        }
        return null;
    }

    /**
     * Opens a dialog with four status buttons. Each choice restarts the list from offset 0 with
     * that single status, keeping the stored keyword and dates.
     */
    public void showStatusFilterDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View alertDialogView = layoutInflaterAndroid.inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(alertDialogView);
        alertDialogBuilderUserInput.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        final Button chkAll = (Button) alertDialogView.findViewById(R.id.btn_chk_all);
        final Button chkApprove = (Button) alertDialogView.findViewById(R.id.btn_chk_approve);
        final Button chkPending = (Button) alertDialogView.findViewById(R.id.btn_chk_pending);
        final Button chkRejected = (Button) alertDialogView.findViewById(R.id.btn_chk_rejected);

        // The rounded dialog and button backgrounds are applied only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            chkAll.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            chkRejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try {
            // Label and sent status per button: chkAll shows the accept text and sends APPROVED,
            // chkApprove the pending text and PENDING, chkPending the rejected text and
            // UPCOMING_REJECTED, and chkRejected the cancelled text and UPCOMING_CANCELLED. A
            // failing lookup is logged and ends the labelling.
            chkAll.setText(getResources().getString(R.string.txt_status_accept));
            chkApprove.setText(getResources().getString(R.string.txt_status_pending));
            chkPending.setText(getResources().getString(R.string.txt_rejected));
            chkRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("VisitorUpcoming", "" + e.getMessage());

        }

        filterDialog = alertDialogBuilderUserInput.create();

        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();

        // searchMode is turned on as soon as the dialog opens, even if it is then closed without a
        // choice.
        searchMode = true;

        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four handlers differ only in label and status. Each resets offset, rows and
                // totalCount before the request so the answer is treated as a first page, and
                // writes the chosen label into the status field.
                offset = 0;
                visitorList.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_status_accept));
                totalCount = 0;
                loadVisitorsByStatus(offset, PAGE_SIZE, keyword, dateFrom, dateTo, "APPROVED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });
        chkApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitorList.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_status_pending));
                totalCount = 0;
                loadVisitorsByStatus(offset, PAGE_SIZE, keyword, dateFrom, dateTo, "PENDING");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });
        chkPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitorList.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_rejected));
                totalCount = 0;
                loadVisitorsByStatus(offset, PAGE_SIZE, keyword, dateFrom, dateTo, "UPCOMING_REJECTED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });
        chkRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitorList.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_cancelled));
                totalCount = 0;
                loadVisitorsByStatus(offset, PAGE_SIZE, keyword, dateFrom, dateTo, "UPCOMING_CANCELLED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });

        // This also makes the dialog cancelable again despite setCancelable(false) on the builder,
        // so a touch outside or the back key closes it without a choice.
        filterDialog.setCanceledOnTouchOutside(true);
    }

}
