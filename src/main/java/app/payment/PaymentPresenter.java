/*
 * Connects a PaymentView to two interactors. WebView and lifecycle events go to HostInteractor for
 * page loading, timeouts and URL matching, and to PaymentInteractorImpl for deciding results. Both
 * interactors report back through this class's PaymentCallback methods, which mostly map
 * one-to-one onto view calls. Both interactors are built in the constructor from the same bundle,
 * and onResume triggers the page load.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import base.Interactor;

import eghl.sdk.PaymentUtils;

public class PaymentPresenter implements PaymentCallback {
    private PaymentInteractor paymentInteractor;
    private Bundle extras;
    private PaymentView view;
    private Interactor<PaymentCallback> hostInteractor;

    /**
     * The bundle must carry TokenType, because PaymentInteractorImpl reads it at construction.
     */
    public PaymentPresenter(PaymentView view, Context context, Bundle bundle) {
        this.view = view;
        this.extras = bundle;
        this.paymentInteractor = new PaymentInteractorImpl(context, bundle);
        this.hostInteractor = new HostInteractor(context, extras);
    }

    @Override
    public void loadUrl(String url) {
        this.view.loadUrl(url);
    }

    @Override
    public void showApprovalPage(WebView webView) {
        this.view.prepareForm(webView);
    }

    @Override
    public void showProgress() {
        this.view.showWarningToast();
    }

    @Override
    public void onPending() {
        this.view.showFailureToast();
    }

    @Override
    public void onPageLoaded(WebView webView) {
        this.view.onCancelRequested(webView);
    }

    @Override
    public void onNoConnection() {
        this.view.showErrorToast();
        // Ends the flow with a fixed code and message after the toast, with no retry.
        this.view.finishWithResult(-5454, PaymentUtils.createResultIntent(-5454, "No Internet connection", ""), false);
    }

    @Override
    public void finishWithResult(int status, Intent intent, boolean triggerReturnUrl) {
        this.view.finishWithResult(status, intent, triggerReturnUrl);
    }

    @Override
    public void showProcessing() {
        this.view.onHidden();
    }

    /**
     * Starts a server query with the original extras each time. The interactors call this as their
     * fallback, and onPaymentComplete calls it after a timeout.
     */
    @Override
    public void requestStatus() {
        this.paymentInteractor.startPayment(this.extras, this);
        this.view.showInterrupted();
    }

    @Override
    public void onLoadFinished() {
        this.view.showPaymentPage();
    }

    @Override
    public void onPaymentComplete() {
        // Pending is marked before the query, so URL changes during it report onPending instead of
        // starting another query.
        this.paymentInteractor.markPending();
        requestStatus();
        this.view.showExpiredToast();
    }

    /**
     * Clears the pending flag and cancels the host's running timeout.
     */
    public void clearPayment() {
        this.paymentInteractor.clearPending();
        this.hostInteractor.stop();
    }

    public void hideLoading() {
        this.view.confirmExit();
    }

    public void handleUrl(String url, String resultUrl) {
        this.paymentInteractor.onUrlChanged(this, url, resultUrl);
    }

    public void onPageFinished(WebView webView, String url) {
        this.hostInteractor.onPageFinished(webView, url, this.extras, this);
        // The host runs first (load finish, timeout, onPageLoaded), and then onResumed may finish
        // with a buyer cancellation.
        this.paymentInteractor.onResumed(this);
    }

    public void onPageStarted(WebView webView, String url) {
        this.hostInteractor.onPageStarted(webView, url, this.extras, this);
    }

    public void onResult(String json, String html) {
        this.paymentInteractor.onResult(json, html, this);
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        this.hostInteractor.onReceivedError(webView, errorCode, description, failingUrl, this.extras, this);
    }

    public void onSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // The view's dialog receives the handler, so proceeding or cancelling is decided there.
        this.view.showSslDialog(sslErrorHandler);
    }

    public void onResume() {
        this.hostInteractor.loadPaymentPage(this);
    }
}
