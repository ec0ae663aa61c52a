/*
 * Shows one property's key collection booking history in a paged list, titled with the resident
 * name taken from the arguments. onCreate reads the session token and the arguments. onCreateView
 * then binds the views and starts the first request through loadHistory, which runs a
 * GetBookingHistoryTask using the current lastId as offset and pageSize as limit. Each task parses
 * one page off the main thread and then, on the main thread, appends it to historyItems, building
 * the adapter for a first page or refreshing it otherwise. Scrolling to the end asks for the next
 * page while hasMore holds, and a swipe clears the list and starts again from offset zero.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyCollectionHistoryFragment extends Fragment {

    /**
     * Sent as sAction; the task parses rows only when it runs with this same value.
     */
    private String actionName = "getKCBookingHistory";
    RequestParams requestParams = new RequestParams();
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    Fragment childFragment = null;

    /**
     * Written by the background task and read in onPostExecute; each request overwrites them.
     */
    HashMap<String, Object> responseMap;
    Boolean isSuccess;

    JSONArray dataArray;

    /**
     * Running total of rows received over the fragment's successful requests; only the task adds
     * to it, and onPostExecute shows the empty-history layout only while it is still 0.
     */
    int loadedCount = 0;
    /**
     * Raised by the scroll listener before a page request and lowered in onPostExecute after a
     * successful one; while it is raised, scrolling starts no further request.
     */
    Boolean isLoading = false;
    final int pageSize = 20;
    /**
     * Offset sent as iLastId: 0 for the first page, otherwise the number of rows already listed,
     * e.g. 20 after one full page.
     */
    int lastId = 0;

    /**
     * Cleared when a page comes back short or fails, which stops the scroll listener from asking
     * for more.
     */
    private boolean hasMore = true;

    private SessionManager sessionManager;

    private ImageButton backButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noHistoryLayout;
    private ListView historyListView;
    private KeyCollectionHistoryAdapter historyAdapter;
    /**
     * Backing list of the adapter; pages are appended to it on the main thread and a refresh
     * clears it in place, so the adapter keeps pointing at the same list.
     */
    private ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();
    private String propertyId;
    private String residentName;

    public KeyCollectionHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // propertyId selects whose history is requested and residentName becomes the toolbar
        // title; without arguments both stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            propertyId = bundle.getString("bundle_propertyId");
            residentName = bundle.getString("bundle_residentName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_collection_history, container, false);
        View toolbarLayout = view.findViewById(R.id.common_toolbar);

        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.ic_toolbar_back);
        backButton.setVisibility(View.VISIBLE);

        TextView toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(residentName);

        // Views are bound before the first request starts, because the task's onPostExecute writes
        // to them.
        bindViews(view);
        setupBackButton();
        loadHistory();
        setupSwipeRefresh();
        setupPaging();

        return view;
    }

    private void bindViews(View view){
        swipeRefreshLayout = view.findViewById(R.id.swipeKcHistory);
        noHistoryLayout = view.findViewById(R.id.ll_no_kc_history);
        historyListView = view.findViewById(R.id.lv_kc_history);
    }

    private void setupBackButton(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the screen below by popping the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Starts one page request only when the network is up and the device check passes; otherwise
     * it closes any progress dialog and shows the matching message.
     */
    private void loadHistory(){
        // Check network connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The task copies lastId now, so changing the field later does not affect a
                // request that has already started.
                GetBookingHistoryTask getBookingHistoryTask = new GetBookingHistoryTask(actionName, token, propertyId, pageSize, lastId);
                getBookingHistoryTask.execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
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

    private void setupSwipeRefresh(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Check network connection
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // lastId and the list are reset before the request, so the response is
                        // handled as a first page and the adapter is rebuilt over the emptied
                        // list.
                        swipeRefreshLayout.setRefreshing(true);
                        lastId = 0;
                        historyItems.clear();
                        if (historyAdapter != null) {
                            // The adapter, if it exists yet, is told right away so it drops the
                            // cleared rows before the new page arrives.
                            historyAdapter.notifyDataSetChanged();
                        }
                        loadHistory();
                        CommonUtilities.pendingLogout = Boolean.FALSE;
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

                // The spinner is lowered as soon as the request is started, not when it ends; the
                // task's loading dialog covers the wait.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupPaging(){
        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With the list's last row in view, while the last page came back full, the next
                // page is asked for from the offset after the rows shown. isLoading is raised
                // first, so the repeated onScroll calls queue no second request.
                if (hasMore && !isLoading && totalItemCount != 0
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    isLoading = true;
                    // totalItemCount is the number of rows in the list, so with 40 rows shown the
                    // next request asks from offset 40.
                    lastId = totalItemCount;
                    loadHistory();
                }
            }
        });
    }

    /**
     * Runs one history request off the main thread and writes its results into the fragment's
     * fields: responseMap, isSuccess, dataArray and loadedCount, collecting rows in pageItems.
     * onPostExecute then reads those fields and appends pageItems to historyItems on the main thread.
     */
    public class GetBookingHistoryTask extends AsyncTask<Void, Void, Void> {

        private final String actionName;
        private final String token;
        private final String propertyId;
        private final int limit;
        /**
         * Offset of this request; it shadows the fragment's lastId, so onPostExecute tests this
         * task's own offset when choosing between building and refreshing the adapter.
         */
        private final int lastId;
        /**
         * Rows of this page only, kept apart from historyItems so the background thread never
         * touches the adapter's list.
         */
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<>();

        WebService webService = new WebService();

        GetBookingHistoryTask(String actionName, String token, String propertyId, int limit, int lastId) {
            this.actionName = actionName;
            this.token = token;
            this.propertyId = propertyId;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before every request, including paging and refresh ones; onPostExecute
            // dismisses it, but only while the fragment is still attached.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each request builds its own parameters into the shared requestParams field.
            requestParams = new RequestParams();
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            //pass the request parameter
            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case; any other value
            // is treated as failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    // loadHistory always passes the fragment's action name, so this check holds
                    // for every task it starts.
                    if (actionName.equals(KeyCollectionHistoryFragment.this.actionName)) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // The whole page length is counted before the rows are read, so a page
                        // that fails partway through still counts in full.
                        loadedCount = loadedCount + dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject json = dataArray.getJSONObject(i);

                            // getString throws JSONException when a key is missing, and the catch
                            // below then ends the loop while keeping the rows already added; a
                            // JSON null comes back as the text "null", which the adapter treats
                            // like an empty value.
                            String id = json.getString("id");
                            String date = json.getString("date");
                            String status = json.getString("status");
                            String adminName = json.getString("adminName");
                            String remark = json.getString("remark");
                            String createdTime = json.getString("createdTime");
                            String modifiedTime = json.getString("modifiedTime");

                            HashMap<String, Object> historyItem = new HashMap<>();
                            historyItem.put("id", id);
                            historyItem.put("date", date);
                            historyItem.put("status", status);
                            historyItem.put("adminName", adminName);
                            historyItem.put("remark", remark);
                            historyItem.put("createdTime", createdTime);
                            historyItem.put("modifiedTime", modifiedTime);

                            // Rows are later appended on the main thread to the same list the adapter
                            // was built on. That is why a plain notifyDataSetChanged is enough to show
                            // a later page.
                            pageItems.add(historyItem);
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionSearchFragment","Fail to catch json data. " );
                }
            } else {
                Log.e("KeyCollectionSearchFragment","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // check for fragment attachment
            if (isAdded()) {
                // A full page may have more behind it; a short or failed one ends the paging.
                hasMore = isSuccess && pageItems.size() >= limit;
                CommonUtilities.dismissProgressDialog();

                if (isSuccess) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);
                    // Rows are appended before the adapter is built or notified, so either path
                    // shows them.
                    historyItems.addAll(pageItems);

                    // lastId here is the task's own offset: 0 means a first load or a refresh,
                    // which builds a new adapter over historyItems, while any later page only
                    // notifies the existing adapter.
                    if(lastId == 0){
                        Log.d("KeyCollectionSearchFragment", "onPostExecute: "+String.valueOf(dataArray.length()));

                        try {
                            if(getActivity() != null){
                                // Empty from and to arrays leave all binding to getView.
                                historyAdapter = new KeyCollectionHistoryAdapter(getActivity(),
                                        historyItems,
                                        R.layout.list_item_kc_history,
                                        new String[] {},
                                        new int[] {});

                                historyListView.setAdapter(historyAdapter);
                                historyListView.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){
                            Log.e("KeyCollectionSearchFragment","onPostExecute:  Error:" + e.getMessage());
                        }

                    }else{
                        historyAdapter.notifyDataSetChanged();
                    }

                    // Lowered only after a successful page, which lets the scroll listener ask for
                    // the next one.
                    isLoading = false;

                } else {
                    Log.d("KeyCollectionSearchFragment", "onPostExecute: "+String.valueOf(loadedCount));

                    // The empty-history layout replaces the list only when no successful request
                    // has returned rows yet; a later failed page leaves the rows already shown in
                    // place.
                    if(loadedCount == 0){
                        swipeRefreshLayout.setVisibility(View.GONE);
                        noHistoryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Draws history rows by hand in getView, reading from the same list it was built on; the
     * SimpleAdapter from/to mapping is left empty.
     */
    public class KeyCollectionHistoryAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList();
        public LayoutInflater inflater = null;

        private KeyCollectionHistoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
                this.context = context;
                this.items = (ArrayList) data;
                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                ViewHolder viewHolder;
                // A row view is inflated only when no recycled one is supplied; its child views
                // are cached in a ViewHolder stored as the tag, so recycled rows skip the lookups.
                if (convertView == null) {
                    vi = this.inflater.inflate(R.layout.list_item_kc_history, null);
                    viewHolder = new ViewHolder();
                    viewHolder.dateView = (TextView)vi.findViewById(R.id.tv_date);
                    viewHolder.updatedView = (TextView)vi.findViewById(R.id.tv_updated);
                    viewHolder.remarkView = (TextView)vi.findViewById(R.id.tv_remark);
                    viewHolder.statusView = (TextView)vi.findViewById(R.id.tv_status);
                    viewHolder.updatedLayout = (LinearLayout)vi.findViewById(R.id.ll_updated);
                    viewHolder.remarkLayout = (LinearLayout)vi.findViewById(R.id.ll_remark);

                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder)vi.getTag();
                }

                // getItem returns the map at this position from the list passed to the
                // constructor, which is historyItems.
                HashMap<String, Object> item = (HashMap)getItem(position);

                String dateStr = (String)item.get("date");
                String adminName = (String)item.get("adminName");
                String modifiedTime = (String)item.get("modifiedTime");
                String remark = (String)item.get("remark");
                String status = (String)item.get("status");

                // Status text and colour follow the server code; a null, empty or "null" status
                // sets neither.
                if(status != null && !status.equals("null") && !TextUtils.isEmpty(status)){
                    switch (status) {
                        case "PENDING":
                            viewHolder.statusView.setText(context.getResources().getString(R.string.txt_status_pending) );
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_pending_color));
                            break;

                        case "APPROVED":
                            viewHolder.statusView.setText(context.getResources().getString(R.string.txt_approved));
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_approve_color));
                            break;

                        case "EXPIRED":
                            viewHolder.statusView.setText(getResources().getString(R.string.txt_expired));
                            viewHolder.statusView.setTextColor(getResources().getColor(R.color.text_grey_light));
                            break;

                        case "DECLINED":
                            viewHolder.statusView.setText(getActivity().getResources().getString(R.string.txt_rejected));
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;

                        case "CANCELLED":
                            viewHolder.statusView.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;

                        case "ABSENT":
                            viewHolder.statusView.setText(getActivity().getResources().getString(R.string.txt_unsuccessful));
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_reject_text_color));
                            break;

                        case "COLLECTED":
                            viewHolder.statusView.setText(context.getResources().getString(R.string.txt_collected));
                            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.status_approve_color));
                            break;
                    }
                }

                // EXPIRED rows hide the remark. The remark check below can hide it but never shows
                // it again, so it stays hidden for these rows.
                if(status.equals("EXPIRED")){
                    viewHolder.remarkLayout.setVisibility(View.GONE);
                }else {
                    viewHolder.remarkLayout.setVisibility(View.VISIBLE);
                }

                // An empty or "null" date is shown as "-".
                if(dateStr != null){
                    if(dateStr.equals("null") || TextUtils.isEmpty(dateStr)){
                        dateStr = "-";
                        viewHolder.dateView.setText(dateStr);
                    }else {
                        viewHolder.dateView.setText(dateStr);
                    }
                }

                if(remark != null){
                    if(remark.equals("null") || TextUtils.isEmpty(remark)) {
                        viewHolder.remarkLayout.setVisibility(View.GONE);
                    }else {
                        viewHolder.remarkView.setText(remark);
                    }
                }else {
                    viewHolder.remarkLayout.setVisibility(View.GONE);
                }

                // The updated line needs both an admin name and a modified time; the template's
                // [admin name] and [date,time] placeholders are replaced, and visibility is set on
                // every branch so a recycled row does not keep its old state.
                if(adminName != null && modifiedTime != null){
                    if(adminName.equals("null") || TextUtils.isEmpty(adminName) || modifiedTime.equals("null") || TextUtils.isEmpty(modifiedTime)){
                        viewHolder.updatedLayout.setVisibility(View.GONE);
                    }else {
                        String updated = context.getResources().getString(R.string.txt_updated_admin_time).replace("[admin name]", adminName).replace("[date,time]", modifiedTime);
                        viewHolder.updatedView.setText(updated);
                        viewHolder.updatedLayout.setVisibility(View.VISIBLE);
                    }
                }else {
                    viewHolder.updatedLayout.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // Any error while binding is logged, and the row is returned as far as it was
                // bound.
                Log.e("KeyCollectionSearchFragment","Error Message: " + ex.getMessage());
            }
            return vi;
        }

        /**
         * Holds one row's child views; it is stored as the row view's tag.
         */
        private class ViewHolder{
            TextView dateView;
            TextView updatedView;
            TextView remarkView;
            TextView statusView;
            LinearLayout updatedLayout;
            LinearLayout remarkLayout;
        }

    }
}
