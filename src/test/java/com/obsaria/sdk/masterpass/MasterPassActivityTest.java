package com.obsaria.sdk.masterpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterPassActivityTest {

    @Test
    public void pairingFillsTheLightboxPageAndReturnsTheCallbackParameters() {
        String callbackUrl = "http://localhost/masterpass/callback";
        Intent intent = new Intent()
                .putExtra("ReqToken", "req-1")
                .putExtra("PairingToken", "pair-1")
                .putExtra("MasterPassCheckoutId", "checkout-1")
                .putExtra("MasterPassLightBoxCallBackURL", callbackUrl)
                .putExtra("MasterPassLightBoxJSURL", "http://localhost/masterpass/lightbox.js");
        MasterPassActivity activity = Robolectric.buildActivity(MasterPassActivity.class, intent).setup().get();
        WebView webView = activity.getWebView();

        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("\"requestToken\": \"req-1\""));
        assertTrue(page.contains("\"requestBasicCheckout\": false"));
        assertTrue(page.contains("src=\"http://localhost/masterpass/lightbox.js\""));

        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                callbackUrl + "?mpstatus=success&oauth_verifier=v-1", null);

        assertTrue(activity.isFinishing());
        assertEquals(555, shadowOf(activity).getResultCode());
        assertEquals("v-1", shadowOf(activity).getResultIntent().getStringExtra("oauth_verifier"));
    }
}
