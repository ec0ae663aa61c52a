/*
 * Shows the admin or reopen remarks for one pre-VP record as a list, lets permitted users post a
 * new remark, and reloads the list after a post. The "type" argument picks which remark type is
 * fetched and sent, and every request goes through one of two AsyncTask classes that share the
 * fragment's request, response, success and errorMessage fields. Each background thread parses
 * into a task-local list. onPostExecute then merges those rows into the remarks list, which the
 * adapter reads directly. Pull-to-refresh, a successful post and the first view creation all clear
 * or start at offset 0, while scrolling to the end of a full page asks for the next page.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.ixririx.ipjh.entity.PreVp.PreVpRemark;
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
 * A simple {@link Fragment} subclass.
 */
public class PreVpAdminRemarkFragment extends Fragment {
    private static final String logTag = PreVpAdminRemarkFragment.class.getSimpleName();
    // Session Manager Class
    private SessionManager sessionManager;

    // Account Settings Manager
    private AccountSettingManager accountSettingManager;

    // declare array list
    ArrayList<PreVpRemark> remarks = new ArrayList<>();

    /**
     * sToken - Retrieved from Login Successful
     * sApplication - ANDROID
     *
     */
    private String condoId, companyId, fragmentFrom, preVpId, type;
    /**
     * Filled from the session user details in onCreate and reused for every request token and for
     * the admin check.
     */
    private String token = "", userId = "", userName = "", userType = "";
    /**
     * Starts true and becomes false only for admin users without a defect admin role; initViews
     * reads it to show or hide the send bar.
     */
    private boolean canSendRemark = true;

    /**
     * Set true only for the STAFF or OWNER user types; residents and any unrecognised type leave
     * it false.
     */
    private boolean isAdminUser = false;

    // Error Handling
    private Boolean success;
    /**
     * Written by whichever task ran last and never shown in this class; the tasks log the failure
     * instead.
     */
    private String errorMessage;

    //Request
    private RequestParams request = new RequestParams();

    //Web service
    private HashMap<String, Object> response;

    //Action
    private String getRemarksAction = "getPreVpRemarks", addRemarkAction = "addPreVpRemark";
    /**
     * Remark type codes sent as sType; the "type" argument "adminRemark" maps to the first, and
     * any other value maps to the second.
     */
    private String adminRemarkType = "ADMIN_REMARK", reopenRemarkType = "REOPEN_REMARK";

    /* UI */
    private LinearLayout rootLayout, hasAdminRemarkLayout, noAdminRemarkLayout, sendLayout;
    /**
     * Shows how many of the 100 allowed characters remain, updated on every text change.
     */
    private TextView toolbarTitle, remarkCountText;
    private ImageButton toolbarBackButton, sendRemarkButton;
    private EditText remarkEditText;
    private ListView remarkListView;
    /**
     * Two refresh layouts exist so the user can pull to reload from both the list view and the
     * empty-state view.
     */
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    /* Load Uses */
    private final int pageSize = 20;
    /**
     * Offset of the last page asked for; it grows by pageSize on each load-more and goes back to 0
     * on refresh or after a post.
     */
    private int pageOffset = 0;
    private JSONArray remarksJson;
    /**
     * Running total of rows received from successful fetches, used by the scroll check and by the
     * empty-state decision.
     */
    private int loadedCount = 0;
    /**
     * Guards against starting a second load-more while one is in flight; only a successful fetch
     * clears it.
     */
    private Boolean isLoadingMore = false;
    /**
     * Stays null until the first offset-0 fetch succeeds, so the clear-and-notify code checks for
     * null first.
     */
    private AdminRemarkAdapter remarkAdapter = null;

    public PreVpAdminRemarkFragment() {
    }

    /**
     * Posts the remark under the type that matches this screen, after the same network and device
     * checks that loadRemarks uses. For example, type "AdminRemark" sends ADMIN_REMARK, and
     * "reopen" sends REOPEN_REMARK.
     */
    private void sendRemark(String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if (type.equalsIgnoreCase("adminRemark")) {
                    new addRemarkTask(addRemarkAction, token, "ANDROID", preVpId, adminRemarkType, remark).execute();
                } else {
                    new addRemarkTask(addRemarkAction, token, "ANDROID", preVpId, reopenRemarkType, remark).execute();
                }

                // Cleared only after the task has been started; the failure branches leave it as
                // it was.
                CommonUtilities.pendingLogout = false;
            } else {
                // When a check fails no task runs, so any open loading dialog is closed before the
                // message dialog is shown.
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
     * Must run after onCreate, because it reads type and canSendRemark. type must be non-null,
     * since equalsIgnoreCase is called on it.
     */
    private void initViews(View view) {
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        sendRemarkButton = (ImageButton) view.findViewById(R.id.ib_send_remark);
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        hasAdminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_has_admin_remark);
        noAdminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_no_admin_remark);
        remarkCountText = (TextView) view.findViewById(R.id.tv_count_remark);
        sendLayout = (LinearLayout) view.findViewById(R.id.ll_send);

        remarkListView = (ListView) view.findViewById(R.id.lv_admin_remark);
        remarkEditText = (EditText) view.findViewById(R.id.edt_remark);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        if (type.equalsIgnoreCase("adminRemark")) {
            toolbarTitle.setText(getResources().getString(R.string.txt_admin_remark));
        } else {
            toolbarTitle.setText(getResources().getString(R.string.txt_reopen_remark));
        }

        if (!canSendRemark) {
            sendLayout.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a fetch for the current remark type. The task keeps offset and limit, and
     * onPostExecute uses offset 0 to decide that a fresh adapter is needed.
     */
    private void loadRemarks(int offset, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if (type.equalsIgnoreCase("adminRemark")) {
                    new getPreVpRemarksTask(getRemarksAction, token, offset, limit, "ANDROID", preVpId, adminRemarkType).execute();
                } else {
                    new getPreVpRemarksTask(getRemarksAction, token, offset, limit, "ANDROID", preVpId, reopenRemarkType).execute();
                }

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
     * Hides the soft keyboard for whichever window holds the given view, so any view on this
     * screen works as the argument.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pops the top back-stack entry of the activity's fragment manager rather than finishing the
     * activity.
     */
    private void goBack(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void setListeners() {
        toolbarBackButton.setOnClickListener(view -> {
            goBack(view);
        });

        // Returns false so the touch still reaches child views; the listener only hides the
        // keyboard when the touched layout holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        noAdminRemarkLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Keeps the live character counter and a five-line limit on the remark box.
        remarkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 100 by the current length; for example, 37 typed characters
                // display 63.
                int charRemain = 100 - s.length();

                remarkCountText.setText(String.valueOf(charRemain));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getLayout is null before the first layout pass, so the line limit applies only
                // once the view has been measured.
                if (remarkEditText.getLayout() != null && remarkEditText.getLayout().getLineCount() > 5) {
                    // Removes one character from the end each time the text wraps past five lines;
                    // the text can't be empty here, because it already spans more than five lines.
                    remarkEditText.getText().delete(remarkEditText.getText().length() - 1, remarkEditText.getText().length());
                }
            }
        });

        sendRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String remark = remarkEditText.getText().toString();

                // Empty input never reaches sendRemark, but text made only of spaces is still
                // sent.
                if (!TextUtils.isEmpty(remark)) {
                    sendRemark(remark);
                }
            }
        });

        // Resets paging and empties the visible list before reloading from offset 0, so the
        // fetched rows replace the old ones instead of being appended.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // The fetch is asynchronous, so this indicator is turned off again at the
                        // end of this method; the task's loading dialog covers the actual wait.
                        refreshLayout.setRefreshing(true);
                        remarks.clear();
                        if (remarkAdapter != null) {
                            remarkAdapter.notifyDataSetChanged();
                        }
                        pageOffset = 0;

                        loadRemarks(pageOffset, pageSize);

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

                refreshLayout.setRefreshing(false);
            }
        });

        // Same reset-and-reload as the list refresh, wired to the layout shown when there are no
        // remarks.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        noDataRefreshLayout.setRefreshing(true);
                        remarks.clear();
                        if (remarkAdapter != null) {
                            remarkAdapter.notifyDataSetChanged();
                        }
                        pageOffset = 0;

                        loadRemarks(pageOffset, pageSize);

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

        // Any change in scroll state hides the keyboard; onScroll decides whether to fetch the
        // next page.
        remarkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Exits when the adapter holds more rows than have been received, or when every
                // row already fits on screen and there is nothing to scroll to.
                if ((loadedCount < totalItemCount) || (totalItemCount <= visibleItemCount)) {
                    // no more load
                    return;
                }

                // Fires only when the last row is visible; for example, with 20 rows, first
                // visible 12 and 8 visible, 12 + 8 equals 20.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    // A row count that is an exact multiple of pageSize suggests another page may
                    // exist; 20 or 40 rows trigger a load, while 15 means the last page was
                    // partial.
                    boolean pageIsFullLoadResult = ((totalItemCount % pageSize) == 0);

                    if (pageIsFullLoadResult) {
                        if (!isLoadingMore) {
                            isLoadingMore = true;
                            // Advances the offset before the load, so 20 rows produce a request at
                            // offset 20.
                            pageOffset += pageSize;

                            loadRemarks(pageOffset, pageSize);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Session Manager */
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Called before the user details are read, so the token and user type come from a
        // logged-in session.
        sessionManager.requireLogin();

        //  get user data from session
        HashMap<String, String> userDetails = sessionManager.getUserDetails();

        // get sToken
        token = userDetails.get("token");
        userType = userDetails.get("usertype");
        userId = userDetails.get("userid");
        userName = userDetails.get("username");
        /* Retrieve user's condominium ID */
        condoId = userDetails.get("condoid");
        companyId = userDetails.get("companyid");

        /* Account Setting Manager */
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // The arguments supply the pre-VP id, the caller tag and the remark type; without them
        // preVpId and type stay null.
        Bundle bundle = getArguments();

        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            preVpId = bundle.getString(PreVpReportDetailsFragment.KEY_PRE_VP_ID);
            type = bundle.getString("type");

            Log.d(logTag, "bundle: " + bundle);
        }

        /* set user flag */
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdminUser = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdminUser = true;
            }
        }

        // Only admin users are checked for a role; residents keep the default and can always send.
        if (isAdminUser) {
            if (TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {
                canSendRemark = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pre_vp_admin_remark, container, false);

        initViews(view);

        setListeners();
        // The first load runs each time the view is created, using whatever pageOffset currently
        // holds.
        loadRemarks(pageOffset, pageSize);

        return view;
    }

    /**
     * Fetches one batch of remarks. It parses rows off the main thread into loadedRemarks and only
     * touches the shared remarks list and views in onPostExecute.
     */
    private class getPreVpRemarksTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String token;
        private final String action;
        private final String application;
        private final String preVpId;
        private final String type;
        private final int offset;
        private final int limit;
        /**
         * Local to this task so the background thread never writes to the list the adapter is
         * reading.
         */
        private final ArrayList<PreVpRemark> loadedRemarks = new ArrayList<>();

        getPreVpRemarksTask(String action, String token, int offset, int limit, String application, String preVpId, String type) {
            this.action = action;
            this.token = token;
            this.offset = offset;
            this.limit = limit;
            this.application = application;
            this.preVpId = preVpId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the request; onPostExecute always dismisses it,
            // whatever the outcome.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the shared request field with a fresh one, so parameters from an earlier
            // task are not carried over.
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iPreVpId", preVpId);
            request.put("sType", type);

            response = webService.invokeProjectService(request);

            // Both values are read from the response map; AsyncTask makes these writes visible to
            // onPostExecute on the main thread.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            // Rows are parsed on the background thread and added to remarks in onPostExecute,
            // where notifyDataSetChanged tells the adapter.
            if (success) {
                try {
                    // declare json array
                    if (action == getRemarksAction) {
                        // The data field is parsed as a JSON array, and each element becomes one
                        // PreVpRemark.
                        remarksJson = new JSONArray(response.get("data").toString());

                        // Added before the loop, so a parse error partway through still counts
                        // every row in the array.
                        loadedCount += remarksJson.length();

                        // loop row
                        for (int i = 0; i < remarksJson.length(); i++) {
                            JSONObject json = remarksJson.getJSONObject(i);

                            PreVpRemark vpRemark = new PreVpRemark(json);

                            loadedRemarks.add(vpRemark);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // Skips all view work if the fragment has been detached while the request ran.
            if (isAdded()) {
                if (success) {
                    hasAdminRemarkLayout.setVisibility(View.VISIBLE);
                    noAdminRemarkLayout.setVisibility(View.GONE);
                    // Rows are appended, so a load-more adds after the existing rows, and a
                    // refresh relies on the list having been cleared first.
                    remarks.addAll(loadedRemarks);

                    try {
                        // A fresh adapter is bound only for the first page; later pages reuse it
                        // and only notify.
                        if (offset == 0) {
                            remarkAdapter = new AdminRemarkAdapter(getActivity(), remarks);
                            remarkListView.setAdapter(remarkAdapter);
                        }

                        remarkAdapter.notifyDataSetChanged();

                        // Cleared only on this success path, so the next scroll to the end can
                        // trigger another page.
                        isLoadingMore = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The empty state is shown only when nothing has ever loaded, so a failed
                    // load-more keeps the rows already on screen.
                    if (loadedCount == 0) {
                        hasAdminRemarkLayout.setVisibility(View.GONE);
                        noAdminRemarkLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Posts one remark and, on success, triggers a full reload from offset 0 so the new remark
     * appears in the list.
     */
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String token;
        private final String action;
        private final String application;
        private final String preVpId;
        private final String type;
        private final String remark;

        addRemarkTask(String action, String token, String application, String preVpId, String type, String remark) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.preVpId = preVpId;
            this.type = type;
            // The raw text passes through CommonUtilities.transformSecureValue before being stored
            // and sent as sRemark.
            this.remark =  CommonUtilities.transformSecureValue(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses the same shared request, response and success fields as the fetch task.
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iPreVpId", preVpId);
            request.put("sType", type);
            request.put("sRemark", remark);

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // Runs only while attached. A failure keeps the typed text in the box so it can be
            // sent again.
            if (isAdded()) {
                if (success) {
                    // Clearing the text also sets the character counter back to 100 through the
                    // text watcher.
                    remarkEditText.setText(null);
                    pageOffset = 0;
                    remarks.clear();
                    if (remarkAdapter != null) {
                        remarkAdapter.notifyDataSetChanged();
                    }

                    // The reload starts at offset 0, so onPostExecute of the fetch binds a new
                    // adapter to the cleared list.
                    loadRemarks(pageOffset, pageSize);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Binds each PreVpRemark to a row that shows the author name, created time and remark text.
     */
    private class AdminRemarkAdapter extends BaseAdapter {
        /* member data */
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * Holds the same list instance the fragment fills, so clear and addAll in the fragment
         * show up after notifyDataSetChanged.
         */
        private ArrayList<PreVpRemark> remarks = new ArrayList<PreVpRemark>();

        /**
         * Caches the three row TextViews on the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView nameView;
            TextView dateTimeView;
            TextView messageView;
        }

        AdminRemarkAdapter(Context context, ArrayList<PreVpRemark> remarks) {
            this.context = context;
            this.remarks = remarks;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(logTag, "admin remark list: " + remarks);
        }

        @Override
        public PreVpRemark getItem(int position) {
            return remarks.get(position);
        }

        @Override
        public int getCount() {
            return remarks.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;

                // A null convertView means a new row is inflated and its holder attached;
                // otherwise the holder is read back from the tag.
                if (convertView == null) {
                    // Inflated with a null parent, so the row's root layout parameters come from
                    // the ListView defaults.
                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);

                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.dateTimeView = (TextView) convertView.findViewById(R.id.tv_date_time);
                    holder.messageView = (TextView) convertView.findViewById(R.id.tv_msg);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                PreVpRemark remark = getItem(position);
                String createdBy = remark.getUserName();
                String createdTime = remark.getCreatedTime();
                String message = remark.getRemark();

                holder.nameView.setText(createdBy);
                holder.dateTimeView.setText(createdTime);
                holder.messageView.setText(message);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception while binding is printed, and whatever convertView currently holds is
            // returned.
            return convertView;
        }
    }
}
