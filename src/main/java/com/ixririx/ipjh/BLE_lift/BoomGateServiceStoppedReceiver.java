package com.ixririx.ipjh.BLE_lift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;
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
            // The restart is scheduled with the system alarm service, so it fires after
            // 300000 ms even if this process has been killed in the meantime.
            // restart the boom gate service once the delay ends
            Intent svc = new Intent(context, BLEBoomGateService.class);
            PendingIntent pending = PendingIntent.getService(context, 0, svc,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 300000, pending);
        }
    }
}
