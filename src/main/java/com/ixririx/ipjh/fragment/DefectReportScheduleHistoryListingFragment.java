/*
 * Shows the schedule history of one defect ticket as a list, reloading it on demand. onCreate
 * reads the session credentials and the ticket id from the arguments, and onCreateView binds the
 * views, wires the back button and both pull-to-refresh gestures, and starts the first load. Each
 * load checks the network and the server, then runs an AsyncTask that posts the action, token and
 * ticket id to the project web service and parses the returned array into JointInspectionDetails.
 * Back on the main thread, those entries replace the shared list and a new adapter is set. The
 * adapter turns each entry's status into a label and colour and chooses which dates and which
 * "updated by" line to show. A failed reply switches to the no-history layout, which has its own
 * refresh gesture for retrying.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.JointInspectionDetails;
import com.ixririx.ipjh.entity.DefectReport.Schedule;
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
public class DefectReportScheduleHistoryListingFragment extends Fragment {

    private static final String TAG = "DRScheduleHistoryListingFragment";
    private LinearLayout rootLayout, hasHistoryLayout;
    private RelativeLayout noHistoryLayout;
    private ListView historyListView;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;
    private View toolbarLayout;
    private ImageButton backButton;
    private TextView toolbarTitle;

    private SessionManager sessionManager;
    /**
     * These start empty, but onCreate overwrites them with the session map's values, which are
     * null for any key the map lacks.
     */
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    /**
     * Both come from the fragment arguments; when no arguments were given they stay null, and the
     * null ticket id is what the request carries.
     */
    private String ticketId, fragmentFrom;
    /**
     * Sent to the service as sAction. The task also compares its action with this field by
     * reference, so this same String object must be the one passed in.
     */
    private String historyAction = "getDefectInspectionHistory";
    /**
     * Replaced at the start of each background run, so it only ever holds the parameters of the
     * latest request.
     */
    private RequestParams request = new RequestParams();
    /**
     * The task writes these on the background thread and reads them in onPostExecute, where
     * AsyncTask makes doInBackground's writes visible; each load overwrites them.
     */
    private HashMap<String, Object> responseData;
    private Boolean success;
    private String errorMessage;
    /**
     * Backing list shared with the adapter. Only onPostExecute changes it, on the main thread, by
     * clearing it and refilling it from the task's own list.
     */
    ArrayList<JointInspectionDetails> jointInspectionList = new ArrayList<>();
    private JSONArray dataArray;

    /**
     * Replaced by a new adapter after every successful load.
     */
    private ScheduleHistoryAdapter adapter = null;

    public DefectReportScheduleHistoryListingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session values are read once, here, so every later refresh in this fragment's life sends
        // the same token.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // Arguments are optional; without them fragmentFrom and ticketId remain null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_schedule_history_listing, container, false);
        // Order matters: the views must be bound before listeners are attached to them and before
        // the load, whose result writes into those views.
        bindViews(view);
        setListeners();
        loadScheduleHistory();
        return view;
    }

    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);

        rootLayout = view.findViewById(R.id.ll_root);
        hasHistoryLayout = view.findViewById(R.id.ll_has_schedule_history);
        noHistoryLayout = view.findViewById(R.id.rl_no_schedule_history);
        historyListView = view.findViewById(R.id.lv_schedule_historyy);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_schedule_history));
    }

    private void loadScheduleHistory() {
        String message;
        // Both checks run before the task is created. When either fails, no request is sent, and
        // any progress dialog already up is dismissed before the message dialog appears.
        if (CommonUtilities.isNetworkAvailable(getActivity())) { //checking network connection
            if (CommonUtilities.isDeviceCompatible()) { //checking server connection
                getScheduleHistoryTask getScheduleHistoryTask = new getScheduleHistoryTask(historyAction, token, ticketId);
                getScheduleHistoryTask.execute();
                // execute returns at once, so pendingLogout is cleared right after the task
                // starts, not after its response arrives.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog(); //dismiss the loading dialog
                message = getResources().getString(R.string.lost_connection_to_host); //unable to connect to server
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the latest transaction off the activity's back stack, returning to the
                // previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String message;
                // This repeats the checks that loadScheduleHistory makes itself, so on the success
                // path they run twice. On failure the message is shown here and
                // loadScheduleHistory is never called.
                if (CommonUtilities.isNetworkAvailable(getActivity())) { //checking network connection
                    if (CommonUtilities.isDeviceCompatible()) { //checking server connection
                        refreshLayout.setRefreshing(true);

                        // The background task replaces the list's contents once the new history
                        // arrives.
                        loadScheduleHistory();

                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog(); //dismiss the loading dialog
                        message = getResources().getString(R.string.lost_connection_to_host); //unable to connect to server
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // This runs as soon as loadScheduleHistory returns, and execute does not wait for
                // the task, so the spinner stops once the request starts; the task's loading
                // dialog covers the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // Same flow as the list's refresh, but attached to the layout shown when there is no
        // history, so a retry is possible from the empty state.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String message;
                if (CommonUtilities.isNetworkAvailable(getActivity())) { //checking network connection
                    if (CommonUtilities.isDeviceCompatible()) { //checking server connection
                        noDataRefreshLayout.setRefreshing(true);

                        loadScheduleHistory();

                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog(); //dismiss the loading dialog
                        message = getResources().getString(R.string.lost_connection_to_host); //unable to connect to server
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                noDataRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Row adapter over the list it is given. It keeps that list's reference rather than a copy, so
     * refilling jointInspectionList changes what it reports.
     */
    private class ScheduleHistoryAdapter extends BaseAdapter {

        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<JointInspectionDetails> items = new ArrayList<>();

        ScheduleHistoryAdapter(Context context, ArrayList<JointInspectionDetails> ticketList) {
            super();
            this.context = context;
            this.items = ticketList;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "schedule history list: " + items);
        }

        @Override
        public JointInspectionDetails getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list is reloaded in a
            // different order.
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its ViewHolder in its tag; only a freshly inflated row looks
            // its views up.
            View rowView = convertView;
            ViewHolder rowHolder = null;

            try {
                if (rowView != null) {
                    rowHolder = (ViewHolder) rowView.getTag();
                } else {
                    rowView = inflater.inflate(R.layout.list_single_schedule_history, null);
                    rowHolder = new ViewHolder();

                    rowHolder.dateTimeTitle = (TextView) rowView.findViewById(R.id.tv_date_time_1_title);
                    rowHolder.dateTime1 = (TextView) rowView.findViewById(R.id.tv_date_time_1);
                    rowHolder.dateTime2 = (TextView) rowView.findViewById(R.id.tv_date_time_2);
                    rowHolder.status = (TextView) rowView.findViewById(R.id.tv_status);
                    rowHolder.remark = (TextView) rowView.findViewById(R.id.tv_remark);
                    rowHolder.updatedBy = (TextView) rowView.findViewById(R.id.tv_updated_by);

                    rowHolder.dateTime1Layout = (LinearLayout) rowView.findViewById(R.id.ll_date_time_1);
                    rowHolder.dateTime2Layout = (LinearLayout) rowView.findViewById(R.id.ll_date_time_2);
                    rowHolder.statusLayout = (LinearLayout) rowView.findViewById(R.id.ll_status);
                    rowHolder.remarkLayout = (LinearLayout) rowView.findViewById(R.id.ll_remark);
                    rowHolder.updatedByLayout = (LinearLayout) rowView.findViewById(R.id.ll_updated_by);

                    rowView.setTag(rowHolder);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If inflation or a lookup fails, the row returned is whatever exists so far,
                // which is null when no recycled view was passed in.
                return rowView;
            }

            try {
                JointInspectionDetails jointInspectionDetails = getItem(position);
                String status = jointInspectionDetails.getStatus();
                String remark = jointInspectionDetails.getRemark();
                String fromName = jointInspectionDetails.getName();
                String dateTime = jointInspectionDetails.getCreatedTime();

                ArrayList<Schedule> scheduleArray = jointInspectionDetails.getSchedules();
                String dateTime1 = "", dateTime2 = "";

                try {
                    // The first schedule fills dateTime1 and every later one overwrites dateTime2.
                    // For schedules A, B, C the row shows A and C and drops B; a single schedule
                    // leaves dateTime2 empty.
                    for (int i = 0; i < scheduleArray.size(); i++) {
                        Schedule scheduleInfo = scheduleArray.get(i);
                        if (i == 0) {
                            dateTime1 = scheduleInfo.getDate();
                        } else {
                            dateTime2 = scheduleInfo.getDate();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    rowHolder.dateTime1Layout.setVisibility(View.GONE);
                    rowHolder.dateTime2Layout.setVisibility(View.GONE);
                }

                int statusType;
                // The status text is first mapped to a code, then the code picks the label and
                // colour. A null status makes this switch throw; the outer catch logs it and the
                // rest of the row stays unbound.
                switch (status) {
                    case "PROPOSED":
                        statusType = 1;
                        break;

                    case "PENDING":
                        statusType = 2;
                        break;

                    case "RESCHEDULED":
                        statusType = 3;
                        break;

                    case "ABSENT":
                        statusType = 4;
                        break;

                    case "UNSATISFIED":
                        statusType = 5;
                        break;

                    case "EXPIRED":
                        statusType = 6;
                        break;

                    case "APPROVED":
                        statusType = 0;
                        break;

                    default:
                        statusType = -1;
                        break;
                }

                switch (statusType) {
                    case 0: //approved
                        rowHolder.status.setText(getResources().getString(R.string.txt_status_accept));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.status_positive));
                        break;

                    case 1: // proposed
                        rowHolder.status.setText(getResources().getString(R.string.txt_proposed_date));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.common_text_color));
                        break;

                    case 2: //pending
                        // getCount is the size of the whole list, not this row's position. With
                        // three entries every PENDING row reads as rescheduled; with only one
                        // entry it reads as proposed.
                        if (getCount() > 1) {
                            rowHolder.status.setText(getResources().getString(R.string.txt_rescheduled));
                            rowHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        } else {
                            rowHolder.status.setText(getResources().getString(R.string.txt_proposed_date));
                            rowHolder.status.setTextColor(getResources().getColor(R.color.common_text_color));
                        }
                        break;

                    case 3: //rescheduled
                        rowHolder.status.setText(getResources().getString(R.string.txt_rescheduled));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;

                    case 4: //absent
                        rowHolder.status.setText(getResources().getString(R.string.txt_absent));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;

                    case 5: //unsatisfied
                        rowHolder.status.setText(getResources().getString(R.string.txt_unsatisfied));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;

                    case 6: //expired
                        rowHolder.status.setText(getResources().getString(R.string.txt_expired));
                        rowHolder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;

                    default:
                        // An unknown status shows the raw server text and keeps whatever text
                        // colour the view already had.
                        rowHolder.status.setText(status);
                        break;
                }

                // For these outcomes the approved slot replaces the proposed ones: the title
                // becomes date-and-time and only one date shows. With no approved schedule,
                // getDate throws and the date reads as a dash.
                if (status.equals("APPROVED") || status.equals("ABSENT") || status.equals("UNSATISFIED")) {
                    try {
                        Schedule scheduleInfo = jointInspectionDetails.getApprovedSchedule();
                        rowHolder.dateTimeTitle.setText(getResources().getString(R.string.txt_date_and_time));
                        rowHolder.dateTime1.setText(scheduleInfo.getDate());
                        rowHolder.dateTime2Layout.setVisibility(View.GONE);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        rowHolder.dateTime1.setText("-");
                        rowHolder.dateTime2Layout.setVisibility(View.GONE);
                    }
                } else {
                    // Other statuses show both proposed slots, with a dash for any empty one. The
                    // second slot is made visible again because a recycled row may have hidden it.
                    if (!TextUtils.isEmpty(dateTime1)) {
                        rowHolder.dateTime1.setText(dateTime1);
                    } else {
                        rowHolder.dateTime1.setText("-");
                    }

                    if (!TextUtils.isEmpty(dateTime2)) {
                        rowHolder.dateTime2.setText(dateTime2);
                    } else {
                        rowHolder.dateTime2.setText("-");
                    }
                    rowHolder.dateTime2Layout.setVisibility(View.VISIBLE);
                }


                if (!TextUtils.isEmpty(remark)) {
                    rowHolder.remark.setText(remark);
                } else {
                    rowHolder.remark.setText("-");
                }

                // The server may send the literal text "null". Such a name becomes the system
                // label when the entry is EXPIRED, and a dash otherwise.
                if (TextUtils.isEmpty(fromName) || fromName.equalsIgnoreCase("null")) {
                    if (status.equals("EXPIRED")) {
                        fromName = getResources().getString(R.string.txt_system);
                    } else {
                        fromName = "-";
                    }
                }

                if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                    dateTime = "-";
                }

                // String.replace swaps the literal placeholders [name] and [date, time] in the
                // localized template, so each translation decides the word order.
                rowHolder.updatedBy.setText(getResources().getString(R.string.txt_name_on_date_time)
                        .replace("[name]", fromName)
                        .replace("[date, time]", dateTime)
                );
            } catch (Exception e) {
                // Any other binding failure is logged and the partly bound row is still returned,
                // so one bad entry does not stop the rest of the list.
                e.printStackTrace();
            }


            return rowView;
        }

        /**
         * Holds the row's views, found once per inflated row, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView dateTimeTitle, dateTime1, dateTime2, status, remark, updatedBy;
            LinearLayout dateTime1Layout, dateTime2Layout, statusLayout, remarkLayout, updatedByLayout;
        }

    }

    /*
     * get schedule history list from the server via async task
     * */
    private class getScheduleHistoryTask extends AsyncTask<Void, Void, Void> {

        /**
         * AsyncTask allows one execute per instance, so every load creates a new task, and with it
         * a new WebService and an empty result list.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final ArrayList<JointInspectionDetails> loadedHistory = new ArrayList<>();

        getScheduleHistoryTask(String action, String token, String ticketId) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request. onPostExecute dismisses this dialog
            // whatever the outcome.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // passing values to the web service
            request = new RequestParams();
            // Parameter names under which the action, token and ticket id reach the project
            // service.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);

            // calling the web service
            responseData = webService.invokeProjectService(request);
            // Both keys are read through toString. success is true only when its text is "true",
            // ignoring case, as Boolean.parseBoolean works.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));
            if (success) {
                try {

                    // Checks response json to get desired object or array
                    if (action == historyAction) {
                        // The data value is parsed again from its string form, so it must be JSON
                        // array text; each element becomes one JointInspectionDetails.
                        dataArray = new JSONArray(responseData.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            JointInspectionDetails jointInspectionDetails = new JointInspectionDetails(obj);
                            // Entries are collected in this task's own list on the background
                            // thread; the fragment's list is replaced with them once the task has
                            // finished.
                            loadedHistory.add(jointInspectionDetails);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error stops parsing at the bad element but leaves success true, so
                    // earlier entries still appear. If the third of five elements is not an
                    // object, two rows show.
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
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has left its activity.
            CommonUtilities.dismissProgressDialog();

            // A detached fragment has no activity or resources to draw with, so its views are left
            // alone.
            if (!isAdded()) {
                return;
            }

            // A successful reply with an empty array still shows the list layout, with no rows,
            // rather than the no-history layout.
            if (success) {
                hasHistoryLayout.setVisibility(View.VISIBLE);
                noHistoryLayout.setVisibility(View.GONE);
                jointInspectionList.clear();
                jointInspectionList.addAll(loadedHistory);
                try {
                    adapter = new ScheduleHistoryAdapter(getActivity(), jointInspectionList);
                    historyListView.setAdapter(adapter);
                    // The new adapter already sees the refilled list; this call asks the ListView
                    // to redraw from it.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On failure the previous entries stay in jointInspectionList while their layout
                // is hidden; errorMessage is not shown to the user here.
                hasHistoryLayout.setVisibility(View.GONE);
                noHistoryLayout.setVisibility(View.VISIBLE);
            }

        }

    }

}
