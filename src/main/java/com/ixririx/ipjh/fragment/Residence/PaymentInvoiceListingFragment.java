/*
 * Loads the user's open invoices grouped by bank account, lets the user tick invoices and edit the
 * amount to pay for each one, then registers the payment with the server and hands it to the
 * PaymentClient gateway SDK. onCreateView binds the views and calls setupListeners, which calls
 * fetchInvoices; that resets the counters and lists and runs GetMyInvoicesPaymentTask, which fills
 * accountGroups and invoicesByAccount. Its onPostExecute sizes the parallel view arrays and calls
 * bindAccountGroup once per account; each row's listeners keep groupAmounts, groupLimits and
 * selectedInvoices in step. A pay button builds the invoice string for its own group and calls
 * startPayment, which runs AddInvoicePaymentTask, then proceedToPayment, and then the gateway. The
 * gateway's result reaches onActivityResult, which shows a success or failure dialog whose OK
 * button moves to TabPaymentFragment.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import eghl.sdk.PaymentClient;

import params.PaymentParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * onCreate reads getArguments() directly, so the fragment must be created with a bundle carrying
 * FRAGMENT_FROM and FRAGMENT_FROM_ROOT. A logged-in session must also supply the token.
 */
public class PaymentInvoiceListingFragment extends Fragment {

    private LinearLayout invoiceParent, paymentLayout;
    private TextView hostNameView;
    private ImageButton backButton;
    /**
     * success, response and dataArray are shared by both AsyncTasks. They are written in
     * doInBackground and read in onPostExecute, so only one task's values are held at a time.
     */
    Boolean success;
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * The arrays below fall into two index spaces. One has a slot per entry of accountGroups (the
     * group index i), the other a slot per invoice row across all groups (the global child slot).
     * onPostExecute allocates all of them before any bindAccountGroup call.
     */
    private LinearLayout[] invoiceContainers;
    private String[] descriptions, groupTitles, groupAccountIds, groupTotalStrings;
    /**
     * groupAmounts[i] is the sum of the amounts in the checked rows of group i, and groupLimits[i]
     * is the sum of their balances. For example, checking balances of 100 and 50 and keeping both
     * prefilled amounts gives 150 against 150, and the pay button is enabled.
     */
    private float[] groupAmounts, groupLimits;
    private TextView[] groupTitleViews, groupTotalLabels, groupTotalViews, invoiceNoViews, descriptionViews, balanceViews;
    private EditText[] amountInputs;
    private ScrollView invoiceScroll;
    private Button[] payButtons;
    private CheckBox[] confirmBoxes;
    private LinearLayout[] childRows;
    private TextInputLayout[] amountLayouts;
    private String accountJson, invoiceJson, getInvoicesAction = "getMyInvoicesPayment";
    private String addPaymentAction = "addInvoicePayment", totalAmount;
    /**
     * Both tasks put into this one instance. Each put replaces an earlier value for the same key,
     * and keys set by one task stay present when the other task sends.
     */
    RequestParams requestParams = new RequestParams();

    private String token = "", userId = "", companyId = "", userType = "",
            pendingText = "", companyName = "", invoiceArray = "";
    /**
     * These counters walk the global child slots across successive bindAccountGroup calls.
     * childOffset is the first slot of the group being bound and childCount is one past its last.
     * With groups of 3 and 2 invoices, group 0 uses slots 0 to 2, childOffset becomes 3, and group
     * 1 uses slots 3 and 4.
     */
    private int childOffset = 0, totalInvoiceCount = 0, childCount = 0, childIndex = 0;
    final int pageSize = 20;
    int pageIndex = 0;
    Boolean isLoading = Boolean.FALSE;
    /**
     * One value is shared by every amount field. beforeTextChanged sets it and afterTextChanged
     * subtracts it from the group total, so it only makes sense within a single edit.
     */
    float previousAmount = 0;
    SessionManager session;
    private AlertDialog dialog;
    ProgressDialog progressDialog;
    private boolean paymentInProgress = false;
    private String fragmentFrom = "", fragmentFromRoot = "";
    /**
     * These go to the gateway builder as the currency code and as the default amount.
     */
    private String  currency = "MYR", paymentLimit = "500";
    private PaymentClient paymentLauncher;
    /**
     * Holds one map for each checked row across all groups, keyed invoiceId, invoiceNo,
     * invoiceAmount and accountId. A pay button picks out only the entries whose accountId matches
     * its own group.
     */
    ArrayList<HashMap<String, Object>> selectedInvoices = new ArrayList<>();
    private PaymentParams.Builder paymentBuilder;
    ArrayList<HashMap<String, String>> bankAccounts = new ArrayList<>();
    /**
     * Each entry holds an HTML groupTitle and the account id as groupId, in server order. This
     * list fixes the group index i used by the group arrays.
     */
    ArrayList<HashMap<String, Object>> accountGroups = new ArrayList<>();
    /**
     * Maps an account id to that account's invoice maps. An account whose invoice field is "null"
     * gets no key, so lookups for it return null.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> invoicesByAccount = new HashMap<>();
    /**
     * Indexed by global child slot. A flagged slot keeps its amount field as the view that
     * afterTextChanged sends focus back to.
     */
    boolean[] invalidFlags;
    View[] invalidViews;

    /**
     * Both dialog builders use the same layout and navigation and differ only in icon and message.
     * The dialog is not cancelable, so OK is the only way out, and OK always leads to
     * TabPaymentFragment with After_Payment set to "Y".
     */
    private void showFailureDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View inflate_layout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(inflate_layout);
        alert.setCancelable(false);
        LinearLayout main = inflate_layout.findViewById(R.id.layout_root);
        Button btn_ok = inflate_layout.findViewById(R.id.btn_ok);
        TextView subject = inflate_layout.findViewById(R.id.tv_msg);
        ImageView logo = inflate_layout.findViewById(R.id.img_icon);
        // The rounded backgrounds are applied only on API 21 and above; older devices keep the
        // layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            main.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // If the icon or text cannot be set, the error is logged and the dialog is still shown.
        try{
            logo.setImageResource(R.drawable.icon_alert);
            subject.setText(getResources().getString(R.string.txt_transaction_fail));
        } catch (Exception e) {
            Log.e("PaymentInvoiceListingFragment", "" + e.getMessage());
        }
        dialog = alert.create();
        // A transparent window background lets the layout's own drawable form the visible dialog
        // shape instead of the default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");
                TabPaymentFragment payment = new TabPaymentFragment();
                payment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The order differs by root. For the home bottom menu root, the replacement is
                // committed without a back-stack entry and the stack is cleared afterwards. For
                // any other root, the stack is cleared first and the replacement is then recorded
                // under the root's name.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, payment).commit();
                    popToHome();
                } else {
                    popToHome();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, payment).addToBackStack(fragmentFromRoot).commit();
                }
            }
        });
    }
    /**
     * Popping to the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes every back-stack entry.
     * An empty stack is left alone.
     */
    private void popToHome(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) { // have something on the stack
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop back to and including the first entry
        }
    }
    /**
     * Mirrors showFailureDialog with the success icon and message. The navigation on OK is
     * identical.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View inflate_layout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(inflate_layout);
        alert.setCancelable(false);
        LinearLayout main = inflate_layout.findViewById(R.id.layout_root);
        Button btn_ok = inflate_layout.findViewById(R.id.btn_ok);
        TextView subject = inflate_layout.findViewById(R.id.tv_msg);
        ImageView logo = inflate_layout.findViewById(R.id.img_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            main.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try{
            logo.setImageResource(R.drawable.dialog_icon_thick);
            subject.setText(getResources().getString(R.string.txt_transaction_success));
        } catch (Exception e) {
            Log.e("PaymentInvoiceListingFragment", "" + e.getMessage());
        }
        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");
                TabPaymentFragment payment = new TabPaymentFragment();
                payment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, payment).commit();
                    popToHome();
                } else {
                    popToHome();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, payment).addToBackStack(fragmentFromRoot).commit();
                }
            }
        });
    }
    /**
     * Stores the SDK's shared PaymentClient. onCreateView calls this before any pay button exists,
     * so paymentLauncher is set when proceedToPayment runs.
     */
    private void initPaymentService(){
        paymentLauncher = PaymentClient.getInstance();

    }

    /**
     * Only the "payment" method does anything; any other value leaves the switch with no effect.
     * The amount comes from the fragment field totalAmount, which the pay button sets, not from
     * the task's parameter. The merchant name comes from the session, and the callback URL reuses
     * the merchant return URL.
     */
    private void proceedToPayment(String method, String paymentId, String orderNumber, String serviceId, String password, String merchantReturnUrl, String gatewayUrl, String name, String mobile, String email, String custip, String remark){
        switch(method){
            case "payment":
                paymentBuilder = new PaymentParams.Builder()
                        .setServiceId(serviceId)
                        .setPassword(password)
                        .setAmount(totalAmount)
                        .setPaymentDescription(remark)
                        .setCustomerName(name)
                        .setCustomerPhone(mobile)
                        .setCustomerEmail(email)
                        .setCustomerIp(custip)
                        .setMerchantName(companyName)
                        .setPaymentId(paymentId)
                        .setOrderNumber(orderNumber)
                        .setCurrencyCode(currency)
                        .setLanguageCode("EN")
                        .setDefaultAmount(paymentLimit)
                        .setTransactionType("SALE")
                        .setPaymentMethod("ANY")
                        .setGatewayUrl(gatewayUrl)
                        .setMerchantReturnUrl(merchantReturnUrl)
                        .setCallbackUrl(merchantReturnUrl);
                // The flag is set before launching, and onResume clears it again.
                paymentInProgress = true;
                Bundle setup = paymentBuilder.build();
                // The gateway result comes back through onActivityResult with request code 321.
                paymentLauncher.startPayment(setup, getActivity());
                break;
        }
    }

    /**
     * Fetches the invoice listing and flattens it into bankAccounts, accountGroups and
     * invoicesByAccount. The caller must clear those lists and counters first, as fetchInvoices
     * does, because this task only appends.
     */
    private class GetMyInvoicesPaymentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetMyInvoicesPaymentTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setContentView comes after show() because ProgressDialog installs its own layout
            // when first shown and would replace one set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The web call runs synchronously here on the background thread, and its map lands in
            // the shared response field.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean gives true only for the text "true" in any letter case. Any
            // other value counts as failure and skips parsing.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            try {
                if (success) {
                    if (action == getInvoicesAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject tier1 = dataArray.getJSONObject(i);
                            // For a JSON null, getString returns the text "null", so this skips
                            // entries without accounts. The account value is itself a JSON array
                            // that is read back as text and parsed again.
                            if(!tier1.getString("account").equals("null")) {
                                accountJson = tier1.getString("account");
                                JSONArray tier1List = new JSONArray(accountJson);
                                //code to get bank accounts' details
                                for(int j = 0; j < tier1List.length(); j++){
                                    JSONObject tier1detail = tier1List.getJSONObject(j);
                                    String id = tier1detail.getString("id");
                                    String accountName = tier1detail.getString("accountName");
                                    String bankName = tier1detail.getString("bankName");
                                    String bankNo = tier1detail.getString("bankNo");
                                    HashMap<String, String> accounts = new HashMap<String, String>();
                                    accounts.put("id", id);
                                    accounts.put("accountName", accountName);
                                    accounts.put("bankName", bankName);
                                    accounts.put("bankNo", bankNo);
                                    bankAccounts.add(accounts);
                                    //code to store account details into group title
                                    HashMap<String, Object> group = new HashMap<String, Object>();
                                    // The title is HTML with the account name in upper case, then
                                    // the bank name and number in bold black. bindAccountGroup
                                    // renders it through Html.fromHtml.
                                    group.put("groupTitle", accountName.toUpperCase() + ": <b><font color=\"black\">" +
                                            bankName.toUpperCase()+ " " + bankNo + "</font></b>");
                                    group.put("groupId", id);
                                    accountGroups.add(group);
                                    // The invoice array comes from the same entry for every
                                    // account j, and each account then keeps only the invoices
                                    // whose accountId matches its own id.
                                    if(!tier1.getString("invoice").equals("null")){
                                        invoiceJson = tier1.getString("invoice");

                                        ArrayList<HashMap<String, Object>> invoiceGroups = new ArrayList<>();
                                        invoiceGroups.clear();
                                        JSONArray tier2List = new JSONArray(invoiceJson);

                                        // The full array length is added once per account before
                                        // filtering. The total can therefore exceed the number of
                                        // rows bound, which only leaves unused slots at the end of
                                        // the child arrays.
                                        totalInvoiceCount += tier2List.length();
                                        //code to get invoice details for different bank accounts
                                        for(int k = 0; k < tier2List.length(); k++){
                                            JSONObject tier2detail = tier2List.getJSONObject(k);
                                            String accountId = tier2detail.getString("accountId");
                                            String invoiceId = tier2detail.getString("invoiceId");
                                            String invoiceNo = tier2detail.getString("invoiceNo");
                                            String description = tier2detail.getString("description");
                                            String balance = tier2detail.getString("balance");
                                            String invoiceDate = tier2detail.getString("invoiceDate");
                                            String dueDate = tier2detail.getString("dueDate");
                                            // The match ignores letter case. Invoices for another
                                            // account in the same entry are skipped here and
                                            // picked up when that account's turn comes.
                                            if(accountId.equalsIgnoreCase(id)){
                                                HashMap<String, Object> invoice = new HashMap<String, Object>();
                                                invoice.put("accountId", accountId);
                                                invoice.put("invoiceId", invoiceId);
                                                invoice.put("invoiceNo", invoiceNo);
                                                invoice.put("description", description);
                                                invoice.put("balance", balance);
                                                invoice.put("invoiceDate", invoiceDate);
                                                invoice.put("dueDate", dueDate);
                                                invoice.put("last", "no");
                                                invoiceGroups.add(invoice);
                                            }
                                        }
                                        Log.d("PaymentInvoiceListingFragment", "invoice list: " + invoiceGroups);
                                        // A repeated account id replaces the earlier list, and
                                        // both of its accountGroups entries then show the later
                                        // list.
                                        invoicesByAccount.put(id, invoiceGroups);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is dismissed before the isAdded check, so it closes even when
            // the fragment has been detached and no views are built.
            progressDialog.dismiss();
            if (isAdded()) {
                if (success) {
                    Log.d("PaymentInvoiceListingFragment", "listtier1: " + accountGroups);
                    Log.d("PaymentInvoiceListingFragment", "listtier2: " + invoicesByAccount + " size: " + invoicesByAccount.size());

                    // Clearing the container first means a repeated fetch does not stack a second
                    // copy of the groups.
                    invoiceParent.removeAllViews();
                    // Groups are built only when at least one account has an invoice list;
                    // otherwise the container stays empty.
                    if(invoicesByAccount.size() > 0) {
                        payButtons = new Button[accountGroups.size()];
                        groupTotalViews = new TextView[accountGroups.size()];
                        invoiceContainers = new LinearLayout[accountGroups.size()];
                        groupTitleViews = new TextView[accountGroups.size()];
                        groupTotalLabels = new TextView[accountGroups.size()];
                        groupAmounts = new float[accountGroups.size()];
                        groupLimits = new float[accountGroups.size()];
                        groupTotalStrings = new String[accountGroups.size()];
                        groupAccountIds = new String[accountGroups.size()];
                        groupTitles = new String[accountGroups.size()];
                        descriptions = new String[accountGroups.size()];
                        // The child arrays are allocated only when there is at least one invoice.
                        // With zero invoices, childCount stays 0 and bindAccountGroup skips the
                        // row loop, so these arrays are never touched.
                        if(totalInvoiceCount > 0) {
                            amountInputs = new EditText[totalInvoiceCount];
                            invoiceNoViews = new TextView[totalInvoiceCount];
                            descriptionViews = new TextView[totalInvoiceCount];
                            balanceViews = new TextView[totalInvoiceCount];
                            amountLayouts = new TextInputLayout[totalInvoiceCount];
                            confirmBoxes = new CheckBox[totalInvoiceCount];
                            childRows = new LinearLayout[totalInvoiceCount];
                            invalidFlags = new boolean[totalInvoiceCount];
                            invalidViews = new View[totalInvoiceCount];

                        }

                        // childCount is raised before each bindAccountGroup call, so that call
                        // fills slots childOffset to childCount-1. A group with no list adds 0 and
                        // gets a header with no rows.
                        for (int i = 0; i < accountGroups.size(); i++) {
                            //code to add the child count of the group to the running total
                            ArrayList<HashMap<String, Object>> groupInvoices = invoicesByAccount.get(accountGroups.get(i).get("groupId"));
                            childCount += groupInvoices == null ? 0 : groupInvoices.size();
                            bindAccountGroup(i);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        userType = user.get("usertype");

        Bundle bundleObject = this.getArguments();
        fragmentFrom = bundleObject.getString("FRAGMENT_FROM");
        fragmentFromRoot = bundleObject.getString("FRAGMENT_FROM_ROOT");

        Log.d("PaymentInvoiceListingFragment", "bundle: " + bundleObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_invoice_listing, container, false);
        initPaymentService();

        bindViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(paymentInProgress){
            paymentInProgress = false;
        }
    }

    /**
     * The payment request is sent only when the network is available and the device passes the
     * compatibility check. Each failing case dismisses the shared progress dialog and shows its
     * own message instead.
     */
    public void startPayment(String accountId, String invoiceList, String amount, String remark) {
        String message = "";

        // if network connection available then continue
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddInvoicePaymentTask(addPaymentAction, token, accountId, invoiceList, amount, remark).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

            // show no network dialog
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Binds group i and its rows, reading childOffset and childCount as left by the caller. The
     * listeners capture i, so each one updates only its own group's totals and button.
     */
    public void bindAccountGroup(final int i){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.list_single_invoice_payment_parent, null);

        groupTitleViews[i] = view.findViewById(R.id.tv_parent_title);
        invoiceContainers[i] = view.findViewById(R.id.ll_invoice_child);
        groupTotalLabels[i] = view.findViewById(R.id.txt_total);
        groupTotalViews[i] = view.findViewById(R.id.tv_total_amount);
        payButtons[i] = view.findViewById(R.id.btn_pay_now);

        groupTitles[i] = (String) accountGroups.get(i).get("groupTitle");
        groupAccountIds[i] = (String) accountGroups.get(i).get("groupId");
        // groupAmounts[i] is 0 on a newly allocated array, so a new group first shows RM 0.00.
        groupTotalStrings[i] = String.format(Locale.ENGLISH, "%.2f", groupAmounts[i]);
        groupTotalStrings[i] = groupTotalStrings[i].replaceAll(",","");

        groupTotalViews[i].setText("RM " + groupTotalStrings[i]);
        invoiceContainers[i].removeAllViews();

        if(childCount > 0) {
            // The loop variable is the field childIndex, so each listener copies it into childSlot
            // rather than reading the field later.
            for (childIndex = childOffset; childIndex < childCount; childIndex++) {
                LayoutInflater childInflater = LayoutInflater.from(getContext());
                final View childView = childInflater.inflate(R.layout.list_single_invoice_payment_child, null);
                confirmBoxes[childIndex] = childView.findViewById(R.id.cb_confirm);
                childRows[childIndex] = childView.findViewById(R.id.ll_child1);
                invoiceNoViews[childIndex] = childView.findViewById(R.id.tv_invoice_no);
                descriptionViews[childIndex] = childView.findViewById(R.id.tv_description);
                balanceViews[childIndex] = childView.findViewById(R.id.tv_balance);
                amountInputs[childIndex] = childView.findViewById(R.id.edt_amount_to_pay);
                amountLayouts[childIndex] = childView.findViewById(R.id.input_layout_amount);

                // These one-element final arrays let the anonymous listeners read this row's
                // invoice values. The local descriptions array hides the field of the same name
                // only inside this loop.
                final String[] invoiceIds = new String[1];
                final String[] invoiceNos = new String[1];
                final String[] descriptions = new String[1];
                final String[] balances = new String[1];
                final String[] dueDates = new String[1];
                // childIndex - childOffset is the row's position inside this group's list; for
                // example, slot 4 with offset 3 reads element 1.
                invoiceIds[0] = (String) invoicesByAccount.get(groupAccountIds[i]).get(childIndex - childOffset).get("invoiceId");
                invoiceNos[0] = (String) invoicesByAccount.get(groupAccountIds[i]).get(childIndex - childOffset).get("invoiceNo");
                descriptions[0] = (String) invoicesByAccount.get(groupAccountIds[i]).get(childIndex - childOffset).get("description");
                balances[0] = (String) invoicesByAccount.get(groupAccountIds[i]).get(childIndex - childOffset).get("balance");
                dueDates[0] = (String) invoicesByAccount.get(groupAccountIds[i]).get(childIndex - childOffset).get("dueDate");

                // Each row starts valid, so no field is forced to take focus back.
                invalidFlags[childIndex] = false;
                invalidViews[childIndex] = null;

                invoiceNoViews[childIndex].setText(getResources().getString(R.string.txt_invoice_no_) + ": " + invoiceNos[0]);
                descriptionViews[childIndex].setText(descriptions[0]);
                // The due-date text replaces the "[date]" placeholder with the invoice's due date.
                balanceViews[childIndex].setText(getResources().getString(R.string.txt_balance) + " RM " + balances[0] + " " +
                        getResources().getString(R.string.txt_due_on).replace("[date]", dueDates[0]));

                // The filter is installed before the field is prefilled. An empty field matches
                // the filter pattern, so the prefill passes through.
                amountInputs[childIndex].setFilters(new InputFilter[] { new DecimalDigitsInputFilter(2)});
                // groupTotalStrings[i] serves as scratch space here. The field is prefilled with
                // the full balance at two decimals, so "120.5" becomes "120.50".
                groupTotalStrings[i] = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(balances[0]));
                groupTotalStrings[i] = groupTotalStrings[i].replaceAll(",","");
                amountInputs[childIndex].setText(groupTotalStrings[i]);

                final int childSlot = childIndex;
                // Tapping anywhere on the row flips the checkbox, which then runs the
                // checked-change listener below.
                childRows[childIndex].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(confirmBoxes[childSlot].isChecked()){
                            confirmBoxes[childSlot].setChecked(false);
                        } else {
                            confirmBoxes[childSlot].setChecked(true);
                        }
                    }
                });

                confirmBoxes[childIndex].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        try{
                            float keyInAmount = 0;
                            // An empty amount field counts as 0 for the total.
                            if(!amountInputs[childSlot].getText().toString().equalsIgnoreCase("")){
                                keyInAmount = Float.parseFloat(amountInputs[childSlot].getText().toString());
                            }
                            if (b) {
                                amountLayouts[childSlot].setVisibility(View.VISIBLE);
                                // Checking a row adds the amount currently in its field to the
                                // group total and the invoice balance to the group limit.
                                // Unchecking subtracts them again.
                                groupAmounts[i] += keyInAmount;
                                groupLimits[i] += Float.parseFloat(balances[0]);
                                HashMap<String, Object> invoices = new HashMap<String, Object>();
                                invoices.put("invoiceId", invoiceIds[0]);
                                invoices.put("invoiceNo", invoiceNos[0]);
                                invoices.put("invoiceAmount", String.format(Locale.ENGLISH, "%.2f", keyInAmount));
                                invoices.put("accountId", groupAccountIds[i]);
                                selectedInvoices.add(invoices);
                            }
                            else {
                                amountLayouts[childSlot].setVisibility(View.GONE);
                                groupAmounts[i] -= keyInAmount;
                                groupLimits[i] -= Float.parseFloat(balances[0]);
                                // Only the entry with this invoiceId is removed; entries for other
                                // invoices and groups stay.
                                for (int t = 0; t < selectedInvoices.size(); t++) {
                                    if (selectedInvoices.get(t).get("invoiceId").equals(invoiceIds[0])) {
                                        selectedInvoices.remove(t);
                                    }
                                }
                            }
                            groupTotalStrings[i] = String.format(Locale.ENGLISH, "%.2f", groupAmounts[i]);
                            groupTotalStrings[i] = groupTotalStrings[i].replaceAll(",","");
                            groupTotalViews[i].setText("RM " + groupTotalStrings[i]);

                            // The pay button is enabled only when 0 < total <= limit. For example,
                            // checked balances of 100 and 50 give a limit of 150, and amounts of
                            // 100 and 60 give 160, so the button is disabled.
                            if(groupAmounts[i] <= 0 || groupAmounts[i] > groupLimits[i]) {
                                payButtons[i].setEnabled(false);
                                payButtons[i].setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                            } else {
                                payButtons[i].setEnabled(true);
                                payButtons[i].setTextColor(getResources().getColor(R.color.white));
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // When the field loses focus, its text is rewritten at two decimals. That setText
                // runs the text watcher, where the old and new values are equal, so a checked
                // group's total stays unchanged: "12.5" becomes "12.50", giving total minus 12.5
                // plus 12.5. An empty field becomes "0.00".
                amountInputs[childIndex].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        float keyInAmount = 0;
                        if(!amountInputs[childSlot].getText().toString().equalsIgnoreCase("")){
                            keyInAmount = Float.parseFloat(amountInputs[childSlot].getText().toString());
                        }

                        if(!b){
                            hideKeyboard(view);
                            groupTotalStrings[i] = String.format(Locale.ENGLISH, "%.2f", keyInAmount);
                            groupTotalStrings[i] = groupTotalStrings[i].replaceAll(",","");
                            amountInputs[childSlot].setText(groupTotalStrings[i]);
                            Log.d("PaymentInvoiceListingFragment", "not focused: " + childSlot);
                        } else {
                            Log.d("PaymentInvoiceListingFragment", "focused: " + childSlot);
                        }
                    }
                });

                amountInputs[childIndex].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    // Records the numeric value before the edit. When the old text is empty,
                    // previousAmount keeps whatever an earlier edit left in it.
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if(!charSequence.toString().equalsIgnoreCase("")){
                            previousAmount = Float.parseFloat(charSequence.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any earlier error on the field is cleared before the new value is
                        // checked.
                        amountInputs[childSlot].setError(null);
                        try{
                            // Text that is not a number, such as "" or ".", throws here. The
                            // exception is caught below, and the total and selection stay as they
                            // were.
                            float keyInAmount = Float.parseFloat(editable.toString());
                            if(keyInAmount == 0){
                                keyInAmount = 0;
                            }

                            // Only a checked row moves the total. For example, a total of 150 with
                            // a previous amount of 100 and a new amount of 80 becomes 130.
                            if(confirmBoxes[childSlot].isChecked()) groupAmounts[i] = groupAmounts[i] - previousAmount + keyInAmount;
                            groupTotalStrings[i] = String.format(Locale.ENGLISH, "%.2f", groupAmounts[i]);
                            groupTotalStrings[i] = groupTotalStrings[i].replaceAll(",","");
                            groupTotalViews[i].setText("RM " + groupTotalStrings[i]);

                            for(int t = 0; t < selectedInvoices.size(); t++){
                                if(selectedInvoices.get(t).get("invoiceId").equals(invoiceIds[0])){
                                    // The selection entry now holds a Float, where it held the
                                    // two-decimal String when the row was checked.
                                    selectedInvoices.get(t).put("invoiceAmount", keyInAmount);
                                }
                            }
                            Log.d("PaymentInvoiceListingFragment", "currentamount: " + groupAmounts[i] +
                                    " keyinamount: " + keyInAmount);
                            Log.d("PaymentInvoiceListingFragment", "invoicelist: " + selectedInvoices);

                            // This check runs only when the entered amount is zero or less, or
                            // above the invoice balance. The sum is then this group's checked
                            // total.
                            if(keyInAmount <= 0 || keyInAmount > Float.parseFloat(balances[0])){
                                float sum = groupAmounts[i];
                                if(sum > groupLimits[i]){
                                    payButtons[i].setEnabled(false);
                                    payButtons[i].setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                                    invalidViews[childSlot] = amountInputs[childSlot];
                                    invalidFlags[childSlot] = true;
                                } else {
                                    payButtons[i].setEnabled(true);
                                    payButtons[i].setTextColor(getResources().getColor(R.color.white));
                                    invalidFlags[childSlot] = false;
                                    invalidViews[childSlot] = null;
                                }
                            }

                            // A flagged row pulls focus back to its amount field, so the user
                            // stays on the value that broke the group limit.
                            if(invalidFlags[childSlot]){
                                invalidViews[childSlot].requestFocus();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                invoiceContainers[i].addView(childView);
            }
            // Moving childOffset to childCount makes the next group start at the first unused
            // slot.
            childOffset = childCount;
        }

        groupTitleViews[i].setText(Html.fromHtml(groupTitles[i]));
        groupTotalLabels[i].setText(getResources().getString(R.string.txt_total) + ":");

        // The button checks the same 0 < total <= limit rule again before sending anything. It
        // joins the group's selected entries as "id,amount" separated by "||", and joins their
        // invoice numbers with commas. For example, invoices 11 at "50.00" and 12 edited to 30
        // give "11,50.00||12,30.0" and a description of "A1,A2" for numbers A1 and A2.
        payButtons[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                if(!(groupAmounts[i] <= 0 || groupAmounts[i] > groupLimits[i])) {
                    invoiceArray = "";
                    // This writes the field descriptions, because the loop's local array of the
                    // same name is out of scope here.
                    descriptions[i] = "";
                    ArrayList<HashMap<String, Object>> finalizeInvoiceList = new ArrayList<>();
                    for (int t = 0; t < selectedInvoices.size(); t++) {
                        if (selectedInvoices.get(t).get("accountId").toString().equalsIgnoreCase(groupAccountIds[i])) {
                            finalizeInvoiceList.add(selectedInvoices.get(t));
                        }
                    }

                    for (int t = 0; t < finalizeInvoiceList.size(); t++) {
                        if (finalizeInvoiceList.get(t).get("accountId").toString().equalsIgnoreCase(groupAccountIds[i])) {
                            invoiceArray += finalizeInvoiceList.get(t).get("invoiceId") + "," + finalizeInvoiceList.get(t).get("invoiceAmount");
                            descriptions[i] += finalizeInvoiceList.get(t).get("invoiceNo");
                            if (t != finalizeInvoiceList.size() - 1) {
                                invoiceArray += "||";
                                descriptions[i] += ",";
                            }
                        }
                    }
                    Log.d("PaymentInvoiceListingFragment", "invoicelist: " + selectedInvoices);
                    Log.d("PaymentInvoiceListingFragment", "finalizeInvoiceList: " + finalizeInvoiceList);
                    Log.d("PaymentInvoiceListingFragment", "final_description: " + descriptions[i] + " i: " + i);
                    Log.d("PaymentInvoiceListingFragment", "invoices array: " + invoiceArray);
                    Log.d("PaymentInvoiceListingFragment", "current amount: " + groupAmounts[i]);
                    // totalAmount is the two-decimal amount later handed to the gateway builder.
                    // The server request receives the same value.
                    totalAmount = String.format(Locale.ENGLISH, "%.2f", groupAmounts[i]);
                    totalAmount = totalAmount.replaceAll(",","");

                    startPayment(groupAccountIds[i], invoiceArray, totalAmount, descriptions[i]);
                }
            }
        });

        invoiceParent.addView(view);
    }

    /**
     * Only the host title text is set here; the invoice groups are added later by
     * bindAccountGroup.
     */
    public void bindViews(View rootView) {
        paymentLayout = rootView.findViewById(R.id.ll_payment);
        hostNameView = rootView.findViewById(R.id.tv_host_name);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        invoiceParent = rootView.findViewById(R.id.ll_invoice_parent);
        invoiceScroll = rootView.findViewById(R.id.sv_invoice);

        hostNameView.setText(getResources().getString(R.string.txt_invoice_payment));
    }

    /**
     * The counters and lists are reset only when both checks pass, so a refused fetch leaves the
     * current screen and selection as they are. The reset is required because the task appends and
     * bindAccountGroup counts slots from childOffset 0.
     */
    public void fetchInvoices() {
        String message = "";
        // if network connection available then continue
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                totalInvoiceCount = 0;
                childOffset = 0;
                childCount = 0;
                bankAccounts.clear();
                accountGroups.clear();
                invoicesByAccount.clear();
                selectedInvoices.clear();
                new GetMyInvoicesPaymentTask(getInvoicesAction, token).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

            // show no network dialog
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    /**
     * The keyboard is hidden using the window token of the given view, so any attached view in the
     * window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


    }

    /**
     * The fetch starts before the listeners are attached, but its results arrive later on the main
     * thread, after this method has returned.
     */
    public void setupListeners() {

        /** Trigger get invoices api call */
        fetchInvoices();

        /** Action back to previous fragment */
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        /** Hide the keyboard when the touched view has focus */
        paymentLayout.setOnTouchListener(new View.OnTouchListener() {
            // Both touch listeners return false, so the touch continues to the view and scrolling
            // still works.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        /** Suppress floating keyboard upon scroll */
        invoiceScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 321) {
            switch (resultCode) {
                case -999:
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });
                    break;
                case 0:
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment successful");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessDialog();
                        }
                    });
                    break;
                case 1:
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });
                    break;
                default:
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: "+resultCode);
            }

        }
    }


    /**
     * Registers the chosen invoices with the server and collects the gateway fields from its
     * reply. The task's own totalAmount is what is sent as iTotalAmount.
     */
    private class AddInvoicePaymentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, accountId, invoiceList, totalAmount, remark;
        private final String token;
        private String paymentId, orderNumber, serviceId, password, merchantReturnUrl, gatewayUrl,
                payerName, payerMobile, payerEmail, customerIp;

        AddInvoicePaymentTask(String action, String token, String accountId, String invoiceList, String totalAmount, String remark) {
            this.action = action;
            this.token = token;
            this.accountId = accountId;
            this.invoiceList = invoiceList;
            this.totalAmount = totalAmount;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAccountId", accountId);
            requestParams.put("arrInvoices", invoiceList);
            requestParams.put("iTotalAmount", totalAmount);
            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            // the response carries the gateway password, so only the outcome is logged
            Log.d("RESPONSE", "success: " + success);
            try {
                if (success) {
                    dataArray = new JSONArray(response.get("data").toString());
                    // With several data objects, the last one's values are kept. An empty array
                    // leaves them null, and onPostExecute still calls proceedToPayment because
                    // success is true.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject paymentDetails = dataArray.getJSONObject(i);
                        paymentId = paymentDetails.getString("paymentid");
                        orderNumber = paymentDetails.getString("ordernumber");
                        serviceId = paymentDetails.getString("serviceid");
                        password = paymentDetails.getString("password");
                        merchantReturnUrl = paymentDetails.getString("merchantreturnurl");
                        gatewayUrl = paymentDetails.getString("ghlgateway");
                        payerName = paymentDetails.getString("name");
                        payerMobile = paymentDetails.getString("mobile");
                        payerEmail = paymentDetails.getString("email");
                        customerIp = paymentDetails.getString("custip");
                    }
                } else {
                    Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // On failure the generic no-result message is shown and the gateway is not started.
            if (success) {

                proceedToPayment("payment", paymentId, orderNumber, serviceId, password, merchantReturnUrl, gatewayUrl,
                        payerName, payerMobile, payerEmail, customerIp, remark);

            } else {
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

    }

    /**
     * Limits the amount fields to decimal text by checking the text already in the field.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        Pattern pattern;
        public DecimalDigitsInputFilter(int digitsAfterZero) {
            // The count is digitsAfterZero - 1, so with 2 the existing text may have at most one
            // digit after the dot. The empty middle alternative lets an empty field match.
            pattern = Pattern.compile("[0-9]+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The match runs on dest, the text before the edit. With "12.5" in the field, another
            // digit is allowed; with "12.55", any insertion is replaced by "" and dropped, while a
            // deletion still goes through because its replacement is empty anyway.
            Matcher matcher = pattern.matcher(dest);
            if (!matcher.matches()){
                return "";
            }
            return null;
        }
    }
}
