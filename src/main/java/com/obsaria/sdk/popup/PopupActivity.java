/*
 * Shows the page named by the starting Intent's "URL" extra in a WebView with JavaScript on and
 * caching off. Page-start, page-finish and back-press events go to a PopupPresenter, which answers
 * through the PopupCallback methods to go back in history, inject the close script or finish the
 * activity.
 */
package com.obsaria.sdk.popup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixririx.ipjh.R;

import web.PaymentWebChromeClient;
import popupmvp.PopupCallback;
import popupmvp.PopupPresenter;

public class PopupActivity extends Activity implements PopupCallback {

    private WebView webView;

    /**
     * JavaScript to be injected to redirect the global window.close() method to the eghl:close_pop scheme
     */
    String closePopupScript =
            "window.close = function (close) {" +
                    "return function (url, name, features){" +
                    "return window.location = \"eghl:close_pop\";" +
                    "};" +
                    "}(window.open);";

    /**
     * Created during field initialisation, before onCreate, so the presenter exists by the time
     * any WebView callback or back press reaches it.
     */
    PopupPresenter popupPresenter = new PopupPresenter(this);

    @Override
    public void navigateBack(WebView webview) {
        webview.goBack();
    }

    @Override
    public void closePopup() {
        finish();
    }

    @Override
    public void injectCloseScript(WebView view) {
        // The "javascript: " prefix makes loadUrl run the script inside the current page instead
        // of navigating away from it.
        String run = "javascript: " + closePopupScript;
        view.loadUrl(run);
    }

    /**
     * Client for the payment popup
     */
    public class PopupWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            popupPresenter.onPageFinished(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            popupPresenter.onPageStarted(view, url);
            Log.d("PopupActivity", "onPageStarted: " + url);
        }


    }


    @Override
    public void onBackPressed() {
        // The back press is not passed to super, so the activity only finishes if the presenter
        // calls closePopup.
        popupPresenter.handleBack(webView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_layout);

        String url = getIntent().getStringExtra("URL");

        // Assigned here because onBackPressed hands this field to the presenter.
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new PopupWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows unsupported, pages that open a new window load into this same
        // WebView.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //always load from the server
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new PaymentWebChromeClient(this,webView));

        webView.loadUrl(url);
    }




}
