/*
 * Receives the answer to a status query started by PaymentInteractorImpl.startPayment and turns it
 * into the final result. The one exception is status 2, which is polled again through
 * StatusPollTimer. It reads and resets the owner's retryCount and pending fields directly.
 */
package app.payment;

import android.content.Intent;
import android.os.Bundle;

import eghl.sdk.PaymentUtils;

import model.QueryResult;

class PaymentStatusCallback implements callback.PaymentCallback {
    final PaymentInteractorImpl owner;
    final Bundle extras;
    final PaymentCallback callback;

    PaymentStatusCallback(PaymentInteractorImpl owner, Bundle extras, PaymentCallback callback) {
        this.owner = owner;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    public void onError(Exception exception) {
        // Any query failure ends with -2, whatever the cause.
        Intent result = PaymentUtils.createResultIntent(-2, "Getting status from the server failed.", "");
        this.callback.finishWithResult(-2, result, this.owner.triggerReturnUrl);
    }

    @Override
    public void onSuccess(QueryResult queryResult) {
        // A non-numeric status string makes parseInt throw here.
        int txnStatus = Integer.parseInt(queryResult.getTxnStatus());
        // Status 2 is queried again after a delay, at most 12 times.
        if (txnStatus == 2) {
            if (this.owner.retryCount < 12) {
                // Each retry waits 5000 ms before StatusPollTimer increments retryCount and
                // queries again. After 12 retries, about 60 seconds, status 2 is delivered as
                // final.
                new StatusPollTimer(this, 5000L, 100L).start();
                return;
            } else {
                // The counters are reset only when polling gives up. A status other than 2 leaves
                // retryCount as it was.
                this.owner.retryCount = 0;
                this.owner.pending = false;
            }
        }
        Intent result = PaymentUtils.createResultIntent(
            txnStatus,
            queryResult.getTxnMessage(),
            queryResult.getRawResponse()
        );
        this.callback.finishWithResult(txnStatus, result, this.owner.triggerReturnUrl);
    }
}
