/*
 * Shows one invoice from the project web service with its attachments and payments, and lets the
 * user open attachments or go on to pay. onCreate reads the session token and the invoiceId and
 * invoiceStatus arguments. onCreateView binds the views, and loadInvoice starts GetMyInvoiceTask,
 * which fills the invoice fields and both lists in the background and binds them in onPostExecute.
 * Image and video attachments open in ViewImageVideoActivity. Other types go through
 * downloadWithPermission, which downloads at once or asks for storage access and resumes later
 * from the saved attachment fields.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The task and both adapters are non-static inner classes, so they read and write this fragment's
 * fields directly instead of passing results through parameters.
 */
public class InvoiceDetailsFragment extends Fragment{
    //GetMyInvoiceTask
    private RecyclerView.LayoutManager paymentLayoutManager;
    /**
     * Built in onPostExecute only when at least one attachment exists.
     */
    private GridLayoutManager attachmentLayoutManager;
    /**
     * Private preferences file "permissionStatus"; downloadWithPermission stores a true flag under
     * the storage permission's name once it has asked for that permission, so later calls can tell
     * a first request from a repeat.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Created afresh on each successful load; each wraps the fragment's own list object rather
     * than a copy.
     */
    private RecyclerView.Adapter attachmentAdapter,paymentAdapter;

    //downloadFile
    ProgressDialog downloadDialog;

    //GetMyInvoiceTask
    HashMap<String, Object> response;
    /**
     * response, success and errorMessage are written in doInBackground and read in onPostExecute;
     * AsyncTask makes writes from the background step visible to onPostExecute.
     */
    Boolean success;
    String errorMessage;
    /**
     * Parsed from the response's "data" value and from each record's "payment" value; only read
     * inside doInBackground.
     */
    JSONArray invoiceArray, paymentArray;
    /**
     * Filled from each record of the "data" array in turn, so with several records the last one's
     * values remain, while attachments and payments from all of them accumulate in the lists.
     */
    private String invoiceNo, description, invoiceDate, dueDate, debtorAccount, billingItem, principleAmount,
            invoiceAmount, balance, webInvoice, file1, file2, file3, file4, file5;
    /**
     * Scratch values for one payment entry at a time, each copied into its own map in paymentList;
     * payment holds the record's raw "payment" text, which onPostExecute also checks to decide
     * whether the payment section is shown.
     */
    private String paymentReference,paymentDate,paidType,paymentType,payment,paymentAmount;
    private LinearLayout rootLayout, invoiceDetailsTitle, invoiceDetailsContents, attachmentLayout, makePaymentLayout,
            paymentDetailsTitle, paymentDetailsContents;
    private ImageView invoiceDetailsArrowVert, invoiceDetailsArrowHorz, paymentDetailsArrowVert, paymentDetailsArrowHorz;
    private ImageButton backButton;
    private TextView hostNameText,invoiceDateText,invoiceNoText,debtorAccountText,dueDateText,billingItemText,
            principleAmountText,invoiceAmountText,balanceAmountText,descriptionText;
    private RecyclerView attachmentRecycler,paymentsRecycler;
    /**
     * Passed to GetMyInvoiceTask as its action and sent as sAction; doInBackground parses invoice
     * data only when the task was built with this field.
     */
    private String getInvoiceAction = "getMyInvoice";

    //getMyInvoice
    RequestParams requestParams = new RequestParams();
    /**
     * Filled by addAttachment with maps keyed "fileUrl", "fileName" and "fileType"; cleared by
     * loadInvoice before each fetch so a reload does not duplicate entries.
     */
    ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps keyed "reference", "date", "paidType", "paymentType" and "paymentAmount", the keys
     * PaymentAdapter reads back; also cleared before each fetch.
     */
    ArrayList<HashMap<String, Object>> paymentList = new ArrayList<HashMap<String, Object>>();
    private String token = "", userId = "", userName = "", userType = "";
    /**
     * Track the two collapsible sections for the title click handlers; invoice details start open
     * and payment details start closed.
     */
    private boolean invoiceDetailsExpanded = true, paymentDetailsExpanded = false;
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;
    /**
     * The last non-media attachment tapped, kept because a download resumed after a permission
     * prompt or a trip to app settings arrives in a callback without the original arguments.
     */
    private String attachmentUrl = "", attachmentType = "", attachmentName = "";
    private SessionManager sessionManager;

    /**
     * Created in onCreate and reused by every GetMyInvoiceTask: shown in onPreExecute and
     * dismissed in onPostExecute.
     */
    ProgressDialog loadingDialog;
    private AlertDialog alertDialog;
    /**
     * Session values and arguments read in onCreate; fragmentFrom picks the back behaviour and is
     * forwarded as FRAGMENT_FROM_ROOT to the payment screen, and invoiceStatus decides whether the
     * make-payment row is shown.
     */
    private String condoId, companyId, fragmentFrom, fragmentFromRoot, invoiceId, invoiceStatus;

    // Getting file extension from filename
    private String getFileExtension(String filename) {

        String extension = "";

        // Returns the text after the last dot, or an empty string when there is none. Example:
        // "report.v2.pdf" has its last dot at index 9, giving "pdf"; "notes." and "readme" both
        // give "". An empty result makes the adapter show the generic icon and send the file down
        // the download path.
        int i = filename.lastIndexOf('.');

        if (i >= 0) {

            extension = filename.substring(i+1);

        }

        return extension;
    }

    /**
     * Loads one invoice: onPreExecute shows loadingDialog, doInBackground posts the request and
     * parses everything into fragment fields and lists, and onPostExecute dismisses the dialog and
     * fills the views only when the service reported success.
     */
    private class GetMyInvoiceTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService per task; invokeProjectService returns a map whose "success", "error"
         * and "data" values are read below.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String invoiceId;

        /**
         * The values are captured at construction, so the background step sends the token and
         * invoiceId as they were when loadInvoice ran.
         */
        GetMyInvoiceTask (String action, String token, String invoiceId) {

            this.action = action;
            this.token = token;
            this.invoiceId = invoiceId;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // requestParams is a fragment field shared by every run of this task; each run puts
            // the same three keys, replacing their previous values.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iInvoiceId", invoiceId);

            //send request
            response = webService.invokeProjectService(requestParams);

            //get return status
            success = Boolean.parseBoolean(response.get("success").toString());

            //get error message
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE",String.valueOf(response));

            // success is the "success" value parsed as a boolean, so anything but a
            // case-insensitive "true" counts as failure and skips parsing, leaving both lists
            // empty.
            if(success){

                try {

                    //for Get my invoice action
                    if(action == getInvoiceAction){

                        // The "data" value is a JSON array of invoice records, each processed in
                        // order.
                        invoiceArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < invoiceArray.length(); i++) {

                            JSONObject object = invoiceArray.getJSONObject(i);

                            // getString throws JSONException for any missing key, which abandons
                            // the rest of the parse; fields, attachments and payments read before
                            // that point stay in place.
                            invoiceNo = object.getString("invoiceNo");
                            description = object.getString("description");
                            invoiceDate = object.getString("invoiceDate");
                            dueDate = object.getString("dueDate");
                            debtorAccount = object.getString("debtorAccount");
                            billingItem = object.getString("billingItem");
                            principleAmount = object.getString("principleAmount");
                            invoiceAmount = object.getString("invoiceAmount");
                            balance = object.getString("balance");
                            webInvoice = object.getString("webInvoice");
                            file1 = object.getString("file1");
                            file2 = object.getString("file2");
                            file3 = object.getString("file3");
                            file4 = object.getString("file4");
                            file5 = object.getString("file5");
                            payment = object.getString("payment");

                            Log.d("InvoiceDetailsFragment","payment value: " + payment);

                            // Each of the five file slots becomes an attachment entry only when
                            // non-empty, since addAttachment skips empty strings.
                            addAttachment(file1);
                            addAttachment(file2);
                            addAttachment(file3);
                            addAttachment(file4);
                            addAttachment(file5);

                            //check if there's payments
                            if(!payment.equalsIgnoreCase("null")) {

                                // A JSON null in "payment" is read by getString as the text
                                // "null", which the check above treats as no payments; otherwise
                                // the value is parsed again as an array of payment objects.
                                paymentArray = new JSONArray(object.get("payment").toString());

                                for (int j = 0; j < paymentArray.length(); j++) {

                                    JSONObject payments = paymentArray.getJSONObject(j);

                                    paymentReference = payments.getString("reference");
                                    paymentDate = payments.getString("date");
                                    paidType = payments.getString("paidType");
                                    paymentType = payments.getString("paymentType");
                                    paymentAmount = payments.getString("paymentAmount");

                                    // A new map per payment keeps entries independent, since the
                                    // scratch fields are overwritten on the next pass.
                                    HashMap<String, Object> paymentsHashMap = new HashMap<String, Object>();

                                    paymentsHashMap.put("reference", paymentReference);
                                    paymentsHashMap.put("date", paymentDate);
                                    paymentsHashMap.put("paidType", paidType);
                                    paymentsHashMap.put("paymentType", paymentType);
                                    paymentsHashMap.put("paymentAmount", paymentAmount);

                                    paymentList.add(paymentsHashMap);

                                }
                            }
                        }
                    }

                }catch (JSONException e) {

                    // A parse failure is only logged; success stays true, so onPostExecute still
                    // binds whatever fields were set before the failure.
                    e.printStackTrace();
                    Log.d("InvoiceDetailsFragment", "Fail to catch json data. ");
                }

            }else{

                //call when couldn't get any response from the link

                Log.e("InvoiceDetailsFragment","Couldn't get any data from the url");
            }

            return null;

        }


        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Dismissed before the success check so the dialog closes on failure too; on failure
            // no view is updated and no message is shown.
            loadingDialog.dismiss();

            Log.d("InvoiceDetailsFragment", "status: " + success);

            if(success){

                try{

                    // An empty debtor account is shown as "-". If no record was parsed on a first
                    // load, the string fields are still null and this call throws, which the catch
                    // below absorbs, leaving the views as inflated.
                    if(debtorAccount.equalsIgnoreCase("")){debtorAccount = "-";}

                    invoiceDateText.setText(invoiceDate);
                    invoiceNoText.setText(invoiceNo);
                    descriptionText.setText(description);
                    debtorAccountText.setText(debtorAccount);
                    dueDateText.setText(dueDate);
                    billingItemText.setText(billingItem);
                    principleAmountText.setText(principleAmount);
                    invoiceAmountText.setText(invoiceAmount);
                    balanceAmountText.setText(balance);

                    //generate file attachment
                    if (attachmentList.size() > 0){

                        // The attachment section is shown only when at least one file slot held a
                        // value.
                        attachmentLayout.setVisibility(View.VISIBLE);

                        //LAYOUT MANAGER
                        attachmentLayoutManager = new GridLayoutManager(getActivity(), 5);
                        // Five columns, so the five file slots of one record fit in a single row.
                        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

                        //ADAPTER
                        attachmentAdapter = new AttachmentAdapter(attachmentList);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(attachmentAdapter);
                    }
                    else{
                        attachmentLayout.setVisibility(View.GONE);
                    }

                    // Uses the payment value from the last record read; "null" hides both the
                    // payment title and contents, anything else shows them with a vertical list.
                    if (!payment.equalsIgnoreCase("null")){

                        paymentDetailsTitle.setVisibility(View.VISIBLE);
                        paymentDetailsContents.setVisibility(View.VISIBLE);

                        //LAYOUT MANAGER
                        paymentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        paymentsRecycler.setLayoutManager(paymentLayoutManager);

                        //ADAPTER
                        paymentAdapter = new PaymentAdapter(paymentList);
                        paymentAdapter.notifyDataSetChanged();
                        paymentsRecycler.setAdapter(paymentAdapter);

                    }
                    else{

                        paymentDetailsTitle.setVisibility(View.GONE);
                        paymentDetailsContents.setVisibility(View.GONE);

                    }

                    // Only "Pending" shows the make-payment row and only "Paid" hides it; any
                    // other status leaves the row as the layout inflated it.
                    if(invoiceStatus.equalsIgnoreCase("Pending")){

                        makePaymentLayout.setVisibility(View.VISIBLE);

                    }
                    else if (invoiceStatus.equalsIgnoreCase("Paid")){

                        makePaymentLayout.setVisibility(View.GONE);
                    }

                }catch (Exception e)
                {
                    // Any exception while binding is printed and the remaining binding steps are
                    // skipped.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user cannot dismiss the loading dialog; only onPostExecute closes it.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));

            loadingDialog.show();
            // The indicator layout is set after show, because showing the dialog the first time
            // runs its own content setup, which would replace a layout set earlier; the
            // transparent window background leaves only the indicator visible.
            loadingDialog.setContentView(R.layout.loading_indicator_view);

        }
    }

    /**
     * Shows each attachment as a type icon and file name; both the icon and the click action come
     * from a case-insensitive comparison of fileType, so "PNG" and "png" behave the same.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public AttachmentAdapter (ArrayList<HashMap<String, Object>> attachments) {

            // Keeps the passed list itself, here the fragment's attachmentList, so later changes
            // to that list show through this adapter.
            this.attachments = attachments;

        }

        @Override
        public int getItemCount() {

            return attachments.size();

        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout attachmentLayout;
            ImageView photo;
            TextView fileNameText;

            public ViewHolder(View itemView) {

                super(itemView);

                attachmentLayout = itemView.findViewById(R.id.ll_attachment);
                photo = itemView.findViewById(R.id.iv_photo);
                fileNameText = itemView.findViewById(R.id.tv_file_name);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_invoice_details_attachment, parent, false);

            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final HashMap<String, Object> data = attachments.get(position);

            Log.d("InvoiceDetailsFragment","data " + position + ": " + data.toString());

            // The three keys are the ones addAttachment writes.
            final String url = data.get("fileUrl").toString();
            final String name = data.get("fileName").toString();
            final String type = data.get("fileType").toString();

            // document format
            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {

                holder.photo.setImageResource(R.drawable.resources_doc);

            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {

                holder.photo.setImageResource(R.drawable.resources_excel);

            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {

                holder.photo.setImageResource(R.drawable.resources_ppt);

            } else if (type.equalsIgnoreCase("pdf")) {

                holder.photo.setImageResource(R.drawable.resources_pdf);

            } else if (type.equalsIgnoreCase("txt")) {

                holder.photo.setImageResource(R.drawable.resources_txt);

            } // image format
            else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {

                holder.photo.setImageResource(R.drawable.resources_image);

            } // video format
            else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") ||
                     type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {

                holder.photo.setImageResource(R.drawable.resources_video);

            }
            //other format
            else {

                // Any extension not listed above, including the empty one from a name without a
                // dot, gets the generic icon.
                holder.photo.setImageResource(R.drawable.resources_other);

            }

            holder.fileNameText.setText(name);

            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Images and videos go to ViewImageVideoActivity with their remote URL and are
                    // not downloaded; these extension lists match the icon lists above, so an item
                    // shown with the image or video icon opens this way.
                    if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {

                        openMedia(url,type,name,"image");

                    }
                    else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") ||
                             type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {

                        openMedia(url,type,name,"video");

                    }
                    // document and other formats
                    else {

                        // Every other type is opened as a local copy in the public Downloads
                        // folder, after the storage permission check.
                        downloadWithPermission(url,type,name);

                        // Saving these after the call still reaches the permission callbacks in
                        // time, because requestPermissions and the settings screen report back
                        // only after this handler has returned.
                        attachmentUrl = url;
                        attachmentType = type;
                        attachmentName = name;

                    }
                }
            });
        }
    }

    /**
     * Lists the payments vertically, converting the raw date and payment type into display text.
     */
    public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> payments = new ArrayList<>();

        public PaymentAdapter (ArrayList<HashMap<String, Object>> payments) {

            this.payments = payments;

        }

        @Override
        public int getItemCount() {

            return payments.size();

        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView dateText, paymentModeText, referenceText, amountText;

            public ViewHolder(View itemView) {

                super(itemView);

                dateText = itemView.findViewById(R.id.tv_date_time);
                paymentModeText = itemView.findViewById(R.id.tv_payment_mode);
                referenceText = itemView.findViewById(R.id.tv_reference_no);
                amountText = itemView.findViewById(R.id.tv_amount_paid);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_payment_in_invoice_details, parent, false);

            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final HashMap<String, Object> data = payments.get(position);

            Log.d("InvoiceDetailsFragment","data " + position + ": " + data.toString());

            // The keys match those written per payment in doInBackground.
            String reference = data.get("reference").toString();
            String date = data.get("date").toString();
            String paidType = data.get("paidType").toString();
            String payType = data.get("paymentType").toString();
            String amount = data.get("paymentAmount").toString();

            // convert meridiem format
            if (date.contains("am")) {

                // Only one of the two markers is converted, "am" checked first; for example "10:30
                // am" becomes "10:30 AM".
                date = date.replace("am", "AM");

            } else if (date.contains("pm")) {

                date = date.replace("pm", "PM");

            }
            // A JSON null reference arrives as the text "null" and is shown as "-".
            if (reference.equalsIgnoreCase("null")) {

                reference = "-";

            }
            // Two gateway codes share one label, the other three known codes map to their own
            // string resources, and any unrecognised code is shown unchanged.
            if (payType.equalsIgnoreCase("GHL-oth") || payType.equalsIgnoreCase("GHL-inv")) {

                payType = getResources().getString(R.string.txt_ghl_gateway);

            } else if (payType.equalsIgnoreCase("CASH")) {

                payType = getResources().getString(R.string.txt_cash);

            } else if (payType.equalsIgnoreCase("CHEQUE")) {

                payType = getResources().getString(R.string.txt_cheque);

            } else if (payType.equalsIgnoreCase("BANKTRANSFER")) {

                payType = getResources().getString(R.string.txt_bank_transfer);

            }

            holder.dateText.setText(date);
            holder.paymentModeText.setText(payType);
            holder.referenceText.setText(reference);
            holder.amountText.setText(amount);

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView starts the first fetch, because GetMyInvoiceTask uses
        // it in onPreExecute.
        loadingDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read; the token read here is what
        // GetMyInvoiceTask sends.
        sessionManager.requireLogin();

        HashMap<String,String> user = sessionManager.getUserDetails();
        this.token = user.get("token");
        this.userType = user.get("usertype");
        this.userId = user.get("userid");
        this.userName = user.get("username");
        this.condoId = user.get("condoid");
        this.companyId = user.get("companyid");

        Log.d("InvoiceDetailsFragment", "usertype: " + this.userType);

        //Receiving bundle from the calling screen
        Bundle bundle = getArguments();
        // Without arguments, invoiceId, invoiceStatus and fragmentFrom stay null.
        if(bundle!=null){
            this.fragmentFrom = bundle.getString("FRAGMENT_FROM");
            this.fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            this.invoiceId = bundle.getString("invoiceId");
            this.invoiceStatus = bundle.getString("invoiceStatus");

            Log.d("InvoiceDetailsFragment", "bundle: " + bundle + fragmentFrom);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews ends by starting the invoice fetch, so each new view of this fragment triggers
        // a fresh load.
        View view = inflater.inflate(R.layout.fragment_invoice_details, container, false);

        initViews(view);
        setClickListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Finds every view used later, sets the page title, then starts the first load.
     */
    public void initViews(View view) {

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        invoiceDetailsTitle = (LinearLayout) view.findViewById(R.id.ll_invoice_details_title);
        invoiceDetailsContents = (LinearLayout) view.findViewById(R.id.ll_invoice_details_contents);
        attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachment);
        paymentDetailsTitle = (LinearLayout) view.findViewById(R.id.ll_payment_details_title);
        paymentDetailsContents = (LinearLayout) view.findViewById(R.id.ll_payment_details_contents);

        invoiceDetailsArrowVert = (ImageView) view.findViewById(R.id.iv_indicator_vert_invoice_details);
        invoiceDetailsArrowHorz = (ImageView) view.findViewById(R.id.iv_indicator_horz_invoice_details);
        paymentDetailsArrowVert = (ImageView) view.findViewById(R.id.iv_indicator_vert_payment_details);
        paymentDetailsArrowHorz = (ImageView) view.findViewById(R.id.iv_indicator_horz_payment_details);

        invoiceDateText = (TextView) view.findViewById(R.id.tv_invoice_date);
        invoiceNoText = (TextView) view.findViewById(R.id.tv_invoice_no);
        debtorAccountText = (TextView) view.findViewById(R.id.tv_debtor_account);
        dueDateText = (TextView) view.findViewById(R.id.tv_due_date);
        billingItemText = (TextView) view.findViewById(R.id.tv_billing_item);
        principleAmountText = (TextView) view.findViewById(R.id.tv_principle_amount);
        invoiceAmountText = (TextView) view.findViewById(R.id.tv_invoice_amount);
        balanceAmountText = (TextView) view.findViewById(R.id.tv_balance_amount);
        descriptionText = (TextView) view.findViewById(R.id.tv_description);

        attachmentRecycler = (RecyclerView) view.findViewById(R.id.rv_attachment);
        paymentsRecycler = (RecyclerView) view.findViewById(R.id.rv_payments);
        makePaymentLayout = (LinearLayout) view.findViewById(R.id.linear_make_payment);

        // Nested scrolling is turned off on both lists so they move with the rest of the page
        // rather than scrolling separately.
        attachmentRecycler.setNestedScrollingEnabled(false);
        paymentsRecycler.setNestedScrollingEnabled(false);

        hostNameText.setText(getResources().getString(R.string.txt_invoice));

        // The fetch starts only after every view is found, since onPostExecute writes into these
        // views.
        loadInvoice();

    }

    private void loadInvoice() {

        // Two checks gate the fetch, network availability then CommonUtilities.isDeviceCompatible;
        // each failure shows its own message through showMessageDialog instead of starting the
        // task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                // Clearing first keeps a repeated load from appending to the previous entries; the
                // adapters hold these same lists.
                attachmentList.clear();
                paymentList.clear();

                GetMyInvoiceTask taskGetMyInvoice = new GetMyInvoiceTask(getInvoiceAction,token, invoiceId);
                taskGetMyInvoice.execute();

                // CommonUtilities.pendingLogout is reset only when the task was started.
                CommonUtilities.pendingLogout = false;
            } else {

                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);

        }
    }

    /**
     * Builds an ACTION_VIEW intent for a local file, choosing its MIME type from the extension and
     * granting the viewer read access to the content URI.
     */
    private void openFile(File file, String type) {

        // FileProvider turns the file into a content URI; the authority string has to match the
        // provider the app registers.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch(type) {

            // open file based on file type
            case "doc":
            case "docx":

                intent.setDataAndType(path, "application/msword");
                break;

            case "pdf":

                intent.setDataAndType(path, "application/pdf");
                break;

            case "ppt":
            case "pptx":

                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
                break;

            case "xls":
            case "xlsx":

                intent.setDataAndType(path, "application/vnd.ms-excel");
                break;

            case "txt":

                intent.setDataAndType(path, "text/plain");
                break;

            case "png":
            case "jpg":

                intent.setDataAndType(path, "image/*");
                break;

            case "mov":
            case "mp4":

                intent.setDataAndType(path, "video/*");
                break;

            default:

                intent.setDataAndType(path, "application/*");
                break;

        }

        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {

            startActivity(intent);

        } catch (ActivityNotFoundException e) {

            // When no installed app accepts the intent, showOpenFileErrorDialog tells the user
            // instead.
            showOpenFileErrorDialog();
            Log.e("ERROR","Error -> " + e.getMessage());

        }
    }

    /**
     * Opens the Downloads copy of an attachment, downloading it first when absent; a worker thread
     * polls the download and posts dialog and open steps back with runOnUiThread.
     */
    private void downloadFile(final String url, final String type, final String name) {

        // download file from web and open
        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + name;

        final File file = new File(downloadPath);

        // Presence is judged by file name alone, so an attachment whose name matches an existing
        // file in Downloads opens that file without downloading.
        if (file.exists()) {

            // open file if exist
            openFile(file, type);

        } else {

            // download file if doesn't exist
            try {

                // A horizontal, non-cancelable dialog from 0 to 100 shows the percentage the
                // polling loop reports.
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);

                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        try {

                            final boolean[] downloading = {true};

                            // The Downloads folder is created if missing before the request names
                            // it as destination.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces are encoded as %20 so the URL parses; no other character is
                            // escaped.
                            Uri uri = Uri.parse(url.replace(" ", "%20"));

                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle(name)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The request saves into Downloads under the same name downloadFile
                            // checked, so the file object built above points at the result.
                            long requestId = downloadManager.enqueue(request);

                            // This polls the DownloadManager row for this request until it reports
                            // success, failure or a pause. Each pass pushes the current percentage to the
                            // dialog on the UI thread.
                            while (downloading[0]) {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(requestId);
                                Cursor cursor = downloadManager.query(query);
                                cursor.moveToFirst();

                                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // On success, failure or pause the flag ends the loop after this
                                // pass; a finished file is handed to openFile on the UI thread.
                                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading[0] = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadDialog.dismiss();
                                            openFile(file, type);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading[0] = false;
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }

                                // Percent done from the cursor's byte counts, widened with 100L
                                // before dividing; for example 512 of 2048 bytes gives 51200 /
                                // 2048 = 25.
                                int dl_progress = (int) ((bytesDownloaded * 100L) / bytesTotal);

                                final int progress = dl_progress;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(progress);
                                    }
                                });
                                // Each pass opens a fresh query cursor and closes it here.
                                cursor.close();

                            }

                        } catch (Exception e) {

                            // Any exception while polling dismisses the dialog, logs the message
                            // and ends the thread.
                            downloadDialog.dismiss();
                            Log.e("ERROR","Error -> " + e.getMessage());
                        }
                    }
                };

                thread.start();

            } catch (Exception e) {

                // Errors while setting up the dialog or starting the thread are only logged.
                Log.e("ERROR","Error -> " + e.getMessage());

            }
        }
    }

    public void openMedia(String url, String type, String name, String formatType) {

        // Passes the remote URL, extension, name and "image" or "video" as extras; this fragment
        // downloads nothing for media.
        Intent i = new Intent(getActivity(), ViewImageVideoActivity.class);
        i.putExtra("attachmentFile", url);
        i.putExtra("attachmentType", type);
        i.putExtra("attachmentName", name);
        i.putExtra("formatType", formatType);
        getActivity().startActivity(i);

    }

    private void addAttachment(final String url) {

        // Empty slots are skipped. The name is the text after the last '/', or the whole string
        // when there is none; for example ".../docs/report.v2.pdf" yields "report.v2.pdf" with
        // type "pdf".
        if (!url.isEmpty()) {

            // add data into media array
            String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
            String fileType = getFileExtension(filename);

            HashMap<String, Object> photoMap = new HashMap<String, Object>();

            photoMap.put("fileUrl", url);
            photoMap.put("fileName", filename);
            photoMap.put("fileType", fileType);

            attachmentList.add(photoMap);
        }
    }

    /**
     * Downloads at once when storage permission is held; otherwise starts one of three request
     * flows and leaves the download to the callbacks.
     */
    public void downloadWithPermission(final String url, final String type, final String name) {

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true after an earlier denial that can still be asked again;
            // the explanatory dialog's ALLOW button repeats the request with code 102.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets i-PjH storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        Toast toast = Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT);
                        toast.show();

                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                // The rationale flag is false both before the first request and once the system
                // stops showing the prompt; the saved preference separates the two, and when it is
                // set this dialog sends the user to the app's settings page with code 103.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        //Open the specific App Info page:
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(intent, 103);

                        Toast toast = Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        Toast toast = Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                builder.show();
            } else {

                // First request: no dialog, straight to the system prompt with code 102.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Recorded after any of the three flows, so every later call without permission takes
            // one of the first two branches.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {

            // Permission already granted, download directly
            downloadFile(url, type, name);

            // CommonUtilities.isModuleLoaded is set only on this direct path.
            CommonUtilities.isModuleLoaded = true;
        }
    }

    // click events listener
    public void setClickListeners() {

        // on back button click, close the fragment
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back pops the fragment back stack for the payment screens and for any caller
                // other than NotificationDialogActivity, which alone uses the activity's back
                // handling.
                if (fragmentFrom.equalsIgnoreCase("PaymentDetailsFragment")
                    || fragmentFrom.equalsIgnoreCase("PaymentInvoiceListingFragment")) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack();

                } else {
                    if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {

                        getActivity().onBackPressed();

                    } else {

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.popBackStack();

                    }
                }
            }
        });

        // on invoice details click, show/hide invoice details content
        invoiceDetailsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the flag and swaps the arrows, vertical for open and horizontal
                // for closed.
                if (invoiceDetailsExpanded) {

                    invoiceDetailsContents.setVisibility(View.GONE);
                    invoiceDetailsArrowVert.setVisibility(View.GONE);
                    invoiceDetailsArrowHorz.setVisibility(View.VISIBLE);
                    invoiceDetailsExpanded = false;

                } else {

                    invoiceDetailsContents.setVisibility(View.VISIBLE);
                    invoiceDetailsArrowVert.setVisibility(View.VISIBLE);
                    invoiceDetailsArrowHorz.setVisibility(View.GONE);
                    invoiceDetailsExpanded = true;

                }
            }
        });

        //on payment details click, show/hide payment details content
        paymentDetailsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle for payment details, starting from closed.
                if (paymentDetailsExpanded) {

                    paymentDetailsContents.setVisibility(View.GONE);
                    paymentDetailsArrowVert.setVisibility(View.GONE);
                    paymentDetailsArrowHorz.setVisibility(View.VISIBLE);
                    paymentDetailsExpanded = false;

                } else {

                    paymentDetailsContents.setVisibility(View.VISIBLE);
                    paymentDetailsArrowVert.setVisibility(View.VISIBLE);
                    paymentDetailsArrowHorz.setVisibility(View.GONE);
                    paymentDetailsExpanded = true;

                }
            }
        });

        //on make payment click, open page to choose invoice to make payment
        makePaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The payment screen is added on top while this fragment is only hidden, so its
                // view and loaded data remain, and the back-stack entry lets popBackStack show it
                // again; FRAGMENT_FROM_ROOT carries this fragment's own caller forward.
                Fragment fragment = new PaymentInvoiceListingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InvoiceDetailsFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                fragment.setArguments(bundle);
                fm.beginTransaction().hide(InvoiceDetailsFragment.this).add(R.id.frame_container, fragment)
                        .addToBackStack("InvoiceDetailsFragment").commit();

            }
        });

        //on webinvoice click, open invoice in web browser
        invoiceNoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // webInvoice is appended as it is, without URL encoding, to an external web viewer
                // address and opened by whatever app handles ACTION_VIEW.
                i.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + webInvoice));
                getActivity().startActivity(i);

            }
        });
    }

    /**
     * Shown by openFile when no app can open the file; a non-cancelable dialog built from the
     * common dialog layout that closes only through its OK button.
     */
    private void showOpenFileErrorDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are applied only from Lollipop on; older versions keep the
        // layout's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {

            Log.e("InvoiceDetailsFragment",""+e.getMessage());

        }

        // Kept in a field so the OK listener can dismiss it; the transparent window leaves only
        // the layout's background visible.
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close dialog
                alertDialog.dismiss();

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 102 matches the requests from downloadWithPermission and from the ALLOW buttons;
        // other codes are ignored here.
        switch (requestCode) {
            case 102:

                // A grant resumes the download with the saved attachment fields, since this
                // callback does not carry them.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //We have the permission
                    downloadFile(attachmentUrl, attachmentType, attachmentName);
                } else {
                    //We do not have the permission..

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        //Show Information about why you need the permission
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // After a denial that can still be asked again, the explanation returns
                        // with another ALLOW that repeats the request; once the system will no
                        // longer ask, only a toast appears.
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");

                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                Toast toast = Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT);
                                toast.show();

                            }
                        });
                        builder.show();
                    } else {

                        Toast toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                        toast.show();

                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 103:

                // Code 103 is the return from the app settings page; permission is checked again
                // and the saved attachment is downloaded only if it was granted there, otherwise
                // nothing happens.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //We have the permission
                    downloadFile(attachmentUrl, attachmentType, attachmentName);
                }

                break;
        }
    }
}
