/*
 * Runs as a started service that only logs until the app's task is removed, then posts an
 * app-killed notification through NotificationUtils and stops itself.
 */
package com.ixririx.ipjh.appKilled;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixririx.ipjh.fcm.NotificationUtils;

public class AppKilledService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AppKilledService", "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AppKilledService", "Service Started");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("AppKilledService", "Task Removed");
        NotificationUtils.showAppKilledNotification(getApplicationContext());
        // Stopping here ends the service once the notification is posted.
        stopSelf();
    }
}
