/*
 * Drives a payment lightbox in a WebView. startPairing checks the network, fills the placeholders
 * in the lightbox.html asset with tokens and URLs from the launch arguments, and hands the HTML
 * back. As pages start, any URL with the configured callback prefix becomes a result intent. Page
 * finishes and one error code are reported as well. Outcomes go through a LightboxCallback, so a
 * caller that passes a WebCallback must pass one that is also a LightboxCallback.
 */
package app.lightbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import eghl.sdk.AppLogger;
import eghl.sdk.PaymentUtils;
import web.WebCallback;
import base.Interactor;

import java.io.IOException;
import java.util.Set;

public class LightboxInteractor implements Interactor<WebCallback> {
    private final Context context;
    private final Bundle args;

    public LightboxInteractor(Context context, Bundle bundle) {
        this.context = context;
        this.args = bundle;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle, WebCallback callback) {
        // The cast throws ClassCastException unless the callback is a LightboxCallback; the same
        // holds for the other overrides here.
        handleReceivedError(webView, errorCode,  description, failingUrl, bundle, (LightboxCallback) callback);
    }

    @Override
    public void onPageFinished(WebView webView, String url, Bundle bundle, WebCallback callback) {
        handlePageFinished(webView, url, bundle, (LightboxCallback) callback);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle bundle, WebCallback callback) {
        handlePageStarted(webView, url, bundle, (LightboxCallback) callback);
    }

    public void handlePageStarted(WebView webView, String url, Bundle bundle, LightboxCallback lightboxCallback) {
        // Only page starts are checked for the callback URL, so page finishes never produce a 555
        // result.
        handleCallbackUrl(webView, url, bundle, lightboxCallback);
    }

    public void handleCallbackUrl(WebView webView, String url, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.debug("LightboxInteractor", "beforePageStarted: "  + url);
        // Matches by prefix against the callback URL from the launch arguments. The callback URL
        // with ?status=ok&id=7 appended yields the extras status=ok and id=7.
        if (url.startsWith(bundle.getString("MasterPassLightBoxCallBackURL"))) {
            AppLogger.debug("LightboxInteractor", "onPageStarted: got the lightbox callback");
            Uri uri = Uri.parse(url);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            Intent intent = new Intent();
            for (String name: queryParameterNames) {
                // getQueryParameter returns the first value for a name, so a parameter repeated in
                // the URL keeps only its first value.
                String value = uri.getQueryParameter(name);
                intent.putExtra(name, value);
                AppLogger.debug("LightboxInteractor", "key: "  + name + " value: " + value);
            }
            lightboxCallback.onResult(555, intent);
        }
    }

    public void handleReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.error("LightboxInteractor", "onReceivedError: " + errorCode + ":: description: " + description);
        Intent intent = PaymentUtils.createResultIntent(-6767, errorCode + ":" + description, "");
        // The intent is built for every error but sent only for code -11; any other error is only
        // logged.
        if (errorCode == -11) {
            lightboxCallback.onResult(-6767, intent);
        }
    }

    public void handlePageFinished(WebView webView, String url, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.debug("LightboxInteractor", "onPageFinished: " + url);
        // Reported on every finished page, whatever its URL.
        lightboxCallback.onLoadFinished();
    }

    @Override
    public void stop() {
    }

    @Override
    public void loadPaymentPage(WebCallback callback) {
        startPairing((LightboxCallback) callback);
    }

    public void startPairing(LightboxCallback lightboxCallback) {
        // Without a network the HTML is never built, and onNoConnection is the only callback made.
        if (!PaymentUtils.isNetworkAvailable(this.context)) {
            lightboxCallback.onNoConnection();
        } else {
            proceedPairing(lightboxCallback);
        }
    }

    private void proceedPairing(LightboxCallback lightboxCallback) {
        try {
            String requestToken = this.args.getString("ReqToken");
            String pairingToken = this.args.getString("PairingToken");
            String checkoutId = this.args.getString("MasterPassCheckoutId");
            String callbackUrl = this.args.getString("MasterPassLightBoxCallBackURL");
            String lightboxJsUrl = this.args.getString("MasterPassLightBoxJSURL");
            // A missing flag reads as false, which Boolean's toString writes as the text false.
            boolean requestBasic = this.args.getBoolean("MasterPassLightBoxRequestBasic");
            AppLogger.debug("LightboxInteractor", "proceedPairing");
            // Each replace swaps every occurrence of its placeholder, in the order listed, and the
            // finished page goes to onHtmlLoaded.
            String html = PaymentUtils.readAssetText(this.context, "lightbox.html")
                    .replace("${requestToken}", requestToken)
                    .replace("${pairingRequestToken}", pairingToken)
                    .replace("${merchantCheckoutId}", checkoutId)
                    .replace("${requestBasicCheckout}", Boolean.valueOf(requestBasic).toString())
                    .replace("${callbackURL}", callbackUrl)
                    .replace("${lightboxJS}", lightboxJsUrl);
            lightboxCallback.onHtmlLoaded(html);
        } catch (IOException e) {
            // If the asset cannot be read, only the stack trace is printed and no callback is
            // made.
            e.printStackTrace();
        }
    }

}
