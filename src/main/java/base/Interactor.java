package base;

import android.os.Bundle;
import android.webkit.WebView;

import web.WebCallback;

/**
 * Turns a screen's WebView events into calls on its callback.
 */
public interface Interactor<C extends WebCallback> {
    void stop();

    void loadPaymentPage(C callback);

    void onPageStarted(WebView webView, String url, Bundle bundle, C callback);

    void onPageFinished(WebView webView, String url, Bundle bundle, C callback);

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle,
                         C callback);
}
