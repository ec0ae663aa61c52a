package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The resident's home, after the tile of the given id is tapped. */
    private Activity homeTile(int tile) throws Exception {
        return homeTile("resident@example.com", tile);
    }

    private Activity homeTile(String user, int tile) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        app.settle(1000);
        app.tap(home.findViewById(tile));
        app.settle(2500);
        app.show(home);
        return home;
    }

    @Test
    public void aResidentOpensTheMembershipCardFromTheHome() throws Exception {
        Activity home = homeTile(R.id.ll_member_card);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).containsAll(java.util.Arrays.asList("Aisha Rahman", "6012 3000 0000 0001")));
    }

    @Test
    public void aResidentOpensThePromotionsFromTheHome() throws Exception {
        Activity home = homeTile(R.id.ll_promotion);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("10% off at Kedai Kopi Kenanga"));
    }

    @Test
    public void aResidentSearchesThePromotions() throws Exception {
        Activity home = homeTile(R.id.ll_promotion);
        EditText search = home.findViewById(R.id.edt_search_promo);
        search.setText("dobi");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle(2500);
        List<String> shown = StartFlow.texts(home);
        assertTrue(shown.toString(), shown.contains("Free ironing at Dobi Bersih") && !shown.contains("10% off at Kedai Kopi Kenanga"));
    }

    @Test
    public void aResidentFiltersThePromotionsByCategory() throws Exception {
        Activity home = homeTile(R.id.ll_promotion);
        app.tap(home.findViewById(R.id.ib_filter));
        app.settle(2500);
        assertTrue(top(home).getBackground().getOpacity() == PixelFormat.OPAQUE && top(home).isClickable());
        app.click(home, "Services");
        app.tap(home.findViewById(R.id.btn_apply));
        app.settle(2500);
        List<String> shown = StartFlow.texts(home);
        assertTrue(shown.toString(), shown.contains("Free ironing at Dobi Bersih") && !shown.contains("10% off at Kedai Kopi Kenanga"));
    }

    /** The root view of the screen on top of the home's frame. */
    private static View top(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** Opens the first promotion of the list and confirms its redemption. */
    private void redeemFirst(Activity home) throws Exception {
        ListView rows = home.findViewById(R.id.lv_promotion);
        app.tap(rows.getChildAt(0));
        app.settle(2500);
        // the details are added over the list; they hide it and take the touches meant for it
        View details = top(home);
        assertEquals(PixelFormat.OPAQUE, details.getBackground().getOpacity());
        assertTrue(details.isClickable());
        app.tap(home.findViewById(R.id.btn_redeem));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
    }

    @Test
    public void aResidentRedeemsAPromotionAndSeesTheReceipt() throws Exception {
        redeemFirst(homeTile(R.id.ll_promotion));
        String receipt = app.dialogText("KOPI10");
        assertTrue(receipt, receipt.contains("KOPI10") && receipt.contains("Aisha Rahman"));
        assertEquals(1, app.server.store().where("redemption", "promoId", "1").size());
    }

    @Test
    public void aRedemptionWithoutAMembershipCardIsRefused() throws Exception {
        Activity home = homeTile("owner@example.com", R.id.ll_promotion);
        redeemFirst(home);
        String pending = home.getString(R.string.txt_membership_pending);
        assertTrue(String.valueOf(app.dialogText(pending)), String.valueOf(app.dialogText(pending)).contains(pending));
        assertEquals(0, app.server.store().table("redemption").size());
    }

    @Test
    public void theLastRedemptionsDateIsTappedWhileTheMembershipCannotBeLoaded() throws Exception {
        app.server.store().insert("redemption", "redeemId", new org.json.JSONObject().put("promoId", "1").put("userId", "2")
                .put("redeemCodeId", "1").put("redeemCode", "KOPI10").put("redeemTime", "2026-12-14 10:00:00"));
        Activity home = homeTile("owner@example.com", R.id.ll_promotion);
        app.tap(((ListView) home.findViewById(R.id.lv_promotion)).getChildAt(0));
        app.settle(2500);
        app.tap(home.findViewById(R.id.tv_last_redeem_date));
        app.tap(home.findViewById(R.id.iv_more));
        assertTrue(StartFlow.texts(home).contains("10% off at Kedai Kopi Kenanga"));
    }
}
