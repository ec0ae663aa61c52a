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

/**
 * Drives the lightbox web page: builds the page from an asset template and turns callback URL
 * navigations and load errors into results for a LightboxCallback.
 */
public class LightboxInteractor implements Interactor<WebCallback> {
    private final Context context;
    private final Bundle args;

    public LightboxInteractor(Context context, Bundle bundle) {
        this.context = context;
        this.args = bundle;
    }

    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2, Bundle bundle, WebCallback callback) {
        handleReceivedError(webView, i,  str, str2, bundle, (LightboxCallback) callback);
    }

    @Override
    public void onPageFinished(WebView webView, String str, Bundle bundle, WebCallback callback) {
        handlePageFinished(webView, str, bundle, (LightboxCallback) callback);
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bundle bundle, WebCallback callback) {
        handlePageStarted(webView, str, bundle, (LightboxCallback) callback);
    }

    public void handlePageStarted(WebView webView, String str, Bundle bundle, LightboxCallback lightboxCallback) {
        handleCallbackUrl(webView, str, bundle, lightboxCallback);
    }

    /**
     * A page start whose URL begins with the stored callback URL ends the flow: every query
     * parameter becomes a string extra and the intent is reported with result code 555. A null
     * callback URL in the bundle makes startsWith throw NullPointerException.
     */
    public void handleCallbackUrl(WebView webView, String str, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.debug("LightboxInteractor", "beforePageStarted: "  + str);
        if (str.startsWith(bundle.getString("MasterPassLightBoxCallBackURL"))) {
            AppLogger.debug("LightboxInteractor", "onPageStarted: got the lightbox callback");
            Uri parse = Uri.parse(str);
            Set<String> queryParameterNames = parse.getQueryParameterNames();
            Intent intent = new Intent();
            // Repeated parameter names appear once in the set, and getQueryParameter returns only
            // the first value for each.
            for (String it: queryParameterNames) {
                String string = parse.getQueryParameter(it);
                intent.putExtra(it, string);
                AppLogger.debug("LightboxInteractor", "key: "  + it + " value: " + string);
            }
            lightboxCallback.onResult(555, intent);
        }
    }

    /**
     * Every error is logged and an intent is built, but only error code -11 is reported as result
     * -6767; other codes are dropped.
     */
    public void handleReceivedError(WebView webView, int i, String str, String str2, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.error("LightboxInteractor", "onReceivedError: " + i + ":: description: " + str);
        Intent intent = PaymentUtils.createResultIntent(-6767, i + ":" + str, "");
        if (i == -11) {
            lightboxCallback.onResult(-6767, intent);
        }
    }

    public void handlePageFinished(WebView webView, String str, Bundle bundle, LightboxCallback lightboxCallback) {
        AppLogger.debug("LightboxInteractor", "onPageFinished: " + str);
        lightboxCallback.onLoadFinished();
    }

    @Override
    public void stop() {
    }

    /**
     * Requires a LightboxCallback, as the cast below shows.
     */
    @Override
    public void loadPaymentPage(WebCallback callback) {
        startPairing((LightboxCallback) callback);
    }

    /**
     * Without a network the page is never built and only onNoConnection is reported.
     */
    public void startPairing(LightboxCallback lightboxCallback) {
        if (!PaymentUtils.isNetworkAvailable(this.context)) {
            lightboxCallback.onNoConnection();
        } else {
            proceedPairing(lightboxCallback);
        }
    }

    /**
     * Fills the lightbox.html template placeholders from the bundle. Every replace is literal, so
     * a missing bundle string makes replace throw NullPointerException. A failed asset read is
     * only printed, so no HTML and no result reach the callback.
     */
    private void proceedPairing(LightboxCallback lightboxCallback) {
        try {
            String string = this.args.getString("ReqToken");
            String string2 = this.args.getString("PairingToken");
            String string3 = this.args.getString("MasterPassCheckoutId");
            String string4 = this.args.getString("MasterPassLightBoxCallBackURL");
            String string5 = this.args.getString("MasterPassLightBoxJSURL");
            // A missing key gives false, so the template receives the text "false".
            boolean z = this.args.getBoolean("MasterPassLightBoxRequestBasic");
            AppLogger.debug("LightboxInteractor", "proceedPairing");
            String replace = PaymentUtils.readAssetText(this.context, "lightbox.html")
                    .replace("${requestToken}", string)
                    .replace("${pairingRequestToken}", string2)
                    .replace("${merchantCheckoutId}", string3)
                    .replace("${requestBasicCheckout}", Boolean.valueOf(z).toString())
                    .replace("${callbackURL}", string4)
                    .replace("${lightboxJS}", string5);
            lightboxCallback.onHtmlLoaded(replace);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
