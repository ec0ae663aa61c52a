/*
 * Runs the hosted payment page inside a WebView and reports outcomes through a PaymentCallback.
 * loadPaymentPage checks connectivity and then asks the callback to load the gateway URL, which is
 * built from the extras and the session URL resolved once at construction. Page-start events are
 * matched against the merchant approval, unapproval and return URLs. Page-finish events start a
 * payment timeout whose expiry calls onPaymentComplete. The timer and the timerActive flag are
 * shared by onPageFinished, startPaymentTimeout and cancelTimer (which stop calls), so only one
 * countdown runs at a time.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.WebView;

import base.Interactor;

import eghl.sdk.AppLogger;
import eghl.sdk.PaymentClient;
import eghl.sdk.PaymentUtils;

public class HostInteractor implements Interactor<PaymentCallback> {
    private CountDownTimer timer;
    private boolean timerActive = false;
    private final Context context;
    private final Bundle extras;
    private final PaymentClient config;
    private final String sessionUrl;
    private boolean triggerReturnUrl;

    public HostInteractor(Context context, Bundle bundle) {
        this.context = context;
        this.extras = bundle;
        this.config = PaymentClient.getInstance();
        this.sessionUrl = this.config.resolvePaymentGateway(context, bundle);
        this.triggerReturnUrl = bundle.getBoolean("TriggerReturnURL");
    }

    @Override
    public void stop() {
        cancelTimer();
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle, PaymentCallback callback) {
        // -11 is WebViewClient.ERROR_FAILED_SSL_HANDSHAKE. Any other error code is ignored here
        // and leaves the page as it is. The result message joins the code and the description, for
        // example "-11:handshake failed".
        if (errorCode == -11) {
            AppLogger.error("HostInteractor", "SSL handshake error");
            callback.finishWithResult(
                    -6767,
                    PaymentUtils.createResultIntent(-6767, errorCode + ":" + description, ""),
                    false
            );
        }
    }

    @Override
    public void loadPaymentPage(PaymentCallback callback) {
        if (!PaymentUtils.isNetworkAvailable(this.context)) {
            callback.onNoConnection();
        } else {
            callback.loadUrl(PaymentUtils.buildPaymentUrl(this.context, this.extras, this.sessionUrl));
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url, Bundle bundle, PaymentCallback callback) {
        AppLogger.debug("HostInteractor", "onPageFinished: " + url);
        callback.onLoadFinished();
        // Bundle.getInt returns 0 for a missing key, and 0 still passes the > -1 check, so it
        // starts a zero-length timeout. Only -1 or lower disables the timeout.
        int timeout = bundle.getInt("PaymentTimeOut");
        // The timerActive guard stops later page finishes, such as redirects, from starting a
        // second countdown while one is running.
        if (timeout > -1 && !this.timerActive) {
            startPaymentTimeout(timeout, callback);
        }
        callback.onPageLoaded(webView);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle bundle, PaymentCallback callback) {
        AppLogger.debug("HostInteractor", "onPageStarted:" + url);
        // The URL is checked for emptiness before contains, because contains("") matches every URL
        // and contains(null) throws.
        if (!TextUtils.isEmpty(bundle.getString("MerchantApprovalURL"))) {
            if (url.contains(bundle.getString("MerchantApprovalURL"))) {
                AppLogger.debug("HostInteractor", "Got approval url ");
                callback.showApprovalPage(webView);
            }
        }
        if (!TextUtils.isEmpty(bundle.getString("MerchantUnApprovalURL")) &&
                url.contains(bundle.getString("MerchantUnApprovalURL"))) {
            AppLogger.debug("HostInteractor", "Got unapproval url ");
            callback.showApprovalPage(webView);
        }
        // The return URL check runs after the approval checks, so a single URL can reach
        // showApprovalPage from more than one branch.
        handleReturnUrl(webView, url, bundle, callback);
    }

    /**
     * Does nothing if no timeout was ever started. The flag is cleared only when there was a timer
     * to cancel.
     */
    public void cancelTimer() {
        CountDownTimer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timerActive = false;
        }
    }

    /**
     * Both URLs have their queries stripped before comparing, so any query on the return URL still
     * matches the configured base. For example, a return URL ending in ?TxnStatus=0&TxnMessage=OK
     * finishes with status 0, and the JSON is built from all of its query parameters.
     */
    public void handleReturnUrl(WebView webView, String url, Bundle bundle, PaymentCallback callback) {
        if (PaymentUtils.stripQuery(url).contains(
                PaymentUtils.stripQuery(bundle.getString("MerchantReturnURL")))) {
            int status;
            Intent createResultIntent;
            Uri uri = Uri.parse(url);
            if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus")) &&
                    TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    AppLogger.debug("HostInteractor", "beforePageStarted: Query params exist");

                    // isDigitsOnly does not bound the size, so a value such as "99999999999"
                    // passes the check but fails in parseInt. That failure is caught below and
                    // falls through to showApprovalPage.
                    status = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    createResultIntent = PaymentUtils.createResultIntent(
                            status,
                            uri.getQueryParameter("TxnMessage"),
                            PaymentUtils.buildJsonFromQuery(uri)
                    );
                    callback.finishWithResult(status, createResultIntent, this.triggerReturnUrl);
                    // The early return skips showApprovalPage once a result has been delivered.
                    return;
                } catch (NumberFormatException exception) {
                    AppLogger.errorWithCause("HostInteractor", "TxnStatus is not numerical ", exception);
                }
            } else {
                AppLogger.debug("HostInteractor", "Got return url ");
            }
            // This is reached for a matching return URL that has no numeric TxnStatus, or whose
            // status could not be parsed.
            callback.showApprovalPage(webView);
        }
    }

    public void startPaymentTimeout(int seconds, PaymentCallback callback) {
        // The milliseconds are computed in int before widening: 300 seconds becomes 300000 ms, and
        // inputs above 2147483 seconds overflow.
        this.timer = new CountDownTimer(seconds * 1000, 1000L) {
            @Override
            public void onFinish() {
                AppLogger.debug("HostInteractor", "goFinish():: payment timer");
                callback.onPaymentComplete();
                // Clearing the flag lets a later page finish start a fresh timeout.
                HostInteractor.this.timerActive = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                AppLogger.debug("HostInteractor", "onTick():: payment timer");
            }
        };
        callback.showProgress();
        AppLogger.debug("HostInteractor", "payment time-out started");
        this.timer.start();
        this.timerActive = true;
    }
}
