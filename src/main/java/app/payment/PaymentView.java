package app.payment;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * The payment screen as PaymentPresenter drives it.
 */
public interface PaymentView {
    void loadUrl(String url);

    void showSslDialog(SslErrorHandler handler);

    void showErrorToast();

    void onCancelRequested(WebView view);

    void showPaymentPage();

    void showWarningToast();

    void showInterrupted();

    void showExpiredToast();

    void onHidden();

    void confirmExit();

    void showFailureToast();

    void prepareForm(WebView view);

    void finishWithResult(int resultCode, Intent data, boolean sdkPage);
}
