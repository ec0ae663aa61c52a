/*
 * Decides how a payment ends, using URL changes, returned JSON or HTML, and server status queries.
 * The pending flag is set when a status query starts from a URL change and cleared by clearPending
 * or by polling giving up. While it is set, further URL changes report onPending instead of
 * starting another query. isMpe is read from TokenType at construction and sends URL changes to
 * showProcessing while flagging a cancellation, which onResumed then reports.
 * PaymentStatusCallback and StatusPollTimer read and write retryCount, pending and
 * triggerReturnUrl directly.
 */
package app.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import eghl.sdk.AppLogger;
import eghl.sdk.PaymentClient;
import eghl.sdk.PaymentUtils;

import constants.QueryKeys;

public class PaymentInteractorImpl implements PaymentInteractor {
    boolean pending = false;
    private boolean isMpe = false;
    private boolean cancelled = false;

    int retryCount = 0;
    private Context context;
    private Bundle bundle;
    private PaymentClient config;
    private String sessionUrl;
    final boolean triggerReturnUrl;

    public PaymentInteractorImpl(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
        this.config = PaymentClient.getInstance();
        this.sessionUrl = this.config.resolvePaymentGateway(context, bundle);
        // TokenType must be present: a missing key yields null here and the call throws.
        this.isMpe = bundle.getString("TokenType").equalsIgnoreCase("MPE");
        this.triggerReturnUrl = bundle.getBoolean("TriggerReturnURL");
    }

    @Override
    public void clearPending() {
        this.pending = false;
    }

    @Override
    public void onResumed(PaymentCallback callback) {
        // The presenter calls this on every page finish. MPE handling therefore applies only to
        // URL changes seen before the first page finishes, and a cancellation flagged by such a
        // change is reported here with -999.
        this.isMpe = false;
        if (this.cancelled) {
            callback.finishWithResult(
                -999,
                PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""),
                false
            );
            this.cancelled = false;
        }
    }

    @Override
    public void onUrlChanged(PaymentCallback callback, String url, String resultUrl) {
        if (this.isMpe) {
            callback.showProcessing();
            this.cancelled = true;
        } else if (!this.pending) {
            // When there is no result URL, an empty URL or one still containing the session URL
            // counts as a buyer cancellation. Any other URL falls through to a status query.
            if (TextUtils.isEmpty(resultUrl)) {
                if (TextUtils.isEmpty(url) || url.contains(this.sessionUrl)) {
                    callback.finishWithResult(
                            -999,
                            PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""),
                            false
                    );
                    return;
                }
            } else if (url.contains(this.sessionUrl) && !TextUtils.isEmpty(resultUrl)) {
                Uri uri = Uri.parse(resultUrl);
                if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus")) &&
                        TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                    // With triggerReturnUrl set, the result URL is loaded in the WebView instead
                    // of finishing here, and the outcome is left to the page-start handling of
                    // that URL.
                    if (this.triggerReturnUrl) {
                        callback.loadUrl(resultUrl);
                        return;
                    }
                    AppLogger.debug("PaymentInteractorImpl", "onPageStarted: Query params exist");


                    // There is no catch here: a digit string too long for int throws out of this
                    // method.
                    int txnStatus = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    callback.finishWithResult(
                            txnStatus,
                            PaymentUtils.createResultIntent(
                                    txnStatus,
                                    uri.getQueryParameter("TxnMessage"),
                                    PaymentUtils.buildJsonFromQuery(uri)
                            ),
                            false
                    );
                    return;
                }
                // A result URL without a numeric TxnStatus is treated as a buyer cancellation.
                callback.finishWithResult(
                        -999,
                        PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""),
                        false
                );
                return;
            }
            // Only the first such URL change starts a query. Later ones reach onPending until
            // pending is cleared.
            this.pending = true;
            callback.requestStatus();
        } else {
            callback.onPending();
        }
    }

    @Override
    public void onResult(String data, String dataString, PaymentCallback callback) {
        // The order of preference is JSON, then HTML, then a server status query when both are
        // empty.
        if (!TextUtils.isEmpty(data)) {
            parseJsonResult(data, callback);
        } else if (!TextUtils.isEmpty(dataString)) {
            parseHtmlContent(dataString, callback);
        } else {
            callback.requestStatus();
        }
    }

    /**
     * The JSON must hold TxnStatus and TxnMessage. For example,
     * {"TxnStatus":"0","TxnMessage":"OK"} finishes with status 0. Malformed JSON, a missing key or
     * a non-numeric status falls back to a status query.
     */
    private void parseJsonResult(String jsonData, PaymentCallback callback) {
        try {
            AppLogger.debug("PaymentInteractorImpl", "returnJSONResult: " + jsonData);
            JSONObject jsonObject = new JSONObject(jsonData);
            int txnStatus = Integer.parseInt(jsonObject.getString("TxnStatus"));
            String txnMessage = jsonObject.getString("TxnMessage");
            AppLogger.debug("PaymentInteractorImpl", "result " + jsonObject.toString());
            callback.finishWithResult(
                txnStatus,
                PaymentUtils.createResultIntent(txnStatus, txnMessage, jsonObject.toString()),
                this.triggerReturnUrl
            );
        } catch (Exception exception) {
            callback.requestStatus();
        }
    }

    @Override
    public void markPending() {
        this.pending = true;
    }

    @Override
    public void startPayment(Bundle bundle, PaymentCallback callback) {
        PaymentClient client = PaymentClient.getInstance();
        Bundle queryParams = new QueryKeys.Builder()
                .amount(bundle.getString("Amount"))
                .currencyCode(bundle.getString("CurrencyCode"))
                .paymentId(bundle.getString("PaymentID"))
                .serviceId(bundle.getString("ServiceID"))
                .paymentMethod(bundle.getString("PymtMethod"))
                .paymentGateway(bundle.getString("PaymentGateway"))
                .password(bundle.getString("Password"))
                .build();
        client.queryTransaction(this.context, queryParams, new PaymentStatusCallback(this, bundle, callback));
    }

    /**
     * Skips the first line, then takes at most one name/value pair from each later line. For
     * example, name="TxnStatus" value="0" becomes {"TxnStatus":"0"}, and a repeated name
     * overwrites the earlier value. If TxnStatus or TxnMessage is missing or not numeric, this
     * falls back to a status query.
     */
    public void parseHtmlContent(String htmlContent, PaymentCallback callback) {
        AppLogger.debug("PaymentInteractorImpl", "parseContent " + htmlContent);
        try {
            String[] lines = htmlContent.split("\n");
            JSONObject json = new JSONObject();
            for (int lineIndex = 1; lineIndex < lines.length; lineIndex++) {
                String line = lines[lineIndex].trim();
                Matcher matcher = Pattern.compile("name=\"(.+)\".+value=\"(.*)\"").matcher(line);
                if (matcher.find()) {
                    AppLogger.debug("PaymentInteractorImpl", line + " matches true");
                    json.put(matcher.group(1), matcher.group(2));
                }
            }
            int txnStatus = Integer.parseInt(json.getString("TxnStatus"));
            String txnMessage = json.getString("TxnMessage");
            AppLogger.debug("PaymentInteractorImpl", "result " + json.toString());
            callback.finishWithResult(
                txnStatus,
                PaymentUtils.createResultIntent(txnStatus, txnMessage, json.toString()),
                this.triggerReturnUrl
            );
        } catch (Exception exception) {
            callback.requestStatus();
        }
    }
}
