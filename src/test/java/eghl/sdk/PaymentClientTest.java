package eghl.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import callback.PaymentCallback;
import constants.QueryKeys;
import model.QueryResult;
import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void aMissingGatewayAndPasswordAreReported() {
        // The app's manifest has meta-data, but neither of the SDK's keys.
        assertNull(PaymentClient.getInstance().resolvePaymentGateway(RuntimeEnvironment.getApplication(), new Bundle()));
        assertNull(PaymentClient.getInstance().resolvePassword(RuntimeEnvironment.getApplication(), new Bundle()));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("EGHL");
        assertTrue(logged.get(0).msg.startsWith("Payment Gateway not found") && logged.get(0).type == Log.ERROR);
        assertTrue(logged.get(1).msg.startsWith("Password not found") && logged.get(1).type == Log.ERROR);
    }

    @Test
    public void theStatusQueryParsesTheGatewaysAnswer() throws Exception {
        Bundle query = new QueryKeys.Builder().serviceId("SIT").paymentId("INV2001").amount("25.00")
                .currencyCode("MYR").paymentMethod("ANY").paymentGateway(gateway.url()).password("sit12345").build();
        final QueryResult[] answer = new QueryResult[1];

        PaymentClient.getInstance().queryTransaction(RuntimeEnvironment.getApplication(), query, new PaymentCallback() {
            @Override
            public void onSuccess(QueryResult result) {
                answer[0] = result;
            }

            @Override
            public void onError(Exception error) {
                fail(error.toString());
            }
        });
        for (int i = 0; i < 400 && answer[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }

        assertEquals("1", answer[0].getTxnStatus());
        assertEquals("0", answer[0].getTxnExists());
        assertEquals("No such transaction", answer[0].getQueryDesc());
        assertEquals("Transaction not paid", answer[0].getTxnMessage());
        assertEquals("INV2001", new JSONObject(answer[0].getRawResponse()).getString("PaymentID"));
    }
}
