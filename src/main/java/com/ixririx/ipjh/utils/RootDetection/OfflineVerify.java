package com.ixririx.ipjh.utils.RootDetection;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Reads a SafetyNet attestation (a JSON web signature) on the device: the device passes when its
 * payload reports both ctsProfileMatch and basicIntegrity.
 */
public class OfflineVerify {
    private JSONObject payload;

    /** The payload of the JWS "header.payload.signature", or null when it cannot be read. */
    public JSONObject parseJws(String jws) {
        payload = null;
        try {
            String[] parts = jws.split("\\.");
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            payload = new JSONObject(new String(json, "UTF-8"));
        } catch (Exception e) {
            payload = null;
        }
        return payload;
    }

    /** 0 when the attestation cannot be read, 1 when the device passes, 2 when it fails. */
    public int getVerifyStatus(String jws) {
        JSONObject data = parseJws(jws);
        if (data == null) return 0;
        return data.optBoolean("ctsProfileMatch") && data.optBoolean("basicIntegrity") ? 1 : 2;
    }
}
