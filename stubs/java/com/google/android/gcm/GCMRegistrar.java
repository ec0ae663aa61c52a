// Stand-in for com.google.android.gcm.GCMRegistrar (Google Cloud Messaging client library, not
// served by the registry, and its push service can't be had here): a device that never gets a
// registration id, so getRegistrationId always answers "" (not registered).
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }

    public static void register(Context context, String... senderIds) {
    }

    public static void onDestroy(Context context) {
    }
}
