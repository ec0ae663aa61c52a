/*
 * Shows one defect-report inquiry with its paged list of replies and, for staff with a defect
 * admin role, lets the user post a new reply. onCreate reads the logged-in user and the fragment
 * arguments, then onCreateView binds the views, wires the listeners and requests the first page.
 * getInquiryReplyTask fetches each page in the background and appends it to the shared replies
 * list, which InquiryReplyAdapter renders. Scrolling to the end of a full page asks for the next
 * page, while pull-to-refresh and a successful send clear the list and reload from offset 0. Both
 * tasks write the shared fields requestParams, response, success and error, which their
 * onPostExecute then reads.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.InquiryProgress;
import com.ixririx.ipjh.entity.DefectReport.InquiryReply;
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

/**
 * Expects the arguments fragment_from, ticket_id and a Serializable inquiry; bindViews and both
 * request paths call methods on inquiry, so the fragment has to be created with that argument.
 */
public class DefectReportInquiryReplyFragment extends Fragment {

    // Mapping xml view
    private LinearLayout rootLayout;
    private ImageButton backButton, sendButton;
    private TextView toolbarTitle, nameText, dateTimeText, msgText, replyTitle;
    private LinearLayout hasReplyLayout, noReplyLayout, sendLayout;
    private ListView replyList;
    private EditText replyEdit;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    // user data
    private SessionManager sessionManager;
    /**
     * Filled from the session in onCreate; token is sent as sToken with every request.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    /**
     * isStaff becomes true only for STAFF or OWNER, and canReply is cleared only for staff without
     * a defect admin role; any other or empty user type keeps the defaults.
     */
    private boolean isStaff = false, canReply = true;

    private View toolbarLayout;
    /**
     * Sent as sAction; getReplyAction is also compared by reference in getInquiryReplyTask, which
     * matches because the same field is passed in.
     */
    private String fragmentFrom, ticketId, getReplyAction = "getEnquiryReply", addReplyAction = "addDefectEnquiryReply";
    private InquiryProgress inquiry;
    /**
     * Replaced by each task in doInBackground, so it only holds the parameters of the most recent
     * request.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Set on the background thread and read in onPostExecute; a task that finishes later
     * overwrites the values left by an earlier one.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String error;
    private JSONArray replyData;

    // List
    ArrayList<InquiryReply> replies = new ArrayList<InquiryReply>();
    private AccountSettingManager accountSettings;
    private InquiryReplyAdapter replyAdapter = null;
    /**
     * A page counts as full when the row total is a multiple of 20, and only then is another page
     * asked for.
     */
    private final int pageSize = 20;
    /**
     * offset is the number of rows already shown and is sent as iLastId; loadedCount adds the
     * length of every reply array that arrives.
     */
    private int offset = 0, loadedCount = 0;
    /**
     * Set when a scroll-triggered page starts and cleared when that load ends or cannot start.
     */
    private Boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requireLogin runs before the user details are read, so the fields below come from the
        // session of a logged-in user.
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRInquiryProgressFragment", "usertype: " + userType);
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        // RESIDENT and RESIDENTOWNER map to non-staff, STAFF and OWNER map to staff,
        // case-insensitively.
        if(!TextUtils.isEmpty(userType)) {
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) isStaff = false;
            else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) isStaff = true;
        }

        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            // The inquiry supplies its id (sent as iEnquiryId) and the header name, time and
            // message.
            inquiry = (InquiryProgress) bundle.getSerializable("inquiry");
            Log.d("DRInquiryProgressFragment", "bundle: " + bundle);
        }

        // A staff user with an empty defect admin role can read replies but gets no send bar.
        if(isStaff) {
            if(TextUtils.isEmpty(accountSettings.getDefectAdminRole())) {
                canReply = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_inquiry_reply, container, false);
        bindViews(view);
        setListeners();
        loadReplies(offset, pageSize);
        return view;
    }

    /**
     * Starts the send only when the network is available and the device check passes; otherwise it
     * dismisses any progress dialog and shows the matching message.
     */
    private void sendReply(String message){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new addInquiryReplyTask(addReplyAction, token, ticketId, inquiry.getId(), message).execute();
                CommonUtilities.pendingLogout = false;
            } else{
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
     * Must run after onCreate, since it reads isStaff, canReply and inquiry.
     */
    private void bindViews(View view){
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendButton = view.findViewById(R.id.ib_send_reply);

        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        nameText = view.findViewById(R.id.tv_name);
        dateTimeText = view.findViewById(R.id.tv_date_time);
        msgText = view.findViewById(R.id.tv_msg);
        replyTitle = view.findViewById(R.id.tv_reply_title);

        rootLayout = view.findViewById(R.id.ll_root);
        hasReplyLayout = view.findViewById(R.id.ll_has_inquiry_reply);
        noReplyLayout = view.findViewById(R.id.ll_no_inquiry_reply);
        sendLayout = view.findViewById(R.id.ll_send);

        replyList = view.findViewById(R.id.lv_inquiry_reply);
        replyEdit = view.findViewById(R.id.edt_reply);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_inquiry_or_progress_update));
        // The send bar appears only for staff who may reply; residents see the thread read-only.
        if(isStaff && canReply) {
            sendLayout.setVisibility(View.VISIBLE);
        } else {
            sendLayout.setVisibility(View.GONE);
        }

        nameText.setText(inquiry.getName());
        dateTimeText.setText(inquiry.getCreatedTime());
        // A message stored as the text "null" is treated like an empty one and shown as "-".
        if(!TextUtils.isEmpty(inquiry.getMessage()) && !inquiry.getMessage().equalsIgnoreCase("null")) {
            msgText.setText(inquiry.getMessage());
        } else {
            msgText.setText("-");
        }
    }

    /**
     * lastId is the row offset to continue from. On either failure branch loadingMore is cleared,
     * so a later scroll can ask for the same page again.
     */
    private void loadReplies(int lastId, int limit){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new getInquiryReplyTask(getReplyAction, token, lastId, limit, ticketId, inquiry.getId()).execute();
                CommonUtilities.pendingLogout = false;
            } else{
                loadingMore = false;
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            loadingMore = false;
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch keep its normal handling, such as scrolling or clicks,
        // after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        replyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus on the reply box hides the keyboard it raised.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String msg = replyEdit.getText().toString();
                // Only an empty string is skipped; the text is not trimmed, so whitespace alone is
                // still sent.
                if(!TextUtils.isEmpty(msg)){
                    sendReply(msg);
                }
            }
        });

        // Clears the list and notifies the adapter before reloading so no stale rows stay visible;
        // offset 0 makes the task build a new adapter.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    if(CommonUtilities.isDeviceCompatible()) {
                        refreshLayout.setRefreshing(true);
                        replies.clear();
                        if (replyAdapter != null) replyAdapter.notifyDataSetChanged();
                        offset = 0;
                        loadReplies(offset, pageSize);
                        CommonUtilities.pendingLogout = false;
                    } else{
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                // Runs right after the load is started, so the spinner stops while the task's
                // loading dialog shows progress.
                refreshLayout.setRefreshing(false);
            }
        });

        // Used from the empty-state layout, where the adapter may not exist yet, so the list is
        // cleared without a notify.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    if(CommonUtilities.isDeviceCompatible()) {
                        noDataRefreshLayout.setRefreshing(true);
                        replies.clear();
                        offset = 0;
                        loadReplies(offset, pageSize);
                        CommonUtilities.pendingLogout = false;
                    } else{
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                noDataRefreshLayout.setRefreshing(false);
            }
        });

        replyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a fling, hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Worked example: a first page of 20 rows gives totalItemCount 20; with 8 visible
                // and the first visible at 12, 12 + 8 = 20 and 20 % 20 == 0, so offset 20 is
                // requested. If that page returns 7 rows, the total is 27 and 27 % 20 != 0, so no
                // further page is requested.
                if (loadedCount  >= totalItemCount) {
                    // The list must be taller than the screen; a short list that already shows
                    // every row never asks for more.
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            // only load the next page when the last one was full
                            if(totalItemCount != 0 && totalItemCount % pageSize == 0){
                                // loadingMore stops repeated scroll events from starting the same
                                // page twice; it is cleared when the load ends or cannot start,
                                // and a failed page is asked for again at the same offset.
                                if(!loadingMore) {
                                    loadingMore = true;
                                    // The next page starts after every row currently in the list.
                                    offset = totalItemCount;
                                    loadReplies(offset, pageSize);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Renders each reply as name, time and message, reusing row views through ViewHolder tags.
     */
    private class InquiryReplyAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<InquiryReply> items = new ArrayList<InquiryReply>();
        public LayoutInflater inflater = null;

        InquiryReplyAdapter(Context context, ArrayList<InquiryReply> Data){
            this.context	= context;
            this.items	= Data;
            inflater		= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRInquiryProgressFragment", "inquiry reply list: " + items);
        }

        @Override
        public InquiryReply getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any exception while filling a row is printed and the view is returned as it stands,
            // so one bad item does not stop the list.
            try {
                ViewHolder holder = null;

                if (convertView == null) {
                    // Inflated with no parent, since the ListView attaches the row itself.
                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    holder = new ViewHolder();

                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.dateTimeText = (TextView) convertView.findViewById(R.id.tv_date_time);
                    holder.msgText = (TextView) convertView.findViewById(R.id.tv_msg);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                InquiryReply item = getItem(position);

                String name = item.getName();
                String dateTime = item.getCreatedTime();
                String msg = item.getMessage();

                holder.nameText.setText(name);
                holder.dateTimeText.setText(dateTime);
                holder.msgText.setText(msg);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameText, dateTimeText, msgText;
        }
    }

    /**
     * Fetches one page of replies. The offset is sent as iLastId, and new rows are appended to
     * replies on the main thread once the page arrives.
     */
    private class getInquiryReplyTask extends AsyncTask<Void, Void, Void> {
        WebService webService= new WebService();
        private final String action, token, ticketId, enquiryId;
        private final int lastId, limit;
        /**
         * Parsed rows collect here on the background thread and are added to replies only in
         * onPostExecute, so the list the adapter reads changes only on the main thread.
         */
        private final ArrayList<InquiryReply> fetched = new ArrayList<InquiryReply>();

        getInquiryReplyTask(String action, String token, int lastId, int limit, String ticketId, String enquiryId){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.ticketId = ticketId;
            this.enquiryId = enquiryId;
        }

        /**
         * Sends the action, token, offset, limit, ticket id and inquiry id in one request and
         * parses the data array when success is true.
         */
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iEnquiryId", enquiryId);
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    if(action == getReplyAction) {
                        replyData = new JSONArray(response.get("data").toString());
                        // Counts every row in the array before parsing, so a row that throws
                        // JSONException is counted in loadedCount but missing from fetched.
                        loadedCount += replyData.length();
                        for (int i = 0; i < replyData.length(); i++) {
                            JSONObject reply = replyData.getJSONObject(i);
                            InquiryReply replyObj = new InquiryReply(reply);
                            fetched.add(replyObj);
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

        /**
         * Dismisses the loading dialog in every case, but touches the views only while the
         * fragment is still attached.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if(isAdded()) {
                if (success) {
                    replies.addAll(fetched);

                    String tmpText = "";
                    // The title uses the plural string above one reply and the singular string for
                    // one or zero; for example, 3 replies fills [count] with 3 in
                    // txt_count_replies.
                    if(replies.size() > 1){
                        tmpText = getResources().getString(R.string.txt_count_replies);
                        tmpText = tmpText.replace("[count]", String.valueOf(replies.size()));
                    } else if (replies.size() == 1){
                        tmpText = getResources().getString(R.string.txt_count_reply);
                        tmpText = tmpText.replace("[count]", "1");
                    } else{
                        tmpText = getResources().getString(R.string.txt_count_reply);
                        tmpText = tmpText.replace("[count]", "0");
                    }
                    replyTitle.setText(tmpText);

                    // On success the reply layout shows even when no rows came back, with the
                    // title reading a count of 0.
                    hasReplyLayout.setVisibility(View.VISIBLE);
                    noReplyLayout.setVisibility(View.GONE);

                    try {
                        // Offset 0 means a first page or a reload, so a fresh adapter over replies
                        // is attached; later pages only notify the existing one.
                        if (lastId == 0) {
                            replyAdapter = new InquiryReplyAdapter(getActivity(), replies);
                            replyList.setAdapter(replyAdapter);
                            replyAdapter.notifyDataSetChanged();
                        } else {
                            replyAdapter.notifyDataSetChanged();
                        }

                        loadingMore = false;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed page clears loadingMore so the same offset can be requested again;
                    // the empty state appears only when no rows have been counted.
                    loadingMore = false;
                    if(loadedCount == 0) {
                        hasReplyLayout.setVisibility(View.GONE);
                        noReplyLayout.setVisibility(View.VISIBLE);

                        String tmpText = getResources().getString(R.string.txt_count_reply);
                        tmpText = tmpText.replace("[count]", "0");
                        replyTitle.setText(tmpText);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Posts one reply for the inquiry and, on success, reloads the replies from the first page.
     */
    private class addInquiryReplyTask extends AsyncTask<Void, Void, Void> {
        WebService webService= new WebService();
        private final String action, token, ticketId, enquiryId, message, type;

        addInquiryReplyTask(String action, String token, String ticketId, String enquiryId, String message){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.enquiryId = enquiryId;
            // The message is passed through transformSecureValue before it is stored for sending.
            this.message = CommonUtilities.transformSecureValue(message);
            // The sender type is fixed when the task is built: ADMIN for staff, RESIDENT
            // otherwise.
            this.type = isStaff ? "ADMIN" : "RESIDENT";
        }

        /**
         * Sends the ticket id, inquiry id, sender type and message; the response carries only
         * success and error, and nothing is parsed from it.
         */
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iEnquiryId", enquiryId);
            requestParams.put("sType", type);
            requestParams.put("sMessage", message);
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if(isAdded()) {
                if (success) {

                    // Clearing the box, resetting offset and emptying the list before loadReplies
                    // makes the whole thread, including the new reply, come back as a fresh first
                    // page.
                    replyEdit.setText(null); // clear input
                    offset = 0;
                    replies.clear();
                    if (replyAdapter != null) replyAdapter.notifyDataSetChanged();
                    loadReplies(offset, pageSize);

                    // Notifies any receiver registered for this action that the inquiry progress
                    // list has changed.
                    Intent intent = new Intent("com.ixririx.ipjh.defect_report.refresh_inquiry_progress");
                    getActivity().sendBroadcast(intent);

                } else {
                    // On failure the typed text is kept in the box, so the user can press send
                    // again.
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
