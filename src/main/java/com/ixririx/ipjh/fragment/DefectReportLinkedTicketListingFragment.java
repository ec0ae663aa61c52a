/*
 * Shows the tickets linked to one ticket id as a pull-to-refresh list, with a separate empty
 * layout when the server reports failure. onCreate reads the session user and the fragment
 * arguments and registers a refresh receiver. onCreateView binds the views, wires the listeners
 * and calls fetchTickets. fetchTickets checks network and device compatibility before starting
 * getLinkedTicketTask, which posts the token and ticket id off the main thread and parses each
 * JSON object into a DefectReport. Back on the main thread, the task refills the shared
 * defectReports list and builds a new DefectReportAdapter, and tapping a row opens the details
 * fragment on top of this one.
 */
package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.DefectReport;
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
 * Tapping a ticket hides this fragment rather than replacing it, so its views and list are kept
 * while the details fragment is shown in frame_container.
 */
public class DefectReportLinkedTicketListingFragment extends Fragment {

    private View toolbarLayout;
    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout rootLayout, hasReportLayout;
    private RelativeLayout noReportLayout;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    private SessionManager sessionManager;
    /**
     * Written by the background task in doInBackground, and success is read again in
     * onPostExecute. They therefore hold the outcome of whichever task last ran its background
     * step, and overlapping refreshes share them.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String error;
    private JSONArray data;
    private BroadcastReceiver broadcastReceiver;

    /**
     * These empty defaults are overwritten in onCreate from the session map, and a key missing
     * from that map leaves null, not an empty string.
     */
    private String token = "", userId = "", userName = "", userType = "";
    private String companyId, condoId;
    // RequestParams to be sent to server
    private String action = "getLinkedDefect";
    /**
     * Replaced by a fresh instance at the start of every doInBackground before anything is put
     * into it, so this initial instance is not the one sent.
     */
    private RequestParams params = new RequestParams();

    /**
     * One list instance is shared with every adapter built here. onPostExecute clears and refills
     * it instead of swapping the reference, so an existing adapter sees the new rows after
     * notifyDataSetChanged.
     */
    ArrayList<DefectReport> defectReports = new ArrayList<DefectReport>();
    /**
     * Stays null until the first successful fetch, and each later success replaces it with a new
     * adapter over the same list.
     */
    private DefectReportAdapter adapter = null;

    /**
     * Read from the fragment arguments in onCreate and null when there are none. ticketId goes
     * into every request as iTicketId, and unitName becomes the toolbar title.
     */
    private String fragmentFrom, ticketId, unitName;

    /**
     * Must run before setListeners and before any task finishes, since both use these view fields.
     * unitName must already have been read in onCreate for the title to show.
     */
    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        titleText = toolbarLayout.findViewById(R.id.toolbar_title);

        rootLayout = view.findViewById(R.id.ll_root);
        hasReportLayout = view.findViewById(R.id.ll_has_defect_report);
        noReportLayout = view.findViewById(R.id.rl_no_defect_report);
        listView = view.findViewById(R.id.lv_defect_report);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = view.findViewById(R.id.srl_refresh_no_data);

        titleText.setText(unitName);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, returning to whichever screen added this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The same checks as fetchTickets are repeated here. The task replaces the rows once it
        // ends, so on failure to start the current rows stay on screen.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        refreshLayout.setRefreshing(true);
                        fetchTickets(true);

                        // Cleared only on the path where a fetch was actually started, matching
                        // fetchTickets.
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

                // Runs on every path, including after a successful start, so the pull spinner is
                // cleared at once. The loading dialog from fetchTickets(true) then shows progress
                // until the task ends.
                refreshLayout.setRefreshing(false);
            }
        });


        // The same flow for the pull gesture on the empty-state layout, so a retry is possible
        // while the list itself is hidden.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        noDataRefreshLayout.setRefreshing(true);
                        fetchTickets(true);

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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the details are read, and any value below may be null for a key the session
        // never stored.
        sessionManager.requireLogin();

        // Get the user details from local
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token is captured into each getLinkedTicketTask and sent as sToken.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRLinkedTicketListingFragment", "usertype: " + userType);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            unitName = bundle.getString("unit_name");

            Log.d("DRLinkedTicketListingFragment", "bundle: " + bundle);
        }

        // A refresh broadcast re-runs fetchTickets. show_progress defaults to false, so the
        // loading dialog appears only when the sender asks for it. Only this one action is
        // handled, whatever else the DefectBroadcast filter admits.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRLinkedTicketListingFragment", "received: " + intent.getAction());

                if (intent.getAction().equals("com.ixririx.ipjh.defect_report.refresh_report_listing")) {
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    fetchTickets(showProgress);
                }
            }
        };

        try {
            // On API 33 and above the receiver is registered through ContextCompat with an
            // explicit RECEIVER_EXPORTED flag; below that, the activity's plain registerReceiver
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), broadcastReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(broadcastReceiver, DefectBroadcast.createActionFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_defect_report_linked_ticket_listing, container, false);

        // Initialize all views
        initViews(rootView);
        // Declare all listener for views
        setListeners();
        // Fetch the ticket listing
        // Pass in the flag of showing progress dialog
        fetchTickets(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("DRLinkedTicketListingFragment", "DESTROY");
        // Pairs with the registration in onCreate, so the receiver lives for the whole fragment
        // lifetime rather than only while the view exists.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Fetches the linked tickets off the main thread into its own list, then replaces the contents
     * of the fragment's shared defectReports list with it on the main thread.
     */
    private class getLinkedTicketTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private boolean showProgress;
        /**
         * Private to each task, so parsing never touches the list the adapter reads while the task
         * runs. The contents move into defectReports only on the main thread in onPostExecute.
         */
        private final ArrayList<DefectReport> results = new ArrayList<DefectReport>();

        /**
         * Values are captured when the task is built, so a later change to the fragment's fields
         * does not alter a request already in flight.
         */
        getLinkedTicketTask(String action, String token, String ticketId, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.showProgress = showProgress;
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog is up before the request
         * starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // Show the progress dialog
            // Check with the flag first
            if (showProgress) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            params = new RequestParams();
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iTicketId", ticketId);
            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case. For
            // example, "1" or "ok" counts as failure and leads to the empty layout.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // If an element fails part-way, the rows parsed before it stay in results and
                    // success stays true, so the list shows them. For example, an array of 5 whose
                    // element at index 3 fails yields 3 rows.
                    data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObj = data.getJSONObject(i);

                        // Create a new object to store the data
                        DefectReport defectReport = new DefectReport(jsonObj);

                        // store the data into the array
                        results.add(defectReport);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("DRLinkedTicketListingFragment", "Fail to catch json data. ");
                }
            } else {
                // Failed. Couldnt any data from the url
                Log.e("DRLinkedTicketListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * On failure results is empty, so the list is emptied here before the empty layout is
         * shown.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // Refilled before the isAdded check, so the shared list matches the latest response
            // even when the fragment is no longer attached.
            defectReports.clear();
            defectReports.addAll(results);
            if (adapter != null) adapter.notifyDataSetChanged();

            // Guards the calls below that need an attached fragment, such as getActivity and
            // getResources.
            if (isAdded()) {
                if (success) {
                    hasReportLayout.setVisibility(View.VISIBLE);
                    noReportLayout.setVisibility(View.GONE);

                    try {
                        // A new adapter is set on each success. The click listener reads the
                        // adapter field at click time, so it always uses the adapter built last.
                        adapter = new DefectReportAdapter(getActivity(), defectReports);

                        // Assign the adapter to the listView
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // Set onclick listener for the item inside the listView
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                // The position indexes into defectReports as last filled.
                                DefectReport defectReport = adapter.getItem(position);

                                Bundle bundle = new Bundle();
                                bundle.putString("fragment_from", "DRLinkedTicketListingFragment");
                                // The details screen receives getTicketId, while the row itself
                                // displays getTicketNo.
                                bundle.putString("ticket_id", defectReport.getTicketId());

                                // Open the ticket details
                                Fragment fragment = new DefectReportDetailsFragment();
                                fragment.setArguments(bundle);

                                // hide plus add keeps this fragment alive beneath the details, and
                                // addToBackStack lets back navigation pop the details and show
                                // this list again.
                                getActivity().getSupportFragmentManager().beginTransaction().hide(DefectReportLinkedTicketListingFragment.this).add(R.id.frame_container, fragment).addToBackStack("DRLinkedTicketListingFragment").commit();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    hasReportLayout.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Starts a task only when both checks pass. Otherwise it dismisses any open progress dialog
     * and shows a message, leaving the current rows and layout untouched. Each call builds a new
     * task, so repeated calls can overlap, and the last to finish decides what is shown.
     */
    private void fetchTickets(boolean showProgress) {
        String message = "";
        // Check the network availability
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check the device compatibility
            if (CommonUtilities.isDeviceCompatible()) {
                // Fetch the data from the server
                // Send the flag of showing progress dialog
                getLinkedTicketTask getTicketTask = new getLinkedTicketTask(action, token, ticketId, showProgress);
                getTicketTask.execute();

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
    }

    /**
     * Reads straight from the list passed in, so changes to defectReports appear after
     * notifyDataSetChanged.
     */
    private class DefectReportAdapter extends BaseAdapter {
        private ArrayList<DefectReport> items = new ArrayList<DefectReport>();
        public LayoutInflater inflater = null;
        private Context context;

        DefectReportAdapter(Context context, ArrayList<DefectReport> defectReports_items) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = defectReports_items;

            Log.d("DRLinkedTicketListingFragment", "defect report list: " + items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DefectReport getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                // A recycled row reuses its stored ViewHolder, so findViewById runs only when a
                // row is first inflated.
                if (convertView == null) {
                    // Inflated with a null parent, so the row's layout params are not resolved
                    // against the ListView.
                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin, null);

                    holder = new ViewHolder();
                    holder.tvTicketId = (TextView) convertView.findViewById(R.id.tv_ticket_id);
                    holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.tvUnit = (TextView) convertView.findViewById(R.id.tv_unit);
                    holder.tvReporter = (TextView) convertView.findViewById(R.id.tv_reporter);
                    holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                    holder.tvDay = (TextView) convertView.findViewById(R.id.tv_day);
                    holder.tvDayText = (TextView) convertView.findViewById(R.id.tv_day_text);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Set the values to the views
                DefectReport defectReport = getItem(position);
                String ticketId = defectReport.getTicketNo();
                String date = defectReport.getCreatedTime();
                String unit = defectReport.getModifiedTime(); // actually last update
                String reporter = defectReport.getDueDate(); // actually due date
                String status = defectReport.getStatus();
                String day = defectReport.getDayTaken();

                holder.tvTicketId.setText(ticketId);
                holder.tvDate.setText(date);
                // The resource text carries the placeholder "[date, time]", which is swapped for
                // the value. If the resource lacks that placeholder, the text stays unchanged.
                holder.tvUnit.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", unit));
                holder.tvReporter.setText(getResources().getString(R.string.txt_due_on_date_time).replace("[date, time]", reporter));

                // Codes are matched exactly, ignoring case, so the order of the tests does not
                // matter. Any other code shows "-" in the subtitle colour. For example, "ip" gives
                // the in-progress text in pending_approval_color, the same colour as "P".
                if (status.equalsIgnoreCase("N")) {
                    holder.tvStatus.setText(getResources().getString(R.string.txt_new));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.new_color));
                } else if (status.equalsIgnoreCase("IP")) {
                    holder.tvStatus.setText(getResources().getString(R.string.txt_in_progress_dash));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.pending_approval_color));
                } else if (status.equalsIgnoreCase("PS")) {
                    holder.tvStatus.setText(getResources().getString(R.string.txt_rectified));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.rectified_color));
                } else if (status.equalsIgnoreCase("P")) {
                    holder.tvStatus.setText(getResources().getString(R.string.txt_pending_verification));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.pending_approval_color));
                } else if (status.equalsIgnoreCase("TC")) {
                    // Only the closed code inserts a further value, the close time, into its
                    // label.
                    holder.tvStatus.setText(getResources().getString(R.string.txt_closed_on_date_time).replace("[date, time]", defectReport.getCloseTime()));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.ticket_close_color));
                } else if (status.equalsIgnoreCase("R")) {
                    holder.tvStatus.setText(getResources().getString(R.string.txt_non_defect));
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.non_defect_color));
                } else {
                    holder.tvStatus.setText("-");
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                }

                // Singular or plural label for the day count
                if (!TextUtils.isEmpty(day) && !day.equalsIgnoreCase("null")) {
                    // The day count is compared as text, so "0" and "1" take the singular label,
                    // while "3" or even "01" take the plural. An empty or "null" value shows "0"
                    // with the singular label.
                    if (day.equals("0") || day.equals("1")) {
                        holder.tvDayText.setText(getResources().getString(R.string.txt_day));
                    } else {
                        holder.tvDayText.setText(getResources().getString(R.string.txt_days));
                    }

                    holder.tvDay.setText(day);
                } else {
                    holder.tvDayText.setText(getResources().getString(R.string.txt_day));
                    holder.tvDay.setText("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Holds the row's subviews so each lookup happens once per inflated row rather than on
         * every bind.
         */
        private class ViewHolder {
            TextView tvTicketId;
            TextView tvDate;
            TextView tvUnit;
            TextView tvReporter;
            TextView tvStatus;
            TextView tvDay;
            TextView tvDayText;
        }

    }
}
