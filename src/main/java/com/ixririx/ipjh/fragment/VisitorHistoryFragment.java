/*
 * Shows a paged, searchable list of past visitor check-ins, fetched from the project web service
 * with the session token. onCreateView wires the views and requests the first page. fetchHistory
 * starts GetNeighbourhoodVisitorsHistoryTask: its background step turns each record into a map,
 * and its main-thread step appends those maps to visitorList and binds or refreshes
 * CustomVisitorHistoryAdapter. Scrolling to the end, pulling to refresh and running a search all
 * call fetchHistory again with an offset, the page size and the current keyword and date range.
 * The fields loadedCount, loadingMore and listOffset are shared by the scroll listener and the
 * task, and they decide when another page is requested.
 */
package com.ixririx.ipjh.fragment;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Manages loading and display of visitor history records.
 * Supports search by keyword or date range, pagination for infinite scroll
 * and identity photo viewing.
 */
public class VisitorHistoryFragment extends Fragment {

    /**
     * Sent as sAction on every request. The task parses rows only when its action equals this
     * value, so changing it also changes which responses become list rows.
     */
    private final String apiAction = "getNeighbourhoodVisitorsHistory";
    /**
     * Session values are read once in onCreate, and the token goes with every request.
     * searchKeyword stays null until the first search, so the initial load passes a null keyword
     * to fetchHistory.
     */
    private String token = "", userId = "", companyId = "", userType = "", searchKeyword, roleCategory = "";
    /**
     * After a search, searchFrom and searchTo hold the range in yyyy-MM-dd form. Scroll paging and
     * pull-to-refresh reuse them, so later pages keep the same range. Both stay null until the
     * first search.
     */
    private String searchFrom, searchTo, fromFragment = "";
    /**
     * The last page array parsed by the task. It is written on the background thread and read in
     * onPostExecute only for logging.
     */
    JSONArray visitorsData;
    /**
     * Running count of rows received across pages. The scroll listener only pages while it is at
     * least the list's item count, and a failed load shows the empty screen only while it is zero.
     * A search resets it to zero.
     */
    int loadedCount = 0;
    Fragment nextFragment = null;
    private Map<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
    /**
     * loadingMore blocks a second page request while one is pending. The scroll listener sets it,
     * and it is cleared when the task finishes or when fetchHistory cannot start one. success
     * holds the boolean from the most recent response.
     */
    Boolean loadingMore = false, success;
    HashMap<String, Object> response;
    /**
     * Replaced by each task before sending, so values from an earlier request never reach a new
     * one.
     */
    RequestParams requestParams = new RequestParams();
    ProgressDialog progressDialog;
    /**
     * The rows behind the list. The adapter holds this same list object, so appending here and
     * calling notifyDataSetChanged shows new pages. It is changed on the main thread by
     * onPostExecute, search and refresh.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();
    private ListView historyList;
    private SessionManager sessionManager;
    private LinearLayout noEventLayout, arrowDownLayout, searchLayout, listingLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Both date listeners write these, so they hold whichever date was picked last. The pickers
     * read them only in the fallback used when building a dialog throws.
     */
    private int pickedYear, pickedMonth, pickedDay;
    /**
     * The start date chosen in the first picker. The end picker uses it as its minimum. A search
     * sets it back to null, so the next end date has no bound.
     */
    private Calendar pickedStartDate;
    private String formattedMonth;
    private TextView noEventText, hostNameView;
    private ImageView arrowUpButton, arrowDownButton;
    private CustomVisitorHistoryAdapter visitorAdapter;
    private EditText searchInput, firstDateInput, lastDateInput;
    private Button searchButton;
    private ImageButton backButton;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rows per page. A page shorter than this leaves the item count off a multiple of it, and that
     * stops further scroll paging.
     */
    final int pageSize = 20;
    /**
     * Offset of the latest page request. A scroll page sets it to the current item count, and a
     * search or refresh sets it back to zero.
     */
    int listOffset = 0;
    /**
     * Set by the first search and not cleared afterwards. From then on, every successful load also
     * hides the keyboard, clears the inputs and collapses the search panel.
     */
    private boolean searching = false;
    private AlertDialog noPhotoDialog;
    /**
     * identityPhotoUrl is overwritten each time a row is bound, so it holds the identity photo of
     * the row bound most recently.
     */
    private String identityPhotoUrl, pendingKeyword = "", pendingSearch = "", sourceFragment = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before the view exists. It builds the progress dialog the task reuses and loads the
        // session details that every request needs.
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The comparison ignores case, so "resident" and "Resident" both map to RESIDENT.
        // Committee, staff, owner and community map to ADMIN. Any other type leaves roleCategory
        // empty.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {

            roleCategory = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {

            roleCategory = "ADMIN";
        }

        //get calling fragment
        Bundle bundle = getArguments();

        // Without arguments, fromFragment and sourceFragment keep their empty defaults. With
        // arguments, both take the same FRAGMENT_FROM value.
        if (bundle != null) {

            fromFragment = bundle.getString("FRAGMENT_FROM");
            sourceFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("VisitorHistoryFragment", "bundle: " + bundle + fromFragment);
        }
    }

    /**
     * Executes a history search using the current search fields when the
     * given label is "Search".
     */
    public void handleSearch(String buttonLabel, View view) {

        // Any label other than "Search" returns without changing anything. The search button
        // always passes "Search".
        if (buttonLabel.equals("Search")) {

            searching = true;

            firstDateInput.setError(null);
            lastDateInput.setError(null);

            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // A start date requires an end date, but an end date on its own passes. For example,
            // an empty start with a filled end sends only searchTo. On failure the end field shows
            // the required error, takes focus, and no request is made.
            if (TextUtils.isEmpty(searchFrom) == false) {

                if (TextUtils.isEmpty(searchTo)) {

                    lastDateInput.setError(getString(R.string.error_field_required));
                    focusView = lastDateInput;
                    cancel = true;
                }
            }

            if (cancel) {

                focusView.requestFocus();
            } else {

                // The panel collapses before the request goes out. onPostExecute collapses it
                // again once results arrive.
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                // Empty fields skip conversion and are sent as empty strings. Filled fields hold
                // the picker's "dd MMM yyyy " text and are turned into yyyy-MM-dd by
                // convertDateFormat.
                if (!searchFrom.equals("")) {

                    searchFrom = convertDateFormat(searchFrom);
                }

                if (!searchTo.equals("")) {

                    searchTo = convertDateFormat(searchTo);
                }

                // The keyword is upper-cased before sending, so "abc 12" is sent as "ABC 12".
                searchKeyword = searchKeyword.toUpperCase();

                // Clearing the rows and both counters makes the results replace the old list. The
                // zero offset makes onPostExecute build a fresh adapter. The literal 20 equals
                // pageSize.
                visitorList.clear();
                listOffset = 0;
                loadedCount = 0;

                fetchHistory(0, 20, searchKeyword, searchFrom, searchTo);

                // The inputs are cleared right after the request is queued. searchKeyword and the
                // dates already hold the values, so later scroll pages still use them. Clearing
                // pickedStartDate removes the end picker's minimum.
                firstDateInput.setText("");
                pickedStartDate = null;
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * iLastId is the row offset the server pages from, and iLimit is the page size. With no
     * network, or an unreachable host, only a message is shown and loadingMore is cleared.
     */
    public void fetchHistory(int iLastId, int iLimit, String searchKeyword, String searchFrom, String searchTo) {

        String message = null;

        // A task starts only when both checks pass. On either failure,
        // CommonUtilities.dismissProgressDialog is called and a message dialog explains the cause.
        // The list is left as it was.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                // execute() returns at once and runs the request off the main thread. So
                // pendingLogout is cleared before any response arrives.
                new GetNeighbourhoodVisitorsHistoryTask(apiAction, token, searchKeyword, searchFrom, searchTo, iLastId, iLimit).execute();
                CommonUtilities.pendingLogout = false;
            } else {

                CommonUtilities.dismissProgressDialog();
                loadingMore = false;
                message = getResources().getString(R.string.lost_connection_to_host);
                //display message
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {

            //no internet connection
            CommonUtilities.dismissProgressDialog();
            loadingMore = false;
            message = getResources().getString(R.string.no_internet_connection);
            //display message
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Each instance handles one request, because an AsyncTask runs only once, so every page builds
     * a new task. The query values are copied into final fields, so a later change to the
     * fragment's search fields cannot alter a request already in flight. pageRows gathers the
     * parsed rows of this page.
     */
    public class GetNeighbourhoodVisitorsHistoryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action, token, keyword, searchFrom, searchTo;
        private final int limit, lastId;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<HashMap<String, Object>>();

        GetNeighbourhoodVisitorsHistoryTask(String action, String token, String keyword, String searchFrom, String searchTo, int lastId, int limit) {

            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... param) {

            // All seven parameters are sent on every call, including the empty or null keyword and
            // dates, under the names the service reads.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);
            // A blocking call, made on the background thread. The result must contain a success
            // entry. Boolean.parseBoolean treats any text other than "true", ignoring case, as
            // false.
            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    if (action == "getNeighbourhoodVisitorsHistory") {

                        visitorsData = new JSONArray(response.get("data").toString());

                        // loadedCount grows by the whole array length before the rows are parsed.
                        // For example, 20 rows already loaded plus a page of 20 gives 40. It is
                        // written here on the background thread and read by the scroll listener on
                        // the main thread.
                        loadedCount = loadedCount + visitorsData.length();

                        for (int i = 0; i < visitorsData.length(); i++) {

                            JSONObject visitorObject = visitorsData.getJSONObject(i);

                            // Each element nests VISITOR and RESIDENT as JSON text, which is read
                            // with getString and parsed again. A missing key throws JSONException,
                            // which ends the loop but keeps the rows already collected.
                            String visitorJson = visitorObject.getString("VISITOR");
                            String residentJson = visitorObject.getString("RESIDENT");

                            JSONObject jsonVisitorObject = new JSONObject(visitorJson);
                            String visitorId = jsonVisitorObject.getString("id");
                            String visitorName = jsonVisitorObject.getString("name");
                            String visitorGender = jsonVisitorObject.getString("gender");
                            String visitorPhoto = jsonVisitorObject.getString("photo");
                            String visitorIdType = jsonVisitorObject.getString("identityType");
                            String visitorIdNo = jsonVisitorObject.getString("identityNo");
                            String vehicleType = jsonVisitorObject.getString("vehicleType");
                            String vehicleNo = jsonVisitorObject.getString("vehicleNo");
                            String visitorDate = jsonVisitorObject.getString("checkIn");
                            String checkOut = jsonVisitorObject.getString("checkOut");
                            String stayDuration = jsonVisitorObject.getString("stayDuration");
                            String visitorPass = jsonVisitorObject.getString("visitorPass");
                            String visitorStatus = jsonVisitorObject.getString("status");
                            String identityPhoto = jsonVisitorObject.getString("identityPhoto");

                            JSONObject jsonResidentObject = new JSONObject(residentJson);
                            String residentName = jsonResidentObject.getString("name");
                            String residentUnit = jsonResidentObject.getString("unit");

                            // getView and the row click read these keys. The record id is stored
                            // under visitorIdNo, which the click handler passes on as ID. The
                            // identity number is stored under visitorIdentityNo.
                            HashMap<String, Object> record = new HashMap<String, Object>();
                            record.put("visitorIdNo", visitorId);
                            record.put("visitorName", visitorName);
                            record.put("visitorGender", visitorGender);
                            record.put("visitorIdentityType", visitorIdType);
                            record.put("visitorIdentityNo", visitorIdNo);
                            record.put("visitorVehicleType", vehicleType);
                            record.put("visitorVehicleNo", vehicleNo);
                            record.put("visitorCheckIn", visitorDate);
                            record.put("visitorCheckOut", checkOut);
                            record.put("visitorStayDuration", stayDuration);
                            record.put("visitorPass", visitorPass);
                            record.put("visitorStatus", visitorStatus);
                            record.put("identityPhoto", identityPhoto);
                            record.put("photo", visitorPhoto);
                            record.put("residentName", residentName);
                            record.put("residentUnit", residentUnit);
                            // Rows are collected on the background thread and moved into the list
                            // the adapter reads on the main thread in onPostExecute.
                            pageRows.add(record);
                        }
                    }
                } catch (JSONException e) {

                    // A parse error is only logged. success stays true, so onPostExecute still
                    // treats the load as successful and shows whatever rows were collected.
                    e.printStackTrace();
                    Log.d("VisitorHistoryFragment", "Fail to catch json data. ");
                }
            } else {

                // When the success flag is false, no rows are added and onPostExecute takes its
                // failure branch.
                Log.e("VisitorHistoryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Rows are appended before the isAdded check, so they reach visitorList even if the
            // fragment has detached while the request ran.
            progressDialog.dismiss();
            visitorList.addAll(pageRows);
            // Views are touched only while the fragment is attached, because getView, getActivity
            // and the layouts are not usable after detaching.
            if (isAdded()) {
                if (success) {

                    refreshLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);
                    if (searching) {
                        hideKeyboard(getView());
                        searchInput.getText().clear();
                        lastDateInput.getText().clear();
                        searchLayout.setVisibility(View.GONE);
                        arrowDownLayout.setVisibility(View.VISIBLE);
                    }
                    // Offset zero means a first load, a refresh or a new search. In that case a
                    // new adapter is created over visitorList and the row click listener is set.
                    // Later pages only notify the existing adapter, which already holds the same
                    // list.
                    if (lastId == 0) {
                        Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(visitorsData.length()));
                        Log.d("VisitorHistoryFragment", "onPostExecute:1 " + visitorList);
                        try {
                            if (getActivity() != null) {
                                // Without an activity, no adapter is built. Any exception while
                                // binding is logged, and the list keeps its previous adapter.
                                visitorAdapter = new CustomVisitorHistoryAdapter(getActivity(), visitorList,
                                        R.layout.fragment_view_visitors_history_item,
                                        new String[]{}, new int[]{});
                                historyList.setAdapter(visitorAdapter);
                                historyList.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();
                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The profile fragment is added over this one in
                                        // frame_container, and this fragment is hidden rather than
                                        // replaced. Popping the back stack entry therefore shows
                                        // this fragment again with its list still loaded.
                                        HashMap<String, Object> oh = (HashMap<String, Object>) visitorAdapter.getItem(position);
                                        String id_num = (String) oh.get("visitorIdNo");
                                        nextFragment = new VisitorProfileFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", id_num);
                                        bundle.putString("caller", "VisitorHistoryFragment");
                                        nextFragment.setArguments(bundle);
                                        fragmentManager.beginTransaction().
                                                add(R.id.frame_container, nextFragment).
                                                hide(VisitorHistoryFragment.this).
                                                addToBackStack("VisitorHistoryFragment").
                                                commit();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("VisitorHistoryFragment", "onPostExecute:  Error:" + e.getMessage());
                        }
                    } else {

                        // visitorAdapter exists here because a page with a non-zero offset is
                        // requested only after the offset-zero load has bound the list.
                        visitorAdapter.notifyDataSetChanged();
                    }

                    loadingMore = false;
                } else {

                    Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(loadedCount));
                    // An empty-state screen is shown only when nothing has ever loaded. A failed
                    // later page keeps the rows already displayed. loadingMore is reset on
                    // this path.
                    loadingMore = false;
                    if (loadedCount == 0) {

                        refreshLayout.setVisibility(View.GONE);
                        noEventLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog cannot be cancelled, and its transparent window leaves only the custom
            // layout visible. setContentView comes after show() because ProgressDialog installs
            // its own layout when first shown, which would replace a layout set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Values 0 to 9 get a leading zero, so 7 becomes "07". Values of ten or more are returned
     * unchanged, so 12 stays "12" and a four-digit year passes through as is.
     */
    private static String padTwoDigits(int value) {

        if (value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }
    }

    /**
     * Requests the page at listOffset, which is 0 when the view is first created, using the
     * current search fields. It also makes the back button pop the top back stack entry and return
     * to the fragment below.
     */
    private void loadInitialHistory() {

        fetchHistory(listOffset, pageSize, searchKeyword, searchFrom, searchTo);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Parses day, abbreviated month and year with the pattern "dd MMM yyyy", using month names in
     * the default locale, and rewrites the date as yyyy-MM-dd. Parsing stops once the pattern is
     * matched, so the trailing space the date listeners append is ignored. Text that does not
     * match from its first character is logged, and the method returns null.
     */
    public static String convertDateFormat(String OurDate) {

        String OutputFormat = "yyyy-MM-dd";
        String OurDatePattern = "dd MMM yyyy";
        String OurInputDate = OurDate;

        SimpleDateFormat sdf1 = new SimpleDateFormat(OurDatePattern);
        SimpleDateFormat sdf2 = new SimpleDateFormat(OutputFormat);

        String mConvertedDate = null;

        try {

            Date convertedDate = sdf1.parse(OurInputDate);

            mConvertedDate = sdf2.format(convertedDate);
        } catch (ParseException e) {

            e.printStackTrace();
        }

        return mConvertedDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The first page is requested before every view is looked up. This works because the
        // task's result arrives later on the main thread, after this method has returned the view.
        View rootView = inflater.inflate(R.layout.fragment_view_visitor_history, container, false);

        noEventLayout = rootView.findViewById(R.id.vh_ll_no_event);
        arrowDownLayout = rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = rootView.findViewById(R.id.vh_ll_search);
        listingLayout = rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = rootView.findViewById(R.id.vh_edt_input_search);
        refreshLayout = rootView.findViewById(R.id.vh_srl_refresh);
        noEventText = rootView.findViewById(R.id.vh_tv_no_event);
        historyList = rootView.findViewById(R.id.lv_history);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        hostNameView = rootView.findViewById(R.id.tv_host_name);

        loadInitialHistory();
        hostNameView.setText(getResources().getString(R.string.txt_history_description));

        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
        firstDateInput = rootView.findViewById(R.id.vh_edt_first_date);
        // Each tap builds a new dialog. Argument 1 selects the start-date picker and 2 the
        // end-date picker in createDatePicker.
        firstDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog datePicker = createDatePicker(1);
                datePicker.show();
            }
        });

        lastDateInput = rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog datePicker = createDatePicker(2);
                datePicker.show();
            }
        });

        arrowDownButton = rootView.findViewById(R.id.vh_in_arrow_down);
        // The down arrow opens the search panel and hides the arrow row. The up arrow does the
        // reverse, so only one of the two is visible at a time.
        arrowDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });

        arrowUpButton = rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        searchButton = rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any exception from the search or from hiding the keyboard is caught and reported
                // with a short toast, so bad input does not end the screen.
                try {
                    handleSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {

                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorHistoryFragment", "Error :" + e);
                }
            }
        });

        listingLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the listing area hides the keyboard only if the touched view has focus.
                // Returning false lets the touch continue to the list.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The first check needs the rows counted by the task to cover every list item, and
                // the second needs the list to be longer than one screen. Example: with 20 rows, 8
                // visible and the list scrolled to the bottom, 12 + 8 == 20. Since 20 % 20 == 0
                // and nothing is pending, the rows from offset 20 are requested.
                if ((loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount)) {

                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {

                        // onScroll fires many times while the list sits at the bottom, so
                        // loadingMore stops repeat requests. If the next page brings 13 rows, the
                        // count becomes 33. That is not a multiple of 20, so no further page is
                        // requested.
                        if (totalItemCount % pageSize == 0 && loadingMore == false) {

                            loadingMore = true;
                            // The offset is set to the rows already shown, so successive pages ask
                            // for 20, 40, 60 and so on. The search keyword is passed here, so later
                            // pages are filtered like the first page.
                            fetchHistory(listOffset = totalItemCount, pageSize, searchKeyword, searchFrom, searchTo);
                        }
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Clears the rows and the offset, then reloads page one with the current search
                // values. The network checks run here before clearing, so an offline refresh
                // leaves the list untouched and only shows a message.
                String message;

                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        refreshLayout.setRefreshing(true);

                        visitorList.clear();
                        listOffset = 0;

                        fetchHistory(listOffset, pageSize, searchKeyword, searchFrom, searchTo);

                        CommonUtilities.pendingLogout = false;
                    } else {

                        CommonUtilities.dismissProgressDialog();
                        message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {

                    CommonUtilities.dismissProgressDialog();
                    message = getResources().getString(R.string.no_internet_connection);

                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // The swipe spinner is switched off as soon as the request starts. Loading
                // progress is then shown by the task's progress dialog.
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    public void hideKeyboard(View view) {

        // Uses the given view's window token. getActivity must not be null, so this is called only
        // while the fragment is attached.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Caller 1 gives the start-date dialog, opened at today. Caller 2 gives the end-date dialog,
     * opened at the start date (or today) with that start date as its minimum. Any other value
     * returns null. If building a dialog throws, a plain dialog at the last picked date is
     * returned, with no minimum.
     */
    protected Dialog createDatePicker(int caller) {

        Dialog dialog;

        switch (caller) {

            case 1:

                try {

                    // The start picker always opens at today, whatever date was picked earlier.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    dialog = new DatePickerDialog(getActivity(),
                            firstDateListener, year, month, day);
                    DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();

                    calendar = Calendar.getInstance();

                    return dialog;
                } catch (Exception e) {

                    // Fallback: the last picked fields start at zero until a date has been chosen.
                    return new DatePickerDialog(getActivity(),
                            firstDateListener, pickedYear, pickedMonth, pickedDay);
                }

            case 2:

                try {

                    // The start date is kept apart from the fields both listeners share. The
                    // minimum date equals it, which keeps the end date from falling before the
                    // start date. If no start date has been chosen, the picker opens at today with
                    // no minimum.
                    Calendar pickedFromDate = pickedStartDate != null ? pickedStartDate : Calendar.getInstance();
                    dialog = new DatePickerDialog(getActivity(), lastDateListener,
                            pickedFromDate.get(Calendar.YEAR), pickedFromDate.get(Calendar.MONTH), pickedFromDate.get(Calendar.DAY_OF_MONTH));

                    DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
                    if (pickedStartDate != null) {
                        datePicker.setMinDate(pickedStartDate.getTimeInMillis());
                    }
                    return dialog;
                } catch (Exception e) {

                    return new DatePickerDialog(getActivity(),
                            lastDateListener, pickedYear, pickedMonth, pickedDay);
                }

            default:

                return null;
        }
    }

    /**
     * Stores the chosen date in the shared fields and in pickedStartDate, then writes "dd MMM yyyy
     * " into the start field. DatePicker months are zero-based, with January as 0, so one is added
     * before CommonString.toMonthAbbr.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            // Calendar.getInstance keeps the current time of day. The end picker's minimum is
            // therefore that moment on the chosen day.
            pickedStartDate = Calendar.getInstance();
            pickedStartDate.set(year, monthOfYear, dayOfMonth);
            formattedMonth = CommonString.toMonthAbbr(pickedMonth + 1);
            firstDateInput.setText(padTwoDigits(pickedDay) + " " + formattedMonth + " " + padTwoDigits(pickedYear) + " ");
        }
    };

    /**
     * Writes the end field in the same form as the start field, including the trailing space that
     * convertDateFormat ignores. It does not change pickedStartDate.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // The end listener overwrites the shared picked fields. The end picker reads the
            // start date from its own field, so it stays bounded by the start date.
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            formattedMonth = CommonString.toMonthAbbr(pickedMonth + 1);
            lastDateInput.setText(padTwoDigits(pickedDay) + " " + formattedMonth + " " + padTwoDigits(pickedYear) + " ");
        }
    };

    @Override
    public void onDestroy() {

        // Only logs. Views, the adapter and any pending task are not touched here.
        super.onDestroy();
        Log.d("VisitorHistoryFragment", "DESTROY");
    }

    /**
     * Extends SimpleAdapter for its list storage and getItem, but builds every row itself in
     * getView, so the empty from and to arrays map nothing. The data it holds is the fragment's
     * visitorList, so it sees every row the task appends. progressBars keeps one photo progress
     * bar per position.
     */
    public class CustomVisitorHistoryAdapter extends SimpleAdapter {

        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        public LayoutInflater inflater = null;
        private ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();
        private Context context;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * Stored in each row view's tag, so a recycled row skips the findViewById lookups. It also
         * keeps an image loader and display options created once per inflated row.
         */
        private class ViewHolder {

            TextView nameView;
            TextView idView;
            TextView carPlateView;
            TextView checkInView;
            TextView checkOutView;
            TextView passView;
            TextView durationView;

            LinearLayout securityLayout;
            ImageView photoView;
            ImageView bannedIcon;
            ProgressBar photoProgressBar;
            ImageLoader imageLoader;
            DisplayImageOptions displayOptions;
        }

        /**
         * data must be an ArrayList of HashMap, or the cast throws. The fragment passes
         * visitorList, which meets this.
         */
        public CustomVisitorHistoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);

            this.context = context;
            this.visitorList = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                ViewHolder viewHolder = null;

                // A recycled row reuses the holder from its tag. The progress bar is appended only
                // when the list's size equals this position, which keeps indexes aligned.
                if (convertView != null) {

                    viewHolder = (ViewHolder) convertView.getTag();
                    if (progressBars.size() < visitorList.size()) {

                        if (progressBars.size() == position) {

                            progressBars.add(position, viewHolder.photoProgressBar);
                        }
                    }
                }

                if (convertView == null) {

                    // A new row is inflated from the item layout, its views are looked up once,
                    // and its holder is attached with setTag for later reuse.
                    convertView = inflater.inflate(R.layout.fragment_view_visitors_history_item, null);
                    viewHolder = new ViewHolder();

                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.vh_tv_name);
                    viewHolder.idView = (TextView) convertView.findViewById(R.id.vh_tv_id);
                    viewHolder.carPlateView = (TextView) convertView.findViewById(R.id.vh_tv_car_plate_no);
                    viewHolder.checkInView = (TextView) convertView.findViewById(R.id.vh_tv_check_in);
                    viewHolder.checkOutView = (TextView) convertView.findViewById(R.id.vh_tv_check_out);
                    viewHolder.photoView = (ImageView) convertView.findViewById(R.id.vh_iv_photo);
                    viewHolder.photoProgressBar = (ProgressBar) convertView.findViewById(R.id.vh_pb_photo);
                    viewHolder.passView = (TextView) convertView.findViewById(R.id.tvPass);
                    viewHolder.durationView = (TextView) convertView.findViewById(R.id.tv_check_in_duration);
                    viewHolder.securityLayout = (LinearLayout) convertView.findViewById(R.id.ll_security_checkout);
                    viewHolder.bannedIcon = (ImageView) convertView.findViewById(R.id.img_profile_ban);
                    viewHolder.imageLoader = ImageLoader.getInstance();

                    // The options cache in memory and on disk and apply EXIF orientation, so a
                    // photo already loaded can be served from cache when a row scrolls back into
                    // view.
                    viewHolder.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
                    convertView.setTag(viewHolder);

                    if (progressBars.size() < visitorList.size()) {

                        if (progressBars.size() == position) {

                            progressBars.add(position, viewHolder.photoProgressBar);
                        }
                    }
                }

                final ViewHolder holder = viewHolder;
                viewHolder.securityLayout.setVisibility(View.VISIBLE);
                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
                String identityNo = (String) data.get("visitorIdentityNo");
                String visitorName = (String) data.get("visitorName");
                final String gender = (String) data.get("visitorGender");
                final String photo = (String) data.get("photo");
                String vehicleNo = (String) data.get("visitorVehicleNo");
                String checkIn = (String) data.get("visitorCheckIn");
                String checkOut = (String) data.get("visitorCheckOut");
                String stayDuration = (String) data.get("visitorStayDuration");
                String visitorPass = (String) data.get("visitorPass");
                String visitorStatus = (String) data.get("visitorStatus");
                final String residentUnit = (String) data.get("residentUnit");
                String residentName = (String) data.get("residentName");
                final String identityPhoto = (String) data.get("identityPhoto");

                Log.d("VisitorHistoryFragment", "photo: " + photo);

                // The photo tag and bar follow the position this row shows now.
                holder.photoView.setTag(position);
                while (progressBars.size() <= position) progressBars.add(null);
                // The padding loop above makes the index exist before set. For example, with 3
                // entries and position 5 it adds three nulls, leaving 6 entries.
                progressBars.set(position, holder.photoProgressBar);

                // A photo URL is loaded unless it is empty or the text "null". Otherwise the
                // default picture for the gender is shown directly, with no loader call.
                if (TextUtils.isEmpty(photo) == false &&
                        photo.equalsIgnoreCase("null") == false) {

                    // The loader callbacks swap between photo and bar. While loading, the photo is
                    // hidden and the bar shown. On completion the photo shows. On failure or
                    // cancel, the gender default is shown.
                    holder.imageLoader.displayImage(photo, holder.photoView, holder.displayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            holder.photoView.setVisibility(View.GONE);
                            holder.photoProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgressBar.setVisibility(View.GONE);
                            // "M" gives the male default and "F" the female one, ignoring case.
                            // Any other gender value falls back to the male default.
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            } else {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            } else {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }
                    });
                } else {

                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoProgressBar.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // Status B or PB shows the ban icon, and any other status hides it. Both branches
                // set visibility because a recycled row may still show the icon from another
                // visitor.
                if (visitorStatus.equalsIgnoreCase("B") || visitorStatus.equalsIgnoreCase("PB")) {

                    holder.bannedIcon.setVisibility(View.VISIBLE);
                } else {

                    holder.bannedIcon.setVisibility(View.GONE);
                }
                holder.nameView.setText(visitorName);
                holder.idView.setText(identityNo);
                Log.d("VisitorHistoryFragment", "getView3: " + visitorStatus);

                // The click listener below uses its own final copy of identityPhoto, so every row
                // opens its own photo whatever this field holds.
                identityPhotoUrl = identityPhoto;

                holder.photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {

                            // An empty identity photo, or the text "null", opens the no-photo
                            // dialog. Otherwise ShowImageByUrlActivity opens with url and from
                            // extras, and overridePendingTransition(0, 0) turns off the transition
                            // animation.
                            if (identityPhoto.equalsIgnoreCase("") || identityPhoto.equals("null") || identityPhoto == null) {

                                showNoPhotoDialog();
                            } else {

                                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                intent.putExtra("url", identityPhoto);
                                intent.putExtra("from", "vstChckIn");
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        } catch (Exception e) {

                            Log.e("VisitorHistoryFragment", "Error : " + e.getMessage());
                        }
                    }
                });

                // Only an empty stay duration is replaced with a dash. Any other text, including
                // "null", is shown as received. The pass field below follows the same rule.
                if (stayDuration.equalsIgnoreCase("") || stayDuration.equalsIgnoreCase(null)) {

                    holder.durationView.setText("-");
                } else {

                    holder.durationView.setText(stayDuration);
                    Log.d("VisitorHistoryFragment", "getView1: " + stayDuration);
                }

                if (visitorPass.equalsIgnoreCase("") || visitorPass.equalsIgnoreCase(null)) {

                    holder.passView.setText("-");
                } else {

                    holder.passView.setText(visitorPass);
                    Log.d("VisitorHistoryFragment", "getView2: " + visitorPass);
                }

                // An empty identity number or the text "null" shows a dash. This overwrites the
                // identity number set a few lines earlier. Plate and check-out use the same check.
                if (identityNo.equals("null") || identityNo.equals("") || identityNo.equals(null)) {

                    holder.idView.setText("-");
                } else {

                    holder.idView.setText(identityNo);
                }

                if (vehicleNo.equals("null") || vehicleNo.equals("") || vehicleNo.equals(null)) {

                    holder.carPlateView.setText("-");
                } else {

                    holder.carPlateView.setText(vehicleNo);
                }

                // Check-in is shown exactly as the service sent it, with no placeholder for empty
                // values.
                holder.checkInView.setText(checkIn);

                if (checkOut.equals("null") || checkOut.equals("") || checkOut.equals(null)) {

                    holder.checkOutView.setText("-");
                } else {

                    holder.checkOutView.setText(checkOut);
                }

                if (visitorStatus.equalsIgnoreCase("B") || visitorStatus.equalsIgnoreCase("PB")) {

                    holder.bannedIcon.setVisibility(View.VISIBLE);
                } else {

                    holder.bannedIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {

                // Any exception while binding is logged, and the row is returned as far as it was
                // filled. So one malformed record does not stop the rest of the list from drawing.
                Log.e("VisitorHistoryFragment", "Error: " + e.getMessage());
            }

            return convertView;
        }
    }

    public void showNoPhotoDialog() {

        // Builds an alert from the dialog_common layout. Because it is not cancellable, only the
        // OK button closes it.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View myView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(myView);
        alert.setCancelable(false);

        final LinearLayout rootLayout = myView.findViewById(R.id.layout_root);
        final Button okButton = myView.findViewById(R.id.btn_ok);
        final TextView message = myView.findViewById(R.id.tv_msg);
        final ImageView imageLogo = myView.findViewById(R.id.img_icon);

        // The drawable backgrounds for the root layout and button are applied only on Lollipop and
        // later. Earlier versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            imageLogo.setImageResource(R.drawable.icon_alert);
            message.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {

            Log.e("VisitorHistoryFragment", "" + e.getMessage());
        }

        // The transparent window leaves only the layout's background visible. The dialog is kept
        // in a field so the OK listener, attached after show, can dismiss it.
        noPhotoDialog = alert.create();
        noPhotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        noPhotoDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                noPhotoDialog.dismiss();
            }
        });
    }
}
