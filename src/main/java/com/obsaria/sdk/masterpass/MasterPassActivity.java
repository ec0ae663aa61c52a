/*
 * Hosts a payment web flow in a WebView and lets a LightboxController drive it. The nested
 * WebViewClient passes page start, page finish, load error and SSL error events to the controller.
 * The controller calls back through the LightboxHost methods here to load HTML, show dialogs,
 * reveal the web view or return a result. onCreate must install the client and resolve the exit
 * texts before startPairing, because those callbacks rely on them.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import eghl.sdk.AppLogger;
import eghl.sdk.PaymentBaseActivity;

import com.ixririx.ipjh.R;

import app.lightbox.LightboxController;
import app.lightbox.LightboxHost;

public class MasterPassActivity extends PaymentBaseActivity implements LightboxHost {

    private static final String TAG = "MasterPassActivity";
    private final String closePopupScript = "window.close = function (close) {return function (url, name, features){return window.location = \"eghl:close_pop\";};}(window.open);";
    /**
     * Intent extras, read in onCreate and handed to the controller; the intent must carry extras,
     * or the first getString call throws a NullPointerException.
     */
    private Bundle extras;
    LightboxController presenter;
    /**
     * Exit dialog texts start empty; onCreate sets them from the ExitTitle and ExitMessage extras,
     * or from string resources when those are missing.
     */
    String exitTitle = "";
    String exitMessage = "";

    public MasterPassActivity() {
    }

    @Override
    public void onSslErrorHandled(final SslErrorHandler handler) {
        AppLogger.error(TAG, "onReceivedSSLError: ");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ssl_error_title);
        builder.setMessage(R.string.ssl_error_message);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int n) {
                handler.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onConnectionLost() {
        Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHtmlLoaded(String data) {
        // The HTML itself is passed, not a URL; the "UTF-8" argument is the encoding of the
        // data string.
        getWebView().loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // The code and data go to the activity that started this one, and finish closes this
        // screen.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onPageLoaded() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int n) {
                presenter.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int n) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onComplete() {
        showWebView();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the controller instead of the default handling, so pressing it does not
        // close the activity by itself.
        presenter.onPageLoaded();
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.debug(TAG, "onCreate: ");

        this.extras = this.getIntent().getExtras();
        // The client is installed before startPairing so that the controller receives every page
        // event from the first load.
        this.getWebView().setWebViewClient(new MasterPassWebViewClient());

        this.exitTitle = this.extras.getString("ExitTitle");
        this.exitMessage = this.extras.getString("ExitMessage");

        // TextUtils.isEmpty is true for both null and "", so a missing extra or an empty one falls
        // back to the resource text.
        if (TextUtils.isEmpty(exitTitle)) {
            this.exitTitle = (this.getResources().getString(R.string.exit_title));
        }

        if (TextUtils.isEmpty(exitMessage)) {
            this.exitMessage = (this.getResources().getString(R.string.exit_message));
        }

        // The activity is both the context and the LightboxHost that the controller calls back.
        this.presenter = new LightboxController(this, this, this.extras);
        this.presenter.startPairing();
    }

    /**
     * Has no logic of its own; each WebView callback goes to the controller, which decides how to
     * react.
     */
    class MasterPassWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView webView, final String url) {
            MasterPassActivity.this.presenter.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            MasterPassActivity.this.presenter.onPageStarted(webView, url);
        }

        @Override
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            MasterPassActivity.this.presenter.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
            MasterPassActivity.this.presenter.onSslError(webView, sslErrorHandler, sslError);
        }
    }
}
