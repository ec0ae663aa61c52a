/*
 * A one-shot delay for status polling: when it ends, it increments the owner's retryCount and
 * sends the same status query again. Ticks do nothing.
 */
package app.payment;

import android.os.CountDownTimer;

class StatusPollTimer extends CountDownTimer {
    final PaymentStatusCallback statusCallback;

    StatusPollTimer(PaymentStatusCallback statusCallback, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.statusCallback = statusCallback;
    }

    @Override
    public void onFinish() {
        PaymentStatusCallback outer = this.statusCallback;
        PaymentInteractorImpl interactor = outer.owner;
        // The count rises before the query, so the next status-2 answer checks the updated total.
        interactor.retryCount++;
        interactor.startPayment(outer.extras, outer.callback);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
