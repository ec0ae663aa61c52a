/*
 * Connects a lightbox host to a LightboxInteractor. WebView events and startPairing go to the
 * interactor together with the launch arguments and the controller itself. The interactor's
 * answers come back through the callback methods, and each one is forwarded to the host. The
 * interactor casts the callback it receives to LightboxCallback, which this class implements.
 */
package app.lightbox;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import eghl.sdk.PaymentUtils;
import base.Interactor;
import web.WebCallback;

public class LightboxController implements LightboxCallback {
    private final LightboxHost host;
    private final Bundle args;
    private Interactor<WebCallback> interactor;

    public LightboxController(LightboxHost lightboxHost, Context context, Bundle bundle) {
        this.host = lightboxHost;
        this.args = bundle;
        this.interactor = new LightboxInteractor(context, bundle);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        this.host.onResult(resultCode, data);
    }

    public void onPageLoaded() {
        this.host.onPageLoaded();
    }

    public void cancel() {
        // Reports cancellation with code -999 and a result intent that carries the same code and
        // message.
        onResult(-999, PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""));
    }

    public void onPageFinished(WebView webView, String url) {
        this.interactor.onPageFinished(webView, url, this.args, this);
    }

    public void onPageStarted(WebView webView, String url) {
        this.interactor.onPageStarted(webView, url, this.args, this);
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        this.interactor.onReceivedError(webView, errorCode, description, failingUrl, this.args, this);
    }

    @Override
    public void onHtmlLoaded(String html) {
        this.host.onHtmlLoaded(html);
    }

    public void onSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Only the SSL error handler goes to the host, which decides what to do with it; the error
        // itself is not passed on.
        this.host.onSslErrorHandled(sslErrorHandler);
    }

    @Override
    public void onLoadFinished() {
        this.host.onComplete();
    }

    public void startPairing() {
        this.interactor.loadPaymentPage(this);
    }

    @Override
    public void onNoConnection() {
        // The host is told of the lost connection first, then receives the -5454 result.
        this.host.onConnectionLost();
        onResult(-5454, PaymentUtils.createResultIntent(-5454, "No Internet connection", ""));
    }
}
