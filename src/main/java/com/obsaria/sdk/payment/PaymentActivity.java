package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import eghl.sdk.AppLogger;
import eghl.sdk.PaymentBaseActivity;
import eghl.sdk.PaymentUtils;

import app.payment.PaymentPresenter;
import app.payment.PaymentView;

import com.ixririx.ipjh.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

/**
 * The {@link Activity} that carries out the main payment flow
 * This is where the user will be redirected to the payment landing page and enter their credentials
 */
public class PaymentActivity extends PaymentBaseActivity implements PaymentView {
    private Bundle extras;

    //when false, requests to the merchant return URL are intercepted
    private boolean triggerReturnUrl;

    private boolean interrupted = false;

    private String merchantReturnUrl = "";

    private String currentUrl = "";

    private String cancelUrl = "";

    PaymentPresenter presenter;

    //Javascript is injected into WebView to get the html form content.
    String formContentScript =  "function getFormContent(formName) {" +
            "var form = document.getElementsByName(formName)[0];" +
            "if (typeof form != \"undefined\") {" +
                "return form.innerHTML;" +
            "}" +
            "return '';" +
            "}";

    String formJsonScript =  "function convertFormToJson(formName) {" +
            "if (typeof document.forms[formName] != \"undefined\") {" +
                "var inputs = document.forms[formName].getElementsByTagName('input');" +
                "var resultObj = {};" +
                "for (var i = inputs.length - 1; i >= 0; i--) {" +
                    "resultObj[inputs[i].name] = inputs[i].value;}" +
                "return JSON.stringify(resultObj);}" +
                " return ''}";

    /**
     * JavaScript is injected to WebView to override the global window.close() method
     */
    String closePopupScript =
            "window.close = function (close) {" +
            "return function (url, name, features){" +
            "return window.location = \"eghl:close_pop\";" +
                    "};" +
                    "}(window.open);";

    String exitTitle = "";

    String exitMessage = "";


    private class SdkWebViewClient extends WebViewClient {

        private WebResourceResponse createResponse(InputStream stream) {
            return new WebResourceResponse("text/html", "UTF-8", stream);
        }

        private WebResourceResponse loadSdkPage() {
            try {
                return createResponse(getAssets().open("sdk.html"));
            } catch (IOException e) {
                return null;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!triggerReturnUrl &&
                    PaymentUtils.stripQuery(request.getUrl().toString())
                            .contains(PaymentUtils.stripQuery(merchantReturnUrl))) {
                return loadSdkPage();
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (!triggerReturnUrl &&
                    PaymentUtils.stripQuery(url).contains(PaymentUtils.stripQuery(merchantReturnUrl))) {
                return createResponse(new StringBufferInputStream("In progress..."));
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * Notify the host application that a page has finished loading. This method
         * is called only for main frame. When <tt>onPageFinished</tt> is called, the
         * rendering picture may not be updated yet.
         *
         * @param view The webview initiating the callback.
         * @param url  The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            AppLogger.info("PaymentActivity", "onPageFinished: " + url);

            AppLogger.info("PaymentActivity", "onPageFinished: interrupt:" + interrupted);

            if (interrupted) return;

            currentUrl = url;
            presenter.onPageFinished(view, url);
        }

        /**
         * Notify the host application that a page has started loading. This method
         * is called once for each main frame load so a page with iframes or
         * framesets will call onPageStarted one time for the main frame. This also
         * means that onPageStarted will not be called when the contents of an
         * embedded frame changes, i.e. clicking a link whose target is an iframe.
         *
         * @param view    The webview initiating the callback.
         * @param url     The url to be loaded.
         * @param favicon The favicon for this page if it already exists in the
         *                database.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            presenter.onPageStarted(view, url);
        }


        /**
         * Report an error to the host application. URL could be null, especially
         * when other errorCode occur. These errors should be ignored by the
         * application.
         *
         * @param errorCode   Error code (see codes above)
         * @param description Description of error
         * @param failingUrl  The url that failed to load
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AppLogger.error("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            presenter.onReceivedError(view, errorCode,description,failingUrl);
        }

        /**
         * Notify the host application that there have been an SSL error.
         *
         * @param view    The WebView that is initiating the callback.
         * @param handler A SslErrorHandler object that will handle the user's
         *                response.
         * @param error   The SSL error object.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AppLogger.error("PaymentActivity", "onReceivedSSLError: " + error.toString());
            presenter.onSslError(view,handler,error);
        }
    }



    public class JsBridge {
        @JavascriptInterface
        public void getResult(String formJson, String content) {
            AppLogger.info("PaymentActivity", "content read: " + formJson + " content " + content);

            presenter.onResult(formJson,content);
        }

        @JavascriptInterface
        public void getCancelURL(String url) {
            AppLogger.info("PaymentActivity", "cancelURL read: " + url);
            cancelUrl = url;
        }
    }

    private void configureWebView() {
        getWebView().setWebViewClient(new SdkWebViewClient());
        getWebView().addJavascriptInterface(new JsBridge(), "HtmlViewer");

        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
    }

    private void runFormScript(WebView view) {
        String run = formJsonScript + ";" + formContentScript + ";window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))";
        view.loadUrl("javascript: " + run);
        view.clearCache(true);
    }

    /**
     * Asks the page for the href of its cancel link
     * @param view
     */
    private void requestCancelUrl(WebView view) {
        String cancelJavascript = "javascript:window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href);";
        view.loadUrl(cancelJavascript);
    }

    private void runFormScriptSafely(final WebView view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLogger.error("PaymentActivity", "Run js w/d thread");
            runFormScript(view);
        } else {
            AppLogger.error("PaymentActivity", "Run js In thread");
            view.post(new Runnable() {
                @Override
                public void run() {
                    runFormScript(getWebView());
                }
            });
        }
    }

    @Override
    public void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    @Override
    public void showSslDialog(final SslErrorHandler handler) {

        // Display an AlertDialog to check the certificate
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(R.string.ssl_error_title);
        builder.setMessage(R.string.ssl_error_message);
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();

                    }
                });
        final AlertDialog sslDialog = builder.create();

        // Display the dialog
        sslDialog.show();

    }

    @Override
    public void showErrorToast() {
        Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelRequested(WebView view) {
        requestCancelUrl(view);
    }

    @Override
    public void showPaymentPage() {
        showWebView();
    }

    @Override
    public void showWarningToast() {
        Toast.makeText(this, R.string.toastWarning, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showInterrupted() {
        interrupted = true;
        showMessage();
        getTitleView().setText(R.string.pendingStatus);
    }

    @Override
    public void showExpiredToast() {
        Toast.makeText(this,"Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(exitTitle); //dialog title
        builder.setMessage(exitMessage); //dialog message
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.handleUrl(currentUrl,cancelUrl);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogger.info("PaymentActivity", "onCancel back confirmation : ");
            }
        });

        AlertDialog exitConfirmation = builder.create();

        exitConfirmation.show();
    }

    @Override
    public void showFailureToast() {
        Toast.makeText(this, R.string.paymentFailed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void prepareForm(WebView view) {
        runFormScriptSafely(view);
    }

    private boolean cardPageShown = false;

    private void openCardEntry(Bundle extras, Activity activity) {
        Intent cardEntryIntent = new Intent(activity,CardEntryActivity.class);
        cardEntryIntent.putExtras(extras);
        activity.startActivityForResult(cardEntryIntent, 322);
    }


    public void startPayment(Bundle extras) {
        cardPageShown = false;

        presenter = new PaymentPresenter(this,this,extras);

        configureWebView();

        exitTitle = extras.getString("ExitTitle");
        exitMessage = extras.getString("ExitMessage");

        triggerReturnUrl = extras.getBoolean("TriggerReturnURL");
        merchantReturnUrl = PaymentUtils.replaceSemicolons(extras.getString("MerchantReturnURL"));

        if (TextUtils.isEmpty(exitTitle))
            exitTitle = getResources().getString(R.string.exit_title);
        if(TextUtils.isEmpty(exitMessage))
            exitMessage = getResources().getString(R.string.exit_message);

        presenter.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("PaymentActivity", "Payment Activity-onActivityResult: "+requestCode);

        if (resultCode != -999) {
            startPayment(data.getExtras());
        } else {
            setResult(resultCode,data);
            this.finish();
        }

    }

    @Override
    public void onBackPressed() {
        presenter.hideLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        extras = getIntent().getExtras();
        boolean isCardPageEnabled = extras.getBoolean("cardPageEnabled");
        String paymentMethod = extras.getString("PymtMethod");

        if (isCardPageEnabled && paymentMethod.equalsIgnoreCase("cc")) {
            openCardEntry(extras, this);
            cardPageShown = true;
        } else {
            startPayment(extras);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!cardPageShown) {
            presenter.clearPayment();
        } else {
            getWebView().clearCache(true);
        }
    }

    @Override
    public void finishWithResult(int resultCode, Intent data, boolean sdkPage) {
        AppLogger.info("PaymentActivity", "finish: " + sdkPage);
        if (!sdkPage) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getWebView().stopLoading();
            } else {
                getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        getWebView().stopLoading();
                    }
                });
            }
        }
        setResult(resultCode,data);
        PaymentActivity.this.finish();
    }



}
