/*
 * Shows the items of one defect report in a list. onCreate reads the session credentials and the
 * arguments bundle and registers a broadcast receiver. onCreateView binds the views, draws the
 * status badge and the list, and wires the clicks. A refresh broadcast calls loadDetails, which
 * runs getDefectReportDetailsTask to fetch the report off the main thread; on success it redraws
 * the badge and list through applyStatus and showItems. The task passes its results through the
 * shared fields response, success, errorMessage and reportDetails, which onPostExecute reads back
 * on the main thread.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.ReportDetails;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class DefectReportItemListingFragment extends Fragment {
    private TextView toolbarTitle;
    private ImageButton backButton;
    private TextView statusView;
    private TextView itemCountView;
    private ListView listView;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    Fragment detailFragment = null;
    //List data
    private DefectReportItemAdapter adapter = null;
    //connection
    private HashMap<String, Object> response;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute afterwards; success
     * stays null until the first request completes.
     */
    private Boolean success;
    private String errorMessage;
    private ReportDetails reportDetails;
    /**
     * Sent as the sAction parameter of every details request.
     */
    private String action = "getDefectReportDetail";
    /**
     * doInBackground assigns a fresh RequestParams on each run, so parameters from an earlier
     * request are not carried into the next one.
     */
    private RequestParams request = new RequestParams();

    /**
     * These stay empty strings when no user is logged in, because onCreate only overwrites them
     * inside the isLoggedIn branch.
     */
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    /**
     * These defaults hold only when there are no arguments; with a bundle, getString returns null
     * for any missing key.
     */
    private String fromFragment = "";
    private String status = "";
    private String ticketId = "";
    private String ticketNo = "";
    /**
     * Replaced by the list from the arguments, which may be null; showItems then shows "0" and
     * leaves the list empty.
     */
    private ArrayList<Case> defectItems = new ArrayList<>();
    /**
     * Chooses the wording for rectified rows in the adapter and is passed on to the details
     * fragment.
     */
    private boolean requireJointInspection;
    private BroadcastReceiver receiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            // requireLogin is reached only after isLoggedIn returned true, and the four session
            // values are read from the map by these exact keys.
            sessionManager.requireLogin();
            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        // Arguments are read here so that ticketNo, status and defectItems are set before
        // onCreateView calls updateViews.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            ticketNo = bundle.getString("ticket_no");
            status = bundle.getString("status");
            // The list arrives as a Serializable, so the cast to ArrayList<Case> is unchecked at
            // runtime.
            defectItems = (ArrayList<Case>) bundle.getSerializable("defect_item_list");
            requireJointInspection = bundle.getBoolean("require_joint_inspection", false);
            Log.d("DefectReportItemListingFragment", "bundle: " + bundle);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DefectReportItemListingFragment", "received: " + intent.getAction());
                // Only this action triggers a reload, and only while the fragment is attached
                // (isAdded), since loadDetails needs getActivity() and getResources().
                if (intent.getAction().equals("com.ixririx.ipjh.defect_report.refresh_defect_item_listing")) {
                    if (isAdded()) {
                        boolean showProgress = intent.getBooleanExtra("show_progress", false);
                        loadDetails(showProgress);
                    }
                }
            }
        };

        // From Tiramisu on, the receiver is registered through ContextCompat with an explicit
        // export flag, while earlier versions use the two-argument call on the activity; any
        // failure is printed and creation goes on without a receiver.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ContextCompat.registerReceiver(getContext(), receiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_EXPORTED);
            else
                getActivity().registerReceiver(receiver, DefectBroadcast.createActionFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_defect_report_item_listing, container, false);

        // bindViews has to run first, since updateViews and setListeners both dereference the view
        // fields it assigns.
        bindViews(view);
        updateViews();
        setListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DefectReportItemListingFragment", "DESTROY");
        // This must match the registration in onCreate, which always registers the receiver. The older
        // branch registers through getActivity() and the newer one through getContext(), so the two contexts can
        // differ.
        getActivity().unregisterReceiver(receiver);
    }

    public void bindViews(View view) {
        // Keeps the soft keyboard hidden whenever this screen's window is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);

        statusView = (TextView) view.findViewById(R.id.tv_status);
        itemCountView = (TextView) view.findViewById(R.id.tv_defect_items_count);
        listView = (ListView) view.findViewById(R.id.lv_defect_item);
    }

    /**
     * Draws from the arguments only; no network request is made at creation, since loadDetails
     * runs only when the refresh broadcast arrives.
     */
    private void updateViews() {
        toolbarTitle.setText(ticketNo);
        applyStatus(status);
        showItems(status, defectItems);
    }

    /**
     * Every case sets the color, while unmatched codes keep the txt_new label on new_color; for
     * example "PS" and "A" both give txt_rectified on rectified_color, and "X" gives txt_new on
     * new_color.
     */
    private void applyStatus(String status) {
        String statusName = getResources().getString(R.string.txt_new);
        int color = R.color.rectified_color;

        // A String switch compares with equals, so the codes are case-sensitive here, unlike the
        // equalsIgnoreCase checks in the adapter.
        switch (status) {
            case "N":
                statusName = getResources().getString(R.string.txt_new);
                color = R.color.new_color;
                break;
            case "IP":
                statusName = getResources().getString(R.string.txt_in_progress_dash);
                color = R.color.pending_approval_color;
                break;
            case "P":
                statusName = getResources().getString(R.string.txt_pending_verification);
                color = R.color.pending_approval_color;
                break;
            case "R":
                statusName = getResources().getString(R.string.txt_non_defect);
                color = R.color.non_defect_color;
                break;
            case "PS":
            case "A":
                statusName = getResources().getString(R.string.txt_rectified);
                color = R.color.rectified_color;
                break;
            case "TC":
                statusName = getResources().getString(R.string.txt_closed);
                color = R.color.ticket_close_color;
                break;
            default:
                color = R.color.new_color;
                break;
        }

        statusView.setText(statusName);
        statusView.setBackgroundResource(color);
    }

    /**
     * A request starts only when the network is available and the device check passes; either
     * failure closes the shared progress dialog and shows a message dialog instead.
     */
    private void loadDetails(boolean showProgress) {
        String msg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The current action, token and ticketId values are copied into the task, so later
                // changes to the fields do not alter a request already in flight.
                new getDefectReportDetailsTask(action, token, ticketId, showProgress).execute();
                // This runs right after execute() returns, so pendingLogout is cleared before the
                // response arrives.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * The count text comes from a resource string whose "[count]" token is replaced; for example,
     * three items with status "R" use txt_non_defect_item_count with 3, and any other status uses
     * txt_defect_items_count.
     */
    private void showItems(String status, ArrayList<Case> defectItems) {
        String defectItemsCount = "0";
        if (defectItems != null) {
            if (status.equalsIgnoreCase("R")) {
                defectItemsCount = getResources().getString(R.string.txt_non_defect_item_count).replace("[count]", String.valueOf(defectItems.size()));
            } else {
                defectItemsCount = getResources().getString(R.string.txt_defect_items_count).replace("[count]", String.valueOf(defectItems.size()));
            }
        }
        itemCountView.setText(defectItemsCount);

        if (defectItems != null) {
            // A new adapter is built on each call, and the click listener reads the adapter field,
            // so clicks always index into the list shown last.
            adapter = new DefectReportItemAdapter(getActivity(), defectItems);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment's transaction, returning to whatever screen was beneath it on
                // the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the list index, consistent with getItemId
                // returning the position.
                Case defectItem = adapter.getItem(position);

                Bundle details = new Bundle();
                details.putString("fragment_from", "DefectReportItemListingFragment");
                details.putString("ticket_id", ticketId);
                details.putString("ticket_no", ticketNo);
                details.putString("status", status);
                details.putBoolean("require_joint_inspection", requireJointInspection);
                // The chosen case is passed as a Parcelable, while the whole list arrived in this
                // fragment's arguments as a Serializable.
                details.putParcelable("case_detail", defectItem);

                Fragment fragment = new DefectReportItemDetailsFragment();
                fragment.setArguments(details);
                // Hiding instead of replacing keeps this fragment and its registered receiver
                // alive, and popping the entry named here shows the list again as it was left.
                getActivity().getSupportFragmentManager().beginTransaction().hide(DefectReportItemListingFragment.this)
                        .add(R.id.frame_container, fragment).addToBackStack("DefectReportItemListingFragment")
                        .commit();
            }
        });
    }

    /**
     * Keeps a reference to the list it is given rather than a copy.
     */
    private class DefectReportItemAdapter extends BaseAdapter {
        public LayoutInflater inflater = null;
        private ArrayList<Case> items = new ArrayList<>();
        private Context context;

        DefectReportItemAdapter(Context context, ArrayList<Case> items) {
            this.context = context;
            this.items = items;

            // Rows are inflated with the inflater service of the context passed in, which is the
            // hosting activity.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Case getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            try {
                ViewHolder holder;

                // The first time a row is created, its child views are looked up once and cached
                // in a ViewHolder stored as the view's tag; recycled rows read the holder back
                // from the tag instead of searching again.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_single_item_defect_item, null);

                    holder = new ViewHolder();
                    holder.typeView = view.findViewById(R.id.tv_defect_type);
                    holder.itemView = view.findViewById(R.id.tv_defect_item);
                    holder.statusTextView = view.findViewById(R.id.tv_defect_status);
                    holder.statusLayout = view.findViewById(R.id.ll_defect_status);
                    holder.remarkView = view.findViewById(R.id.tv_defect_remark);
                    holder.remarkLayout = view.findViewById(R.id.ll_defect_remark);
                    holder.reasonLayout = view.findViewById(R.id.ll_defect_reason);
                    holder.reasonView = view.findViewById(R.id.tv_defect_reason);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                Case defectItem = getItem(position);
                String cDefectItemId = defectItem.getCode();
                String cDefectItemName = defectItem.getItem();
                String cStatus = defectItem.getStatus();
                String defectItemNo = String.valueOf(position + 1);
                String cDefectTypeName = defectItem.getType();
                String cDefectLocName = defectItem.getLocation();
                String cRemark = defectItem.getRemark();
                String cReason = defectItem.getRejectRemark();

                // Builds a path-like heading; for example type "Wall", location "Kitchen", code
                // "C1" and item "Crack" give "Wall - Kitchen > C1 - Crack".
                holder.typeView.setText(cDefectTypeName + " - " + cDefectLocName + " > " + cDefectItemId + " - " + cDefectItemName);
                holder.itemView.setText(cDefectItemName);
                // The remark row is always shown, with "-" when the remark is null or empty.
                holder.remarkLayout.setVisibility(View.VISIBLE);
                if (cRemark == null || cRemark.isEmpty()) {
                    holder.remarkView.setText("-");
                } else {
                    holder.remarkView.setText(cRemark);
                }

                // These pending defaults apply to any code not matched below; in that case no
                // visibility is set, so a recycled row keeps the layout visibility left by its
                // previous item.
                String status = getResources().getString(R.string.txt_pending);
                int statusColor = getResources().getColor(R.color.status_pending_color);
                if (cStatus.equalsIgnoreCase("A")) {
                    // The outer field is named explicitly because the local variable status
                    // shadows it; the report's status, not the item's, decides whether a closed
                    // report suppresses the joint-inspection message.
                    if (DefectReportItemListingFragment.this.status.equalsIgnoreCase("TC")) {
                        status = getResources().getString(R.string.txt_status_rectified);
                    } else if (requireJointInspection) {
                        status = getResources().getString(R.string.txt_status_rectified_msg);
                    } else {
                        status = getResources().getString(R.string.txt_status_rectified);
                    }
                    statusColor = getResources().getColor(R.color.rectified_color);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.reasonLayout.setVisibility(View.GONE);
                } else if (cStatus.equalsIgnoreCase("N")) {
                    status = getResources().getString(R.string.txt_unrectified);
                    statusColor = getResources().getColor(R.color.new_color);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.reasonLayout.setVisibility(View.GONE);
                } else if (cStatus.equalsIgnoreCase("P")) {
                    status = getResources().getString(R.string.txt_pending);
                    statusColor = getResources().getColor(R.color.pending_approval_color);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.reasonLayout.setVisibility(View.GONE);
                } else if (cStatus.equalsIgnoreCase("RO")) {
                    status = getResources().getString(R.string.txt_reopen2);
                    statusColor = getResources().getColor(R.color.new_color);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.reasonLayout.setVisibility(View.GONE);
                } else if (cStatus.equalsIgnoreCase("R")) {
                    status = getResources().getString(R.string.txt_non_defect);
                    statusColor = getResources().getColor(R.color.non_defect_color);
                    holder.statusLayout.setVisibility(View.GONE);
                    holder.statusTextView.setVisibility(View.GONE);
                    holder.reasonLayout.setVisibility(View.VISIBLE);
                    holder.reasonView.setText(cReason);
                }

                holder.statusTextView.setText(status);
                holder.statusTextView.setTextColor(statusColor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView typeView;
            TextView itemView;
            TextView statusTextView;
            LinearLayoutCompat statusLayout;
            LinearLayoutCompat remarkLayout;
            LinearLayoutCompat reasonLayout;
            TextView remarkView;
            TextView reasonView;
        }
    }

    //    AsyncTask
    private class getDefectReportDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task instance owns its own WebService, and loadDetails creates a new task on every
         * refresh, since an AsyncTask can execute only once.
         */
        WebService webService = new WebService();
        private final String taskAction;
        private final String taskToken;
        private final String taskTicketId;
        private final boolean showProgress;

        getDefectReportDetailsTask(String action, String token, String ticketId, boolean showProgress) {
            this.taskAction = action;
            this.taskToken = token;
            this.taskTicketId = ticketId;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only when requested, and onPostExecute dismisses it under the
            // same flag.
            if (showProgress) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create request parameter
            request = new RequestParams();
            request.put("sAction", taskAction);
            request.put("sToken", taskToken);
            request.put("iTicketId", taskTicketId);

            // Send request
            response = webService.invokeProjectService(request);
            // The response map must hold "success" and "error" entries; Boolean.parseBoolean
            // yields true only for the text "true", ignoring case.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // On a JSONException, success stays true but reportDetails keeps its earlier
                    // value, which is null on the first run.
                    JSONObject jObject = new JSONObject(response.get("data").toString());
                    reportDetails = new ReportDetails(jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DefectReportItemListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DefectReportItemListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has been detached meanwhile.
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }
            // applyStatus and showItems need getResources and getActivity, which require the
            // fragment to be attached.
            if (!isAdded()) {
                return;
            }

            if (success) {
                try {
                    applyStatus(reportDetails.getStatus());
                    ArrayList<Case> defectItems;
                    // After this step the status field holds "R" for a rejected report and the
                    // report's own status otherwise; for example "TC" shows the non-rejected
                    // cases, and the adapter and item clicks then use "TC".
                    status = "R";
                    if (reportDetails.getStatus().equalsIgnoreCase("R")) {
                        defectItems = reportDetails.getRejectedCases();
                    } else {
                        defectItems = reportDetails.getNonRejectedCases();
                        status = reportDetails.getStatus();
                    }

                    showItems(status, defectItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
