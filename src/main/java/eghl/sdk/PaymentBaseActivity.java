/*
 * Hosts the payment screen. onCreate inflates the layout, looks up a main WebView, a popup
 * WebView, a message panel and a title, and sets up the main WebView for script-driven pages with
 * new windows, DOM storage and no caching. Callers reach the main WebView and the title through
 * the getters. They switch between the page and the message panel with showMessage and
 * showWebView, which need onCreate to have run first.
 */
package eghl.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import web.PaymentWebChromeClient;

public class PaymentBaseActivity extends Activity {

    private WebView webView, popupWebView;
    private TextView titleView;
    private RelativeLayout messageLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        webView = findViewById(R.id.web_view);
        popupWebView = findViewById(R.id.popup_web_view);
        messageLayout = findViewById(R.id.message_layout);

        titleView = findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.payment_title));

        // The chrome client gets this activity and the popup view. Because multiple-window support
        // is turned on below, a page's new-window requests go to this client instead of replacing
        // the current page.
        webView.setWebChromeClient(
                new PaymentWebChromeClient(
                        PaymentBaseActivity.this,
                        popupWebView));
        webView.getSettings()
                .setJavaScriptEnabled(true);
        webView.getSettings()
                .setJavaScriptCanOpenWindowsAutomatically(
                        true);
        webView.getSettings()
                .setAllowContentAccess(true);
        webView.getSettings()
                .setSupportMultipleWindows(true);
        webView.getSettings()
                .setDomStorageEnabled(true);
        webView.getSettings()
                .setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public WebView getWebView() {
        return webView;
    }


    /**
     * GONE rather than INVISIBLE, so the hidden view also gives up its layout space; showWebView
     * reverses both changes.
     */
    public void showMessage() {

        webView.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
    }

    public void showWebView() {
        messageLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
