package com.ixririx.ipjh.utils.RootDetection;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OfflineVerifyTest {

    private static String jws(String payload) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    /** A token made without attest.android.com's certificate and signature is not read, whatever its flags say. */
    @Test
    public void aSelfMadeTokenIsNotVerified() {
        OfflineVerify verify = new OfflineVerify();
        assertEquals(0, verify.getVerifyStatus(jws("{\"ctsProfileMatch\":true,\"basicIntegrity\":true}")));
        assertEquals(0, verify.getVerifyStatus(jws("{\"ctsProfileMatch\":false,\"basicIntegrity\":true}")));
        assertEquals(0, verify.getVerifyStatus(jws("{\"basicIntegrity\":true}")));
        assertEquals(0, verify.getVerifyStatus("not a signature"));
    }
}
