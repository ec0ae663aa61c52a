package eghl.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
