/*
 * Shows a resident's payment history as a paged list, opens a details screen for a tapped payment,
 * and sends a buzz to management after confirmation. onCreate reads the session token and the
 * subscription flag from the arguments. onCreateView then builds the views and requests the first
 * page of pageSize rows. Each page is fetched by an AsyncTask that parses rows into maps on the
 * background thread and appends them to historyList in onPostExecute, where the adapter shows
 * them. Scrolling to the end asks for the next page with lastId raised by pageSize, and
 * pull-to-refresh clears the list and starts again from zero.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Lists a resident's payment history page by page, lets the user open one payment's details, and
 * can send a payment buzz to management. Session data and the bundle arrive in onCreate, and the views
 * are built afterwards in onCreateView.
 */
public class PaymentHistoryFragment extends Fragment {
    private LinearLayout llPayment, llNoSubscription;
    private ListView lvPayment;
    private RelativeLayout rlNoPayment;
    private TextView tvNoPayment;
    private Button btnMakePaymentNow, btnBuzzManagement;
    private SwipeRefreshLayout srlRefresh;
    private SessionManager sessionManager;
    /**
     * token comes from the session in onCreate and is sent as sToken with every request.
     * fromFragment is passed on to the details screen as FRAGMENT_FROM_ROOT.
     */
    private String token = "", companyId = "",userType = "",userId = "", fromFragment = "";
    private ImageView imgNoPayment;
    /**
     * response, success, error and dataArray are fragment fields written by both task classes.
     * Each task's onPostExecute reads success after its own doInBackground has set it.
     */
    HashMap<String, Object> response;
    Boolean success;
    ProgressDialog progressDialog;
    String error;
    JSONArray dataArray;
    /**
     * The tasks compare their action against these fields with ==, so a task parses its data only
     * when it was given this same String object, as the two load methods do.
     */
    private String actionGetHistory = "getMyPaymentHistory", actionSendBuzz = "sendPaymentBuzzToManagement";
    /**
     * One RequestParams instance is reused for every request. Keys set by an earlier call stay in
     * it unless a later call overwrites them, so a buzz request also carries the last iLastId and
     * iLimit.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Scratch fields that the history task fills for each JSON row before copying them into that
     * row's map. After a page has been parsed they hold the last row's values.
     */
    private String paymentDate, paidType, paymentType, referenceNo, totalAmount, description, email, invoiceId, invoiceNo, invoiceAmount, invoiceDate;
    private String buzzedTime;
    private AlertDialog confirmDialog;

    //    Payer
    private String accountName, bankName, accountNo, payerName, payerEmail;
    /**
     * The value "N" switches the empty state to the not-subscribed text and image. It is read in
     * initViews, so onCreate must set it first.
     */
    private String bundleSubscribed;

    //Pagination
    ArrayList<HashMap<String,Object>> historyList = new ArrayList<>();
    ArrayList<HashMap<String,Object>> invoiceList = new ArrayList<>();
    PaymentAdapter paymentAdapter = null;
    /**
     * pageSize is both the iLimit of each request and the step by which lastId grows.
     */
    final int pageSize = 20;
    /**
     * Sent as iLastId: 0 for the first page, then 20, 40 and so on, because each load-more adds
     * pageSize.
     */
    int lastId = 0;
    /**
     * Sums the rows received from every page. It gates the scroll trigger and decides between the
     * empty view and the no-more toast.
     */
    int loadedCount = 0;
    /**
     * Incremented on each refresh. Every task copies it when it is built, and a page whose copy no
     * longer matches is not appended.
     */
    int loadGeneration = 0;
    /**
     * Blocks a second load-more while one is pending. It is set before a load-more request and
     * cleared when a page arrives successfully.
     */
    Boolean isLoadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_listing,container, false);
        // initViews also starts the first page load. The task finishes later on the main thread,
        // so the listeners set next are in place before any rows arrive.
        initViews(view);
        setListeners();
        return view;
    }

    /**
     * Builds a non-cancelable confirmation dialog from the shared confirm layout. Only the
     * positive button sends the buzz; the negative button just closes the dialog.
     */
    private void showBuzzConfirmDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        ImageView imgIcon   = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView  tvDesc    = (TextView) dialogView.findViewById(R.id.tv_confirm_desc);
        Button btnPositive  = (Button) dialogView.findViewById(R.id.btn_positive);
        Button btnNegative  = (Button) dialogView.findViewById(R.id.btn_negative);
        LinearLayout llRoot  = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        // The rounded backgrounds are applied only from API 21; older versions keep the layout's
        // own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // from Lollipop (Android 5)
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        imgIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

        tvDesc.setText(getString(R.string.txt_buzz_confirm_description));

        confirmDialog = builder.create();
        // A transparent window background lets only the layout's own drawable show around the
        // content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmDialog.dismiss(); }});

        btnPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request is started before the dialog closes. The buzz task's progress dialog
                // is a separate dialog created in onCreate.
                sendBuzzToManagement();
                confirmDialog.dismiss();
            }});
    }

    private void initViews(View view) {
        llPayment      = (LinearLayout) view.findViewById(R.id.ll_payment);
        llNoSubscription      = (LinearLayout) view.findViewById(R.id.ll_no_subscription);
        lvPayment      = (ListView) view.findViewById(R.id.lv_payment);
        rlNoPayment      = (RelativeLayout) view.findViewById(R.id.rl_no_payment);
        tvNoPayment      = (TextView) view.findViewById(R.id.tv_no_payment);
        btnMakePaymentNow      = (Button) view.findViewById(R.id.btn_make_payment_now);
        btnBuzzManagement      = (Button) view.findViewById(R.id.btn_buzz_management);
        srlRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        imgNoPayment = (ImageView) view.findViewById(R.id.img_no_payment);

        // The empty-state text is chosen once here. The empty view itself becomes visible only
        // when a load fails before any rows were received.
        if( bundleSubscribed.equalsIgnoreCase("N")) {
            tvNoPayment.setText(String.valueOf(getResources().getString(R.string.txt_payment_gateway_not_subscribed6)));
            imgNoPayment.setImageResource(R.drawable.ic_cry);
        }else{
            tvNoPayment.setText(String.valueOf(getResources().getString(R.string.txt_no_payment_history_yet)));
        }

        // The first request uses the current lastId, which is 0 on a fresh fragment.
        loadPaymentHistory(lastId,pageSize);

    }

    //------------------------------ Asynctask -------------------------------------

    private void loadPaymentHistory(int lastId,int limit){
        String message;
        // Network and device checks come first. If either fails, no request is sent, any progress
        // dialog held by CommonUtilities is dismissed and a message dialog is shown instead.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new getMyPaymentHistoryTask(actionGetHistory,token,lastId,limit).execute();
                // pendingLogout is cleared only when a request was actually started.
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
     * One task per page request. It carries its own action, token, lastId and limit, so
     * overlapping tasks share only the fragment fields, not their parameters.
     */
    private class getMyPaymentHistoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;
        private final int lastId,limit;
        /**
         * This initializer runs when the task is constructed, so generation holds loadGeneration
         * as it was at the call to loadPaymentHistory, not when the task finishes.
         */
        private final int generation = loadGeneration;
        /**
         * The page's rows are collected off the main thread. Only onPostExecute touches
         * historyList, so the adapter's list changes on the UI thread alone.
         */
        private final ArrayList<HashMap<String,Object>> pageRows = new ArrayList<>();

        getMyPaymentHistoryTask(String action, String token, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These puts overwrite keys in the shared requestParams, and the values stay there for
            // the next request.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iLastId",this.lastId);
            requestParams.put("iLimit",this.limit);

            //request to web service url
            response = webService.invokeProjectService(requestParams);
            // The service returns a map whose "success" and "error" values are read as strings.
            // success decides both whether parsing happens here and which branch onPostExecute
            // takes.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == actionGetHistory) {
                        // data
                        dataArray = new JSONArray(response.get("data").toString());
                        // loadedCount grows by the whole array length before the rows are parsed,
                        // so a row that later fails to parse is still counted.
                        loadedCount = loadedCount + dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);
                            paymentDate = c.getString("paymentDate");
                            paidType = c.getString("paidType");
                            paymentType = c.getString("paymentType");
                            referenceNo = c.getString("referenceNo");
                            totalAmount = c.getString("totalAmount");
                            description = c.getString("description");
                            email = c.getString("email");

                            accountName = c.getString("accountName");
                            bankName = c.getString("bankName");
                            accountNo = c.getString("accountNo");
                            payerName = c.getString("payerName");
                            payerEmail = c.getString("payerEmail");

                            HashMap<String,Object> map = new HashMap<>();
                            map.put("paymentDate",paymentDate);
                            map.put("paidType",paidType);
                            map.put("paymentType",paymentType);
                            map.put("referenceNo",referenceNo);
                            map.put("totalAmount",totalAmount);
                            map.put("description",description);
                            map.put("email",email);

                            map.put("accountName",accountName);
                            map.put("bankName",bankName);
                            map.put("accountNo",accountNo);
                            map.put("payerName",payerName);
                            map.put("payerEmail",payerEmail);

                            // A new list per row, so each row map keeps its own invoices. Rows
                            // whose paidType is not INVOICE get an empty list rather than none.
                            invoiceList = new ArrayList<>();
                            if (paidType.equalsIgnoreCase("INVOICE")) {
                                // The invoices value is turned into text and parsed again as an
                                // array, which works whether it arrives as a JSON array or as its
                                // text.
                                JSONArray invoicesArray = new JSONArray(c.get("invoices").toString());
                                for (int k = 0; k < invoicesArray.length(); k++) {
                                    JSONObject inv = invoicesArray.getJSONObject(k);

                                    invoiceId = inv.getString("invoiceId");
                                    invoiceNo = inv.getString("invoiceNo");
                                    invoiceAmount = inv.getString("invoiceAmount");
                                    invoiceDate = inv.getString("invoiceDate");

                                    HashMap<String, Object> invMap = new HashMap<>();
                                    invMap.put("invoiceId", invoiceId);
                                    invMap.put("invoiceNo", invoiceNo);
                                    invMap.put("invoiceAmount", invoiceAmount);
                                    invMap.put("invoiceDate", invoiceDate);
                                    invoiceList.add(invMap);
                                }
                            }
                            map.put("invoices", invoiceList);

                            // A map is added only after all its fields and invoices have parsed. A
                            // JSONException stops the loop but keeps the rows already finished,
                            // and because success stays true those rows are still shown.
                            pageRows.add(map);
                        }
                        Log.d("PaymentHistoryFragment","History List" + pageRows);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A screen left or recreated meanwhile is no longer added and shows nothing.
            if (!isAdded()) return;
            if (success) {
                // A page requested before a refresh has an older generation, so its rows are
                // dropped, yet the views below are still switched to the list.
                if (generation == loadGeneration) historyList.addAll(pageRows);
                srlRefresh.setVisibility(View.VISIBLE);
                lvPayment.setVisibility(View.VISIBLE);
                rlNoPayment.setVisibility(View.GONE);
                llNoSubscription.setVisibility(View.GONE);
                try {
                    // This lastId is the task's own field. Only the page at 0 builds a new adapter
                    // on historyList and attaches it; later pages reuse that adapter and just
                    // notify it.
                    if (lastId == 0) {
                        // Adding data into listview
                        paymentAdapter = new PaymentAdapter(getActivity(), historyList, R.layout.list_single_payment_history, new String[]{}, new int[]{});
                        lvPayment.setAdapter(paymentAdapter);
                    }
                    paymentAdapter.notifyDataSetChanged();
                    isLoadingMore = false;

                    // The click listener is set again after every successful page. It reads
                    // paymentAdapter at click time, so it always uses the newest adapter.
                    lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, Object> data = (HashMap<String, Object>) paymentAdapter.getItem(position);

                            String paymentDate = (String) data.get("paymentDate");
                            String paidType = (String) data.get("paidType");
                            String paymentType = (String) data.get("paymentType");
                            String referenceNo = (String) data.get("referenceNo");
                            String totalAmount = (String) data.get("totalAmount");
                            String description = (String) data.get("description");
                            String email = (String) data.get("email");

                            String accountName = (String) data.get("accountName");
                            String bankName = (String) data.get("bankName");
                            String accountNo = (String) data.get("accountNo");
                            String payerName = (String) data.get("payerName");
                            String payerEmail = (String) data.get("payerEmail");

                            ArrayList<HashMap<String, Object>> invoices = (ArrayList<HashMap<String, Object>>) data.get("invoices");

                            // Only the first of am or pm that is found is uppercased, at every
                            // place it occurs; for example "10:15 am" becomes "10:15 AM".
                            if (paymentDate.contains("am")) {
                                paymentDate = paymentDate.replace("am", "AM");
                            } else if (paymentDate.contains("pm")) {
                                paymentDate = paymentDate.replace("pm", "PM");
                            }

                            // Payment codes become display text. Both gateway codes share one
                            // label, and any other code is passed on unchanged.
                            if (paymentType.equalsIgnoreCase("GHL-oth")) {
                                paymentType = getResources().getString(R.string.txt_ghl_gateway);
                            } else if (paymentType.equalsIgnoreCase("GHL-inv")) {
                                paymentType = getResources().getString(R.string.txt_ghl_gateway);
                            } else if (paymentType.equalsIgnoreCase("CASH")) {
                                paymentType = getResources().getString(R.string.txt_cash);
                            } else if (paymentType.equalsIgnoreCase("CHEQUE")) {
                                paymentType = getResources().getString(R.string.txt_cheque);
                            } else if (paymentType.equalsIgnoreCase("BANKTRANSFER")){
                                paymentType = getResources().getString(R.string.txt_bank_transfer);
                            }


                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "PaymentHistoryFragment");
                            bundle.putString("FRAGMENT_FROM_ROOT",  fromFragment);
                            bundle.putString("paymentDate", paymentDate);
                            bundle.putString("paidType", paidType);
                            bundle.putString("paymentType", paymentType);
                            bundle.putString("referenceNo", referenceNo);
                            bundle.putString("totalAmount", totalAmount);
                            bundle.putString("description", description);
                            bundle.putString("email", email);
                            bundle.putString("accountName", accountName);
                            bundle.putString("bankName", bankName);
                            bundle.putString("accountNo", accountNo);
                            bundle.putString("payerName", payerName);
                            bundle.putString("payerEmail", payerEmail);
                            bundle.putSerializable("invoices", invoices);

                            PaymentDetailsFragment frag = new PaymentDetailsFragment();
                            frag.setArguments(bundle);
                            // The details fragment is added to frame_container while the parent
                            // fragment is hidden but kept. The back stack entry lets back reveal
                            // the list again.
                            getActivity().getSupportFragmentManager().beginTransaction().hide(getParentFragment()).add(R.id.frame_container, frag).addToBackStack("PaymentHistoryFragment").commit();
                        }

                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // If a load fails before any rows were received, the empty view is shown. A
                // failure after rows were received only shows a toast and leaves the list as it
                // is.
                if (loadedCount == 0){
                    srlRefresh.setVisibility(View.GONE);
                    lvPayment.setVisibility(View.GONE);
                    rlNoPayment.setVisibility(View.VISIBLE);
                    llNoSubscription.setVisibility(View.GONE);
                }else{
                    Toast.makeText(getActivity(),getResources().getString(R.string.txt_no_more_payment),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void sendBuzzToManagement(){
        String message;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // This task sets only sAction and sToken. Any other keys left in requestParams by
                // earlier history requests are sent as they are.
                new SendBuzzToManagementTask(actionSendBuzz,token).execute();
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
     * Sends the buzz request with sAction and sToken, shows the blocking progress dialog while it
     * runs, and keeps the returned buzzedtime.
     */
    private class SendBuzzToManagementTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action,token;

        SendBuzzToManagementTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is created in onCreate. Because it cannot be cancelled, it stays up until
            // onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Called after show so that it replaces the content the progress dialog builds when
            // first shown, leaving only the loading indicator layout.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);

            //request to web service url
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == actionSendBuzz) {
                        // data
                        dataArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);

                            // Each element overwrites buzzedTime, so it ends up holding the last
                            // element's buzzedtime. An empty array leaves the earlier value in
                            // place.
                            buzzedTime = c.getString("buzzedtime");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closing the progress dialog is the only change this task makes to the screen.
            progressDialog.dismiss();

            success.booleanValue();
        }
    }

//--------------------------------------------------------------------------------------

    private void setListeners(){
        // Pull Refresh Listener
        srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String message;
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // historyList is cleared and lastId is reset so that the reload goes
                        // through the lastId == 0 path and creates a new adapter. loadedCount is
                        // not reset, so after a refresh it stays higher than the number of rows
                        // shown. A page still loading from before the refresh is dropped.
                        srlRefresh.setRefreshing(true);

                        historyList.clear();
                        if (paymentAdapter != null) paymentAdapter.notifyDataSetChanged();
                        loadGeneration++;

                        lastId = 0;
                        loadPaymentHistory(lastId,pageSize);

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
                // The spinner is turned off right after the request starts, not when the page
                // arrives, because the load runs in the background.
                srlRefresh.setRefreshing(false);
            }
        });

        btnBuzzManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuzzConfirmDialog();
            }
        });

        lvPayment.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires often. The first check needs every listed row to have come from a
                // load and the list to be longer than the screen; the second needs the last row to
                // be visible.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Loadmore
                        if (totalItemCount % pageSize == 0 && isLoadingMore == false) {
                            isLoadingMore = true;
                            lastId = lastId + pageSize;
                            loadPaymentHistory(lastId, pageSize);
                        }
                    }
                }
            }
        });
    }

    // Adapter for the payment history list
    private class PaymentAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        PaymentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to){
            super(context, data, resource, from, to);
            this.context    = context;
            // items refers to the same list that was passed in, which is historyList.
            this.items 		= (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            Log.d("PaymentHistoryFragment", "invoice list: " + items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            try{
                final ViewHolder holder;

                // Inflate a new row and keep its views in a holder.
                if(view == null){
                    view = inflater.inflate(R.layout.list_single_payment_history, null);
                    holder = new ViewHolder();
                    holder.tvMonth = (TextView) view.findViewById(R.id.tv_month);
                    holder.tvPaymentDate = (TextView) view.findViewById(R.id.tv_payment_date);
                    holder.tvReferenceNo = (TextView) view.findViewById(R.id.tv_reference_no);
                    holder.tvAmountPaid = (TextView) view.findViewById(R.id.tv_amount_paid);

                    view.setTag(holder);
                }else{
                    holder = (ViewHolder)view.getTag();
                }
                HashMap<String, Object> datas = (HashMap<String, Object>) getItem(position);

                String paymentDate = (String)  datas.get("paymentDate");
                String paidType = (String)  datas.get("paidType");
                String paymentType = (String)  datas.get("paymentType");
                String referenceNo = (String)  datas.get("referenceNo");
                String totalAmount = (String)  datas.get("totalAmount");
                String description = (String)  datas.get("description");
                String email = (String)  datas.get("email");

                String monthString = "", dateString = "";
                // Payment dates are parsed with this English pattern. On a ParseException the
                // month and date strings stay empty, so the row shows blank date text.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm aa", Locale.ENGLISH);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf_month = new SimpleDateFormat("MMM", Locale.ENGLISH);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                Date dateCurrent = new Date();
                // The text "null" in referenceNo is shown as "-".
                if (referenceNo.equalsIgnoreCase("null")){
                    referenceNo = "-";
                }

                try {
                    Date paymentDateT = sdf.parse(paymentDate);
                    // The month abbreviation is uppercased, for example "Mar" becomes "MAR".
                    monthString = sdf_month.format(paymentDateT).toUpperCase();
                    dateString = sdf_date.format(paymentDateT);

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                holder.tvPaymentDate.setText(dateString);
                holder.tvMonth.setText(monthString);
                holder.tvReferenceNo.setText(getResources().getString(R.string.txt_reference_no_) + " "  + referenceNo);

                // The amount string contains a literal "[amount]" placeholder, which is replaced
                // with the raw totalAmount text.
                holder.tvAmountPaid.setText((getResources().getString(R.string.txt_amount_paid)).replace("[amount]",totalAmount));

            }catch (Exception ex){
                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView tvMonth;
            TextView tvPaymentDate;
            TextView tvReferenceNo;
            TextView tvAmountPaid;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, before any view exists, and used later by the buzz task.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read.
        sessionManager.requireLogin();

        // get user data from session
        final HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType  = user.get("usertype");
        userId  = user.get("userid");

        // FRAGMENT_FROM is passed on to the details screen, and bundleSubscribed picks the
        // empty-state text in initViews, which runs after this method.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            bundleSubscribed = bundle.getString("bundleSubscribed");
            Log.d("PaymentHistoryFragment","bundle: " + bundle + fromFragment);
        }
    }
}
