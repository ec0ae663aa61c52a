/*
 * Declares the payment steps the presenter delegates: reacting to URL changes and results, setting
 * pending flags, and starting status queries.
 */
package app.payment;

import android.os.Bundle;

public interface PaymentInteractor {
    void clearPending();
    void onResumed(PaymentCallback callback);
    void onUrlChanged(PaymentCallback callback, String url, String resultUrl);
    void onResult(String json, String html, PaymentCallback callback);
    void markPending();
    void startPayment(Bundle bundle, PaymentCallback callback);
}
