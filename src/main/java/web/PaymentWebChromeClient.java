package web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.popup.PopupActivity;

/**
 * Opens the gateway's pop-up windows (window.open) in PopupActivity: each new window is handed to
 * a fresh popup WebView, which passes its first URL on to PopupActivity.
 */
public class PaymentWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final WebView popupWebView;

    public PaymentWebChromeClient(Activity activity, WebView popupWebView) {
        this.activity = activity;
        this.popupWebView = popupWebView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView popupWebView = new WebView(activity);
        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                webView.stopLoading();
                activity.startActivity(new Intent(activity, PopupActivity.class).putExtra("URL", url));
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
