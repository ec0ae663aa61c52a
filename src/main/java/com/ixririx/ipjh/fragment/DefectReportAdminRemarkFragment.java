/*
 * Shows the remarks attached to one defect ticket as a paged list, and lets the user post a new
 * remark unless they are staff without a defect admin role. onCreate reads the session and the
 * fragment arguments and decides whether the send bar is shown. onCreateView binds the views and
 * listeners, then requests the first page. Each page is fetched by getDefectRemarkTask in the
 * background and appended to the shared remarks list on the UI thread; scrolling to the bottom
 * requests the next page. A successful addRemarkTask clears that list and reloads from offset
 * zero.
 */
package com.ixririx.ipjh.fragment;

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
import com.ixririx.ipjh.entity.DefectReport.Remark;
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

public class DefectReportAdminRemarkFragment extends Fragment {

    private View toolbarLayout;
    private ImageButton backButton;
    private ImageButton sendRemarkButton;
    private TextView toolbarTitle;
    private LinearLayout rootLayout, hasAdminRemarkLayout, noAdminRemarkLayout, sendLayout;
    private ListView remarkListView;
    private EditText remarkEditText;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;

    /**
     * token, userId, userName and userType start as empty strings while condoId and companyId
     * start as null; onCreate overwrites all six with map lookups, which give null for any key the
     * session map lacks.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;
    /**
     * Stays true unless the user is staff and has an empty defect admin role; initViews reads it
     * to show or hide the send bar.
     */
    private boolean canSendRemark = true;
    private boolean isStaff = false;

    /**
     * requestParams, response, success and error are fragment fields, not task fields: both task
     * types write them in doInBackground, and each onPostExecute reads whatever value was stored
     * last.
     */
    private RequestParams requestParams = new RequestParams();
    private JSONArray dataArray;
    /**
     * getDefectRemarkTask compares its action with this field by reference, so the task must be
     * handed this same field, as loadRemarks does.
     */
    private String getRemarksAction = "getDefectRemarks";
    private String addRemarkAction = "addDefectRemark";
    private String ticketId, fragmentFrom;
    private HashMap<String, Object> response;
    private Boolean success;
    private String error;

    /**
     * The adapter keeps this same list object, so clear and addAll here change what the list shows
     * once notifyDataSetChanged runs.
     */
    ArrayList<Remark> remarks = new ArrayList<Remark>();
    private AdminRemarkAdapter adapter = null;

    private final int pageSize = 20;
    /**
     * Item offset of the next page request, sent as iLastId: 0 for the first page, then the item
     * count, e.g. 20 and then 40.
     */
    private int loadOffset = 0;
    /**
     * Grows by the size of every page received and is never reset, not even by a refresh or after
     * a remark is sent.
     */
    private int totalLoaded = 0;
    /**
     * Set by the scroll listener before it asks for a next page, and cleared when the task
     * finishes or when loadRemarks gives up, so onScroll cannot start a second request meanwhile.
     */
    private Boolean isLoading = false;
    /**
     * Turned false once a page comes back shorter than the requested limit, which stops further
     * scroll-triggered loads.
     */
    private boolean hasMorePages = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initial data
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before getUserDetails so that the token and user fields are read only for a
        // logged-in session.
        sessionManager.requireLogin();

        // get data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // get data from arguments
        Bundle data = getArguments();
        // Without arguments, ticketId stays null and is still passed to every request.
        if (data != null) {
            fragmentFrom = data.getString("fragment_from");
            ticketId = data.getString("ticket_id");
            Log.d("DRAdminRemarkFragment","bundle: " + data);
        }

        // Matching ignores case, so "Owner" counts as staff and "resident" as non-staff; a type
        // that is in neither group, or an empty one, leaves isStaff false.
        if (!TextUtils.isEmpty(userType)) {
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaff = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isStaff = true;
            }
        }

        // Only staff are checked against the defect admin role; residents can always send.
        if (isStaff && TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {
            canSendRemark = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_admin_remark, container, false);

        // initViews must run first because setListeners attaches to the views it finds and it
        // applies canSendRemark, which onCreate has already set; loadRemarks then fills the list.
        initViews(rootView);
        setListeners();
        loadRemarks(loadOffset, pageSize);

        return rootView;
    }

    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendRemarkButton = view.findViewById(R.id.ib_send_remark);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        rootLayout = view.findViewById(R.id.ll_root);
        hasAdminRemarkLayout = view.findViewById(R.id.ll_has_admin_remark);
        noAdminRemarkLayout = view.findViewById(R.id.ll_no_admin_remark);
        sendLayout = view.findViewById(R.id.ll_send);
        remarkListView = view.findViewById(R.id.lv_admin_remark);
        remarkEditText = view.findViewById(R.id.edt_remark);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_admin_remark));
        // The send bar is removed from the layout rather than disabled, so users who may not send
        // have no input field.
        sendLayout.setVisibility(canSendRemark ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch carry on to normal handling; the keyboard is hidden only
        // when the touched layout itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        noAdminRemarkLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Text of length zero is ignored; text that is only whitespace is not empty, so it is
        // still sent.
        sendRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String remark = remarkEditText.getText().toString();
                if (!TextUtils.isEmpty(remark)) {
                    sendRemark(remark);
                }
            }
        });

        // A pull clears the list and resets the offset so that the next result arrives with lastId
        // 0 and binds a new adapter; setRefreshing(false) at the end runs at once, before the task
        // finishes, and the loading dialog shows progress instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        refreshLayout.setRefreshing(true);
                        remarks.clear();
                        loadOffset = 0;
                        loadRemarks(loadOffset, pageSize);
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String noInternetConnection = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternetConnection = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // Same reload as refreshLayout, for the layout shown when there are no remarks.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        refreshLayoutNoData.setRefreshing(true);
                        remarks.clear();
                        loadOffset = 0;
                        loadRemarks(loadOffset, pageSize);
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String noInternetConnection = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternetConnection = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
                }
                refreshLayoutNoData.setRefreshing(false);
            }
        });

        remarkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, even the start of a fling, hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 rows loaded, totalLoaded 20, 8 rows visible and row 12 first visible
                // gives 12 + 8 = 20, equal to the item count; 20 % 20 == 0, so the next page is
                // requested at offset 20. With 15 rows, 15 % 20 != 0 and nothing is requested.
                boolean hasReachedEnd = ((totalLoaded >= totalItemCount) && (totalItemCount > visibleItemCount));
                int totalScrollPosition = firstVisibleItem + visibleItemCount;
                // True only when the item count is a nonzero multiple of pageSize, which means
                // that every page loaded so far was full.
                boolean hasLoadMoreData = ((totalItemCount != 0) && (totalItemCount % pageSize == 0));

                // request more data when Listview is at the end
                if (hasReachedEnd
                        && totalScrollPosition == totalItemCount
                        && hasLoadMoreData
                        && hasMorePages
                        && !isLoading) {

                    // Set before the request so that the many onScroll calls fired while the list
                    // stays at the bottom do not start duplicate loads.
                    isLoading = true;
                    loadOffset = totalItemCount;
                    loadRemarks(loadOffset, pageSize);
                }
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * lastId receives an item offset from loadOffset, not a remark id; network and device checks
     * run first, and no task starts if either fails.
     */
    private void loadRemarks(int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new getDefectRemarkTask(getRemarksAction, token, lastId, limit, ticketId).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                // isLoading is cleared when no task starts, so a later scroll can try again.
                isLoading = false;
                CommonUtilities.dismissProgressDialog();
                String noInternetConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
            }
        } else {
            isLoading = false;
            CommonUtilities.dismissProgressDialog();
            String noInternetConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
        }
    }

    /**
     * Uses the same network and device checks as loadRemarks but does not touch isLoading; the
     * edit text keeps its text when no task is started.
     */
    private void sendRemark(String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new addRemarkTask(addRemarkAction, token, ticketId, remark).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String noInternetConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
        }
    }

    private class AdminRemarkAdapter extends BaseAdapter {
        private Context context;
        public LayoutInflater inflater = null;
        /**
         * The empty initial list is replaced in the constructor by the fragment's own list.
         */
        private ArrayList<Remark> remarks = new ArrayList<Remark>();

        AdminRemarkAdapter(Context context, ArrayList<Remark> remarks) {
            this.context = context;
            this.remarks = remarks;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRAdminRemarkFragment","admin remark list: " + this.remarks);
        }

        @Override
        public int getCount() {
            return remarks.size();
        }

        @Override
        public Remark getItem(int position) {
            return remarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position, so ids move whenever rows are inserted or the list is
            // cleared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                ViewHolder holder;
                // A recycled row already carries its ViewHolder in its tag, so the lookups run
                // only when a new row is inflated.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    holder.dateTimeView = (TextView) view.findViewById(R.id.tv_date_time);
                    holder.messageView = (TextView) view.findViewById(R.id.tv_msg);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                Remark remark = getItem(position);
                String name = remark.getName();
                String dateTime = remark.getCreatedTime();
                String msg = remark.getRemark();

                holder.nameView.setText(name);
                holder.dateTimeView.setText(dateTime);
                holder.messageView.setText(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        private class ViewHolder {
            TextView nameView;
            TextView dateTimeView;
            TextView messageView;
        }
    }

    /**
     * onPreExecute shows the loading dialog, doInBackground requests one page and parses it into a
     * local list, and onPostExecute on the UI thread merges that list and updates the layouts.
     */
    private class getDefectRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final int lastId;
        private final int limit;
        private final ArrayList<Remark> page = new ArrayList<Remark>();

        getDefectRemarkTask(String action, String token, int lastId, int limit, String ticketId) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingProgress = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), loadingProgress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams is built on every call, so no key is carried over from a
            // previous request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("iTicketId", ticketId);
            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any case; the response
            // must have non-null success and error entries because toString is called on both.
            success =  Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == getRemarksAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // The count is added before the rows are parsed, so it includes rows that
                        // a JSONException later skips.
                        totalLoaded += dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data = dataArray.getJSONObject(i);
                            Remark remark = new Remark(data);
                            // Rows are collected here and appended to the fragment's own list, which
                            // the adapter also holds, in onPostExecute on the UI thread.
                            page.add(remark);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse failure the page keeps the rows read before the bad one, and
                    // success stays true, so onPostExecute still shows them.
                    e.printStackTrace();
                    Log.d("DRAdminRemarkFragment","Fail to catch json data. ");
                }
            } else {
                Log.e("DRAdminRemarkFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed and isLoading cleared before the isAdded check, so both
            // happen even when the fragment has been detached.
            CommonUtilities.dismissProgressDialog();
            isLoading = false;
            if (!isAdded()) return;
            if (success) {
                hasAdminRemarkLayout.setVisibility(View.VISIBLE);
                noAdminRemarkLayout.setVisibility(View.GONE);
                remarks.addAll(page);
                // Example: limit 20 and a page of 12 rows sets hasMorePages false; a page of
                // exactly 20 leaves it true, and the next request decides.
                hasMorePages = page.size() >= limit;
                try {
                    // Offset 0 means a first load or a reload, so a new adapter is bound; later
                    // pages only notify the existing adapter about the grown list.
                    if (lastId == 0) {
                        adapter = new AdminRemarkAdapter(getActivity(), remarks);
                        remarkListView.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Because totalLoaded only grows, the empty layout replaces the list only if no
                // row has been received since the fragment was created; otherwise a failed load
                // leaves the current list as it is.
                if (totalLoaded == 0) {
                    hasAdminRemarkLayout.setVisibility(View.GONE);
                    noAdminRemarkLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts one remark for the ticket; the same dialog is shown while it runs, and success
     * triggers a full reload instead of a local insert.
     */
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String remark;

        addRemarkTask(String action, String token, String ticketId, String remark) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            // The value sent as sRemark is the result of CommonUtilities.transformSecureValue, not
            // the raw text from the edit text.
            this.remark = CommonUtilities.transformSecureValue(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingProgress = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), loadingProgress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sRemark", remark);
            response = webService.invokeProjectService(requestParams);
            // Like the page request, the response must have non-null success and error entries,
            // since toString is called on each.
            success =  Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("DRAdminRemarkFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) return;
            // On success the input is cleared and the list is reloaded from offset 0 so that the
            // new remark appears in the server's order with a freshly bound adapter; on failure
            // the typed text stays and only a short toast is shown.
            if (success) {
                remarkEditText.setText(null);
                loadOffset = 0;
                remarks.clear();
                loadRemarks(loadOffset, pageSize);
            } else {
                String failed = getResources().getString(R.string.failed);
                Toast.makeText(getActivity(), failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
