package com.ixririx.ipjh.BLE_lift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

/**
 * Restarts BLEBoomGateService five minutes after it announces that it stopped.
 */
public class BoomGateServiceStoppedReceiver extends BroadcastReceiver {

    public BoomGateServiceStoppedReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("BoomGateServiceStoppedReceiver", "Received notification about boom gate service stopped");

        String action = intent.getAction();

        // A null action throws here.
        if (action.equals("com.ixririx.ipjh.boomgate.service_stop")) {
            // A timer started from onReceive is not tied to the receiver's lifetime, so the
            // restart happens only if the process is still alive after 300000 ms.
            new CountDownTimer(300000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.d("BoomGateServiceStoppedReceiver", "tick: " + millisUntilFinished);
                }

                public void onFinish() {
                    // restart the boom gate service once the countdown ends
                    Intent svc = new Intent(context, BLEBoomGateService.class);
                    context.startService(svc);
                }
            }.start();
        }
    }
}
