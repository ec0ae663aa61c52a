/*
 * Extends LoadCallback with the events the payment interactors raise. PaymentPresenter implements
 * these events by forwarding them to the view and the interactors.
 */
package app.payment;

import android.content.Intent;
import android.webkit.WebView;

import base.LoadCallback;

interface PaymentCallback extends LoadCallback {
    void showApprovalPage(WebView webView);

    void showProgress();

    void onPending();

    void onPageLoaded(WebView webView);

    void finishWithResult(int status, Intent intent, boolean triggerReturnUrl);

    void showProcessing();

    void requestStatus();

    void onPaymentComplete();
}
