/*
 * Shows the defect cases handed in through the fragment arguments and, on submit, moves the ticket
 * on. The path runs onCreate (session credentials and bundle), then onCreateView (bindViews,
 * populateViews, setupListeners). Submit either reopens the listed cases and then updates the
 * ticket status to "PS", or, when there are no case ids, updates the status directly.
 * ReOpenUnsolvedCaseTask calls updateTicketStatus from its onPostExecute, so the two tasks run
 * strictly one after the other. Both tasks write the shared fields apiRequest, response and
 * success, which their onPostExecute then reads. A successful update sends two broadcasts and
 * shows a non-cancelable confirmation dialog.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class DefectReportRepairsCompletedFragment extends Fragment {
    private TextView toolbarTitle;
    private ImageButton toolbarBackButton;
    private ListView listView;
    private Button submitButton;
    /**
     * The fragment-level fields apiRequest, response, success and data are overwritten by
     * whichever task's doInBackground runs last. Because the update task starts only in the reopen
     * task's onPostExecute, the two never write them at the same time.
     */
    ProgressDialog progressDialog;
    RequestParams apiRequest;
    HashMap<String, Object> response;
    Boolean success;
    JSONObject data;
    private AlertDialog alertDialog;
    SessionManager sessionManager;
    Fragment fragment = null;
    /**
     * These two strings are sent as the "sAction" parameter. ReOpenUnsolvedCaseTask parses the
     * response data only when its action is this same field.
     */
    private String reOpenAction = "reOpenUnsolvedCase";
    private String updateStatusAction = "updtDefectTicketStatus";
    private DefectReportItemAdapter itemAdapter = null;
    /**
     * Filled from the "ticketId" key of a successful reopen response.
     */
    private String responseTicketId = "";
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    private String fragmentFrom = "";
    private String ticketId = "";
    /**
     * Starts as an empty list so the adapter and the submit loop have a list when no arguments
     * arrive. The bundle's "defect_item_list" replaces it when arguments are present.
     */
    private ArrayList<Case> caseList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());
        // Credentials are read only for a logged-in session. Otherwise token, companyId, userId
        // and userType keep their empty-string defaults and are sent as-is by the tasks.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        // get bundle
        Bundle bundle = this.getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            caseList = (ArrayList<Case>) bundle.getSerializable("defect_item_list");
            Log.d("DefectReportRepairsCompletedFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_defect_report_repairs_completed, container, false);
        // bind views
        bindViews(view);

        // load data into views
        populateViews();

        // set listeners on views
        setupListeners();
        return view;
    }


    /**
     * Besides looking up views, this sets the activity window to keep the soft keyboard hidden.
     */
    public void bindViews(View view){

        /* initialize view references */
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarBackButton = view.findViewById(R.id.toolbar_back_btn);
        listView = view.findViewById(R.id.lv_defect_item);
        submitButton = view.findViewById(R.id.btn_submit);
    }

    private void populateViews(){
        toolbarTitle.setText(getResources().getString(R.string.txt_repairs_completed));
        // The adapter keeps the same list reference as caseList, so the list shown and the ids
        // submitted come from one list.
        itemAdapter = new DefectReportItemAdapter(getActivity(), caseList);
        listView.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();
    }

    // list adapter for the defect items
    private class DefectReportItemAdapter extends BaseAdapter {
        private ArrayList<Case> cases = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;


        DefectReportItemAdapter(Context context, ArrayList<Case> cases){
            this.context = context;
            this.cases = cases;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Case getItem(int i) {return cases.get(i);}

        @Override
        public int getCount() {return cases.size();}

        @Override
        public long getItemId(int i) {return i;}

        /**
         * Uses the view-holder pattern. A new row is inflated only when no recycled view is given,
         * and otherwise the holder stored in the view's tag is reused. Every field is reset on
         * each call, so recycled rows never keep old text.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                DefectReportItemAdapter.ViewHolder holder;

                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_item_defect_item, null);
                    holder = new DefectReportItemAdapter.ViewHolder();

                    // initialize view references
                    holder.typeView = view.findViewById(R.id.tv_defect_type);
                    holder.itemView = view.findViewById(R.id.tv_defect_item);
                    holder.remarkView = view.findViewById(R.id.tv_defect_remark);
                    holder.remarkLayout = view.findViewById(R.id.ll_defect_remark);

                    view.setTag(holder);
                } else {
                    holder = (DefectReportItemAdapter.ViewHolder) view.getTag();
                }

                Case myCase = getItem(i);
                String caseType = myCase.getType();
                String defectItem = myCase.getItem();
                String remark = myCase.getRemark();

                // set up views from data
                holder.typeView.setText(caseType);
                holder.itemView.setText(defectItem);
                // A remark that is empty, null or the literal text "null" in any case shows as
                // "-". For example, "NULL" becomes "-", while "cracked tile" is shown unchanged.
                if(!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")){
                    holder.remarkView.setText(remark);
                }else{
                    holder.remarkView.setText("-");
                }
                // The remark row is made visible for every item, since "-" already covers a
                // missing remark.
                holder.remarkLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {e.printStackTrace();}

            // If an exception is swallowed above, the row is still returned, possibly unfilled or
            // null when inflation failed.
            return view;
        }

        private class ViewHolder {
            TextView typeView;
            TextView itemView;
            TextView remarkView;
            LinearLayoutCompat remarkLayout;
        }
    }

    /**
     * Checks network availability first, then device compatibility. Only when both pass does it
     * start the reopen task and clear CommonUtilities.pendingLogout. On either failure it
     * dismisses any open progress dialog and shows the matching message instead.
     */
    public void reOpenCase(String iTicketId, String caseId){
        String sMsg = "";
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){

                new ReOpenUnsolvedCaseTask(reOpenAction, token,iTicketId, caseId).execute();
                CommonUtilities.pendingLogout = false;
                return;
            }else{
                CommonUtilities.dismissProgressDialog();
                sMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            sMsg = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), sMsg, false);
    }

    public void setupListeners(){
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String arrCaseId = "";
                // Joins the case ids with commas and adds no separator after the last one. For
                // example, ids 4, 7 and 9 give "4,7,9", and a single id 5 gives "5".
                for(int i=0; i<caseList.size(); i++){
                    if(i == (caseList.size() - 1)){
                        arrCaseId += caseList.get(i).getId();
                    }else{
                        arrCaseId += caseList.get(i).getId();
                        arrCaseId += ",";
                    }
                }
                Log.d("DefectReportRepairsCompletedFragment", "arrCaseId: " + arrCaseId);
                // An empty list yields an empty string, so the reopen step is skipped and the
                // status update runs at once with its own loading dialog.
                if(!TextUtils.isEmpty(arrCaseId)){
                    reOpenCase(ticketId, arrCaseId);
                }else {
                    updateTicketStatus(ticketId, "PS", true);
                }
            }
        });
    }

    /**
     * Uses the same network and compatibility checks as reOpenCase. showProgress is passed through
     * so a call chained from the reopen task does not open a second loading dialog.
     */
    public void updateTicketStatus(String iTicketId, String sStatus, boolean showProgress){
        String sMsg = "";
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){

                new UpdtDefectTicketStatusTask(updateStatusAction, token,iTicketId, sStatus, showProgress).execute();
                CommonUtilities.pendingLogout = false;
                return;
            }else{
                CommonUtilities.dismissProgressDialog();
                sMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            sMsg = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), sMsg, false);
    }
    /**
     * Sends the reopen request for the comma-joined case ids. On success, its onPostExecute hands
     * off to the status update.
     */
    private class ReOpenUnsolvedCaseTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;
        private final String ticketId;
        private final String caseIds;

        ReOpenUnsolvedCaseTask(String action, String token, String ticketId, String caseIds){
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Representation of a set of String name/value parameter pairs.
            apiRequest = new RequestParams();
            // Every value goes into the request as a string parameter, and "sRequestType" asks the
            // service for a GET.
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iTicketId", ticketId);
            apiRequest.put("arrCaseId", caseIds);
            apiRequest.put("sRequestType", "GET");

            // Making a request to url and getting response
            response = webService.invokeProjectService(apiRequest);
            // parseBoolean gives true only for the text "true" in any case, so any other value of
            // "success" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    // Only then is the "data" object parsed and its "ticketId" stored. A JSON
                    // error is logged without changing success, so the chain still continues.
                    if(action ==reOpenAction){
                        data = new JSONObject(response.get("data").toString());
                        responseTicketId = data.getString("ticketId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DefectReportRepairsCompletedFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("DefectReportRepairsCompletedFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog is not closed here; see onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A successful reopen chains into the status update with showProgress false. The
            // loading dialog opened in onPreExecute stays up and is dismissed only by the update
            // task's onPostExecute. Otherwise it is dismissed here.
            if(isAdded() && success){
                // ticketId here is the task's own field, which shadows the fragment's; reOpenCase
                // set it to the same value passed in.
                updateTicketStatus(ticketId, "PS", false);
            }else{
                CommonUtilities.dismissProgressDialog();
            }
        }
    }

    /**
     * Sends the status change for the ticket. Its onPostExecute always closes the loading dialog,
     * whether this task or the reopen task opened it.
     */
    private class UpdtDefectTicketStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;
        private final String ticketId;
        private final String status;
        private final boolean showProgress;

        UpdtDefectTicketStatusTask(String action, String token, String ticketId, String status, boolean showProgress){
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.status = status;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Representation of a set of String name/value parameter pairs.
            apiRequest = new RequestParams();
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iTicketId", ticketId);
            apiRequest.put("sStatus", status);
            apiRequest.put("sRequestType", "GET");

            // Making a request to url and getting response
            response = webService.invokeProjectService(apiRequest);
            // Same parsing as the reopen task: anything but "true" is a failure, and it is only
            // logged.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {
                Log.e("DefectReportRepairsCompletedFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skipped when the call is chained from the reopen task, whose dialog is still
            // showing.
            if(showProgress == true){
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs before the isAdded check, so the dialog closes even if the fragment has been
            // detached.
            CommonUtilities.dismissProgressDialog();
            // UI work runs only when isAdded() is true and the request succeeded. A failed update shows
            // no message.
            if(isAdded() && success){
                // Sends two broadcasts, each with "show_progress" false, then shows the
                // confirmation dialog.
                Intent intent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
                intent.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent);
                Intent reportListingIntent = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
                reportListingIntent.putExtra("show_progress", false);
                getActivity().sendBroadcast(reportListingIntent);
                showRepairsCompletedDialog();
            }
        }

    }
    /**
     * Builds the confirmation from the shared dialog layout. It is non-cancelable, so only the OK
     * button closes it.
     */
    private void showRepairsCompletedDialog(){
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialog_layout = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialog_layout);
        alertDialogBuilder.setCancelable(false);

        // initiate views
        LinearLayout layout_root = dialog_layout.findViewById(R.id.layout_root);
        ImageView img_icon = dialog_layout.findViewById(R.id.img_icon);
        Button btn_ok = dialog_layout.findViewById(R.id.btn_ok);
        TextView tv_msg = dialog_layout.findViewById(R.id.tv_msg);

        // The rounded background drawables are applied only on Lollipop and later; older versions
        // keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(getResources().getString(R.string.txt_repairs_completed_success_msg));
        }catch (Exception e){Log.e("DefectReportRepairsCompletedFragment", "" + e.getMessage());}

        alertDialog = alertDialogBuilder.create();
        // The window background is made transparent so the layout's own background shape is what
        // shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK closes the dialog and then pops this fragment off the back stack, returning
                // to the previous screen.
                alertDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
