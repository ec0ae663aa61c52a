/*
 * Shows a paged list of visitors of type CHECKED_IN for the logged-in user, with a keyword and
 * date-range filter, pull-to-refresh, load-more on scroll and a tap that opens a visitor's
 * details. Every load goes through fetchVisitors, which starts a GetVisitors task; the task posts
 * the request in the background, turns the returned JSON array into row maps, and on the UI thread
 * appends them to visitorList, the list the adapter is bound to. pageOffset, visitorCount,
 * isLoadingMore and isFirstLoad are shared by the scroll listener, refresh, search and the task,
 * and decide which page is requested and which layout is shown. The two date pickers share one set
 * of year, month and day fields and fill the text fields that performSearch reads.
 */
package com.ixririx.ipjh.fragment.Residence;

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
import com.ixririx.ipjh.adapter.CustomResidenceVisitorAdapter;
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
 * Detail and invitation screens are added to R.id.frame_container of the host activity while this
 * screen is hidden rather than removed, so its list and scroll position are still there when the
 * user goes back.
 */
public class VisitorCheckedInFragment extends Fragment{
    CustomResidenceVisitorAdapter visitorAdapter;

    /**
     * Sent as sAction in every request, next to visitorStatusType sent as sType.
     */
    private final String actionName = "getVisitors3";
    private SessionManager sessionManager;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    private String keyword = "", fromDate = "", toDate = "";
    private String visitorStatusType = "CHECKED_IN";
    private String fragmentFromRoot = "";

    /**
     * Set when a scroll load starts; cleared by a successful response or by cancelPageLoad.
     */
    Boolean isLoadingMore = Boolean.FALSE;
    private RelativeLayout loadingLayout;
    private LinearLayout messageLayout, searchLayout;
    private LinearLayout contactParentLayout, contentLayout;
    private TextView messageText;
    ListView listView;
    String errorMessage;
    boolean isSuccess;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout eventListingLayout;
    private LinearLayout arrowDownLayout;
    ImageView arrowDownImage;
    ImageView arrowUpImage;
    ProgressDialog progressDialog;
    private EditText searchEditText, firstDateEdit, lastDateEdit;
    private Button searchButton, preRegisterButton;
    /**
     * Replaced with a fresh instance in each doInBackground, so parameters of an earlier request
     * never carry over.
     */
    RequestParams request = new RequestParams();
    JSONArray dataArray;
    int visitorCount;
    /**
     * The same list object is given to the adapter, so it is cleared and appended in place, never
     * reassigned, or the adapter would keep showing the old rows.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();
    /**
     * Written on the background thread in doInBackground and read back in onPostExecute, which
     * runs after it.
     */
    HashMap<String, Object> response;
    final int pageSize = 20;
    /**
     * Sent as iLastId; grows by pageSize per scroll load (0, 20, 40, ...) and is reset to 0 by
     * refresh and search.
     */
    int pageOffset = 0;
    /**
     * Chooses the in-layout spinner for the very first load and the modal progress dialog for
     * every later one.
     */
    boolean isFirstLoad = true;
    /**
     * Only the most recently started task may touch the list; older tasks that finish later return
     * early in onPostExecute.
     */
    private GetVisitors currentTask;

    private boolean isSearching = false;
    private String monthText;

    ImageLoader settings = ImageLoader.getInstance();

    String[] accessFlags = {"Y", "Y", "Y"};


    /**
     * Pads single-digit values with a leading zero: 7 gives "07", 12 gives "12", and a year such
     * as 2024 stays "2024".
     */
    private static String twoDigits(int i) {
        if (i >= 10) {
            return String.valueOf(i);
        } else {
            return "0" + String.valueOf(i);
        }
    }

    /**
     * lastId carries the page offset. When the network is down or the device check fails, no task
     * is started; a pending scroll step is rolled back through cancelPageLoad and a message dialog
     * is shown instead.
     */
    private void fetchVisitors(int lastId, int size, String keyword, String fromDate, String toDate) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                currentTask = new GetVisitors(actionName, token, visitorStatusType,
                        keyword, fromDate, toDate, lastId, size);
                currentTask.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad(lastId);
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(lastId);
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Undoes the offset step of a scroll load that did not run or did not load.
     */
    private void cancelPageLoad(int lastId) {
        // Offset 0 is a first page, refresh or search and has nothing to roll back; the equality
        // check rolls back only the latest step. Example: a scroll load for offset 40 fails,
        // pageOffset returns to 20, and the next bottom scroll asks for 40 again.
        if (lastId != 0 && lastId == pageOffset) {
            pageOffset -= pageSize;
            isLoadingMore = Boolean.FALSE;
        }
    }


    /**
     * Each task keeps its own copy of the query values, so a later search changing the fragment's
     * fields does not alter a request already running.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String fromDate;
        private final String toDate;
        private final int lastId;
        private final int limit;
        private final ArrayList<HashMap<String, Object>> loadedVisitors = new ArrayList<>();

        GetVisitors(String action, String token, String type,
                    String keyword, String fromDate, String toDate, int lastId, int size) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.limit = size;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFirstLoad) {
                showOnlyChild(loadingLayout);
            } else {
                // The dialog is modal and non-cancelable so the list cannot be scrolled or tapped
                // while a later page, refresh or search is loading.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                // Set after show() because the progress dialog builds its default layout on first
                // show, which would replace a content view set earlier.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", fromDate);
            request.put("sSearchTo", toDate);
            request.put("iLimit", limit);
            request.put("iLastId", lastId);

            response = webService.invokeProjectService(request);

            // Only the text "true" (any case) counts as success; any other value makes the task
            // take the failure path in onPostExecute.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    // The data value is converted to text and parsed again as a JSON array of
                    // visitor objects.
                    dataArray = new JSONArray(response.get("data").toString());
                    // Normal visitor
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject json_data = dataArray.getJSONObject(i);

                        // getString throws JSONException when a key is missing, which ends the
                        // loop; rows parsed before that stay in loadedVisitors and are still
                        // shown.
                        String visitorId = json_data.getString("visitorId");
                        String regFormType = json_data.getString("regFormType");
                        String visitorType = json_data.getString("visitorType");
                        String visitorGender = json_data.getString("visitorGender");
                        String visitorName = json_data.getString("visitorName");
                        String visitorPhoto = json_data.getString("visitorPhoto");
                        String visitType = json_data.getString("visitType");
                        String status = json_data.getString("status");
                        String visitDate = json_data.getString("visitDate");
                        String visitTime = json_data.getString("visitTime");
                        String checkIn = json_data.getString("checkIn");
                        String checkOut = json_data.getString("checkOut");

                        // These keys are what the adapter and the item click listener read back
                        // from each row.
                        HashMap<String, Object> visitorHashMap = new HashMap<>();
                        visitorHashMap.put("visitorId", visitorId);
                        visitorHashMap.put("regFormType", regFormType);
                        visitorHashMap.put("visitorType", visitorType);
                        visitorHashMap.put("visitorName", visitorName);
                        visitorHashMap.put("visitorGender", visitorGender);
                        visitorHashMap.put("visitorPhoto", visitorPhoto);
                        visitorHashMap.put("visitType", visitType);
                        visitorHashMap.put("status", status);
                        visitorHashMap.put("visitDate", visitDate);
                        visitorHashMap.put("visitTime", visitTime);
                        visitorHashMap.put("checkIn", checkIn);
                        visitorHashMap.put("checkOut", checkOut);

                        loadedVisitors.add(visitorHashMap);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorCheckedIn", "Fail to catch json data. ");
                }

            } else {
                Log.e("VisitorCheckedIn", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            if (this != currentTask) {
                return;
            }

            // On a failed response loadedVisitors is empty, so the list and visitorCount stay
            // unchanged.
            visitorList.addAll(loadedVisitors);
            // visitorCount accumulates across pages and is what the scroll listener
            // compares against the row count. Only a refresh or performSearch resets it to 0.
            visitorCount += loadedVisitors.size();

            if (isFirstLoad) {
            } else {
                // Matches onPreExecute, which shows the dialog only when this is not the first
                // load.
                progressDialog.dismiss();
            }

            // When the fragment is detached its views must not be touched; isFirstLoad then also
            // stays true, so the next load uses the spinner layout again.
            if (isAdded()) {
                if (isSuccess) {
                    showOnlyChild(contentLayout);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    // Offset 0 means first page, refresh or search, so a new adapter and click
                    // listener are bound to visitorList; later pages only notify the existing
                    // adapter of the rows appended above.
                    if (lastId == 0) {
                        try {
                            // set adapter using list view
                            if (getActivity() != null) {
                                visitorAdapter = new CustomResidenceVisitorAdapter(getActivity(),
                                        visitorList, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                listView.setAdapter(visitorAdapter);
                                listView.setTextFilterEnabled(true);

                                visitorAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The shared flag works as a one-shot guard: it is cleared
                                        // before navigating, so further taps only log until
                                        // something sets it back to true.
                                        if (CommonUtilities.isAdvertisementEnabled) {
                                            CommonUtilities.isAdvertisementEnabled = false;

                                            // Reads the row map built in doInBackground;
                                            // regFormType and visitorType are read here, but only
                                            // the visitor id goes into the bundle.
                                            HashMap item = (HashMap) visitorAdapter.getItem(position);
                                            String visitorId = (String) item.get("visitorId");
                                            String regFormType = (String) item.get("regFormType");
                                            String visitorType = (String) item.get("visitorType");

                                            Fragment fragment = new VisitDetailsDailyFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", visitorId);
                                            bundle.putString("caller", "VisitorCheckedIn");
                                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                            fragment.setArguments(bundle);
                                            // The details screen gets a back-stack entry, so
                                            // pressing back removes it and shows this screen
                                            // again.
                                            fragmentManager.beginTransaction().hide(CommonUtilities.screenOf(VisitorCheckedInFragment.this))
                                                    .add(R.id.frame_container, fragment).addToBackStack("VisitorCheckedInFragment").commit();
                                        } else {
                                            Log.d("VisitorCheckedIn", "flag disable");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("VisitorCheckedIn", "Error :" + e.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    isLoadingMore = Boolean.FALSE;


                } else {

                    // The "No Record" error is handled here. Any other failure gives back a page
                    // that did not load, and on the first load shows the message layout.
                    if (response.get("error").equals("No Record")) {

                        // No rows at all, from this or earlier pages: replace the list with the
                        // message layout; a search shows the empty-search text and hides the
                        // invite button.
                        if(visitorCount == 0) {
                            showOnlyChild(messageLayout);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            if (isSearching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_not_invited_yet));
                            }
                        } else {
                            // Shown when a later page comes back empty; every call here passes
                            // pageSize as the limit, so the toast is skipped only for a one-row
                            // request.
                            if(limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // On a later load the list is kept as it is and only the page step is
                        // rolled back; the error message layout appears only on the first load.
                        cancelPageLoad(lastId);
                        if (isFirstLoad) {
                            showOnlyChild(messageLayout);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            messageText.setText(getResources().getString(R.string.lost_connection_to_host));
                        }
                    }
                }

                // From here on, loads use the progress dialog instead of the in-layout spinner.
                isFirstLoad = false;
            }
        }
    }

    /**
     * Hides every child of contactParentLayout and then shows the given view, so it is meant for a
     * direct child; a deeper view would stay hidden with its parent.
     */
    private void showOnlyChild (View view) {
        for (int i = 0; i < contactParentLayout.getChildCount(); i++) {
            View child = contactParentLayout.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }
// ===============================
// Section : Create
// ===============================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here because every load after the first shows and dismisses this same
        // dialog.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token read here is sent with every request.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle args = getArguments();

        if (args != null) {
            // Bundle.getString returns null when the key is absent; without arguments the field
            // keeps its empty string.
            fragmentFromRoot = args.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("VisitorCheckedIn", "fragment from root: " + fragmentFromRoot);
    }

// ===============================
// Section : Layout
// ===============================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views looked up below must all exist in this layout; loading, content and message
        // layouts are children of contactParentLayout and are toggled through showOnlyChild.
        View v = inflater.inflate(R.layout.fragment_visitor_registration_approval, container, false);

        // UI Interaction
        messageLayout       = (LinearLayout) v.findViewById(R.id.linear_msg);
        messageText         = (TextView) v.findViewById(R.id.tv_msg);

        // Checked in visitor ListView
        listView = (ListView) v.findViewById(R.id.listView);

        // Search layout
        arrowDownLayout    = (LinearLayout) v.findViewById(R.id.vh_ll_arrow_down);
        searchLayout        = (LinearLayout) v.findViewById(R.id.vh_ll_search);
        eventListingLayout  = (LinearLayout) v.findViewById(R.id.vh_ll_event_listing);

        // First time loading loading layout
        searchEditText      = (EditText) v.findViewById(R.id.vh_edt_input_search);
        contactParentLayout = (LinearLayout) v.findViewById(R.id.ll_contact_parent);
        contentLayout       = (LinearLayout) v.findViewById(R.id.linear_show);
        loadingLayout       = (RelativeLayout) v.findViewById(R.id.rl_contact_loading);

        searchEditText.setHint(getResources().getString(R.string.txt_search_name));

        // from date edittext
        firstDateEdit = (EditText)v.findViewById(R.id.vh_edt_first_date);
        // Picker 1 opens on today's date and fills the from-date field.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();

            }
        });

        // last date edittext
        lastDateEdit = (EditText)v.findViewById(R.id.vh_edt_last_date);
        // Picker 2 fills the to-date field and cannot go below the date last picked.
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();

            }
        });


        // arrow image to open search and time column
        arrowDownImage = (ImageView) v.findViewById(R.id.vh_in_arrow_down);
        // The arrow icons swap between the collapsed bar and the expanded search panel.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });

        // arrow image to close search and time column
        arrowUpImage = (ImageView) v.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });


        // search button for search event
        searchButton = (Button)v.findViewById(R.id.vh_btn_search);
        // Any exception thrown by the search or the keyboard call is turned into a short toast
        // instead of reaching the framework.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    performSearch("Search", v);
                    hideKeyboard(v);
                }catch(Exception e)
                {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorCheckedIn", "Error :"+e);
                }
            }
        });

        preRegisterButton = (Button) v.findViewById(R.id.btn_pre_register);
        preRegisterButton.setText(getResources().getString(R.string.txt_invite_now));
        preRegisterButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the role's home screen first, then adds the invitation screen on top
                // with this one hidden.
                CommonUtilities.navigateHomeByRole(getActivity(),userType);

                Fragment fragment = new InvitationFragment();
                Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "VisitorCheckedIn");
                    fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, fragment)
                        .hide(CommonUtilities.screenOf(VisitorCheckedInFragment.this))
                        .addToBackStack("VisitorCheckedIn")
                        .commit();
            }
        }));

        // Pull-to-refresh
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.pullToRefresh);
        // Refresh reuses the keyword and dates kept from the last search, so a filtered list stays
        // filtered after a pull.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String errorMessage;
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // The list is emptied before the request so the new first page replaces
                        // the rows instead of being appended to them.
                        visitorList.clear();
                        if (visitorAdapter != null) visitorAdapter.notifyDataSetChanged();
                        pageOffset = 0;
                        visitorCount = 0;
                        fetchVisitors(pageOffset, pageSize, keyword, fromDate, toDate);

                        // Cleared only when a refresh actually starts a request.
                        CommonUtilities.pendingLogout = Boolean.FALSE;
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

                // Runs right after the request is started, so the pull spinner disappears at once
                // and the task's progress dialog shows the loading state.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Loading more when on last row
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when all known rows are on screen and they overflow the view.
                // Example: 20 rows, 8 visible, first visible 12: 12 + 8 = 20 and 20 % 20 = 0, so
                // offset 20 is fetched; if that page returns 15 rows the total of 35 is not a
                // multiple of 20, so loading stops.
                if (visitorCount >= totalItemCount
                        && totalItemCount > visibleItemCount) {
                    boolean loadMore = (firstVisibleItem + visibleItemCount) == totalItemCount
                            && totalItemCount != 0 && (totalItemCount % pageSize == 0);

                    // isLoadingMore stays TRUE until a response other than "No Record" resets it, so
                    // repeated scroll events during one request do not start duplicate fetches.
                    if (!loadMore || isLoadingMore) return;
                    isLoadingMore = Boolean.TRUE;

                    // Stepped before the request so cancelPageLoad can match this value if the
                    // load fails.
                    pageOffset = pageOffset + pageSize;
                    fetchVisitors(pageOffset, pageSize, keyword, fromDate, toDate);
                }
            }
        });

        // The first page is requested as soon as the view exists, with empty keyword and dates.
        fetchVisitors(pageOffset, pageSize, keyword, fromDate, toDate);

        return v;
    }


    // Search method
    // Getting text from 2 date and keyword editText
    public void performSearch(String action, View v) {
        // Only the "Search" action does anything; any other value is ignored.
        if(action.equals("Search"))
        {
            // Nothing in this class sets it back to false, so later empty results, even after a
            // refresh, show the empty-search text.
            isSearching = true;

            firstDateEdit.setError(null);
            lastDateEdit.setError(null);

            keyword = searchEditText.getText().toString();
            fromDate = firstDateEdit.getText().toString();
            toDate = lastDateEdit.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // A from-date without a to-date is rejected; a to-date alone, or no dates at all, goes
            // through.
            if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                lastDateEdit.setError(getString(R.string.error_field_required));
                focusView = lastDateEdit;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // Collapse search column
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                if (!fromDate.equals("")) {
                    // Turns the picker text into the request format, for example "05 Mar 2024 "
                    // into "2024-03-05".
                    fromDate = toApiDate(fromDate);
                }
                if (!toDate.equals("")) {
                    toDate = toApiDate(toDate);
                }

                // The keyword is sent in upper case.
                keyword = keyword.toUpperCase();

                // Same reset as pull-to-refresh: empty the list and start again from offset 0 with
                // the new filter.
                visitorList.clear();
                if (visitorAdapter != null) visitorAdapter.notifyDataSetChanged();
                pageOffset = 0;
                visitorCount = 0;

                fetchVisitors(pageOffset, pageSize, keyword, fromDate, toDate);

                // Clear EditText value
                firstDateEdit.setText("");
                lastDateEdit.setText("");
                searchEditText.setText("");
            }
        }
    }

    // Keyboard control for search by keyword
    public void hideKeyboard(View view)
    {
        // Uses the window token of the view that was clicked to close the soft keyboard.
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Date last picked in either date picker
    String selectedText = "";
    /**
     * Shared by both pickers: each pick overwrites them, and picker 2 uses them as its start and
     * minimum date.
     */
    private int year;
    private int month;
    private int dayOfMonth;

    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // getting the date from datepicker and set into textView
            year = selectedYear;
            month = selectedMonth;
            dayOfMonth = selectedDay;
            // DatePicker months run 0 to 11, so adding one gives 1 to 12 for the abbreviation
            // lookup.
            monthText = CommonString.toMonthAbbr(month + 1);

            // Builds text such as "05 Mar 2024 " with a trailing space; toApiDate's parser stops
            // after the year and ignores the rest, so the abbreviation must match the English
            // "MMM" form.
            firstDateEdit.setText((new StringBuilder().append(twoDigits(dayOfMonth))
                    .append(" ").append(monthText).append(" ").append(twoDigits(year)).append(" ")));
        }
    };

    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case 1:
                try {
                    // The dialog starts on today's date; the DatePicker and second Calendar
                    // fetched below are not used.
                    Calendar current_cal = Calendar.getInstance();
                    int cal_year = current_cal.get(Calendar.YEAR);
                    int cal_month = current_cal.get(Calendar.MONTH);
                    int cal_daOfMon = current_cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
                            datePickerListener, cal_year, cal_month, cal_daOfMon);
                    DatePicker datePicker = pickerDialog.getDatePicker();
                    Calendar after_cal = Calendar.getInstance();

                    return pickerDialog;
                } catch (Exception e) {
                    // Falls back to the last picked date if building the dialog above fails.
                    return new DatePickerDialog(getActivity(), datePickerListener, year, month, dayOfMonth);
                }
            case 2 : {
                try {
                    Calendar current_cal = Calendar.getInstance();

                    // The three adds are overwritten by the set call below; only the current time
                    // of day is left from them.
                    current_cal.add(Calendar.YEAR, year);
                    current_cal.add(Calendar.MONTH, month);
                    current_cal.add(Calendar.DAY_OF_MONTH, dayOfMonth);

                    current_cal.set(year, month, dayOfMonth);
                    DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
                            lastDatePickerListener, year, month, dayOfMonth);

                    DatePicker datePicker = pickerDialog.getDatePicker();
                    // The minimum is the last date picked in either picker, so after a from-date
                    // pick the to-date cannot be earlier.
                    datePicker.setMinDate(current_cal.getTimeInMillis());

                    return pickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDatePickerListener, year, month, dayOfMonth);
                }
            }
        }
        // Any id other than 1 or 2 gets no dialog.
        return null;
    }

    /**
     * Writes the same shared fields as the from-date listener, so the next picker 2 opens on this
     * date.
     */
    DatePickerDialog.OnDateSetListener lastDatePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // getting the date from datepicker and set into textView
            year = selectedYear;
            month = selectedMonth;
            dayOfMonth = selectedDay;
            monthText  = CommonString.toMonthAbbr(month + 1);

            lastDateEdit.setText((new StringBuilder().append(twoDigits(dayOfMonth))
                    .append(" ").append(monthText).append(" ").append(twoDigits(year)).append(" ")));
        }
    };

    // Method to change date format
    public static String toApiDate(String apiDate) {
        // Converts "dd MMM yyyy" text such as "05 Mar 2024" into "yyyy-MM-dd", here "2024-03-05";
        // English locale keeps month names stable whatever the device language.
        SimpleDateFormat inpuFormate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Date date;
        String str = null;

        try {
            date = inpuFormate.parse(apiDate);
            str = apiFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returns null when the input does not parse, since str is only set after a successful
        // parse.
        return str;
    }
}
