package params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.obsaria.sdk.payment.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eghl.sdk.PaymentClient;
import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentParamsTest {
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** An invoice payment request, built as the invoice listing builds it, opens the gateway page with its details. */
    @Test
    public void anInvoicePaymentRequestOpensTheGatewayPage() {
        Bundle request = new PaymentParams.Builder()
                .setServiceId("SKR").setPassword("skr2026").setAmount("275.00")
                .setPaymentDescription("Maintenance fee December 2026").setCustomerName("Aisha Rahman")
                .setCustomerPhone("60123000001").setCustomerEmail("resident@example.com").setCustomerIp("127.0.0.1")
                .setMerchantName("Seri Kenanga Residences").setPaymentId("PJH2").setOrderNumber("PJH2")
                .setCurrencyCode("MYR").setLanguageCode("EN").setDefaultAmount("500").setTransactionType("SALE")
                .setPaymentMethod("ANY").setGatewayUrl(gateway.url()).setMerchantReturnUrl(gateway.url().replace("/payment", "/return"))
                .setCallbackUrl(gateway.url().replace("/payment", "/return"))
                .build();
        Activity caller = Robolectric.setupActivity(Activity.class);
        PaymentClient.getInstance().startPayment(request, caller);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, next.intent).setup().get();

        Uri page = Uri.parse(shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals("PJH2", page.getQueryParameter("PaymentID"));
        assertEquals("Maintenance fee December 2026", page.getQueryParameter("PaymentDesc"));
        assertEquals("500", page.getQueryParameter("PageTimeout"));
        assertEquals(64, page.getQueryParameter("HashValue").length());
        assertFalse(activity.isFinishing());
    }
}
