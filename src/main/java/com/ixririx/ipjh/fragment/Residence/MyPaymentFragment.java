/*
 * Shows the signed-in resident's payment records, first asking the backend whether payments are
 * enabled for the session token. Depending on the answer, it either loads the list or shows a
 * panel from which management can be buzzed. onCreate reads the session values, and onCreateView
 * binds views, wires listeners and starts GetPaymentSubscriptionStatus through runIfOnline. That
 * task's onPostExecute either chains a GetPayment task or fills in the not-subscribed panel.
 * GetPayment appends parsed rows to the shared payments list on its worker thread, and its
 * onPostExecute attaches or refreshes a PaymentAdapter over that same list. Tapping a row opens a
 * detail dialog whose share button shortens the record's link with URLShort and passes the result
 * to the system share chooser.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.Payments;
import com.ixririx.ipjh.helper.URLShortener;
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
 * Session values, view references and paging counters live in fields so the non-static inner
 * AsyncTasks can read and update them after the view is built.
 */
public class MyPaymentFragment extends Fragment {

    private SessionManager sessionManager;
    private TextView toolbarTitle;
    private ImageView toolbarIcon;

    /**
     * Built in onCreate and reused by both GetPaymentSubscriptionStatus and GetPayment. When the
     * status task chains a list load, it dismisses this dialog and GetPayment's onPreExecute shows
     * it again.
     */
    ProgressDialog progressDialog;

    private LinearLayout loadingLayout;
    /**
     * notSubscribedLayout, paymentListLayout and noPaymentLayout act as alternative panels: each
     * task branch that touches them makes one visible and hides the other two.
     */
    private LinearLayout notSubscribedLayout;
    private Button buzzManagementButton;
    private TextView buzzedOnText;
    /**
     * Kept in a field so the anonymous listeners created inside showBuzzConfirmDialog can dismiss
     * the same dialog instance.
     */
    private AlertDialog buzzConfirmDialog;

    private CoordinatorLayout paymentListLayout;
    private ListView paymentListView;
    private FloatingActionButton addPaymentFab;
    private LinearLayout noPaymentLayout;
    private Button addPaymentButton;

    /**
     * Held in a field for the same reason as buzzConfirmDialog: the close, cancel and share
     * listeners all dismiss this instance.
     */
    private AlertDialog detailDialog;

    /**
     * These empty defaults are overwritten in onCreate with whatever the session map returns,
     * which is null for a key the map does not hold; only token is sent in the requests here.
     */
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    Fragment childFragment = null;

    // Array adapter to populate payment list
    PaymentAdapter paymentAdapter = null;

    // Loaded payments
    ArrayList<Payments> payments = new ArrayList<Payments>();

    // Show payment records: counters
    int loadedPaymentCount;
    /**
     * Written by GetPayment on its background thread. lastBatchCount is the size of the latest
     * data array, and loadedPaymentCount sums those sizes across calls. A zero total on a "No
     * Record" reply is what shows the empty panel instead of the end-of-list toast.
     */
    int lastBatchCount;
    /**
     * Passed as GetPayment's limit; since it is not 1, a "No Record" reply after rows have loaded
     * shows the no-more-payments toast.
     */
    final int pageSize = 20;
    /**
     * Passed as GetPayment's offset; while it is 0, onPostExecute builds a new adapter rather than
     * notifying the existing one.
     */
    int pageOffset = 0;

    /*==========================================================================================*/
    /* Show the buzz confirmation dialog to confirm the buzz management */
    private void showBuzzConfirmDialog() {

        //Inflate the dialog as custom view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container; the layout's
        // root is then used without parent layout params.
        View alrDialogView = inflater.inflate(R.layout.dialog_common_confirm, null);

        //AlertDialogBuilder
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        //set xml to AlertDialog builder
        alertDialogBuilder.setView(alrDialogView);
        // Not cancelable, so back presses and outside taps do not close it and the two buttons are
        // the way out; the cancel listener below only dismisses.
        alertDialogBuilder.setCancelable(false);

        //initial declaration
        ImageView img_icon;
        TextView tvConfirmDesc;
        Button btn_ok;
        Button btn_cancel;
        LinearLayout ll_root;

        ll_root = (LinearLayout)alrDialogView.findViewById(R.id.ll_root);
        img_icon = (ImageView) alrDialogView.findViewById(R.id.img_icon);
        tvConfirmDesc = (TextView) alrDialogView.findViewById(R.id.tv_confirm_desc);
        btn_ok = (Button) alrDialogView.findViewById(R.id.btn_positive);
        btn_cancel = (Button) alrDialogView.findViewById(R.id.btn_negative);

        //change style for Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The rounded dialog and button backgrounds are applied only on API 21 and above;
            // older devices keep the backgrounds defined in the layout.
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_cancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        img_icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));
        tvConfirmDesc.setText(getString(R.string.txt_buzz_confirm_description));

        //show dialog
        buzzConfirmDialog = alertDialogBuilder.create();
        Window bcWindow = buzzConfirmDialog.getWindow();
        // A transparent window background lets the custom root background show instead of the
        // default dialog frame.
        bcWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buzzConfirmDialog.show();
        buzzConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                buzzConfirmDialog.dismiss();
            }
        });

        //btn_cancel click
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzzConfirmDialog.dismiss();
            }
        });

        //btn_ok click
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then runIfOnline starts the buzz only when its network and
                // device checks pass; otherwise its message dialog is shown instead.
                buzzConfirmDialog.dismiss();
                runIfOnline(new SendPaymentBuzzToManagement());
            }
        });
    }

    private void bindViews(View view) {

        // Must run after the layout is inflated and before setListeners, which dereferences these
        // fields.
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        notSubscribedLayout = (LinearLayout) view.findViewById(R.id.ll_not_subscribed);
        buzzManagementButton = (Button) view.findViewById(R.id.btn_buzz_management);
        buzzedOnText = (TextView) view.findViewById(R.id.tv_buzzed_on);

        paymentListLayout = (CoordinatorLayout) view.findViewById(R.id.cl_payment_list);
        paymentListView=(ListView) view.findViewById(R.id.lv_payment);
        addPaymentFab=(FloatingActionButton) view.findViewById(R.id.fab_add_payment);
        noPaymentLayout = (LinearLayout) view.findViewById(R.id.ll_no_payment);
        addPaymentButton = (Button) view.findViewById(R.id.btn_add_payment);
    }

    /**
     * Hides this screen instead of replacing it and adds the add form on top under back-stack name
     * "AddPayment". Popping the stack therefore reveals this fragment with its existing view.
     */
    private void openAddPayment() {
        MyPaymentAddFragment fragment = new MyPaymentAddFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .hide(CommonUtilities.screenOf(MyPaymentFragment.this))
                .add(R.id.frame_container, fragment)
                .addToBackStack("AddPayment")
                .commit();
    }

    private void showPaymentDetail(Payments payment) {

        //Inflate the dialog as custom view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Fills a read-only dialog from one Payments record, putting the strings the record
        // returns straight into the text views.
        View prmDialogView = inflater.inflate(R.layout.dialog_payment_detail, null);

        //AlertDialogBuilder
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        //set xml to AlertDialog builder
        alertDialogBuilder.setView(prmDialogView);
        // Not cancelable, so the close button or the share button is how the dialog normally goes
        // away.
        alertDialogBuilder.setCancelable(false);

        ImageButton btn_close;
        TextView tv_month;
        TextView tv_date;
        TextView tv_reference_no;
        TextView tv_unit_no;
        TextView tv_invoice_no;
        TextView tv_description;
        TextView tv_remark;
        TextView tv_amount;

        Button btn_share;
        LinearLayout ll_root;

        ll_root = (LinearLayout)prmDialogView.findViewById(R.id.layout_root);
        btn_close = (ImageButton) prmDialogView.findViewById(R.id.ib_close);
        tv_month = (TextView) prmDialogView.findViewById(R.id.tv_month);
        tv_date = (TextView) prmDialogView.findViewById(R.id.tv_date);
        tv_reference_no = (TextView) prmDialogView.findViewById(R.id.tv_reference_no);
        tv_unit_no = (TextView) prmDialogView.findViewById(R.id.tv_unit_no);
        tv_invoice_no = (TextView) prmDialogView.findViewById(R.id.tv_invoice_no);
        tv_description = (TextView) prmDialogView.findViewById(R.id.tv_description);
        tv_remark = (TextView) prmDialogView.findViewById(R.id.tv_remark);
        tv_amount = (TextView) prmDialogView.findViewById(R.id.tv_amount);
        btn_share = (Button) prmDialogView.findViewById(R.id.btn_share);

        //change style for Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Same API 21 styling switch as the confirm dialog, with the single-button background
            // for share.
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_share.setBackgroundResource(R.drawable.common_dialog_button2);
        }

        // Payment month
        tv_month.setText(payment.getPaymentMonth());

        // Payment time
        String date = payment.getPaymentDate();
        tv_date.setText(date);

        // Payment information
        tv_reference_no.setText(payment.getReferenceNo());
        tv_unit_no.setText(payment.getUnitNo());
        tv_invoice_no.setText(payment.getInvoiceNo());
        tv_description.setText(payment.getDescription());
        tv_remark.setText(payment.getRemark());
        tv_amount.setText(payment.getAmount());

        //show dialog
        detailDialog = alertDialogBuilder.create();
        // Transparent window background so the rounded root drawable is what shows.
        Window bcWindow = detailDialog.getWindow();
        bcWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        detailDialog.show();
        detailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                detailDialog.dismiss();
            }
        });

        //btn_close click
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
            }
        });

        //btn_share click
        final String link = payment.getShareLink();
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail dialog closes before URLShort shows its own progress dialog, so the
                // two never appear together.
                detailDialog.dismiss();
                if (link.equals("")) {
                    Toast.makeText(getActivity(), "Coming soon.", Toast.LENGTH_SHORT).show();
                } else {
                    new URLShort(link).execute();
                }
            }
        });
    }

    /**
     * Starts the task only when both the network and device-compatibility checks pass. An
     * incompatible device gets the lost-connection message and no network gets the no-internet
     * message. Both failure branches first dismiss any progress dialog CommonUtilities tracks.
     */
    private void runIfOnline(AsyncTask<Void, Void, Boolean> task) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.executeAsyncTask(task);
                // pendingLogout is cleared only after a task has been handed to executeAsyncTask,
                // not on either failure branch.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    private void setListeners() {

        // The floating button on the list and the button on the empty panel both open the same add
        // form, so either visible panel offers it.
        addPaymentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPayment();
            }
        });

        addPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPayment();
            }
        });

        // Listener for popup dialog
        buzzManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuzzConfirmDialog();
            }
        });

        paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes payments directly. This lines up because the adapter
                // wraps that same list instance, so row n is payments entry n.
                Payments payment = payments.get(position);
                showPaymentDetail(payment);
            }
        });
    }

    private void sharePaymentLink(String paymentLink) {
        // Sends the shortened link as plain text through the system chooser; the same string
        // resource serves as subject and chooser title.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        shareIntent.putExtra(Intent.EXTRA_TEXT, paymentLink);

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)));
    }

    /*==========================================================================================*/
    public MyPaymentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with the activity context before any task runs, since both loading tasks call
        // show() on it.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // The session map is read by the keys token, companyid, usertype and userid; a missing key
        // leaves the matching field null.
        HashMap<String, String> user = sessionManager.getUserDetails();
        this.token = user.get("token");
        this.companyId = user.get("companyid");
        this.userType = user.get("usertype");
        this.userId = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_payment, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_my_payment));

        // toolbar_icon is looked up as an ImageButton and hidden; this screen uses the back button
        // instead.
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the activity's fragment back stack, returning to whatever was shown
                // before this screen's transaction.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        bindViews(rootView);
        setListeners();

        // The status check, and through it the list load, runs each time this fragment's view is
        // created.
        runIfOnline(new GetPaymentSubscriptionStatus());

        return rootView;
    }

    /*==========================================================================================*/
    private class GetPaymentSubscriptionStatus extends AsyncTask<Void, Void, Boolean> {

        /**
         * The action name is sent as sAction, and the token is copied in the constructor on the UI
         * thread before doInBackground runs.
         */
        private String action = "getPaymentSubscriptionStatus";
        private String token;

        RequestParams request = new RequestParams();

        WebService webService= new WebService();
        HashMap<String, Object> response;

        Boolean success;
        JSONArray data;

        /**
         * Defaults matter. If a successful reply has no readable row, subscribed stays false and
         * buzzedTime empty, so onPostExecute shows the not-subscribed panel with the buzz button
         * enabled.
         */
        private boolean subscribed = false;
        private boolean buzzed = false;
        private String buzzedTime = "";

        GetPaymentSubscriptionStatus() {
            this.token = MyPaymentFragment.this.token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);
            // Boolean.parseBoolean treats "true" in any letter case as true and every other string
            // as false.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    // Read subscription status
                    try {
                        // Only the first array element is read, and a flag counts as set only when
                        // it is exactly "Y". Fields are read in order, so if "buzzed" is missing,
                        // subscribed keeps its parsed value while buzzed and buzzedTime keep their
                        // defaults.
                        JSONObject temp = data.getJSONObject(0);
                        subscribed = "Y".equals(temp.getString("subscribed"));
                        buzzed = "Y".equals(temp.getString("buzzed"));
                        buzzedTime = temp.getString("buzzedtime");

                    } catch (JSONException ex) {
                        Log.e("MyPaymentFragment",action+"Error:"+ex);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            } else {
                Object error = response.get("error");
                // A failure whose error is "Not Subscribed" still carries a data row with the buzz
                // state; subscribed stays false on this path.
                if (error.equals("Not Subscribed")) {
                    try {
                        data = new JSONArray(response.get("data").toString());

                        // Read buzz status
                        try {
                            JSONObject temp = data.getJSONObject(0);
                            buzzed = "Y".equals(temp.getString("buzzed"));
                            buzzedTime = temp.getString("buzzedtime");

                        } catch (JSONException ex) {
                            Log.e("MyPaymentFragment",action+"Error:"+ex);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.d("MyPaymentFragment", "Fail to catch json data. ");
                    }
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // setContentView follows show() so the custom loading layout replaces the content
            // ProgressDialog sets up when it is first shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // isAdded() guards the UI updates below, so results that arrive after the view is gone do
            // not touch views or the dialog.
            if(isAdded()){
                progressDialog.dismiss();

                // A successful reply and a "Not Subscribed" failure both arrive here. For example,
                // a reply with subscribed "Y" chains GetPayment(0, 20), while any reply that
                // leaves subscribed false shows the buzz panel.
                if(result || "Not Subscribed".equals(response.get("error"))) {
                    if (subscribed) {
                        runIfOnline(new GetPayment(pageOffset, pageSize));
                    } else {
                            notSubscribedLayout.setVisibility(View.VISIBLE);
                            paymentListLayout.setVisibility(View.GONE);
                            noPaymentLayout.setVisibility(View.GONE);

                            // After a buzz has been recorded, the button stays disabled and the
                            // label shows the time by replacing the [buzz_time] placeholder in the
                            // string resource.
                            if(buzzed) {
                                buzzManagementButton.setEnabled(false);
                                buzzedOnText.setText(getString(R.string.txt_buzzed_on).replace("[buzz_time]", buzzedTime));
                                buzzedOnText.setVisibility(View.VISIBLE);

                            } else {
                                buzzManagementButton.setEnabled(true);
                                buzzedOnText.setText("");
                                buzzedOnText.setVisibility(View.INVISIBLE);
                            }
                    }
                } else {
                    // The result of this check is not used
                    response.get("error").equals("No Record");
                }
            }
        }
    }

    private class SendPaymentBuzzToManagement extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends one buzz request for the session token and reads back the time it was recorded.
         */
        private String action = "sendPaymentBuzzToManagement";
        private String token;

        RequestParams request = new RequestParams();

        WebService webService= new WebService();
        HashMap<String, Object> response;

        Boolean success;
        JSONArray data;

        private String buzzedTime = "";

        SendPaymentBuzzToManagement() {
            this.token = MyPaymentFragment.this.token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            if(success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    try {
                        JSONObject temp = data.getJSONObject(0);
                        buzzedTime = temp.getString("buzzedtime");

                    } catch (JSONException ex) {
                        Log.e("MyPaymentFragment",action+"Error:"+ex);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Disabled on the UI thread before the request starts, so repeated taps cannot queue
            // more buzzes; onPostExecute does not enable it again.
            buzzManagementButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(isAdded()){
                // The label takes whatever buzzedTime holds. When no row was read, the placeholder
                // is replaced with an empty string.
                buzzedOnText.setText(getString(R.string.txt_buzzed_on).replace("[buzz_time]", buzzedTime));
                buzzedOnText.setVisibility(View.VISIBLE);
            }
        }
    }

    /*==========================================================================================*/
    private class GetPayment extends AsyncTask<Void, Void, Boolean> {

        private final String action = "getPayments";
        private final String token;

        /**
         * offset decides in onPostExecute whether to build a new adapter or notify the old one,
         * and limit gates the end-of-list toast.
         */
        final private int offset;
        final private int limit;

        RequestParams request = new RequestParams();

        WebService webService= new WebService();
        HashMap<String, Object> response;

        Boolean success;
        JSONArray data;

        GetPayment(int offset, int limit) {
            this.token = MyPaymentFragment.this.token;

            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {

                try {
                    data = new JSONArray(response.get("data").toString());
                    // Both counters are updated before rows are parsed. For example, a 20-item
                    // array with one row missing a key adds 20 to loadedPaymentCount but only 19
                    // entries to payments.
                    lastBatchCount = data.length();
                    loadedPaymentCount += lastBatchCount;

                    String[] temp;

                    for (int i = 0; i < lastBatchCount; i++) {
                        try {
                            JSONObject obj = data.getJSONObject(i);

                            // The values are collected in a fixed key order and passed to Payments
                            // as a single array, so this order has to match what that constructor
                            // expects.
                            temp = new String[]{
                                    obj.getString("id"),
                                    obj.getString("paymentdate"),
                                    obj.getString("paymentmonth"),
                                    obj.getString("referenceno"),
                                    obj.getString("unitno"),
                                    obj.getString("invoiceno"),
                                    obj.getString("description"),
                                    obj.getString("remark"),
                                    obj.getString("amount"),
                                    obj.getString("createdtime"),
                                    obj.getString("sharelink")
                            };

                            Payments payment = new Payments(temp);
                            // This is the same list the adapter wraps. It grows here on the worker
                            // thread, and the adapter learns of the change in onPostExecute.
                            payments.add(payment);

                        } catch (JSONException ex) {
                            Log.e("MyPaymentFragment",action+"Error:"+ex);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(isAdded()){
                progressDialog.dismiss();

                if(result) {
                    notSubscribedLayout.setVisibility(View.GONE);
                    paymentListLayout.setVisibility(View.VISIBLE);
                    noPaymentLayout.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        // At offset 0, a fresh adapter is created over payments and attached.
                        // Later pages only call notifyDataSetChanged on the adapter that already
                        // exists.
                        if (offset == 0) {
                            paymentAdapter = new PaymentAdapter(getActivity(), R.layout.list_single_payment, payments);
                            paymentListView.setAdapter(paymentAdapter);
                        }
                        else {
                            paymentAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Object error = response.get("error");

                    // On "No Record", a zero running total shows the empty panel with its add
                    // button, and a non-zero total shows a toast unless limit is 1. Any other
                    // error leaves the panels as they were, with only the progress dialog
                    // dismissed.
                    if (error.equals("No Record")) {

                        if (loadedPaymentCount == 0) {
                            notSubscribedLayout.setVisibility(View.GONE);
                            paymentListLayout.setVisibility(View.GONE);
                            noPaymentLayout.setVisibility(View.VISIBLE);
                        } else {
                            if(limit != 1)
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    /*==========================================================================================*/
    /* Array adapter for each list item*/
    private class PaymentAdapter extends ArrayAdapter<Payments> {
        /**
         * Holds the list passed in, which is the fragment's payments, so getView reads the same
         * entries the click handler uses.
         */
        private ArrayList<Payments> items;

        PaymentAdapter(Context context, int textViewResourceId, ArrayList<Payments> items){
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            // Rows are inflated only when there is no recycled view; the child views are cached in
            // a ViewHolder stored as the row's tag so reused rows skip the lookups.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_single_payment, null);

                holder = new ViewHolder();

                holder.background = (LinearLayout) view.findViewById(R.id.ll_payment_bg);
                holder.monthText = (TextView) view.findViewById(R.id.tv_month);
                holder.titleText = (TextView) view.findViewById(R.id.tv_title);
                holder.dateText = (TextView) view.findViewById(R.id.tv_date);
                holder.amountText = (TextView) view.findViewById(R.id.tv_amount);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Display item information
            Payments p = items.get(position);

            // Each row shows month, description as the title, date and amount straight from the
            // Payments getters.
            holder.monthText.setText(p.getPaymentMonth());

            holder.titleText.setText(p.getDescription());
            holder.dateText.setText(p.getPaymentDate());
            holder.amountText.setText(p.getAmount());

            return view;
        }
        /**
         * Caches the row's child views so a recycled row can be refilled without calling
         * findViewById again.
         */
        private class ViewHolder{
            LinearLayout background;
            TextView monthText;
            TextView titleText;
            TextView dateText;
            TextView amountText;
        }
    }

    /*==========================================================================================*/

    private class URLShort extends AsyncTask<String, String, JSONObject> {

        /**
         * This task keeps its own ProgressDialog, separate from the fragment's shared one, so
         * shortening does not interfere with the loading dialog.
         */
        private ProgressDialog progressDialog;
        String url= null;

        URLShort(String url){
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            URLShortener jParser = new URLShortener();
            // Sends the payment link to the shortener endpoint set in CommonUtilities and returns
            // the parsed JSON reply, which may be null.
            JSONObject result = jParser.shortenUrl(CommonUtilities.urlShortenerUrl, url);

            return result;

        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();

            try{
                if(result!=null) {
                    progressDialog.dismiss();
                    // The reply's "id" field is taken as the short URL and shared. A null reply
                    // shares nothing, and a missing "id" only prints the JSONException.
                    String shortUrl = result.getString("id");
                    sharePaymentLink(shortUrl);
                } else
                    progressDialog.dismiss();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
