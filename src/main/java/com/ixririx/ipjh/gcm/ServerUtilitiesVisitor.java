package com.ixririx.ipjh.gcm;

import android.content.Context;

import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

/**
 * Registers a pre-registered visitor's device for push messages about the visit (action
 * registerVisitorDevice), on a background thread.
 */
public final class ServerUtilitiesVisitor {

    private ServerUtilitiesVisitor() {
    }

    public static void register(Context context, String visitorId, String companyId, String platform,
                                String owner, String active, String model, String pushToken, String deviceId) {
        RequestParams params = new RequestParams();
        params.put("sAction", "registerVisitorDevice");
        params.put("sRequestType", "POST");
        params.put("iVisitorId", visitorId);
        params.put("iCompanyId", companyId);
        params.put("sPlatform", platform);
        params.put("sOwner", owner);
        params.put("sActive", active);
        params.put("sModel", model);
        params.put("sRegId", pushToken);
        params.put("sDeviceId", deviceId);
        new Thread(() -> new WebService().invokeProjectService(params)).start();
    }
}
