/*
 * Runs a two-step payment form inside a fragment. Step one takes an invoice number, one or more
 * description choices, an amount and a remark. Step two takes address, owner and email details,
 * part of which is prefilled from the web service when the view is created. Validated input is
 * kept in the fragment's string fields, which the background tasks and the payment builder then
 * read. Submitting posts the step-one data and the email to the web service, and its reply
 * supplies the identifiers and URLs handed to the payment SDK's PaymentClient. The result comes
 * back through onActivityResult, which shows a success dialog on result code 0 and re-enables the
 * navigation buttons.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabMyProfileFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import eghl.sdk.PaymentClient;

import params.PaymentParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Holds the session values, the views of both steps and the values last read from them;
 * onStepAction fills the value fields, and the AsyncTask subclasses and startPayment read them, so
 * a submission sends what the latest "next" and "submit" validations stored.
 */
public class MyPaymentAddFragment extends Fragment {

    /**
     * Copied from the session in onCreate; token and userId go into web service requests and
     * companyName becomes the merchant name of the payment.
     */
    private String userName;
    private String companyId;
    private String companyName;
    private String companyLogo;
    private String userType;
    private String userId;
    private String token;
    private String userPhoto;

    private ImageButton backButton;

    /**
     * Views bound by bindViews; formFirst and formSecond are the two steps, shown one at a time,
     * and the indicator views mark which step is active.
     */
    View indicator1, indicatorLine, indicator2;
    LinearLayout formFirst;
    EditText invoiceNoEdit;
    LinearLayout descriptionLayout;
    CheckBox description1Checkbox, description2Checkbox, description3Checkbox, description4Checkbox;
    EditText otherEdit, amountEdit, remarkEdit;
    Button nextButton;
    LinearLayout formSecond;
    EditText blockStreetEdit, unitNoEdit, ownerNameEdit, ownerMobileEdit, emailEdit;
    ImageView questionIcon;
    Button backStepButton, submitButton;

    private AlertDialog justificationDialog, successDialog;

    /**
     * Fixed values passed to the payment builder in startPayment; currency and defaultAmount are
     * not reassigned anywhere in this class.
     */
    private String currency = "MYR";
    private PaymentParams.Builder paymentRequestBuilder;
    private String emptyText = "";
    private String defaultAmount = "500";
    /**
     * Values captured by onStepAction; they stay set between attempts and are what submitPayment
     * and startPayment send.
     */
    private String invoiceNo = "";
    private String description1 = "", description2 = "", description3 = "", description4 = "";
    private String amount = "";
    private String remark = "";
    private String blockStreet = "";
    private String unitNo = "";
    private String ownerName = "";
    private String ownerMobile = "";
    private String email = "";
    /**
     * Labels of the ticked descriptions in checkbox order, rebuilt on each "next"; startPayment
     * joins them with ", " for the payment description.
     */
    private ArrayList<String> descriptionList = new ArrayList<>();
    private PaymentClient paymentService;
    /**
     * Set just before the payment screen is launched; onResume and onActivityResult both clear it.
     */
    private boolean paymentStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the stored user details once per fragment instance; a key absent from the map
        // leaves the matching field null.
        super.onCreate(savedInstanceState);
        SessionManager manager = new SessionManager(getActivity());
        HashMap<String, String> user = manager.getUserDetails();
        userName = user.get("username");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        userType = user.get("usertype");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_payment_add, container, false);

        // Views must be bound before listeners are attached and before the unit-info task starts,
        // since that task's onPostExecute writes into the step-two fields.
        initPaymentService();
        bindViews(rootView);
        setListeners();

        CommonUtilities.executeAsyncTask(new getUnitInfo());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the flag is still set on resume, the three navigation buttons are disabled and the
        // flag is cleared; onActivityResult with request code 321 enables them again.
        if (paymentStarted) {
            backButton.setEnabled(false);
            backStepButton.setEnabled(false);
            submitButton.setEnabled(false);
            paymentStarted = false;
        }
    }

    /**
     * Drives the form by action name: "next" validates step one and moves to step two, "back"
     * returns to step one without validation, and "submit" validates step two and starts
     * submitPayment. Any other string does nothing.
     */
    public void onStepAction(String action) {
        if (action.equals("next")) {
            View focusView = null;
            // Clears earlier error marks so only the failures of this attempt are shown.
            invoiceNoEdit.setError(null);
            otherEdit.setError(null);
            amountEdit.setError(null);
            description1Checkbox.setError(null);
            description2Checkbox.setError(null);
            description3Checkbox.setError(null);
            description4Checkbox.setError(null);
            remarkEdit.setError(null);

            boolean cancel = false;
            boolean cb_cancel = false;

            // The remark is optional and is kept untrimmed.
            remark = remarkEdit.getText().toString();

            amount = amountEdit.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                amountEdit.setError(getString(R.string.error_field_required));
                focusView = amountEdit;
                cancel = true;
            } else {
                // A lone "." parses as 0; otherwise the text is normalised to two decimals and
                // written back to the field, e.g. "12.5" becomes "12.50" and "7" becomes "7.00".
                float value = amount.equals(".") ? 0f : Float.parseFloat(amount);
                // Formatting with Locale.US always prints a dot as the decimal separator and no
                // grouping, so the comma strip below leaves the value as it is. The "0.00" check
                // that follows depends on the dot form.
                amount = String.format(Locale.US, "%.2f", value);
                amount = amount.replaceAll(",", "");
                amountEdit.setText(amount);

                // Anything that rounds to zero, such as "." or "0.004", ends up as "0.00" and is
                // rejected.
                if (amount.equals("0.00")) {
                    amountEdit.setError(getString(R.string.error_invalid_value));
                    focusView = amountEdit;
                    cancel = true;
                }
            }

            // Reset on each attempt so a box unticked since the last attempt sends an empty string
            // rather than its old label.
            description1 = "";
            description2 = "";
            description3 = "";
            description4 = "";

            // Cleared so repeated "next" presses don't append the same labels again.
            descriptionList.clear();
            // With no box ticked, every checkbox is marked and focus goes to the layout holding
            // them; cb_cancel keeps this case apart from field errors so that it also gets a
            // toast.
            if (!description1Checkbox.isChecked() && !description2Checkbox.isChecked() && !description3Checkbox.isChecked() && !description4Checkbox.isChecked()) {
                focusView = descriptionLayout;
                cb_cancel = true;
                description1Checkbox.setError(getString(R.string.error_one_field_required));
                description2Checkbox.setError(getString(R.string.error_one_field_required));
                description3Checkbox.setError(getString(R.string.error_one_field_required));
                description4Checkbox.setError(getString(R.string.error_one_field_required));
            } else {
                if (description1Checkbox.isChecked()) {
                    description1 = description1Checkbox.getText().toString();
                    descriptionList.add(description1);
                }
                if (description2Checkbox.isChecked()) {
                    description2 = description2Checkbox.getText().toString();
                    descriptionList.add(description2);
                }
                if (description3Checkbox.isChecked()) {
                    description3 = description3Checkbox.getText().toString();
                    descriptionList.add(description3);
                }
                if (description4Checkbox.isChecked()) {
                    // The fourth choice takes its text from the free-text field, not from the
                    // checkbox label, and that field must then be non-empty.
                    description4 = otherEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(description4)) {
                        otherEdit.setError(getString(R.string.error_field_required));
                        focusView = otherEdit;
                        cancel = true;
                    } else {
                        descriptionList.add(description4);
                    }
                }
            }

            // The invoice number is optional; it is read but not validated.
            invoiceNo = invoiceNoEdit.getText().toString().trim();

            // When both kinds of error occur, focusView holds the checkbox layout, because the
            // checkbox check runs after the amount check and the free-text check is skipped in
            // that case.
            if (cancel || cb_cancel) {
                if (cancel) {
                    focusView.requestFocus();
                }
                if (cb_cancel) {
                    focusView.requestFocusFromTouch();
                    // The [field_name] placeholder in the shared message is replaced with the
                    // description label.
                    Toast.makeText(getActivity(), getString(R.string.error_dynamic_field_required).replace("[field_name]", getString(R.string.txt_description)), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Both indicators and the connecting line turn blue to show step two as reached, then
            // the forms swap.
            indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
            indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_blue));
            indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
            formSecond.setVisibility(View.VISIBLE);
            formFirst.setVisibility(View.GONE);
            return;
        }

        if (action.equals("back")) {
            // Restores the step-one look; values already entered in either form stay in their
            // fields.
            indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
            indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_grey));
            indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_grey));
            formFirst.setVisibility(View.VISIBLE);
            formSecond.setVisibility(View.GONE);
            return;
        }

        if (action.equals("submit")) {
            View focusView = null;
            blockStreetEdit.setError(null);
            unitNoEdit.setError(null);
            ownerNameEdit.setError(null);
            ownerMobileEdit.setError(null);
            emailEdit.setError(null);

            boolean cancel = false;

            // Fields are checked from email to block/street, so when several are empty focusView
            // ends on the last one checked. With all five empty, blockStreetEdit gets focus while
            // each empty field still shows its error.
            email = emailEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                emailEdit.setError(getString(R.string.error_field_required));
                focusView = emailEdit;
                cancel = true;
            }

            ownerMobile = ownerMobileEdit.getText().toString().trim();
            if (TextUtils.isEmpty(ownerMobile)) {
                ownerMobileEdit.setError(getString(R.string.error_field_required));
                focusView = ownerMobileEdit;
                cancel = true;
            }

            ownerName = ownerNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(ownerName)) {
                ownerNameEdit.setError(getString(R.string.error_field_required));
                focusView = ownerNameEdit;
                cancel = true;
            }

            unitNo = unitNoEdit.getText().toString().trim();
            if (TextUtils.isEmpty(unitNo)) {
                unitNoEdit.setError(getString(R.string.error_field_required));
                focusView = unitNoEdit;
                cancel = true;
            }

            blockStreet = blockStreetEdit.getText().toString().trim();
            if (TextUtils.isEmpty(blockStreet)) {
                blockStreetEdit.setError(getString(R.string.error_field_required));
                focusView = blockStreetEdit;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
                return;
            } else {
                // Reached only when every step-two field is filled; the task runs the web call and
                // then startPayment.
                new submitPayment().execute();
            }
        }

    }

    /**
     * Shows a non-cancelable info dialog explaining the email field; only its OK button closes it.
     */
    private void showJustificationDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);

        // The custom drawables are applied only on Lollipop and later; older versions keep the
        // layout's default backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        img_icon.setImageResource(R.drawable.ic_question);
        tv_msg.setText(getString(R.string.txt_email_justification));

        justificationDialog = dialogBuilder.create();
        // A transparent window background lets only the inflated layout's own background show.
        justificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        justificationDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                justificationDialog.dismiss();
            }
        });
    }

    /**
     * Shown after a successful payment. "More" clears the step-one fields and the email and
     * returns to step one for another payment. OK closes the dialog and replaces the current
     * fragment with TabMyProfileFragment, passing selectedTab 2.
     */
    private void showPaymentSuccessDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        TextView tv_success_desc = (TextView) dialogView.findViewById(R.id.tv_success_desc);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        Space space_btn = (Space) dialogView.findViewById(R.id.space_btn);
        Button btn_more = (Button) dialogView.findViewById(R.id.btn_more);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button_left);
            btn_more.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        successDialog = dialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoiceNoEdit.setText("");
                description1Checkbox.setChecked(false);
                description2Checkbox.setChecked(false);
                description3Checkbox.setChecked(false);
                description4Checkbox.setChecked(false);
                otherEdit.setVisibility(View.INVISIBLE);
                otherEdit.setText("");
                amountEdit.setText("");
                remarkEdit.setText("");
                // Block, unit, owner name and mobile are left as they are, so the values prefilled
                // by getUnitInfo carry over to the next payment.
                emailEdit.setText("");

                indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
                indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_grey));
                indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_grey));
                formFirst.setVisibility(View.VISIBLE);
                formSecond.setVisibility(View.GONE);

                successDialog.dismiss();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                TabMyProfileFragment nextFragment = new TabMyProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("selectedTab", 2);
                nextFragment.setArguments(bundle);
                // Uses the activity's frame_container and commits without adding the transaction
                // to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, nextFragment).commit();
            }
        });
    }

    /**
     * Takes the SDK's shared PaymentClient instance; it is called from onCreateView, before any
     * submission can need it.
     */
    private void initPaymentService() {
        paymentService = PaymentClient.getInstance();
    }

    /**
     * Builds the payment request from the values onStepAction stored and the identifiers returned
     * by the server, then hands it to the SDK. Only the "payment" type does anything; any other
     * type falls through to a no-op.
     */
    private void startPayment(String paymentType, String paymentId, String orderNumber, String serviceId, String password, String merchantReturnUrl, String customParam, String gatewayUrl) {
        switch (paymentType) {
            case "payment":
                // The amount is the two-decimal string from step one, e.g. "12.50", and the
                // description joins the ticked labels, e.g. "A, B". The same server URL serves as
                // both the return URL and the callback URL.
                paymentRequestBuilder = new PaymentParams.Builder()
                        .setServiceId(serviceId)
                        .setPassword(password)
                        .setAmount(amount)
                        .setPaymentDescription(TextUtils.join(", ", descriptionList))
                        .setCustomerName(ownerName)
                        .setCustomerPhone(ownerMobile)
                        .setCustomerEmail(email)
                        .setMerchantName(companyName)
                        .setPaymentId(paymentId)
                        .setOrderNumber(orderNumber)
                        .setCurrencyCode(currency)
                        .setLanguageCode("EN")
                        .setDefaultAmount(defaultAmount)
                        .setTransactionType("SALE")
                        .setPaymentMethod("ANY")
                        .setGatewayUrl(gatewayUrl)
                        .setMerchantReturnUrl(merchantReturnUrl)
                        .setCallbackUrl(merchantReturnUrl);

                // Set before launching so that onResume can tell the payment screen was opened
                // from here.
                paymentStarted = true;

                // build() yields the Bundle that PaymentClient.startPayment takes together with
                // the activity.
                Bundle bundle = paymentRequestBuilder.build();

                paymentService.startPayment(
                        bundle,
                        getActivity());
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 321) {
            paymentStarted = false;
            switch (resultCode) {
                case 1:
                    Log.d("MyPaymentAddFragment", "onActivityResult: payment failure");
                    break;
                case 0:
                    Log.d("MyPaymentAddFragment", "onActivityResult: payment successful");
                    // TxnStatus falls back to -1 when the extra is absent, giving the string "-1".
                    final String txnStatus = String.valueOf(data.getIntExtra("TxnStatus", -1));
                    final String txnMessage = data.getStringExtra("TxnMessage");
                    // Posted with runOnUiThread so that the dialog is created on the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaymentSuccessDialog();
                        }
                    });
                    break;
                default:
                    Log.d("MyPaymentAddFragment", "onActivityResult: " + resultCode);
                    break;
            }
            // Runs for every result under code 321, success or not, undoing what onResume
            // disabled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backButton.setEnabled(true);
                    submitButton.setEnabled(true);
                    backStepButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Fetches the user's unit details in the background and, if the fragment is still attached,
     * prefills step two with them.
     */
    private class getUnitInfo extends AsyncTask<Void, Void, Boolean> {
        RequestParams params = new RequestParams();
        HashMap<String, Object> data;
        Boolean isSuccess;
        JSONArray jsonArray;
        String actionMethodName = "getMyUnitInformation";
        /**
         * Task-local values that shadow the fragment's fields of the same name; empty strings mean
         * nothing was received.
         */
        String unitNo = "", street = "", blockNo = "", ownerName = "", ownerMobile = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            this.params.put("sAction", actionMethodName);
            this.params.put("sToken", token);
            this.params.put("iCompanyUserId", userId);

            WebService WS = new WebService();
            data = WS.invokeProjectService(this.params);
            // The "success" entry decides the outcome; the data array is parsed only when it is
            // true.
            isSuccess = Boolean.parseBoolean(data.get("success").toString());

            if (isSuccess) {
                try {
                    jsonArray = new JSONArray(data.get("data").toString());
                    int jsonArrayLength = jsonArray.length();

                    // Every element overwrites the same fields, so with several units the last one
                    // wins. If an element lacks a key, the fields read before it keep that
                    // element's values and the rest keep the previous element's.
                    for (int i = 0; i < jsonArrayLength; i++) {
                        try {
                            // Getting JSON Object from JSON array
                            JSONObject json = jsonArray.getJSONObject(i);
                            unitNo = json.getString("UnitNo");
                            street = json.getString("Street");
                            blockNo = json.getString("UnitBlock");
                            ownerName = json.getString("Name");
                            ownerMobile = json.getString("Mobile");
                        } catch (JSONException e) {
                            Log.e("MyPaymentAddFragment", this.actionMethodName + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", this.actionMethodName + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MyPaymentAddFragment", "Webservice " + this.actionMethodName + " returns null. Error: " + e);
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // isAdded guards against writing to views after the fragment has been detached.
            if (isAdded()) {
                if (isSuccess) {
                    ownerNameEdit.setText(ownerName);
                    ownerMobileEdit.setText(ownerMobile);
                    unitNoEdit.setText(unitNo);

                    // Block number takes priority: the hint and text switch to block when one is
                    // given, otherwise to street. With neither, the field is left unchanged.
                    if (!blockNo.equals("")) {
                        blockStreetEdit.setHint(getString(R.string.txt_block_no_));
                        blockStreetEdit.setText(blockNo);
                    } else {
                        if (!street.equals("")) {
                            blockStreetEdit.setHint(getString(R.string.txt_street_no_));
                            blockStreetEdit.setText(street);
                        }
                    }

                }
            }
        }
    }

    /**
     * Posts the step-one values and the email under the addPayment action, reads the payment
     * identifiers from the reply, and on success starts the payment.
     */
    private class submitPayment extends AsyncTask<Void, Void, Boolean> {
        RequestParams params = new RequestParams();
        WebService WS = new WebService();
        HashMap<String, Object> data;
        Boolean isSuccess;
        JSONArray jsonArray;
        final String actionMethodName = "addPayment";
        /**
         * Filled from the first reply object; customParam is never assigned here, so startPayment
         * receives null for it.
         */
        private String paymentId, orderNumber, serviceId, password, ghlGateway, returnUrl, customParam;

        @Override
        protected Boolean doInBackground(Void... params) {
            this.params.put("sAction", actionMethodName);
            this.params.put("sToken", token);
            this.params.put("sInvoiceNo", invoiceNo);
            this.params.put("sDescription1", description1);
            this.params.put("sDescription2", description2);
            this.params.put("sDescription3", description3);
            this.params.put("sDescription4", description4);
            this.params.put("sAmount", amount);
            this.params.put("sRemark", remark);
            this.params.put("sEmail", email);

            data = WS.invokeProjectService(this.params);
            isSuccess = Boolean.parseBoolean(data.get("success").toString());

            if (isSuccess) {
                try {
                    jsonArray = new JSONArray(data.get("data").toString());
                    JSONObject json;

                    try {
                        // Only index 0 is read; a reply with more objects has the rest ignored.
                        json = jsonArray.getJSONObject(0);
                        paymentId = json.getString("paymentid");
                        orderNumber = json.getString("ordernumber");
                        serviceId = json.getString("serviceid");
                        password = json.getString("password");
                        ghlGateway = json.getString("ghlgateway");
                        returnUrl = json.getString("merchantreturnurl");
                    } catch (JSONException e) {
                        Log.e("MyPaymentAddFragment", this.actionMethodName + " Error:" + e);
                    }

                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", this.actionMethodName + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MyPaymentAddFragment", "Webservice " + this.actionMethodName + " returns null. Error: " + e);
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The loading dialog is dismissed before the isAdded check, so it closes even when the
            // fragment is no longer attached.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (isSuccess) {
                startPayment("payment", paymentId, orderNumber, serviceId, password, returnUrl, customParam, ghlGateway);
            } else {
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }

    /**
     * Limits the amount field's decimal digits. It tests the text already in the field, dest,
     * before the edit: returning "" drops the new input, and returning null keeps it. With 2, the
     * pattern allows up to one decimal digit in dest, so "12.3" still accepts one more digit to
     * give "12.34", and then "12.34" blocks further input.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsAfterZero) {
            // The pattern also accepts an empty field and a lone ".", so the first character can
            // always be typed.
            mPattern = Pattern.compile("[0-9]+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!mPattern.matcher(dest).matches()) {
                return "";
            }
            return null;
        }
    }

    /**
     * Looks up every view from the inflated layout; it must run before setListeners, which
     * dereferences these fields.
     */
    public void bindViews(View view) {
        backButton = view.findViewById(R.id.ib_navigate_back);
        indicator1 = view.findViewById(R.id.v_indicator1);
        indicatorLine = view.findViewById(R.id.v_indicator_line);
        indicator2 = view.findViewById(R.id.v_indicator2);
        formFirst = view.findViewById(R.id.ll_form_first);
        invoiceNoEdit = view.findViewById(R.id.edt_invoice_no);
        descriptionLayout = view.findViewById(R.id.ll_cb_description);
        description1Checkbox = view.findViewById(R.id.cb_description1);
        description2Checkbox = view.findViewById(R.id.cb_description2);
        description3Checkbox = view.findViewById(R.id.cb_description3);
        description4Checkbox = view.findViewById(R.id.cb_description4);
        otherEdit = view.findViewById(R.id.edt_other);
        amountEdit = view.findViewById(R.id.edt_amount);
        remarkEdit = view.findViewById(R.id.edt_remark);
        nextButton = view.findViewById(R.id.btn_next);
        formSecond = view.findViewById(R.id.ll_form_second);
        blockStreetEdit = view.findViewById(R.id.edt_block_street);
        unitNoEdit = view.findViewById(R.id.edt_unit_no);
        ownerNameEdit = view.findViewById(R.id.edt_owner_name);
        ownerMobileEdit = view.findViewById(R.id.edt_owner_mobile);
        emailEdit = view.findViewById(R.id.edt_email);
        questionIcon = view.findViewById(R.id.iv_question);
        backStepButton = view.findViewById(R.id.btn_back);
        submitButton = view.findViewById(R.id.btn_submit);

        //Filters
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shared by all nine text fields in setListeners: when a field loses focus, the keyboard is
     * hidden.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                hideKeyboard(view);
            }
        }
    };

    /**
     * Wires the buttons to onStepAction and the dialogs; the top back button pops the fragment
     * back stack instead of changing step.
     */
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStepAction("next");
            }
        });

        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustificationDialog();
            }
        });

        backStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStepAction("back");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStepAction("submit");
            }
        });

        description4Checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the field's space in the layout, so the form
                // doesn't shift when the fourth box is toggled; focus moves to the field when it
                // appears.
                if (isChecked) {
                    otherEdit.setVisibility(View.VISIBLE);
                    otherEdit.requestFocus();
                } else {
                    otherEdit.setVisibility(View.INVISIBLE);
                }
            }
        });

        invoiceNoEdit.setOnFocusChangeListener(focusListener);
        otherEdit.setOnFocusChangeListener(focusListener);
        amountEdit.setOnFocusChangeListener(focusListener);
        remarkEdit.setOnFocusChangeListener(focusListener);
        blockStreetEdit.setOnFocusChangeListener(focusListener);
        unitNoEdit.setOnFocusChangeListener(focusListener);
        ownerNameEdit.setOnFocusChangeListener(focusListener);
        ownerMobileEdit.setOnFocusChangeListener(focusListener);
        emailEdit.setOnFocusChangeListener(focusListener);
    }

}
