/*
 * Shows the progress history of one defect ticket as a paged list and lets permitted residents
 * post a new inquiry to it. onCreate reads the session user and the ticket id from the arguments,
 * decides staff and reply rights, and registers a broadcast receiver. onCreateView builds the
 * views, wires the listeners and requests the first page. Every load goes through
 * fetchInquiryProgress, which starts getInquiryProgressTask; that task fills progressList on the
 * UI thread, and InquiryProgressAdapter draws it. Pull-to-refresh, the broadcast and a successful
 * addInquiryTask each reset lastId to 0 and reload, while scrolling to the end of a full page asks
 * for the next one; both tasks share the fragment's request, response and success fields.
 */
package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.InquiryProgress;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class DefectReportInquiryProgressFragment extends Fragment {
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;

    /**
     * isStaff is true only for the STAFF or OWNER user types; any other value, including an empty
     * one, leaves it false.
     */
    private boolean isStaff = false;
    /**
     * canReply stays true unless the user is staff with no defect admin role. Together with
     * isStaff it decides whether an enquiry without replies can still be opened for a reply.
     */
    private boolean canReply = true;

    private View toolbarLayout;
    private ImageButton backButton, sendInquiryButton;
    private TextView toolbarTitle;
    private LinearLayout rootLayout, sendLayout, hasProgressLayout, noProgressLayout;
    private EditText inquiryEditText;
    private ListView progressListView;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;

    /**
     * Both come from the fragment arguments and stay null when no arguments were given. ticketId
     * is sent with every request and passed on to the reply screen.
     */
    private String fragmentFrom, ticketId;

    private String actionGetProgress = "getDefectProgress";
    private String actionAddEnquiry = "addDefectEnquiry";

    /**
     * Shared by both tasks; each background run replaces it with a fresh instance before filling
     * it.
     */
    private RequestParams request = new RequestParams();

    /**
     * Backing list for the adapter. Rows are only appended in onPostExecute, while the refresh
     * paths clear it and reset lastId before fetching page zero.
     */
    ArrayList<InquiryProgress> progressList = new ArrayList<>();
    private InquiryProgressAdapter progressAdapter = null;
    private JSONArray progressArray;
    /**
     * Page size for every progress request. The scroll listener also uses it to tell a full page,
     * after which more rows may exist, from a short final page.
     */
    private final int pageSize = 20;
    /**
     * When paging, lastId is the offset of the page wanted and equals the number of rows already
     * in the list; each finished task compares it with its own offset to drop stale pages.
     * loadedCount adds up the rows of every successful response and is not reset by refreshes.
     */
    private int lastId = 0, loadedCount = 0;
    /**
     * Keeps the scroll listener from starting the same page request twice. It is set before a page
     * fetch and cleared when the request ends or cannot start.
     */
    private Boolean isLoadingMore = false;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    /**
     * Written by whichever task ran last in doInBackground and read in that task's onPostExecute.
     */
    private Boolean requestSuccess;
    private String requestError;
    private HashMap<String, Object> responseMap;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment
     * instance, not its view.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Starts addInquiryTask only when the network is reachable and the device check passes.
     * Otherwise it closes any loading dialog and shows the matching error, and the typed text
     * stays in the field.
     */
    private void sendInquiry(String msg) {
        String error_message;
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                addInquiryTask addInquiryTask = new addInquiryTask(actionAddEnquiry, token, ticketId, msg);
                addInquiryTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                error_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_message, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            error_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error_message, false);
        }
    }

    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendInquiryButton = view.findViewById(R.id.ib_send_inquiry);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        rootLayout = view.findViewById(R.id.ll_root);
        hasProgressLayout = view.findViewById(R.id.ll_has_inquiry_progress);
        noProgressLayout = view.findViewById(R.id.ll_no_inquiry_progress);
        sendLayout = view.findViewById(R.id.ll_send);
        progressListView = view.findViewById(R.id.lv_inquiry_progress);
        inquiryEditText = view.findViewById(R.id.edt_inquiry);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_progress_update));

        // The send bar is shown only to a non-staff RESIDENTOWNER whose account settings allow
        // owner inquiries. For example a RESIDENT, a STAFF user, or a RESIDENTOWNER with the
        // setting off all get it hidden.
        if(isStaff || (!userType.equalsIgnoreCase("RESIDENTOWNER") || !accountSettingManager.canOwnerAddDefectInquiry())) {
            sendLayout.setVisibility(LinearLayout.GONE);
        } else {
            sendLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Uses the same network and device checks as sendInquiry, and lastId is the offset sent to the
     * server. When the request cannot start, isLoadingMore is cleared so that a later scroll can
     * try the page again.
     */
    private void fetchInquiryProgress(int lastId, int limit, boolean showDialog) {
        String error_message;
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                getInquiryProgressTask getInquiryProgressTask = new getInquiryProgressTask(
                        actionGetProgress, token, lastId, limit, ticketId, showDialog);
                getInquiryProgressTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                isLoadingMore = false;
                CommonUtilities.dismissProgressDialog();
                error_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_message, false);
            }
        }else {
            isLoadingMore = false;
            CommonUtilities.dismissProgressDialog();
            error_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error_message, false);
        }
    }

    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    private void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by popping the host activity's fragment back stack, which shows the
                // fragment that was hidden when this one was added.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch go on to normal handling. The keyboard is only hidden
        // when the touched view itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        progressListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Closes the keyboard as soon as the input field loses focus.
        inquiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Empty text sends nothing. Whitespace-only text is not empty for TextUtils, so it is
        // still sent.
        sendInquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inquiry = inquiryEditText.getText().toString();
                if(!TextUtils.isEmpty(inquiry)) {
                    sendInquiry(inquiry);
                }
            }
        });

        // Pull-to-refresh starts over from the first page. The list is cleared and lastId set to 0
        // before the fetch, so onPostExecute treats the result as page zero and builds a new
        // adapter. The spinner is turned off at the end of this handler, not when the request
        // finishes.
        refreshLayout.setOnRefreshListener(() -> {
            String error_message;
            if(CommonUtilities.isNetworkAvailable(getActivity())) {
                if(CommonUtilities.isDeviceCompatible()) {
                    refreshLayout.setRefreshing(true);
                    progressList.clear();
                    lastId = 0;
                    fetchInquiryProgress(lastId, pageSize, true);
                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    error_message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), error_message, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                error_message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), error_message, false);
            }
            refreshLayout.setRefreshing(false);
        });

        // Runs the same reload from the empty-state layout, so a user who sees no progress can
        // still pull to retry.
        refreshLayoutNoData.setOnRefreshListener(() -> {
            String error_message;
            if(CommonUtilities.isNetworkAvailable(getActivity())) {
                if(CommonUtilities.isDeviceCompatible()) {
                    refreshLayoutNoData.setRefreshing(true);
                    progressList.clear();
                    lastId = 0;
                    fetchInquiryProgress(lastId, pageSize, true);
                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    error_message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), error_message, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                error_message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), error_message, false);
            }
            refreshLayoutNoData.setRefreshing(false);
        });

        progressListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a drag, closes the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page only when all rows counted so far are in the list, the
                // list is longer than the screen, the last row is visible, and the row count is a
                // nonzero multiple of pageSize. For example, 40 rows with 8 visible from row 32
                // gives 32 + 8 = 40 and 40 % 20 == 0, so lastId becomes 40. After a last page of
                // 13 rows the total of 53 is not a multiple of 20, so paging stops.
                if (loadedCount >= totalItemCount) {
                    if ((totalItemCount > visibleItemCount)) {
                        if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (totalItemCount != 0) {
                                if (totalItemCount % pageSize == 0) {
                                    if (!isLoadingMore) {
                                        isLoadingMore = true;
                                        lastId = totalItemCount;
                                        fetchInquiryProgress(lastId, pageSize, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the session details are read, so the token and user fields below come from
        // the stored login.
        sessionManager.requireLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userType = userDetails.get("usertype");
        userId = userDetails.get("userid");
        userName = userDetails.get("username");
        condoId = userDetails.get("condoid");
        companyId = userDetails.get("companyid");
        Log.d("DRInquiryProgressFragment", "usertype: " + userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // An empty user type, or one not listed here, keeps isStaff at its default of false.
        if(!TextUtils.isEmpty(userType)) {
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase(("RESIDENTOWNER"))) {
                isStaff = false;
            } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){
                isStaff = true;
            }
        }

        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRInquiryProgressFragment", "bundle: " + bundle);
        }

        // Staff without a defect admin role can view enquiries but are not offered a reply.
        if(isStaff && TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {
            canReply = false;
        }

        // Reloads from the first page without a loading dialog when the refresh action arrives, so
        // updates made elsewhere appear while the list is shown.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRInquiryProgressFragment", "received: " + intent.getAction());
                if(intent.getAction().equals("com.ixririx.ipjh.defect_report.refresh_inquiry_progress")) {
                    lastId = 0;
                    progressList.clear();
                    fetchInquiryProgress(lastId, pageSize, false);
                }
            }
        };

        try {
            // From Android 13 the receiver is registered through ContextCompat with an explicit
            // exported flag; older versions use the plain activity call. Registration errors are
            // only printed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), refreshReceiver, DefectBroadcast.createActionFilter(),
                        ContextCompat.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(refreshReceiver, DefectBroadcast.createActionFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_defect_report_inquiry_progress, container, false);
        initViews(v);
        setListeners();
        // The first fetch uses the current lastId, which is 0 on a new fragment, with a loading
        // dialog.
        fetchInquiryProgress(lastId, pageSize, true);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DRInquiryProgressFragment", "DESTROY");
        // Pairs with the registration in onCreate and goes through the activity, so the fragment
        // must still have one at this point.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Loads one page of progress rows. The rows are parsed into pageRows on the background thread
     * and only merged into progressList in onPostExecute, so the adapter's list changes on the UI
     * thread alone. The task's lastId and showDialog are fixed when it is created.
     */
    private class getInquiryProgressTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token, action, ticketId;
        private final int lastId, limit;
        private final boolean showDialog;
        private final ArrayList<InquiryProgress> pageRows = new ArrayList<>();

        getInquiryProgressTask(String action, String token, int lastId, int limit, String ticketId, boolean showDialog) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.lastId = lastId;
            this.limit = limit;
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only user-started loads show the dialog; the broadcast reload passes false.
            if(showDialog) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new request object is built on each run, so parameters from an earlier task are
            // not carried over.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            // The response map must hold "success" and "error" entries. Their string forms are
            // read here, and success is true only for the text "true", ignoring letter case.
            responseMap = webService.invokeProjectService(request);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            requestError = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(requestSuccess){
                try {
                    // Parsing runs only for progress requests. The rows go to pageRows, and
                    // loadedCount grows by the number of entries received, for example 20 for a
                    // full page.
                    if(action == actionGetProgress) {
                        progressArray = new JSONArray(responseMap.get("data").toString());
                        loadedCount += progressArray.length();
                        for(int i = 0; i < progressArray.length(); i++) {
                            JSONObject progressObj = progressArray.getJSONObject(i);
                            InquiryProgress inquiryProgress = new InquiryProgress(progressObj);
                            pageRows.add(inquiryProgress);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRInquiryProgressFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Closes the dialog this task opened in onPreExecute.
            if(showDialog) {
                CommonUtilities.dismissProgressDialog();
            }
            // Skips all view work when the fragment is no longer attached to its activity.
            if(isAdded()){
                if(requestSuccess) {
                    hasProgressLayout.setVisibility(LinearLayout.VISIBLE);
                    noProgressLayout.setVisibility(LinearLayout.GONE);
                    try {
                        // Rows are applied on the UI thread, and only for the page still wanted.
                        if(this.lastId == DefectReportInquiryProgressFragment.this.lastId) {
                            // A page-zero result replaces the list, so rows from an earlier load
                            // are not shown twice.
                            if(this.lastId == 0) {
                                progressList.clear();
                            }
                            progressList.addAll(pageRows);
                        }
                        // Page zero also builds a new adapter over progressList. Later pages reuse
                        // that adapter and rely on notifyDataSetChanged.
                        if(this.lastId == 0) {
                            progressAdapter = new InquiryProgressAdapter(getActivity(), progressList);
                            progressListView.setAdapter(progressAdapter);
                        }
                        progressAdapter.notifyDataSetChanged();

                        // Clearing the flag lets the scroll listener ask for the next page. A
                        // failed page request clears it too, so that page can be asked again.
                        isLoadingMore = false;

                        // Set again after every successful load. Tapping a status row does
                        // nothing; tapping an enquiry opens the reply screen when it has a nonzero
                        // reply count or the user is staff who may reply.
                        progressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                final InquiryProgress inquiryProgress = progressAdapter.getItem(position);
                                if(inquiryProgress.isEnquiry()) {
                                    String replyCount = inquiryProgress.getTotalReply();
                                    // An empty reply count, or "0", counts as no replies.
                                    if((!TextUtils.isEmpty(replyCount) && !replyCount.equals("0")) ||
                                            (isStaff && canReply)) {
                                        // Replies exist or staff may reply
                                        Fragment replyFragment = new DefectReportInquiryReplyFragment();
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        Bundle data = new Bundle();
                                        data.putString("fragment_from", "DRInquiryProgressFragment");
                                        data.putString("ticket_id", ticketId);
                                        data.putSerializable("inquiry", inquiryProgress);
                                        replyFragment.setArguments(data);
                                        // This fragment is hidden rather than replaced, so its
                                        // list and scroll position stay as they are. The back
                                        // stack entry brings it back when the reply screen is
                                        // popped.
                                        fm.beginTransaction()
                                                .hide(DefectReportInquiryProgressFragment.this)
                                                .add(R.id.frame_container, replyFragment)
                                                .addToBackStack("DRInquiryProgressFragment")
                                                .commit();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When a request fails and nothing was ever loaded, the empty-state layout is
                    // shown. Rows loaded earlier stay visible.
                    isLoadingMore = false;
                    if(loadedCount == 0) {
                        hasProgressLayout.setVisibility(LinearLayout.GONE);
                        noProgressLayout.setVisibility(LinearLayout.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Works on the same list reference it is given, so it draws progressList directly. Enquiries
     * use the remark layout, and status changes use a single formatted line.
     */
    private class InquiryProgressAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<InquiryProgress> inquiryList = new ArrayList<>();
        public LayoutInflater inflater = null;

        private class ViewHolder {
            LinearLayout adminRemarkLayout;
            TextView nameText;
            TextView dateTimeText;
            TextView messageText;
            TextView replyText;
            TextView progressUpdateText;
        }

        InquiryProgressAdapter(Context context, ArrayList<InquiryProgress> inquiryList) {
            this.context = context;
            this.inquiryList = inquiryList;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRInquiryProgressFragment", "inquiry progress list: " + this.inquiryList.toString());
        }

        @Override
        public int getCount() {
            return inquiryList.size();
        }

        @Override
        public InquiryProgress getItem(int position) {
            return inquiryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are found by position.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View vi = view;
            ViewHolder viewHolder;
            try{
                // Rows are inflated once and then reused through the ViewHolder kept in the tag.
                // Each visibility below is therefore set on both branches, so that a recycled row
                // does not keep values from its last use.
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    viewHolder = new ViewHolder();

                    viewHolder.adminRemarkLayout = vi.findViewById(R.id.ll_admin_remark);
                    viewHolder.nameText = vi.findViewById(R.id.tv_name);
                    viewHolder.dateTimeText = vi.findViewById(R.id.tv_date_time);
                    viewHolder.messageText = vi.findViewById(R.id.tv_msg);
                    viewHolder.replyText = vi.findViewById(R.id.tv_reply);
                    viewHolder.progressUpdateText = vi.findViewById(R.id.tv_progress_update);

                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) vi.getTag();
                }

                final InquiryProgress progress = getItem(position);
                String name = progress.getName();
                String dateTime = progress.getCreatedTime();
                String msg = progress.getMessage();
                String statusId = progress.getStatus();
                String replyCount = progress.getTotalReply();

                // Blank names and messages, and the literal text "null", are shown as a dash.
                if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null"))
                    name = "-";
                if (TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("null"))
                    msg = "-";

                if(progress.isEnquiry()) {
                    viewHolder.nameText.setText(name);
                    viewHolder.dateTimeText.setText(dateTime);
                    viewHolder.messageText.setText(msg);
                    if(!TextUtils.isEmpty(replyCount) && !replyCount.equals("0")) {
                        // The singular string is used only for exactly "1". For example "3" uses
                        // the plural text with [count] replaced by 3.
                        if(replyCount.equals("1")) {
                            // Has only 1 Reply
                            viewHolder.replyText.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", replyCount));
                        } else {
                            // Has many(more than 1) Replies
                            viewHolder.replyText.setText(getResources().getString(R.string.txt_count_replies).replace("[count]", replyCount));
                        }
                        viewHolder.replyText.setVisibility(TextView.VISIBLE);
                    } else {
                        if(isStaff && canReply) {
                            // No Reply and is Staff can reply
                            viewHolder.replyText.setText(getResources().getString(R.string.txt_reply));
                            viewHolder.replyText.setVisibility(TextView.VISIBLE);
                        } else {
                            // No Reply and isn't allowed to reply
                            viewHolder.replyText.setVisibility(TextView.GONE);
                        }
                    }
                    viewHolder.progressUpdateText.setVisibility(TextView.GONE);
                    viewHolder.adminRemarkLayout.setVisibility(LinearLayout.VISIBLE);
                    // This listener is attached for every enquiry row. The reply text is gone when
                    // there are no replies and the user may not reply, so it cannot be tapped
                    // then.
                    viewHolder.replyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Go to reply fragment
                            Fragment replyFragment = new DefectReportInquiryReplyFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle data = new Bundle();
                            data.putString("fragment_from", "DRInquiryProgressFragment");
                            data.putString("ticket_id", ticketId);
                            data.putSerializable("inquiry", progress);
                            replyFragment.setArguments(data);
                            fm.beginTransaction()
                                    .hide(DefectReportInquiryProgressFragment.this)
                                    .add(R.id.frame_container, replyFragment)
                                    .addToBackStack("DRInquiryProgressFragment")
                                    .commit();
                        }
                    });
                } else {
                    String status;
                    // Status codes IP, TC and PS get a coloured label inserted into the shared
                    // status sentence. Any other code, including an empty one, is shown with the
                    // plain "new" text, and the name placeholder is filled in every case.
                    switch (statusId) {
                        case "IP":
                            status = "<font color=\"#f9bb14\">" + getResources().getString(R.string.txt_in_progress_dash) + "</font>";
                            status = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date)
                                    .replace("[status]", status)
                                    .replace("[name]", name);
                            break;
                        case "TC":
                            status = "<font color=\"#31d912\">" + getResources().getString(R.string.txt_closed) + "</font>";
                            status = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date)
                                    .replace("[status]", status)
                                    .replace("[name]", name);
                            break;
                        case "PS":
                            status = "<font color=\"#01BAF3\">" + getResources().getString(R.string.txt_pending_signature) + "</font>";
                            status = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date)
                                    .replace("[status]", status)
                                    .replace("[name]", name);
                            break;
                        default:
                            status = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date)
                                    .replace("[status]", getResources().getString(R.string.txt_new))
                                    .replace("[name]", name);
                            break;
                    }
                    // The date placeholder is replaced after the switch, and the text is then
                    // parsed as HTML so that the font colours take effect.
                    status = status.replace("[date, time]", dateTime);
                    viewHolder.progressUpdateText.setText(Html.fromHtml(status));
                    viewHolder.adminRemarkLayout.setVisibility(LinearLayout.GONE);
                    viewHolder.progressUpdateText.setVisibility(TextView.VISIBLE);
                }
            } catch (Exception e) {
                // An error while binding is only printed, and the row is returned as far as it was
                // filled.
                e.printStackTrace();
            }
            
            return vi;
        }
    }

    /**
     * Posts one inquiry message for the ticket. The message is passed through
     * CommonUtilities.transformSecureValue when the task is created, and the loading dialog stays
     * open until the request ends.
     */
    private class addInquiryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token, action, ticketId, message;

        addInquiryTask(String action, String token, String ticketId, String message) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.message = CommonUtilities.transformSecureValue(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            request.put("sMessage", message);

            responseMap = webService.invokeProjectService(request);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            requestError = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            // Only a failure is logged. Success needs no response data because the list is
            // reloaded afterwards.
            if(!requestSuccess){
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            CommonUtilities.dismissProgressDialog();
            if(isAdded()){
                // On success the input is cleared and the whole list is reloaded from page zero so
                // the new inquiry shows. On failure the typed text is kept and a short toast
                // appears.
                if(requestSuccess) {
                    inquiryEditText.setText(null);
                    lastId = 0;
                    progressList.clear();
                    fetchInquiryProgress(lastId, pageSize, true);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
