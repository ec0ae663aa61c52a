package com.ixririx.ipjh.fragment.Residence;

import static com.ixririx.ipjh.activity.StartFlow.seeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.fragment.Screens;
import com.obsaria.sdk.payment.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EBillingTest {

    private Screens screens;
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        gateway = new GatewayStub();
        screens.app.server.store().find("paymentSetting", "companyId", "101").put("ghlgateway", gateway.url());
    }

    @After
    public void tearDown() {
        gateway.stop();
        screens.stop();
    }

    private <F extends Fragment> F shown(Class<F> type) {
        return type.cast(screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /** The More tab's e-billing, as the resident opens it. */
    private TabPaymentFragment eBilling() throws Exception {
        screens.more(R.string.txt_e_billing);
        return shown(TabPaymentFragment.class);
    }

    private static <F extends Fragment> F child(Fragment parent, Class<F> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void aResidentSeesPendingInvoicesAndPastPaymentsWithTheirDetails() throws Exception {
        TabPaymentFragment tab = eBilling();
        List<String> pending = Screens.texts(child(tab, PaymentPendingFragment.class).getView());
        assertTrue(pending.toString(), pending.contains("INV-2026-0012") && pending.contains(seeded("2026-12-01", "MMM").toUpperCase()));
        PaymentHistoryFragment history = child(tab, PaymentHistoryFragment.class);
        List<String> past = Screens.texts(history.getView());
        assertTrue(past.toString(), past.contains(seeded("2026-11-05", "MMM").toUpperCase()) && !past.contains(screens.home.getString(R.string.txt_no_payment_history_yet)));
        ListView rows = history.getView().findViewById(R.id.lv_payment);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(1500);
        List<String> details = Screens.texts(screens.home.getSupportFragmentManager().getFragments()
                .get(screens.home.getSupportFragmentManager().getFragments().size() - 1).getView());
        assertTrue(details.toString(), details.contains("INV-2026-0009"));
    }

    @Test
    public void aResidentOpensAPendingInvoice() throws Exception {
        TabPaymentFragment tab = eBilling();
        ListView rows = child(tab, PaymentPendingFragment.class).getView().findViewById(R.id.lv_payment);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        List<String> shown = Screens.texts(shown(InvoiceDetailsFragment.class).getView());
        assertTrue(shown.toString(), shown.contains("INV-2026-0012"));
    }

    /** Paying an invoice records the payment, runs the payment SDK against the gateway, and shows its unpaid answer. */
    @Test
    public void payingAnInvoiceGoesThroughTheGatewayWhichAnswersUnpaid() throws Exception {
        TabPaymentFragment tab = eBilling();
        screens.app.tap(tab.getView().findViewById(R.id.toolbar_icon));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_invoice_payment));
        screens.app.settle(2500);
        PaymentInvoiceListingFragment invoices = shown(PaymentInvoiceListingFragment.class);
        screens.app.tap(invoices.getView().findViewById(R.id.cb_confirm));
        screens.app.tap(invoices.getView().findViewById(R.id.btn_pay_now));
        screens.app.settle(2500);
        JSONObject payment = screens.app.server.store().find("payment", "id", "2");
        assertEquals("250.00", payment.optString("totalAmount"));
        ShadowActivity.IntentForResult started = shadowOf(screens.home).getNextStartedActivityForResult();
        assertEquals(321, started.requestCode);
        assertEquals(payment.optString("paymentid"), started.intent.getStringExtra("PaymentID"));
        PaymentActivity sdk = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        android.webkit.WebView web = sdk.getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, started.intent.getStringExtra("MerchantReturnURL"), null);
        ((PaymentActivity.JsBridge) shadowOf(web).getJavascriptInterface("HtmlViewer")).getResult("", "");
        for (int i = 0; i < 200 && !sdk.isFinishing(); i++) screens.app.settle(25);
        shadowOf(screens.home).receiveResult(started.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        String dialog = screens.app.dialogText(screens.home.getString(R.string.txt_transaction_fail));
        assertTrue(dialog, dialog.contains(screens.home.getString(R.string.txt_transaction_fail)));
    }

    @Test
    public void anotherAmountIsPaidThroughTheSdkAndAnEmptyAmountIsRefused() throws Exception {
        screens.app.tap(eBilling().getView().findViewById(R.id.toolbar_icon));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_other_payment));
        screens.app.settle(2500);
        OtherPaymentFragment form = shown(OtherPaymentFragment.class);
        ((EditText) form.getView().findViewById(R.id.edt_description)).setText("Renovation deposit");
        ((EditText) form.getView().findViewById(R.id.edt_email)).setText("resident@example.com");
        screens.app.tap(form.getView().findViewById(R.id.btn_continue));
        screens.app.settle(500);
        assertEquals(screens.home.getString(R.string.txt_empty_payment_amount),
                String.valueOf(((EditText) form.getView().findViewById(R.id.edt_amount)).getError()));
        assertEquals(1, screens.app.server.store().table("payment").size());
        ((EditText) form.getView().findViewById(R.id.edt_amount)).setText("80.00");
        screens.app.tap(form.getView().findViewById(R.id.btn_continue));
        screens.app.settle(2500);
        assertEquals("Renovation deposit", screens.app.server.store().find("payment", "id", "2").optString("description"));
        assertEquals(321, shadowOf(screens.home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void anUnsubscribedEstateShowsTheNoSubscriptionPage() throws Exception {
        screens.app.server.store().find("paymentSetting", "companyId", "101").put("subscribed", "N");
        TabPaymentFragment tab = eBilling();
        screens.app.tap(tab.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1500);
        List<String> shown = Screens.texts(shown(PaymentNoSubscribeFragment.class).getView());
        assertTrue(shown.toString(), shown.contains(screens.home.getString(R.string.txt_payment_gateway_not_subscribed6)));
    }

    @Test
    public void aResidentOpensTheirAccountStatement() throws Exception {
        screens.more(R.string.txt_account_statement);
        AccountStatementListingFragment list = shown(AccountStatementListingFragment.class);
        List<String> shown = Screens.texts(list.getView());
        assertTrue(shown.toString(), shown.contains(seeded("2026-11-30", "MMM").toUpperCase()) && shown.contains("Statement November 2026"));
        ListView rows = list.getView().findViewById(R.id.lv_account_statement);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EAccountStatementFragment statement = shown(EAccountStatementFragment.class);
        android.webkit.WebView web = statement.getView().findViewById(R.id.wv_account_statement);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("statement-2026-11.html"));
    }

    /** The statement a row opens is served: the month's invoice and payment. */
    @Test
    public void theStatementARowOpensIsServed() throws Exception {
        screens.more(R.string.txt_account_statement);
        ListView rows = shown(AccountStatementListingFragment.class).getView().findViewById(R.id.lv_account_statement);
        screens.tap(rows.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.webkit.WebView web = shown(EAccountStatementFragment.class).getView().findViewById(R.id.wv_account_statement);
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("INV-2026-0009"));
    }

    /** A statement served by a query link, with no dot after its last '/', is still downloaded once its page loads. */
    @Test
    public void aStatementWithADotlessLinkIsDownloadedWhenItsPageLoads() throws Exception {
        screens.app.server.store().find("statement", "statementId", "1").put("html", "uploads/statement?month=2026-11");
        screens.more(R.string.txt_account_statement);
        ListView rows = shown(AccountStatementListingFragment.class).getView().findViewById(R.id.lv_account_statement);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(500);
        shadowOf((android.webkit.WebView) shown(EAccountStatementFragment.class).getView().findViewById(R.id.wv_account_statement))
                .performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screens.home.getString(R.string.txt_document_downloading), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A statement whose page loads but one of whose images is not found is still shown. */
    @Test
    public void aStatementWithAMissingImageIsStillShown() throws Exception {
        screens.more(R.string.txt_account_statement);
        ListView rows = shown(AccountStatementListingFragment.class).getView().findViewById(R.id.lv_account_statement);
        screens.app.tap(rows.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View statement = shown(EAccountStatementFragment.class).getView();
        android.webkit.WebView web = statement.findViewById(R.id.wv_account_statement);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // the page's engine reports the image's 404, as the WebView does for each resource of a page
        android.net.Uri image = android.net.Uri.parse(shadowOf(web).getLastLoadedUrl()).buildUpon().path("/uploads/logo.png").build();
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return image; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        }, new android.webkit.WebResourceResponse("text/html", "utf-8", 404, "Not Found", new java.util.HashMap<>(), null));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, statement.findViewById(R.id.rl_no_document).getVisibility());
    }

    /** Back from a statement before its page loads: the page finishing afterwards queues no download and the list stays. */
    @Test
    public void leavingAStatementBeforeItsPageLoadsQueuesNoDownload() throws Exception {
        screens.more(R.string.txt_account_statement);
        ListView rows = shown(AccountStatementListingFragment.class).getView().findViewById(R.id.lv_account_statement);
        screens.app.tap(rows.getChildAt(0));
        View statement = shown(EAccountStatementFragment.class).getView();
        shadowOf((android.webkit.WebView) statement.findViewById(R.id.wv_account_statement)).performSuccessfulPageLoadClientCallbacks();
        screens.app.tap(statement.findViewById(R.id.img_navigate_back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(shown(AccountStatementListingFragment.class).isVisible());
    }

    /** The toolbar's back on e-billing, opened from More, brings the More menu back. */
    @Test
    public void theToolbarsBackLeavesEBillingForTheMoreMenu() throws Exception {
        TabPaymentFragment tab = eBilling();
        screens.app.tap(tab.getView().findViewById(R.id.toolbar_back_btn));
        screens.app.settle(500);
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof MoreUserMenuFragment);
    }

    /** A document attached to a pending invoice asks for storage access when tapped. */
    @Test
    public void aPendingInvoicesDocumentAsksForStorageAccessWhenTapped() throws Exception {
        screens.app.server.store().find("invoice", "invoiceNo", "INV-2026-0012").put("file1", "http://localhost/files/INV-2026-0012.pdf");
        ListView rows = child(eBilling(), PaymentPendingFragment.class).getView().findViewById(R.id.lv_payment);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        RecyclerView attachments = shown(InvoiceDetailsFragment.class).getView().findViewById(R.id.rv_attachment);
        screens.app.tap(attachments.getChildAt(0).findViewById(R.id.ll_attachment));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screens.home).getLastRequestedPermission().requestedPermissions[0]);
    }
}
