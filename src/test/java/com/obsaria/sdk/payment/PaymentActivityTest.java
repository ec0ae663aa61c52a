package com.obsaria.sdk.payment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixririx.ipjh.R;
import com.obsaria.sdk.popup.PopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import eghl.sdk.PaymentClient;
import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    static Bundle payment(String paymentId, String gatewayUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("ServiceID", "SIT");
        bundle.putString("Password", "sit12345");
        bundle.putString("PaymentID", paymentId);
        bundle.putString("OrderNumber", paymentId);
        bundle.putString("Amount", "25.00");
        bundle.putString("CurrencyCode", "MYR");
        bundle.putString("TransactionType", "SALE");
        bundle.putString("PymtMethod", "ANY");
        bundle.putString("PaymentGateway", gatewayUrl);
        bundle.putString("MerchantReturnURL", gatewayUrl.replace("/payment", "/return"));
        bundle.putString("HashValue", "");
        bundle.putString("TokenType", "");
        bundle.putString("Token", "");
        bundle.putInt("PaymentTimeOut", -1);
        return bundle;
    }

    /** Starts the payment from a caller screen, as the app does, and opens the screen it asks for. */
    private static PaymentActivity start(Bundle bundle) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        PaymentClient.getInstance().startPayment(bundle, caller);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(321, next.requestCode);
        return Robolectric.buildActivity(PaymentActivity.class, next.intent).setup().get();
    }

    /** The WebView reaches the merchant return URL without a status, and the page's form script finds no result form. */
    private static void reachReturnPage(PaymentActivity activity, Bundle bundle) {
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, bundle.getString("MerchantReturnURL"), null);
        ((PaymentActivity.JsBridge) shadowOf(webView).getJavascriptInterface("HtmlViewer")).getResult("", "");
    }

    /** Volley delivers the status query's answer on the main looper. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void startPaymentOpensTheGatewayPageAndReturnsUnpaid() throws Exception {
        Bundle bundle = payment("INV1001", gateway.url());
        PaymentActivity activity = start(bundle);

        Uri page = Uri.parse(shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertTrue(page.toString().startsWith(gateway.url() + "?"));
        assertEquals("INV1001", page.getQueryParameter("PaymentID"));
        assertNull(page.getQueryParameter("Password"));

        reachReturnPage(activity, bundle);
        awaitFinish(activity);

        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("TxnStatus", -1));
        assertEquals("Transaction not paid", result.getStringExtra("TxnMessage"));
    }

    @Test
    public void aCardPaymentThatTheGatewaySetsPaidComesBackPaid() throws Exception {
        Bundle bundle = payment("INV1002", gateway.url());
        bundle.putString("PymtMethod", "CC");
        bundle.putBoolean("cardPageEnabled", true);
        gateway.setPaid("INV1002");
        PaymentActivity activity = start(bundle);

        ShadowActivity.IntentForResult cardPage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(322, cardPage.requestCode);
        CardEntryActivity card = Robolectric.buildActivity(CardEntryActivity.class, cardPage.intent).setup().get();
        ((EditText) card.findViewById(R.id.card_holder)).setText("Tan Ah Kow");
        ((EditText) card.findViewById(R.id.card_number)).setText("4111111111111111");
        ((Spinner) card.findViewById(R.id.expiry_month)).setSelection(6);
        ((Spinner) card.findViewById(R.id.expiry_year)).setSelection(2);
        ((EditText) card.findViewById(R.id.cvv)).setText("123");
        shadowOf(getMainLooper()).idle();
        card.findViewById(R.id.submit).performClick();
        assertTrue(card.isFinishing());
        shadowOf(activity).receiveResult(cardPage.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        Uri page = Uri.parse(shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals("4111111111111111", page.getQueryParameter("CardNo"));
        reachReturnPage(activity, bundle);
        awaitFinish(activity);

        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("Transaction paid", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void aStatusOnTheReturnUrlEndsThePaymentWithoutAQuery() {
        Bundle bundle = payment("INV1003", gateway.url());
        PaymentActivity activity = start(bundle);
        WebView webView = activity.getWebView();

        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                bundle.getString("MerchantReturnURL") + "?PaymentID=INV1003&TxnStatus=0&TxnMessage=Approved", null);

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("Approved", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void leavingTheGatewayPageCancelsThePayment() {
        PaymentActivity activity = start(payment("INV1004", gateway.url()));
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void anUnreachableGatewayFailsTheStatusQuery() throws Exception {
        Bundle bundle = payment("INV1005", gateway.url());
        gateway.stop();
        PaymentActivity activity = start(bundle);

        reachReturnPage(activity, bundle);
        awaitFinish(activity);

        assertEquals(-2, shadowOf(activity).getResultCode());
    }

    @Test
    public void aGatewayPopupOpensInPopupActivityAndClosesOnItsCloseScheme() {
        PaymentActivity activity = start(payment("INV1006", gateway.url()));
        WebView webView = activity.getWebView();
        Message message = Message.obtain(new Handler(getMainLooper()));
        message.obj = webView.new WebViewTransport();
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        WebView popupWindow = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(popupWindow).getWebViewClient().onPageStarted(popupWindow, gateway.url() + "?bank=1", null);

        Intent popupIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        WebView popupView = popup.findViewById(R.id.webView);
        assertEquals(gateway.url() + "?bank=1", shadowOf(popupView).getLastLoadedUrl());

        shadowOf(popupView).getWebViewClient().onPageStarted(popupView, "eghl:close_pop", null);
        assertTrue(popup.isFinishing());
    }
}
