/*
 * Shows a paged, pull-to-refresh list of progress log entries for one pre-VP record, whose id
 * comes from the fragment arguments. onCreateView binds the views, wires the listeners and
 * requests the first page. Each page is fetched by an AsyncTask through WebService. onPostExecute
 * appends the parsed rows to progressUpdates, the same list the adapter reads, so a
 * notifyDataSetChanged call is enough to show them. Paging is driven by offset, totalCount and
 * isLoading, which the scroll listener reads and the task updates. The task writes response,
 * success, errorMessage and dataArray on its background thread, and onPostExecute reads them back
 * on the UI thread.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.PreVp.PreVpProgressUpdate;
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

public class PreVpProgressUpdateFragment extends Fragment {

    public static String TAG = PreVpProgressUpdateFragment.class.getSimpleName();

    /**
     * These are filled from the session in onCreate; the token is sent as sToken with every page
     * request.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    private String fragmentFrom;
    /**
     * Stays false for any user type other than the four checked in onCreate, including an empty
     * one.
     */
    private boolean isStaff = false;
    private boolean accountSettingReady = true;
    /**
     * Sent as sAction, and compared by reference in doInBackground, where it only matches because
     * the task's action is copied from this same field.
     */
    private String actionName = "getPreVpHistoryLogs";
    /**
     * Replaced with a fresh instance at the start of every doInBackground run.
     */
    private RequestParams request = new RequestParams();
    /**
     * This field and the three below are written by the task on its background thread and read in
     * onPostExecute, so they only hold the latest response.
     */
    private JSONArray dataArray;
    private String errorMessage;
    private HashMap<String, Object> response;
    private Boolean success;
    private String preVpId;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    /**
     * Rows from every page loaded so far, in arrival order; the adapter holds this same list
     * object, so clearing or appending here changes what the ListView shows after a notify.
     */
    ArrayList<PreVpProgressUpdate> progressUpdates = new ArrayList<>();

    //Adapter
    private PreVpProgressUpdateAdapter adapter = null;

    // Layout
    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout rootLayout, hasInquiryProgressLayout, noInquiryProgressLayout;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    // Load more
    private final int pageSize = 20;
    /**
     * Offset of the page most recently requested; it goes 0, 20, 40 and so on in steps of
     * pageSize, and is reset to 0 on refresh.
     */
    private int offset = 0;
    /**
     * Running count of rows received, summed over pages; onScroll compares it with the ListView's
     * count, and onPostExecute uses it to decide whether to show the empty state.
     */
    private int totalCount = 0;
    /**
     * Set by onScroll before it requests a further page and cleared in onPostExecute after a
     * successful load, so the same scroll position cannot start a second request.
     */
    private Boolean isLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get user data from session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the fields below come from a logged-in
        // session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d(TAG, "usertype: " + userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // RESIDENT and RESIDENTOWNER give non-staff, STAFF and OWNER give staff, with case
        // ignored; any other non-empty type keeps the default false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT")
                    || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaff = false;
            } else if (userType.equalsIgnoreCase("STAFF")
                    || userType.equalsIgnoreCase("OWNER")) {
                isStaff = true;
            }
        }

        // Read fragment arguments
        Bundle bundle = getArguments();
        // With no arguments, fragmentFrom and preVpId stay null, and the null id is what gets
        // passed on to the request.
        if (bundle != null){
            fragmentFrom = bundle.getString("fragment_from");
            preVpId = bundle.getString(PreVpReportDetailsFragment.KEY_PRE_VP_ID);
            Log.d(TAG, "bundle: " + bundle);
        }

        // Only staff users depend on the stored defect admin role; an empty role marks the account
        // settings as not ready.
        if (isStaff) {
            if (TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {
                accountSettingReady = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_pre_vp_progress_update, container, false);

        // bindViews must run before setUpListeners, since the listeners are attached to the view
        // fields it assigns.
        bindViews(myView);
        setUpListeners();

        // The first load uses offset 0, which makes onPostExecute build a new adapter and set it
        // on the ListView.
        loadProgressUpdates(offset, pageSize, true);
        return myView;
    }

    private void bindViews(View rootView) {
        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        titleText = (TextView) rootView.findViewById(R.id.toolbar_title);

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        hasInquiryProgressLayout = (LinearLayout) rootView.findViewById(R.id.ll_has_inquiry_progress);
        noInquiryProgressLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_inquiry_progress);
        listView = (ListView) rootView.findViewById(R.id.lv_inquiry_progress);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh_no_data);

        titleText.setText(getResources().getString(R.string.txt_progress_update));

    }

    /**
     * Starts one page request when the network is available and the device check passes; otherwise
     * it closes any open dialog and shows a message instead. The offset parameter shadows the
     * field, so callers pass the value they want sent.
     */
    private void loadProgressUpdates(int offset, int size, boolean showLoading) {
        // the request
        String actionName = this.actionName;
        String token = this.token;
        int offSet = offset;
        int pageSize = size;
        String preVpId = this.preVpId;
        String application = "ANDROID";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new getPreVpProgressUpdateTask(actionName, token, offSet, pageSize, preVpId, application, showLoading).execute();
                // The shared pendingLogout flag is cleared only on the path where a request was
                // actually started.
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
    }

    /**
     * One instance handles one page request: it builds the params and parses the JSON off the UI
     * thread, then updates the list and the layouts on the UI thread.
     */
    private class getPreVpProgressUpdateTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int offset;
        private final int pageSize;
        private final String application;
        private final String preVpId;
        private final boolean showLoading;
        /**
         * Rows are collected here on the background thread and only added to progressUpdates in
         * onPostExecute, so the list the adapter reads is changed on the UI thread.
         */
        private final ArrayList<PreVpProgressUpdate> pageItems = new ArrayList<>();

        getPreVpProgressUpdateTask(String action, String token, int offset, int pageSize, String PreVpId, String application, boolean showLoading) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.preVpId = PreVpId;
            this.offset = offset;
            this.pageSize = pageSize;
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog before making http request
            if (showLoading) {
                // Pull-to-refresh and load-more both pass showLoading as true, so every request in
                // the code shown opens this dialog.
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Add parameter in network call
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iPreVpId", preVpId);
            // The page offset is sent as iLastId; for example, the second page is sent with
            // iLastId=20 and iLimit=20.
            request.put("iLastId", offset);
            request.put("iLimit", pageSize);

            // Get json response
            response = webService.invokeProjectService(request);
            // Both keys are read from the response map before anything else, and success decides
            // which branch follows and which layout onPostExecute shows.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This holds for requests started by loadProgressUpdates, since their action
                    // is the actionName field itself.
                    if (action == actionName) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Counted before parsing, so rows that later fail to parse are still
                        // included in totalCount.
                        totalCount += dataArray.length();

                        // Parsed rows are collected here and appended to the list the adapter holds
                        // in onPostExecute, which then calls notifyDataSetChanged to show them.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);

                            // New object
                            PreVpProgressUpdate item = new PreVpProgressUpdate(obj);

                            // Add to list
                            pageItems.add(item);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed row stops the loop, but rows parsed before it stay in pageItems,
                    // and success stays true, so onPostExecute still shows the list with those
                    // rows.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is closed only if onPreExecute opened one.
            if (showLoading) {
                // Dismiss loading
                CommonUtilities.dismissProgressDialog();
            }

            // The rows are appended before the isAdded check, so the list grows even when the
            // fragment is no longer attached.
            progressUpdates.addAll(pageItems);

            // Updating parsed JSON data into ListView
            if (isAdded()) {
                // The list layout is shown for any successful response, even one with zero rows.
                if (success) {
                    // Show ListView with Data
                    hasInquiryProgressLayout.setVisibility(View.VISIBLE);
                    noInquiryProgressLayout.setVisibility(View.GONE);

                    try {
                        // Fill the list array to adapter
                        // Set into ListView for the first time ever
                        if (offset == 0) {
                            // For the first page the adapter is built around progressUpdates
                            // itself; later pages were already appended above, so notifying the
                            // existing adapter shows them. For example, at offset 20 the list goes
                            // from 20 to 40 rows without a new adapter.
                            adapter = new PreVpProgressUpdateAdapter(getActivity(), progressUpdates);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // This is the only place isLoading is cleared, and it happens only after a
                        // successful response.
                        isLoading = false;

                        // Selecting single ListView item
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                PreVpProgressUpdate progressUpdate = adapter.getItem(position);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (totalCount == 0) {
                    // The empty layout appears only when a request fails and no rows have ever
                    // been received; a failure after earlier pages leaves the current layout as it
                    // is.
                    hasInquiryProgressLayout.setVisibility(View.GONE);
                    noInquiryProgressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds each PreVpProgressUpdate to a single text line built from a string-resource template
     * chosen by the entry's type.
     */
    private class PreVpProgressUpdateAdapter extends BaseAdapter {
        private ArrayList<PreVpProgressUpdate> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        PreVpProgressUpdateAdapter(Context context, ArrayList<PreVpProgressUpdate> items) {
            this.context = context;
            // The list passed in is kept as a reference, not copied, so changes the fragment makes
            // to progressUpdates show up after notifyDataSetChanged.
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "progress list: " + items.toString());
        }

        /**
         * Caches the row's child views in the view's tag, so a recycled row skips the findViewById
         * calls.
         */
        private class ViewHolder {
            LinearLayout adminRemarkLayout;
            TextView nameText, dateTimeText, messageText, replyText, progressUpdateText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PreVpProgressUpdate getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports the same id, so the position is the only way to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            try {
                // A null view means there is no row to recycle: a new one is inflated and its
                // holder is stored as the tag. Otherwise the holder is read back from the tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);

                    viewHolder = new ViewHolder();
                    // Get elements
                    viewHolder.adminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_admin_remark);
                    viewHolder.nameText = (TextView) view.findViewById(R.id.tv_name);
                    viewHolder.dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
                    viewHolder.messageText = (TextView) view.findViewById(R.id.tv_msg);
                    viewHolder.replyText = (TextView) view.findViewById(R.id.tv_reply);
                    viewHolder.progressUpdateText = (TextView) view.findViewById(R.id.tv_progress_update);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                final PreVpProgressUpdate progressUpdate = getItem(position);

                progressUpdate.getLogId();
                String accountName = progressUpdate.getLogby();
                String defectGroup = progressUpdate.getLocation();
                // The item count template has its [count] placeholder replaced with the entry's
                // item value, and the result fills [ItemNo] for item-level types.
                String itemNumber = getResources().getString(R.string.txt_item_count)
                        .replace("[count]", progressUpdate.getItem());
                String progressType = progressUpdate.getType();
                String progressUpdateText = "";

                String dateTime = progressUpdate.getCreatedTime();
                String location = "";

                // A non-empty location gets a trailing " -" so it reads as a prefix in the
                // template; for example, "Block A" becomes "Block A -". Null or empty leaves it
                // empty.
                if (defectGroup != null && !defectGroup.isEmpty()) {
                    location = defectGroup + " -";
                }

                // Timestamps are reformatted by CommonUtilities.formatDateTime; a null or empty
                // one becomes an empty string, so the replace below still has a value.
                if (dateTime != null && !dateTime.isEmpty()) dateTime = CommonUtilities.formatDateTime(dateTime);
                else dateTime = "";

                // Progress update message
                switch (progressType) {
                    // Each case loads a template and replaces [AccountName] and [DateTime] in it.
                    // A type not listed leaves the text empty, and the fromHtml call below renders
                    // any markup the template holds.
                    case "PREVP_TICKET_CREATED": {
                        // Added Pre Handover VP
                        progressUpdateText = getResources().getString(R.string.txt_add_new_prevp)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ADMIN_REMARK": {
                        // Added remark
                        progressUpdateText = getResources().getString(R.string.txt_add_admin_remark)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    // Item-level types such as this one also fill [Location] and [ItemNo] before
                    // the account name is added.
                    case "PREVP_ITEM_RECTIFIED": {
                        // Rectified
                        progressUpdateText = getResources().getString(R.string.txt_item_rectified)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ITEM_UNRECTIFIED": {
                        // Unrectified
                        progressUpdateText = getResources().getString(R.string.txt_item_unrectified)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ITEM_EDITED": {
                        // Item edited
                        progressUpdateText = getResources().getString(R.string.txt_item_edited)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_RECOMEND_YES_VP": {
                        // Recommends for VP
                        progressUpdateText = getResources().getString(R.string.txt_yes_report_recommend_vp)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_RECOMEND_NO_VP": {
                        // Not Recommends for VP
                        progressUpdateText = getResources().getString(R.string.txt_no_report_recommend_vp)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_TICKET_REOPEN": {
                        // Report Re-opened
                        progressUpdateText = getResources().getString(R.string.txt_report_reopened)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ITEM_REMARK_UPDATED": {
                        // Rectification Progress Updated
                        progressUpdateText = getResources().getString(R.string.txt_rectification_progress_updated)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ITEM_ADDED": {
                        // Item added
                        progressUpdateText = getResources().getString(R.string.txt_item_added)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                    case "PREVP_ITEM_DELETED": {
                        // Item deleted
                        progressUpdateText = getResources().getString(R.string.txt_item_deleted)
                                .replace("[Location]", location)
                                .replace("[ItemNo]", itemNumber)
                                .replace("[AccountName]", accountName);
                        progressUpdateText = progressUpdateText.replace("[DateTime]", dateTime);
                        break;
                    }
                }

                // Set progress update message
                viewHolder.progressUpdateText.setText(Html.fromHtml(progressUpdateText));

                // Hide viewHolder.adminRemarkLayout
                viewHolder.adminRemarkLayout.setVisibility(View.GONE);
                // Show viewHolder.progressUpdateText
                viewHolder.progressUpdateText.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                // An exception while binding is printed and the view is still returned, with
                // whatever it held when the failure happened.
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view is attached to.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pops the fragment back stack, which returns to the screen that added this fragment.
     */
    private void goBack(View view) {
        // Close current fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void setUpListeners() {
        // The back button leaves the screen without cancelling a request that is still running.
        backButton.setOnClickListener(view -> goBack(view));

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                // Returning false leaves the touch unconsumed, so normal scrolling and clicks
                // still happen after the keyboard is hidden.
                return false;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Restarts from the first page. The list is cleared and the adapter notified first, so
        // stale rows disappear right away, and the offset 0 load then rebuilds the adapter.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        refreshLayout.setRefreshing(true);
                        progressUpdates.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        offset = 0;
                        loadProgressUpdates(offset, pageSize, true);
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
                // The spinner is stopped at once because the load runs asynchronously; the loading
                // dialog shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // Used while the empty layout is showing; unlike the other refresh listener it does not
        // notify an adapter, since the offset 0 load creates a new one.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        noDataRefreshLayout.setRefreshing(true);
                        progressUpdates.clear();
                        offset = 0;
                        loadProgressUpdates(offset, pageSize, true);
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
                noDataRefreshLayout.setRefreshing(false);
            }
        });

        // Listener for load more list
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state, whether a drag, a fling or coming to rest, hides the
                // keyboard.
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A further page is requested only when all of these hold: the rows received cover
                // the list's count; the list holds more rows than fit on screen; the last row is
                // visible; the count is a nonzero multiple of pageSize; and no load is running.
                // For example, with 20 rows and 8 on screen, firstVisibleItem 12 gives 12 + 8 =
                // 20, which triggers the request for offset 20.
                if (totalCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            // A count that is not a multiple of pageSize means the last page came
                            // back short. For example, 20 + 7 = 27 rows stops further requests.
                            if (totalItemCount != 0 && totalItemCount % pageSize == 0) {
                                if (!isLoading) {
                                    isLoading = true;
                                    // The offset moves forward before the request, so the new page
                                    // is asked for with iLastId equal to the number of rows
                                    // expected so far.
                                    offset = offset + pageSize;
                                    loadProgressUpdates(offset, pageSize, true);
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
    }
}
