/*
 * Shows a paged list of BLE transactions for one BLE id taken from the fragment arguments.
 * onCreate reads the session credentials and arguments. onCreateView binds the views, starts the
 * first page load through GetBLEHardwareTask, and wires the swipe-to-refresh and scroll listeners.
 * Each task posts its paging parameters and parses the "data" rows off the UI thread into its own
 * buffer; onPostExecute then appends them to the shared hardwareList that CustomBleHardwareAdapter
 * renders. The listeners and the tasks share the fields offset, loadedCount, isLoadingMore and
 * loadGeneration to page forward and to drop pages that went stale after a refresh.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class BLEHardwareNameFragment extends Fragment {

    private ImageButton backButton;
    private LinearLayout noHardwareLayout;
    private ListView bleListView;
    private SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    AccountSettingManager accountSettingManager;

    /**
     * Filled from the fragment arguments in onCreate; of these, only bleId goes into the request,
     * as iBLE2Id.
     */
    private String bleId, date, vehicleCount, status, caller, accountSettingValue;

    private CustomBleHardwareAdapter adapter;
    private SharedPreferences permissionPrefs;
    private boolean permissionRequested;
    String[] permissions;
    HashMap<String, Object> responseMap;
    Boolean isSuccess;
    String errorMessage;
    JSONArray dataArray;
    private String token, userId, companyId, condoId, companyName, userType, transactionAction;
    /**
     * Used both as the iLimit sent with each request and as the step by which offset advances. The
     * scroll listener also uses it to decide whether the last page came back full.
     */
    final int pageSize = 20;
    RequestParams requestParams;
    /**
     * The single list behind the adapter. Refresh clears it in place, so an adapter built over it
     * keeps referring to the same object.
     */
    ArrayList<HashMap<String, Object>> hardwareList;
    /**
     * offset is sent as iLastId and moves in steps of pageSize (0, 20, 40, ...). loadedCount adds
     * up the rows parsed by every task, including tasks whose page is later dropped.
     */
    int offset = 0, loadedCount = 0;
    private Boolean isLoadingMore;
    /**
     * Incremented on each refresh. Each task copies the value when it is constructed, and
     * onPostExecute appends rows only if the value is unchanged, so a page requested before a
     * refresh is not merged into the cleared list.
     */
    private int loadGeneration = 0;

    /**
     * The action string set here is sent with every request and is also compared in doInBackground
     * to decide whether to parse the response.
     */
    public BLEHardwareNameFragment() {
        this.transactionAction = "getBLE2Transactions";
        this.requestParams = new RequestParams();
        this.hardwareList = new ArrayList<>();
        this.permissionRequested = false;
        this.permissions = new String[]{
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifecycle and host calls go through short names (onCreate, onCreateView, u, z, V) that are used here as
        // they stand.
        this.permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // One dialog is shared by every task: onPreExecute shows it and onPostExecute dismisses
        // it.
        this.progressDialog = new ProgressDialog(getActivity());
        this.sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = this.sessionManager.getUserDetails();
        this.token = user.get("token");
        this.userId = user.get("userid");
        this.companyId = user.get("companyid");
        this.condoId = user.get("condoid");
        this.companyName = user.get("companyname");
        this.userType = user.get("usertype");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // A null setting is turned into an empty string below, so this field is never null after
        // onCreate.
        accountSettingValue = accountSettingManager.getHardwareInterlink();

        if(accountSettingValue == null){
            accountSettingValue = "";
        }

        //get data from bundle
        Bundle args = this.getArguments();
        // getArguments() must return a bundle before onCreate runs. A missing key leaves the
        // matching field null.
        this.bleId = args.getString("bleID");
        this.date = args.getString("date");
        this.vehicleCount = args.getString("vehicleCount");
        this.status = args.getString("status");
        this.caller = args.getString("caller");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ble_hardware, container, false);

        // bindViews must run first because every later call uses the view fields. The first page
        // load starts before the listeners are attached.
        this.bindViews(root);
        this.setupBackButton();
        this.loadHardwareData();
        this.setupRefreshListener();
        setupScrollListener();

        return root;
    }

    private void bindViews(View root)    {
        this.backButton = (ImageButton) root.findViewById(R.id.img_navigate_back);

        this.noHardwareLayout = (LinearLayout) root.findViewById(R.id.ll_no_hardware);
        this.bleListView      = (ListView)root.findViewById(R.id.lv_ble_hardware);
        this.refreshLayout    = (SwipeRefreshLayout)root.findViewById(R.id.ble_srl_refresh);
    }

    /**
     * Starts a task only when the network is available and the device check passes. Otherwise it
     * closes any shared progress dialog and shows the matching message instead.
     */
    private void loadHardwareData()
    {
        String message;
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){
                // The task takes the current offset, so callers set offset before calling this:
                // refresh sets it to 0, and the scroll listener adds pageSize.
                new BLEHardwareNameFragment.GetBLEHardwareTask(this.transactionAction, this.token, this.bleId, offset, this.pageSize).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    private void setupBackButton(){
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setupScrollListener(){
        bleListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when every received row is in the list, the list is taller than
                // the screen, the last row is visible, and the row count is a non-zero multiple of
                // pageSize. For example, 40 rows request offset 40, while 35 rows stop paging
                // because the last page was short.
                if(loadedCount >= totalItemCount && totalItemCount > visibleItemCount  ){
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (totalItemCount != 0) {
                            if (totalItemCount % pageSize == 0) {
                                // Stops repeated onScroll callbacks from sending duplicate
                                // requests. The flag is cleared in onPostExecute after a
                                // successful page.
                                if(!isLoadingMore) {
                                    isLoadingMore = true;
                                    offset = offset + pageSize;
                                    loadHardwareData();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    //Swipe down to refresh
    private void setupRefreshListener(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String message;
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    if(CommonUtilities.isDeviceCompatible()){
                        refreshLayout.setRefreshing(true);
                        // Clear the existing list
                        hardwareList.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // Any task still running now carries an old generation, and its rows will
                        // be dropped.
                        loadGeneration++;
                        // Reset the current page to start from the first page
                        offset = 0;
                        loadHardwareData();
                        CommonUtilities.pendingLogout = false;

                    }else{
                        CommonUtilities.dismissProgressDialog();
                        message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // Runs right after the task starts, so the swipe spinner hides while the progress
                // dialog covers the load.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * SimpleAdapter supplies storage, getCount and getItem, but getView does all the binding
     * itself, which is why callers pass empty from/to arrays.
     */
    public class CustomBleHardwareAdapter extends SimpleAdapter    {

        private ArrayList<HashMap<String, Object>> items = new ArrayList();
        private Context context;
        public LayoutInflater inflater = null;

        public CustomBleHardwareAdapter(Context appContext, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(appContext, data, resource, from, to);

            this.context = appContext;

            // The cast keeps a reference to the caller's list, so items and hardwareList are the
            // same object.
            this.items = (ArrayList)data;

            this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row through its ViewHolder tag and binds four keys from the row map.
         * Status "I" shows red "failed"; any other value shows green "success". Any exception is
         * logged and the row view is returned as far as it was bound.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                BLEHardwareNameFragment.CustomBleHardwareAdapter.ViewHolder viewHolder;
                if (convertView == null){
                    convertView = this.inflater.inflate(R.layout.list_single_ble2_item, null);

                    viewHolder = new BLEHardwareNameFragment.CustomBleHardwareAdapter.ViewHolder();
                    viewHolder.dateText = ((TextView)convertView.findViewById(R.id.tv_ble_date));
                    viewHolder.vehicleCountText = ((TextView)convertView.findViewById(R.id.tv_ble_vehicle_count));
                    viewHolder.statusText =((TextView)convertView.findViewById(R.id.tv_ble_true_status));
                    viewHolder.monthText = ((TextView)convertView.findViewById(R.id.tv_ble_month));

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (BLEHardwareNameFragment.CustomBleHardwareAdapter.ViewHolder)convertView.getTag();
                }

                // Returns the row map at this position in hardwareList.
                HashMap<String, Object> item = (HashMap)getItem(position);

                String bleId = (String)item.get("bleId");
                String bleDate = (String)item.get("bleDate");
                String bleTotalCard = (String)item.get("bleTotalCard");
                String bleStatus = (String)item.get("bleStatus");

                viewHolder.dateText.setText(bleDate);
                viewHolder.vehicleCountText.setText("Total Vehicle Access: " + bleTotalCard);

                if (bleStatus.equals("I")) {
                    viewHolder.statusText.setTextColor(Color.parseColor("#FF0000"));
                    viewHolder.statusText.setText(R.string.failed);
                } else {
                    viewHolder.statusText.setTextColor(Color.parseColor("#32CD32"));
                    viewHolder.statusText.setText(R.string.success);
                }

                // Month label is taken from the month name inside the date text
                if (bleDate.contains("Jan")) {
                    viewHolder.monthText.setText("JAN");
                } else if (bleDate.contains("Feb")) {
                    viewHolder.monthText.setText("FEB");
                } else if (bleDate.contains("Mar")) {
                    viewHolder.monthText.setText("MAR");
                } else if (bleDate.contains("Apr")) {
                    viewHolder.monthText.setText("APR");
                } else if (bleDate.contains("May")) {
                    viewHolder.monthText.setText("MAY");
                } else if (bleDate.contains("Jun")) {
                    viewHolder.monthText.setText("JUN");
                } else if (bleDate.contains("Jul")) {
                    viewHolder.monthText.setText("JUL");
                } else if (bleDate.contains("Aug")) {
                    viewHolder.monthText.setText("AUG");
                } else if (bleDate.contains("Sep")) {
                    viewHolder.monthText.setText("SEP");
                } else if (bleDate.contains("Oct")) {
                    viewHolder.monthText.setText("OCT");
                } else if (bleDate.contains("Nov")) {
                    viewHolder.monthText.setText("NOV");
                } else if (bleDate.contains("Dec")) {
                    viewHolder.monthText.setText("DEC");
                } else {
                    // The label is checked from Jan through Dec and the first match wins. With no
                    // match the label is cleared, so a recycled row does not keep the previous
                    // month.
                    viewHolder.monthText.setText("");
                }



            } catch (Exception e) {
                Log.e("BLEHardwareNameFragment", "Error: " + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the four TextView lookups. It is stored as the row view's tag so findViewById
         * runs only when a row is first inflated.
         */
        public class ViewHolder    {
            TextView dateText;
            TextView vehicleCountText;
            TextView statusText;
            TextView monthText;
        }
    }

    //Asynchronous Task : Get the request from server and put data into hashmap
    private class GetBLEHardwareTask extends AsyncTask<Void, Void, Void>{

        /**
         * All request values are fixed at construction, so a later change to offset does not
         * affect a task already created.
         */
        private final String action;
        private final String token;
        private final String bleId;
        private final int lastId;
        private final int limit;
        /**
         * The field initializer runs in the constructor on the UI thread, capturing the generation
         * that was current when the load was requested.
         */
        private final int generation = loadGeneration;
        /**
         * Rows are collected here in the background and merged into hardwareList only in
         * onPostExecute on the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();
        WebService webService = new WebService();


        GetBLEHardwareTask(String action, String token, String bleId, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.bleId = bleId;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the dialog while a request is running.
            // The custom indicator layout is set after show().
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Parameters are rebuilt on every run and stored in the shared field, replacing those
            // of any earlier request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBLE2Id", bleId);
            // iLastId carries the row offset, not a row id.
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            responseMap = webService.invokeProjectService(requestParams);
            // The response map must contain "success" and "error". The results go into shared
            // fields that onPostExecute reads.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("BLEHardwareNameFragment","status: " + isSuccess);
            if(isSuccess) {
                try {
                    // Rows are parsed only when this task's action matches the fragment's
                    // transaction action.
                    if(action == transactionAction) {
                        //get "data" from JSON and set into JSONArray
                        dataArray = new JSONArray( responseMap.get("data").toString());
                        // Counted before the rows are parsed, so a row that fails parsing below is
                        // still included in loadedCount.
                        loadedCount = loadedCount + dataArray.length();
                        // Each row needs id, date, totalCard and status. A missing key throws and
                        // skips the remaining rows of this page, while rows already added stay in
                        // pageRows.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);
                            String bleId = c.getString("id");
                            String bleDate = c.getString("date");
                            String bleTotalCard = c.getString("totalCard");
                            String bleStatus = c.getString("status");

                            HashMap<String, Object> hashMap = new HashMap();
                            hashMap.put("bleId", bleId);
                            hashMap.put("bleDate", bleDate);
                            hashMap.put("bleTotalCard", bleTotalCard);
                            hashMap.put("bleStatus", bleStatus);
                            pageRows.add(hashMap);
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    Log.d("BLEHardwareNameFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("BLEHardwareNameFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded check, so the dialog closes even when the fragment has
            // been detached.
            progressDialog.dismiss();

            // The task can finish after the fragment is gone, so the UI is touched only while isAdded()
            // holds.
            if(isAdded()){
                // On failure, the empty-state layout replaces the list only when no rows have been
                // received at all. Otherwise the rows already shown stay.
                if(!isSuccess){
                    Log.d("BLEHardwareNameFragment","onPostExecute: " + String.valueOf(loadedCount));
                    if(loadedCount == 0){
                        refreshLayout.setVisibility(View.GONE);
                        noHardwareLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    refreshLayout.setVisibility(View.VISIBLE);
                    noHardwareLayout.setVisibility(View.GONE);
                    // A refresh since this task started changes loadGeneration, and this page is
                    // then dropped.
                    if (generation == loadGeneration) {
                        hardwareList.addAll(pageRows);
                    }
                    // An offset of 0 (first load or refresh) builds a new adapter over
                    // hardwareList. Later pages, for example offset 20, only notify the existing
                    // adapter.
                    if(lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                adapter = new CustomBleHardwareAdapter(getActivity(), hardwareList, R.layout.list_single_ble2_item, new String[0], new int[0]);
                                bleListView.setAdapter(adapter);
                                bleListView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.e("BLEHardwareNameFragment", "onPostExecute Error:" + e.getMessage());
                        }
                    }else{
                        // The adapter exists here because the page at offset 0 created it.
                        adapter.notifyDataSetChanged();
                    }
                    // Allows the next scroll-triggered page load.
                    isLoadingMore = false;
                }
            }
        }
    }


}
