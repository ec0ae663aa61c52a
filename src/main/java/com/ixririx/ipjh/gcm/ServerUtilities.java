package com.ixririx.ipjh.gcm;

import android.content.Context;

import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

/**
 * Registers this device's push token with the server for the logged-in user (action
 * registerDevice), on a background thread.
 */
public final class ServerUtilities {

    private ServerUtilities() {
    }

    /** platform "android", owner "EPIC_"+userId, active "Y", model Build.MODEL. */
    public static void registerDevice(Context context, String token, String platform, String owner,
                                      String active, String model, String pushToken, String deviceId) {
        RequestParams params = new RequestParams();
        params.put("sAction", "registerDevice");
        params.put("sRequestType", "POST");
        params.put("sToken", token);
        params.put("sPlatform", platform);
        params.put("sOwner", owner);
        params.put("sActive", active);
        params.put("sModel", model);
        params.put("sRegId", pushToken);
        params.put("sDeviceId", deviceId);
        new Thread(() -> new WebService().invokeProjectService(params)).start();
    }
}
