/*
 * Lets a signed-in resident enter a description, an amount and an email, checks them, and sends
 * them to the project web service on a background task. The service's reply supplies the gateway
 * credentials and customer details that startPayment hands to the payment client, which launches
 * the payment screen. Its outcome comes back through onActivityResult as a success or failure
 * dialog, and either dialog's OK button moves the user to TabPaymentFragment. onCreate must run
 * first to load the session token and the navigation arguments, and onCreateView must obtain the
 * payment client before any payment can start.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import eghl.sdk.PaymentClient;

import params.PaymentParams;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Screen for a payment that is not tied to a bill, driven by the continue button and then by the
 * gateway's activity result.
 */
public class OtherPaymentFragment extends Fragment {
    private final String tag = "OtherPaymentFragment";

    //global

    private PaymentClient paymentHelper;
    /**
     * Rebuilt on each launch from the latest server reply; only its built Bundle reaches the
     * payment client.
     */
    private PaymentParams.Builder paymentBuilder;
    /**
     * Created once in onCreate and shown and dismissed by each AddOtherPaymentTask, so it is
     * shared by every submission.
     */
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    /**
     * Holds whichever result dialog was shown last so that its OK handler can dismiss it.
     */
    private AlertDialog alertDialog;


    //data storing
    private String fragmentFrom, fragmentFromRoot, token = "", action = "addOtherPayment";
    /**
     * One instance is reused by every submission, and each task writes the same five keys into it
     * before the call.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap, success and dataArray are written by doInBackground on a worker thread and read
     * afterwards by onPostExecute on the main thread.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;
    /**
     * Set by the continue handler from the form after formatting, and read later by startPayment,
     * so the payment uses the values that passed validation.
     */
    private String description, amount, email;

    /**
     * Filled from the session in onCreate; of these, only the token and companyName feed the
     * request and the payment.
     */
    private String userType = "";
    private String userId = "";
    private String userName = "";
    private String condoId, companyId, companyName;
    /**
     * Sent as the currency code of every payment.
     */
    private String currency = "MYR";

    /**
     * Passed to the builder as its default amount; the amount actually charged is the validated
     * form value.
     */
    private String defaultAmount = "500";
    private boolean paymentInProgress = false;

    //layout
    private LinearLayout rootLayout;
    private ImageButton backButton;
    private TextView hostNameView;
    private EditText descriptionField;
    private EditText amountField;
    private EditText emailField;
    private Button continueButton;


    public OtherPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Must run before startPayment, which calls the client without a null check; onCreateView does
     * this.
     */
    private void initPaymentHelper() {
        paymentHelper = PaymentClient.getInstance();
    }

    /**
     * Only the "payment" type does anything, so any other paymentType returns without launching.
     * In the call from onPostExecute, the ghlUserName argument carries the reply's ghlgateway
     * value and becomes the gateway URL, while merchantKey carries merchantreturnurl and is used
     * as both the return and the callback URL.
     */
    private void startPayment(String paymentType, String policyId, String orderNumber, String serviceId,
                              String password, String merchantKey, String ghlUserName, String name,
                              String mobile, String custIp) {
        Bundle parameters;
        switch (paymentType) {
            case "payment":
                // Amount, description and email come from the fragment fields set by the continue
                // handler, not from the task's own copies.
                paymentBuilder = new PaymentParams.Builder()
                        .setServiceId(serviceId)
                        .setPassword(password)
                        .setAmount(amount)
                        .setPaymentDescription(description)
                        .setCustomerName(name)
                        .setCustomerPhone(mobile)
                        .setCustomerEmail(email)
                        .setCustomerIp(custIp)
                        .setMerchantName(companyName)
                        .setPaymentId(policyId)
                        .setOrderNumber(orderNumber)
                        .setCurrencyCode(currency)
                        .setLanguageCode("EN")
                        .setDefaultAmount(defaultAmount)
                        .setTransactionType("SALE")
                        .setPaymentMethod("ANY")
                        .setGatewayUrl(ghlUserName)
                        .setMerchantReturnUrl(merchantKey)
                        .setCallbackUrl(merchantKey);
                // paymentInProgress is set just before the launch. onResume clears it again, and nothing
                // shown reads the flag.
                paymentInProgress = true;
                // The result comes back to onActivityResult under request code 321.
                parameters = paymentBuilder.build();
                paymentHelper.startPayment(parameters, getActivity());
                break;
        }
    }

    /**
     * Builds the shared dialog layout with the alert icon and the failure text; it cannot be
     * cancelled, so OK is the only way out, and OK always leaves this screen.
     */
    private void showFailureDialog() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button buttonOK = (Button) view.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.img_icon);
        // The rounded backgrounds are applied only on API 21 and above; older devices keep the
        // layout's defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // A missing icon or string is logged, and the dialog is still shown with whatever was set.
        try {
            imageViewIcon.setImageResource(R.drawable.icon_alert);
            textViewMessage.setText(getResources().getString(R.string.txt_transaction_fail));
        } catch (Exception e) {
            Log.e(tag, "" + e.getMessage());
        }
        alertDialog = builder.create();
        // A transparent window background lets the layout's own rounded background show without
        // the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        alertDialog.show();
        // The listener is attached after show; this works because nothing can be tapped before the
        // next input event.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClickBtn) {

                alertDialog.dismiss();
                Bundle bundle = new Bundle();
                // "After_Payment" set to "Y" tells TabPaymentFragment it was opened after a
                // payment; fragmentFromRoot must have come in the arguments or this branch fails.
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");
                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);
                FragmentManager ft = getActivity().getSupportFragmentManager();

                // FragmentManager runs commits and pops in the order they are queued. In this
                // branch the replace runs before the stack is cleared and is not added to it. In
                // the other branch the stack is cleared first, and the replace is recorded under
                // fragmentFromRoot's name, so back undoes it.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    ft.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                    popBackStack();
                } else {
                    popBackStack();
                    ft.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(fragmentFromRoot)
                            .commit();
                }
            }
        });
    }

    /**
     * Mirrors showFailureDialog and differs only in its icon and message, so any change to the
     * navigation must be made in both.
     */
    private void showSuccessDialog() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button buttonOK = (Button) view.findViewById(R.id.btn_ok);
        TextView textViewMessage = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.img_icon);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            // Tick icon and success text; the rest of the setup matches the failure dialog.
            imageViewIcon.setImageResource(R.drawable.dialog_icon_thick);
            textViewMessage.setText(getResources().getString(R.string.txt_transaction_success));
        } catch (Exception e) {
            Log.e(tag, "" + e.getMessage());
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        alertDialog.show();
        // Same navigation as the failure path: TabPaymentFragment replaces this screen, with the
        // back stack handled by fragmentFromRoot.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClickBtn) {

                alertDialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");
                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);
                FragmentManager ft = getActivity().getSupportFragmentManager();

                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    ft.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                    popBackStack();
                } else {
                    popBackStack();
                    ft.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(fragmentFromRoot)
                            .commit();
                }
            }
        });
    }

    /**
     * Starts the server call only when a network is available and
     * CommonUtilities.isDeviceCompatible passes; otherwise it dismisses any shared progress dialog
     * and shows the matching message without calling the server.
     */
    private void submitPayment(String description, String amount, String email) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // execute returns at once; the task's onPreExecute shows the progress dialog, and
                // onPostExecute either starts the payment or shows a no-result message.
                new AddOtherPaymentTask(action, token, description, amount, email).execute();
                // Cleared as soon as the task is queued, before the server has answered.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
        }
    }

    // Pops the back stack up to and including its first entry
    private void popBackStack() {
        // With an empty stack nothing happens.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // Passing the id of entry 0 with POP_BACK_STACK_INCLUSIVE pops every entry above it as
            // well, so the whole stack is cleared.
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built against the activity in onCreate; the task's onPreExecute later gives it a
        // transparent window and a custom layout.
        progressDialog = new ProgressDialog(getActivity()); //Create a new ProgressDialog from the parent
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the details are read, so the token and ids below come from the logged-in
        // session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        this.token = user.get("token");
        this.userType = user.get("usertype");
        this.userId = user.get("userid");
        this.userName = user.get("username");
        this.condoId = user.get("condoid");
        this.companyId = user.get("companyid");
        this.companyName = user.get("companyname");
        Log.d(tag, "usertype: " + this.userType);

        // Arguments are optional; without them fragmentFrom and fragmentFromRoot stay null, and
        // the dialogs' navigation needs fragmentFromRoot.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.fragmentFrom = bundle.getString("FRAGMENT_FROM");
            this.fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(tag, "bundle: " + String.valueOf(bundle) + this.fragmentFrom);
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window will do.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returns false so the touch is not consumed and the layout's normal handling still runs
        // after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each of the three fields hides the keyboard when it loses focus, so moving between them
        // does not leave it open.
        descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Reads and checks the three fields, then either focuses the first bad field or submits.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText focusView = null;
                boolean cancel = false;
                // Clears errors from an earlier attempt so that only the field failing now is
                // marked.
                descriptionField.setError(null);
                amountField.setError(null);
                emailField.setError(null);
                description = descriptionField.getText().toString();
                amount = amountField.getText().toString().trim();

                // The amount is normalised to two decimals and written back into the field, so the
                // user sees the exact value sent. For example, "12.5" becomes "12.50", and "1e3"
                // parses as 1000 and becomes "1000.00".
                if (!amount.isEmpty()) {
                    try {
                        // Locale.ENGLISH fixes the decimal point as "." on any device.
                        amount = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(amount));
                        amount = amount.replaceAll(",", "");
                        amountField.setText(amount);
                    } catch (NumberFormatException ex) {
                        // Unparseable input counts as no amount, so the check below rejects it
                        amount = "";
                    }
                }

                email = emailField.getText().toString();

                // The else-if chain stops at the first failure, so a blank description hides any
                // amount or email error until it is filled in.
                if (TextUtils.isEmpty(description)) {
                    descriptionField.setError(getResources().getString(R.string.txt_empty_payment_description));
                    focusView = descriptionField;
                    cancel = true;
                } else if (TextUtils.isEmpty(amount) || amount.equals("0") || amount.equals(".") ||
                        amount.equals("0.") || amount.equals("0.0") || amount.equals("0.00") ||
                        amount.equals(".0") || amount.equals(".00")) {
                    amountField.setError(getResources().getString(R.string.txt_empty_payment_amount));
                    focusView = amountField;
                    cancel = true;
                } else if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailField.setError(getResources().getString(R.string.txt_invalid_email_address));
                    focusView = emailField;
                    cancel = true;
                }

                // focusView is set whenever cancel is true, since each failing branch sets both.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    submitPayment(description, amount, email);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_other_payment, parent, false);
        // The payment client must be obtained before any view can trigger a payment.
        initPaymentHelper();
        bindViews(view);
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paymentInProgress) {
            paymentInProgress = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 321 is handled; results for other request codes are logged and
        // ignored.
        Log.d(tag, "activity result code: " + requestCode + ", results: " + resultCode);
        if (requestCode == 321) {
            switch (resultCode) {
                // Result code 0 is the only one that shows the success dialog.
                case 0:
                    Log.d(tag, "onActivityResult: payment successful");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessDialog();
                        }
                    });
                    break;
                // RESULT_FIRST_USER and -999 both lead to the failure dialog.
                case Activity.RESULT_FIRST_USER:
                    Log.d(tag, "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });
                    break;
                case -999:
                    Log.d(tag, "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });
                    break;
                // Any other result code shows no dialog and leaves the user on this screen.
                default:
                    Log.d(tag, "onActivityResult: " + resultCode);
                    break;
            }
            // Runs for every result under code 321, so both buttons are enabled again whatever the
            // outcome.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backButton.setEnabled(true);
                    continueButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Must run before setupListeners, which attaches listeners to every view found here.
     */
    public void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        descriptionField = (EditText) view.findViewById(R.id.edt_description);
        amountField = (EditText) view.findViewById(R.id.edt_amount);
        emailField = (EditText) view.findViewById(R.id.edt_email);
        continueButton = (Button) view.findViewById(R.id.btn_continue);
        hostNameView.setText(getResources().getString(R.string.txt_other_payment));
    }

    /**
     * Sends the form to the project service off the main thread and keeps the payment details from
     * the reply for onPostExecute.
     */
    private class AddOtherPaymentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String description;
        private final String amount;
        private final String email;
        /**
         * These fields stay null when the reply fails, has no data entries, or fails to parse
         * before reaching them.
         */
        private String paymentId;
        private String orderNumber;
        private String serviceId;
        private String password;
        private String merchantReturnUrl;
        private String ghlGateway;
        private String name;
        private String mobile;
        private String custIp;

        AddOtherPaymentTask(String action, String token, String description, String amount, String email) {
            this.action = action;
            this.token = token;
            this.description = description;
            this.amount = amount;
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The same keys are written on every run, so the shared requestParams carries only the
            // latest submission's values.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sDescription", description);
            requestParams.put("sAmount", amount);
            requestParams.put("sEmail", email);

            responseMap = webService.invokeProjectService(requestParams);
            // The reply map must contain a "success" entry, whose text is read as a boolean; any
            // value other than "true", ignoring case, counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            // The response carries gateway credentials, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Every entry is read into the same fields, so with several entries the last
                    // one's values are used.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        paymentId = data.getString("paymentid");
                        orderNumber = data.getString("ordernumber");
                        serviceId = data.getString("serviceid");
                        password = data.getString("password");
                        merchantReturnUrl = data.getString("merchantreturnurl");
                        ghlGateway = data.getString("ghlgateway");
                        name = data.getString("name");
                        mobile = data.getString("mobile");
                        custIp = data.getString("custip");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before either branch, so the loading view never stays up over the payment
            // screen or the message.
            progressDialog.dismiss();

            // success reflects only the server flag, so a parse failure in doInBackground still
            // leads here with whichever fields were read.
            if (success) {
                startPayment("payment", paymentId, orderNumber, serviceId, password,
                        merchantReturnUrl, ghlGateway, name, mobile, custIp);
            } else {
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Not cancellable, so the user cannot leave the loading view while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom layout is set after show, because ProgressDialog builds its own content
            // when it is first shown and would replace a view set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }
}
