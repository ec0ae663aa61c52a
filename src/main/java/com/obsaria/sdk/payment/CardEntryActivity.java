/*
 * Collects card details for a payment, validates them and returns them to the calling activity as
 * result extras. onCreate reads the payment bundle; when both a token and a token type are
 * present, it fetches the stored card over HTTP and fills the form read-only from the reply. That
 * request is signed with a SHA-256 hash. A text watcher groups the card number in fours, updates
 * the brand images and runs a Luhn check, while the spinner listeners and the submit handler check
 * the expiry, the holder name and the CVV. Date setup must come before view binding, because the
 * year list starts at the current year.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.R;

import eghl.sdk.AppLogger;
import eghl.sdk.CardValidator;
import eghl.sdk.PaymentClient;
import eghl.sdk.PaymentUtils;
import eghl.sdk.TlsSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class CardEntryActivity extends AppCompatActivity {
    /**
     * Each of these bundle values is added to the fetch URL as a query parameter with the same
     * name; a missing value is passed to appendQueryParameter as null.
     */
    private static final String[] queryKeys = new String[]{
            "CustEmail",
            "CustPhone",
            "ServiceID",
            "sdk",
            "Token",
            "TokenType"
    };

    /**
     * The order matters: buildHash joins the values in exactly this order, after the password and
     * before the timestamp, so the server must use the same order.
     */
    private static final String[] hashKeys = new String[]{
            "ServiceID",
            "CustEmail",
            "CustPhone",
            "Token"
    };
    private ImageView cardBrandIcon;
    private ImageView cardBrandLogo;
    private EditText cardHolderInput;
    private EditText cardNumberInput;
    private EditText cvvInput;

    private int currentMonth;
    private int currentYear;
    private Spinner expiryMonthSpinner;
    private Spinner expiryYearSpinner;
    private boolean ipgGateway;

    private Bundle paymentParams;
    private ProgressDialog progressDialog;
    private CheckBox saveCardCheckBox;
    private Button submitButton;
    private boolean tokenMode;
    private boolean tokenizeRequired;
    private boolean cvvOptional;
    private List<String> monthOptions;
    private List<String> yearOptions;

    private void populateMonthSpinner() {
        monthOptions = new ArrayList<>();
        // Position 0 holds the hint text, so positions 1 to 12 hold "01" to "12" and a position
        // equals its month number.
        monthOptions.add(getString(R.string.month_hint));
        for (int i = 1; i < 13; i++) {
            monthOptions.add(String.format("%02d", i));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, monthOptions);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryMonthSpinner.setAdapter(arrayAdapter);
    }

    private void populateYearSpinner() {
        yearOptions = new ArrayList<>();
        // Position 0 is the hint, followed by 16 years from currentYear to currentYear + 15, so
        // initCurrentDate must have run first.
        yearOptions.add(getString(R.string.year_hint));
        for (int i = 0; i < 16; i++) {
            yearOptions.add(String.valueOf(currentYear + i));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, yearOptions);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryYearSpinner.setAdapter(arrayAdapter);
    }

    private void returnToPaymentActivity(Bundle bundle, Activity activity) {
        // The intent is not started; it only carries the bundle back as result data with code 0 to
        // the activity that started this one.
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(bundle);
        setResult(0, intent);
        finish();
    }

    private void fillSavedCard() {
        // Shows a stored card read-only: the holder name, number and expiry come from the bundle,
        // and editing, focus and the save option are turned off.
        cardHolderInput.setText(paymentParams.getString("CardHolder"));
        cardHolderInput.setEnabled(false);
        String cardNo = paymentParams.getString("CardNo");
        // An empty number skips formatting; otherwise there must be at least 12 characters, split
        // 4-4-4-rest, so "1234567812345678" is shown as "1234-5678-1234-5678".
        if (cardNo.length() > 0) {
            // setText also fires CardNumberWatcher, which sees the dashes already in place;
            // tokenMode is true on this path, so no Luhn check runs.
            cardNumberInput.setText(String.format("%s-%s-%s-%s", cardNo.substring(0, 4), cardNo.substring(4, 8),
                    cardNo.substring(8, 12), cardNo.substring(12)));
            updateCardBrand(paymentParams.getString("CardType"));
        }
        cardNumberInput.setEnabled(false);
        String cardExp = paymentParams.getString("CardExp");
        // CardExp is expected as YYYYMM: substring(4) is the month, for example "07", whose index
        // is 7; substring(0, 4) is the year, looked up in yearOptions.
        if (cardExp.length() == 6) {
            expiryMonthSpinner.setSelection(monthOptions.indexOf(cardExp.substring(4)));
            expiryYearSpinner.setSelection(yearOptions.indexOf(cardExp.substring(0, 4)));
        }
        saveCardCheckBox.setVisibility(View.GONE);
        cardHolderInput.clearFocus();
        cardNumberInput.clearFocus();
        saveCardCheckBox.clearFocus();

        cardHolderInput.setFocusable(false);
        cardNumberInput.setFocusable(false);
        saveCardCheckBox.setFocusable(false);
    }

    private String buildFetchUrl(String gatewayUrl) {
        // One timestamp, in whole seconds since the epoch, is used both in the hash and as the
        // DateTime parameter, so the receiver can recompute the same hash.
        String dateTime = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
        String hashValue = buildHash(dateTime);
        Uri.Builder uriBuilder = Uri.parse(gatewayUrl).buildUpon();
        for (String key : queryKeys) {
            uriBuilder.appendQueryParameter(key, paymentParams.getString(key));
        }
        uriBuilder.appendQueryParameter("TransactionType", "SOPCard");
        uriBuilder.appendQueryParameter("DateTime", dateTime);
        uriBuilder.appendQueryParameter("sdk", getApplicationContext().getString(R.string.sdk_version));
        uriBuilder.appendQueryParameter("HashValue", hashValue);
        return uriBuilder.build().toString();
    }

    // Highlights the Visa or Mastercard logo based on the first digit of the card number
    private void updateCardBrand(String cardType) {
        // A null type marks the card number field as invalid; any exception thrown by setError is
        // ignored.
        if (cardType == null) {
            try {
                cardNumberInput.setError("Invalid Card");
            } catch (RuntimeException runtimeException) {
            }
        } else {
            boolean isVisa = false;
            boolean isMastercard = true;
            // Only the first character counts; an empty string would throw here, which is why
            // callers pass "0" for an empty field.
            String firstDigit = cardType.substring(0, 1);

            // "2" or "5" keeps only the ic_mastercard image active, "4" keeps only ic_visa active,
            // and any other character greys out both.
            switch (firstDigit) {
                case "2":
                case "5":
                    break;
                case "4":
                    isVisa = true;
                    isMastercard = false;
                    break;
                default:
                    isMastercard = false;
                    break;
            }

            cardBrandLogo.setImageResource(isVisa ? R.drawable.ic_visa : R.drawable.ic_visa_disabled);
            cardBrandIcon.setImageResource(isMastercard ? R.drawable.ic_mastercard : R.drawable.ic_mastercard_disabled);
        }
    }

    private void fetchCardInfo() {
        RequestQueue requestQueue;
        // On API 19 and below the queue uses the TLS socket factory stack from createHttpStack;
        // newer versions use Volley's default stack. A new queue is created on each call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), createHttpStack());
        } else {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        String fetchUrl = buildFetchUrl(paymentParams.getString("PaymentGateway"));

        // The response arrives on the main thread after onCreate has finished, so fillSavedCard
        // can safely use views that were bound after this call.
        requestQueue.add(new StringRequest(Request.Method.GET, fetchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jSONObject = new JSONObject(response);
                    // Only ErrStatus "0" fills the form; any other status leaves the fields empty,
                    // and the progress dialog is closed either way.
                    if (jSONObject.getString("ErrStatus").equals("0")) {
                        String maskedCardNo = jSONObject.getString("CardNoMask");
                        String cardExp = jSONObject.getString("CardExp");
                        String cardHolder = jSONObject.getString("CardHolder");
                        String cardType = jSONObject.getString("CardType");
                        paymentParams.putString("CardNo", maskedCardNo);
                        paymentParams.putString("CardExp", cardExp);
                        paymentParams.putString("CardHolder", cardHolder);
                        // "V" and "M" become "4" and "2" so that updateCardBrand applies its
                        // first-digit rule; any other type leaves CardType unchanged.
                        if (cardType.equals("V")) {
                            paymentParams.putString("CardType", "4");
                        } else if (cardType.equals("M")) {
                            paymentParams.putString("CardType", "2");
                        }
                        fillSavedCard();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    Log.d("CardEntryActivity", e.toString());
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("CardEntryActivity", error.toString());
                progressDialog.dismiss();
            }
        }));
    }

    private String buildHash(String dateTime) {
        StringBuilder stringBuilder = new StringBuilder();
        // The string is the password, then the hashKeys values, then the timestamp, joined with no
        // separators; a null value is appended as the text "null".
        stringBuilder.append(paymentParams.getString("Password"));
        int length = hashKeys.length;
        for (int i = 0; i < length; i++) {
            stringBuilder.append(paymentParams.getString(hashKeys[i]));
        }
        stringBuilder.append(dateTime);
        return PaymentUtils.sha256Hex(stringBuilder.toString());
    }

    private HttpStack createHttpStack() {
        HurlStack stack;
        // If the TLS factory can't be built, the code falls back to a plain HurlStack instead of
        // failing the request.
        try {
            stack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            AppLogger.debug("CardEntryActivity", "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            AppLogger.debug("CardEntryActivity", "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        }
        return stack;
    }

    private boolean isExpiryCurrent() {
        // Position 0 on either spinner is the hint, so an incomplete expiry never counts as passed
        // here; the submit handler catches that case separately.
        if (expiryMonthSpinner.getSelectedItemPosition() <= 0 || expiryYearSpinner.getSelectedItemPosition() <= 0) {
            return false;
        }
        int month = Integer.parseInt(expiryMonthSpinner.getSelectedItem().toString());
        int year = Integer.parseInt(expiryYearSpinner.getSelectedItem().toString());
        // currentMonth comes from Calendar.MONTH, which is zero-based, while the spinner month is
        // one-based; a month of this year before the current one has passed.
        return currentYear == year && month < currentMonth + 1;

    }

    private void initCurrentDate() {
        SimpleTimeZone simpleTimeZone;
        // Year and month are taken from a fixed raw offset of 28800000 ms, not the device time
        // zone, using the first zone ID that has that offset; if none exists, the process exits.
        String[] availableIDs = TimeZone.getAvailableIDs(28800000);
        if (availableIDs.length == 0) {
            System.exit(0);
        }
        simpleTimeZone = new SimpleTimeZone(28800000, availableIDs[0]);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(simpleTimeZone);
        currentYear = gregorianCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so currentMonth is one less than the spinner month for the
        // same month.
        currentMonth = gregorianCalendar.get(Calendar.MONTH);
    }

    private void setupListeners() {
        cardNumberInput.addTextChangedListener(new CardNumberWatcher());
        expiryMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            // Marks the month red as soon as the selection gives a month of this year that has
            // already passed.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (isExpiryCurrent()) {
                    TextView selectedView = (TextView) expiryMonthSpinner.getSelectedView();
                    selectedView.setError("");
                    selectedView.setTextColor(Color.RED);
                }
            }
        });
        expiryYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (isExpiryCurrent()) {
                    // Like the month listener, this one marks the month spinner's view, because a
                    // year change can make the chosen month a past one.
                    TextView selectedView = (TextView) expiryMonthSpinner.getSelectedView();
                    selectedView.setError("");
                    selectedView.setTextColor(Color.RED);
                }
            }
        });
        saveCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // When tokenizing is required, submit is enabled only while saving is checked; the
                // box starts checked, so submit starts enabled.
                if (tokenizeRequired) {
                    submitButton.setEnabled(checked);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Boolean valid;
                String cardHolder = cardHolderInput.getText().toString();
                String cardNumber = cardNumberInput.getText().toString();
                String cvv = cvvInput.getText().toString();
                // Every check runs, even after one fails, so all invalid fields are marked in a
                // single tap.
                if (cardHolder.isEmpty()) {
                    cardHolderInput.setError(getResources().getString(R.string.error_card_holder));
                    valid = Boolean.FALSE;
                } else {
                    valid = Boolean.TRUE;
                }
                // A full number is 19 characters: 16 digits and three dashes. An error already set
                // by the watcher's Luhn check also blocks submission. Token mode skips this check.
                if (!tokenMode && (((cardNumberInput.getError() != null || cardNumber.isEmpty()) || cardNumber.length() < 19))) {
                    cardNumberInput.setError(getResources().getString(R.string.error_card_number));
                    valid = Boolean.FALSE;
                }
                if (expiryMonthSpinner.getSelectedItemPosition() == 0) {
                    TextView selectedView = (TextView) expiryMonthSpinner.getSelectedView();
                    selectedView.setError("");
                    selectedView.setTextColor(Color.RED);
                    valid = Boolean.FALSE;
                }
                if (expiryYearSpinner.getSelectedItemPosition() == 0) {
                    TextView selectedView = (TextView) expiryYearSpinner.getSelectedView();
                    selectedView.setError("");
                    selectedView.setTextColor(Color.RED);
                    valid = Boolean.FALSE;
                }
                // The CVV needs 3 to 5 characters; the upper limit comes from the input filter in
                // bindViews.
                if (!cvvOptional && (cvv.isEmpty() || cvv.length() < 3)) {
                    cvvInput.setError(getResources().getString(R.string.error_cvv));
                    valid = Boolean.FALSE;
                }
                // A month of this year that has passed blocks submission, with no message shown by
                // this check.
                if (isExpiryCurrent()) {
                    valid = Boolean.FALSE;
                }
                if (valid.booleanValue()) {
                    TextView textView = (TextView) expiryYearSpinner.getSelectedView();
                    // The year text followed by the month text gives YYYYMM, the same format that
                    // fillSavedCard parses.
                    String cardExp = textView.getText().toString() + ((TextView) expiryMonthSpinner.getSelectedView()).getText().toString();
                    String cardDigits = cardNumber.replaceAll("-", "");
                    // In token mode the token fields are kept as they are, and CardNo is cleared
                    // so that only the token identifies the card.
                    if (tokenMode) {
                        paymentParams.putString("TokenType", paymentParams.getString("TokenType"));
                        paymentParams.putString("Token", paymentParams.getString("Token"));
                        paymentParams.putString("CardNo", "");
                    } else {
                        paymentParams.putString("CardNo", cardDigits);
                    }
                    paymentParams.putString("CardHolder", cardHolder);
                    paymentParams.putString("CardExp", cardExp);

                    // With an optional CVV the field is hidden, and CardCVV2 is left as it is in
                    // the bundle.
                    if (!cvvOptional) {
                        paymentParams.putString("CardCVV2", cvv);
                    }

                    paymentParams.putString("CustOCP", "ON");
                    paymentParams.putString("PMEntry", "1");
                    returnToPaymentActivity(paymentParams, CardEntryActivity.this);
                }
            }
        });
    }

    private void bindViews() {
        cardBrandLogo = (ImageView) findViewById(R.id.card_brand_logo);
        cardBrandIcon = (ImageView) findViewById(R.id.card_brand_icon);
        // Passing "0" greys out both brand images until a digit is typed.
        updateCardBrand("0");
        cardHolderInput = (EditText) findViewById(R.id.card_holder);
        cardHolderInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        cardNumberInput = (EditText) findViewById(R.id.card_number);
        // 22 characters leaves room for the dashes that the watcher inserts between groups.
        cardNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        cvvInput = (EditText) findViewById(R.id.cvv);
        cvvInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        expiryMonthSpinner = (Spinner) findViewById(R.id.expiry_month);
        populateMonthSpinner();
        expiryYearSpinner = (Spinner) findViewById(R.id.expiry_year);
        populateYearSpinner();
        saveCardCheckBox = (CheckBox) findViewById(R.id.save_card);
        // Starting checked keeps submit enabled when tokenizing is required.
        saveCardCheckBox.setChecked(true);
        submitButton = (Button) findViewById(R.id.submit);
    }

    public void showExitConfirm() {
        String title = paymentParams.getString("ExitTitle");
        String message = paymentParams.getString("ExitMessage");
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.exit_title);
        }
        if (TextUtils.isEmpty(message)) {
            message = getResources().getString(R.string.exit_message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Leaving returns result code -999 with a "Buyer cancelled" intent; Cancel only
                // logs and leaves the form as it is.
                Intent intent = PaymentUtils.createResultIntent(-999, "Buyer cancelled", "");
                setResult(-999, intent);
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                AppLogger.debug("CardEntryActivity", "onCancel back confirmation : ");
            }
        });
        builder.create().show();
    }

    public void onBackPressed() {
        // Back never closes the screen directly; the user must confirm with Exit.
        showExitConfirm();
    }

    protected void onCreate(Bundle bundle) {
        boolean hasToken = true;
        super.onCreate(bundle);
        setContentView(R.layout.activity_card_entry);
        paymentParams = getIntent().getExtras();
        // Token mode needs both TokenType and Token to be non-empty; either key missing from the
        // bundle makes length() throw.
        if (paymentParams.getString("TokenType").length() <= 0 || paymentParams.getString("Token").length() <= 0) {
            hasToken = false;
        }
        tokenMode = hasToken;
        if (tokenMode) {
            // The dialog can't be cancelled, so the form stays blocked until fetchCardInfo
            // dismisses it, whether the fetch succeeds or fails.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Fetching card information...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            fetchCardInfo();
        }
        tokenizeRequired = paymentParams.getBoolean("TokenizeRequired");
        // True only when the resolved gateway URL matches this one address, ignoring case; the
        // watcher reads it to decide which numbers must pass the Luhn check.
        ipgGateway = PaymentClient.getInstance().resolvePaymentGateway(this, paymentParams).toLowerCase().equalsIgnoreCase("https://securepay.e-ghl.com/ipg/payment.aspx");
        // Must run before bindViews, because populateYearSpinner builds the year list from
        // currentYear.
        initCurrentDate();
        bindViews();
        setupListeners();
        // Read after the listeners are set; the submit handler reads this field only when clicked,
        // so the order is harmless.
        cvvOptional = paymentParams.getBoolean("CVVOptional");
        if (cvvOptional) {
            cvvInput.setVisibility(View.GONE);
        }
    }

    public class CardNumberWatcher implements TextWatcher {
        /**
         * Changes to the Editable made in this method call it again, so each pass must leave text
         * that a further pass does not change.
         */
        public void afterTextChanged(Editable editable) {
            String cardNumber;
            // The brand is taken from the first character, or from "0" when the field is empty,
            // which greys out both images.
            switch (editable.length()) {
                case 0:
                    updateCardBrand("0");
                    break;
                case 1:
                    updateCardBrand(editable.toString());
                    break;
                default:
                    updateCardBrand(String.valueOf(editable.charAt(0)));
                    break;
            }
            // Remove dashes that are not at a group boundary or that trail the text
            int i = 0;
            while (i < editable.length()) {
                if ('-' == editable.charAt(i)) {
                    int next = i + 1;
                    // A dash stays only at an index one below a multiple of 5 (4, 9, 14) and never
                    // at the end; for example, the dash in "1234-" is removed.
                    if (next % 5 != 0 || next == editable.length()) {
                        editable.delete(i, next);
                        continue;
                    }
                }
                i++;
            }
            // Insert a dash after every group of four digits
            for (i = 4; i < editable.length(); i += 5) {
                // Inserts a dash before a digit at index 4, 9 or 14, so "12345" becomes "1234-5";
                // once the text has four dash-separated groups, no further dash is added.
                if (Character.isDigit(editable.charAt(i)) && TextUtils.split(editable.toString(), String.valueOf('-')).length <= 3) {
                    editable.insert(i, "-");
                }
            }
            if (!tokenMode && editable.length() >= 19) {
                cardNumber = editable.toString();
                cardNumber = cardNumber.replaceAll(String.valueOf('-'), "");
                // When ipgGateway is false, the two fixed numbers listed here skip the Luhn check;
                // when it is true, every full-length number is checked.
                if (ipgGateway || !(cardNumber.equals("5555444433332222") || cardNumber.equals("4444333322221414"))) {
                    if (!CardValidator.isValidLuhn(cardNumber)) {
                        cardNumberInput.setError(getResources().getString(R.string.error_card_number));
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }
}
