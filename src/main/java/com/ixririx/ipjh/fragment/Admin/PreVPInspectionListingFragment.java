/*
 * Shows one status's PreVp reports in a paged list. Every load runs getPreVpReportTask, which
 * posts the action, token, type, offset and page size through WebService. The task parses the
 * returned data array into a batch in the background, then on the main thread either starts the
 * list afresh (offset 0) or appends the batch. Loads start from onCreateView, from scrolling to
 * the bottom after a full page, and from pull-to-refresh on either of two SwipeRefreshLayouts. The
 * task copies pageOffset when it is constructed, so callers set pageOffset before creating it.
 * Tapping a row opens PreVpReportDetailsFragment.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.PreVpInspectionsListingAdapter;
import com.ixririx.ipjh.entity.PreVp.PreVpReport;
import com.ixririx.ipjh.entity.PreVp.PreVpReportDetails;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class PreVPInspectionListingFragment extends Fragment  {

    public static String TAG = PreVPInspectionListingFragment.class.getSimpleName();

    /**
     * Only one refresh layout is visible at a time. hasDataRefresh is shown after a successful
     * load; noDataRefresh is shown when a load fails and nothing has been loaded yet.
     */
    private SwipeRefreshLayout hasDataRefresh;
    private SwipeRefreshLayout noDataRefresh;

    private LinearLayout statusLayout;
    private ListView listView;
    private TextView statusText;

    private SessionManager sessionManager;

    private PreVpInspectionsListingAdapter adapter;
    private PreVpReportDetails reportDetails;

    private String fragmentFrom;

    private String token = "";
    /**
     * reportType comes from the parent's tab arguments. It is sent as sType, picks the label for
     * the total, and decides whether a loading dialog is shown.
     */
    private String reportType;
    private String listAction = "getPreVpReports";
    private String detailAction = "getPreVpReportDetail";

    /**
     * These fields are written by doInBackground and read by onPostExecute; each task run
     * overwrites them.
     */
    private JSONArray dataArray;
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMessage;

    private RequestParams request = new RequestParams();

    /**
     * pageSize is sent as iLimit. The scroll check also uses it: a total that isn't a multiple of
     * 20 means the last page came back short, so no further page is requested.
     */
    private final int pageSize = 20;
    /**
     * pageOffset is the index of the first item to request. It is copied into a task's lastId, and
     * 0 means the list starts afresh.
     */
    private int pageOffset = 0;
    /**
     * loadedCount is the running count of items received across loads. The scroll check requires
     * it to be at least the list's total, and the no-data layout appears only while it is 0.
     */
    private int loadedCount = 0;
    /**
     * Guards against starting a second scroll load while one is still running; it is cleared
     * whenever a load's post-execute runs.
     */
    private Boolean isLoading = false;
    private boolean flag = false;

    /**
     * reports backs the adapter; it is replaced by a new list whenever a page fetched at offset 0
     * succeeds.
     */
    private ArrayList<PreVpReport> reports = new ArrayList<>();

    public PreVPInspectionListingFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();

        if(bundle !=null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            // The report type is the status string that PreVPInspectionFragment.setupTabs stores
            // under REPORT_TYPE_KEY.
            reportType = bundle.getString(PreVPInspectionFragment.REPORT_TYPE_KEY);
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pre_vp_inspection_listing, container, false);

        initViews(view);
        setListeners();

        // The offset is reset before the task is created, because the constructor copies
        // pageOffset into lastId.
        pageOffset = 0;
        new getPreVpReportTask(listAction, token, "ANDROID", reportType, false).execute();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
    }

    public void initViews(View view) {

        hasDataRefresh = view.findViewById(R.id.srl_has_data);
        noDataRefresh = view.findViewById(R.id.srl_no_data);

        statusLayout = view.findViewById(R.id.ll_status);
        listView = view.findViewById(R.id.lv_pre_vp_report);
        statusText = view.findViewById(R.id.tv_status);
    }

    public void setListeners() {

        hasDataRefresh.setOnRefreshListener(this::refreshWithData);
        noDataRefresh.setOnRefreshListener(this::refreshNoData);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example with pageSize 20: after the first page the total is 20. With 8 rows
                // visible starting at row 12, 12+8 equals 20, 20 % 20 is 0 and loadedCount is 20,
                // so the next page is requested at offset 20. If that page returns 15 items, the
                // total becomes 35, and 35 % 20 is not 0, so loading stops.
                if (loadedCount >= totalItemCount && // every list item has been loaded
                        totalItemCount > visibleItemCount && // has scrollable area
                        firstVisibleItem + visibleItemCount == totalItemCount && // scrolled to bottom
                        totalItemCount != 0 && totalItemCount % pageSize == 0 && !isLoading) {
                    // isLoading is set before the task starts, so further onScroll callbacks
                    // during the fetch do not start a duplicate request.
                    isLoading = true;
                    pageOffset = totalItemCount;
                    new getPreVpReportTask(listAction, token, "ANDROID", reportType, false).execute();
                }
            }
        });

        listView.setOnItemClickListener(this::onReportClicked);
    }

    /**
     * Fetches one batch in the background and fills the shared fields (response, success) and
     * its own batch, which onPostExecute reads on the main thread.
     */
    private class getPreVpReportTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private String action;
        private String token;
        private String application;
        private String type;
        /**
         * lastId is pageOffset captured at construction. It is sent as iLastId and tells
         * onPostExecute whether to start a new list.
         */
        private int lastId;
        private int limit;
        private ArrayList<PreVpReport> batch = new ArrayList<>();

        private boolean isRefresh;

        getPreVpReportTask(String action, String token, String application, String type, boolean isRefresh) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.type = type;
            this.isRefresh = isRefresh;
            this.lastId = pageOffset;
            this.limit = pageSize;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A fresh RequestParams replaces the shared field on each run.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", "ANDROID");
            request.put("sType", type);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            response = webService.invokeProjectService(request);
            // The response must hold "success" and "error" entries, since toString is called on
            // both. parseBoolean treats only "true", in any case, as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // If the data string fails to parse, batch stays empty. If a single element
                    // fails, batch keeps the reports built before it. In both cases success stays
                    // true, so onPostExecute still takes the success path.
                    dataArray = new JSONArray(response.get("data").toString());
                    // loadedCount grows by the array length before the elements are converted to
                    // reports.
                    loadedCount += dataArray.length();

                    // Each call collects its own batch; onPostExecute adds it to reports.
                    batch = new ArrayList<PreVpReport>();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        PreVpReport report = new PreVpReport(object);
                        batch.add(report);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A loading dialog is shown only for the pending type; onPostExecute dismisses the
            // dialog in every case.
            if (type.equalsIgnoreCase("PENDING")) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed and isLoading cleared before the isAdded check, so both
            // happen even if the fragment has been detached.
            CommonUtilities.dismissProgressDialog();
            isLoading = false;

            // Everything below uses resources and views, which are only usable while the fragment
            // is attached.
            if (isAdded()) {

                if (success) {

                    // A page at offset 0, from the first load or a refresh, replaces the old
                    // contents; later pages are appended.
                    if (lastId == 0) {
                        reports = new ArrayList<PreVpReport>();
                    }
                    reports.addAll(batch);

                    hasDataRefresh.setVisibility(View.VISIBLE);
                    noDataRefresh.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.VISIBLE);

                    if (reportType.equalsIgnoreCase(PreVPInspectionFragment.PENDING_STATUS)) {
                        // The total shows the number of reports in the list, not loadedCount.
                        statusText.setText(getResources().getString(R.string.txt_total_pending_report) + " " + reports.size());
                    } else {
                        statusText.setText(getResources().getString(R.string.txt_total_resolved_report) + " " + reports.size());
                    }

                    // The status background uses the same color for both report types.
                    statusText.setBackgroundColor(getResources().getColor(R.color.light_red_pending_background));

                    try {
                        // The adapter is rebuilt only for offset 0, together with the new list.
                        // Later pages append to the same list the adapter already holds, so
                        // notifyDataSetChanged is enough.
                        if (lastId == 0) {
                            adapter = new PreVpInspectionsListingAdapter(getActivity(), reportType, reports);
                            listView.setAdapter(adapter);
                        }

                        adapter.notifyDataSetChanged();

                        isLoading = false;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // A failure with nothing loaded swaps to the no-data layout; a failure after
                    // earlier pages leaves the list as it is.
                    if (loadedCount == 0) {
                        hasDataRefresh.setVisibility(View.GONE);
                        noDataRefresh.setVisibility(View.VISIBLE);
                        statusLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void onReportClicked(AdapterView<?> parent, View view, int position, long id) {

        // The tapped report is taken from the adapter, which holds the same list shown in the
        // ListView.
        PreVpReport report = adapter.getItem(position);

        Fragment preVpReportDetailsFragment = new PreVpReportDetailsFragment();

        Log.d(TAG, "testing " + report.getModifiedTime());
        Log.d(TAG, "testing " + report.getUnit());
        Log.d(TAG, "testing " + report.getPrevpId());
        Log.d(TAG, "testing " + reportDetails);

        // pass the report id and unit to the details fragment
        Bundle args = new Bundle();
        // The details fragment receives the report id and unit under its own key constants.
        args.putString(PreVpReportDetailsFragment.KEY_PRE_VP_ID, report.getPrevpId());
        args.putString(PreVpReportDetailsFragment.KEY_PRE_VP_UNIT, report.getUnit());

        preVpReportDetailsFragment.setArguments(args);

        // The details fragment is added over frame_container, with this fragment left in place
        // beneath it; a back press pops it.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_container, preVpReportDetailsFragment)
                .addToBackStack(TAG)
                .commit();
    }

    /**
     * Runs the pull-to-refresh on the no-data layout. The network is checked first, then device
     * compatibility, and either failure dismisses any progress dialog and shows a message dialog.
     */
    private void refreshNoData() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                noDataRefresh.setRefreshing(true);
                // The list is cleared and the adapter notified, so old rows disappear while the
                // new first page loads.
                reports.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                pageOffset = 0;
                new getPreVpReportTask(listAction, token, "ANDROID", reportType, false).execute();
                // The shared CommonUtilities.pendingLogout flag is cleared each time a refresh
                // fetch starts.
                CommonUtilities.pendingLogout = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }

        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
        // execute returns at once, so the spinner stops right after the fetch is launched rather
        // than when it completes.
        noDataRefresh.setRefreshing(false);
    }

    /**
     * Does the same as refreshNoData, but drives hasDataRefresh's spinner.
     */
    private void refreshWithData() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                hasDataRefresh.setRefreshing(true);
                reports.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                pageOffset = 0;
                new getPreVpReportTask(listAction, token, "ANDROID", reportType, false).execute();
                CommonUtilities.pendingLogout = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }

        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
        hasDataRefresh.setRefreshing(false);
    }
}
