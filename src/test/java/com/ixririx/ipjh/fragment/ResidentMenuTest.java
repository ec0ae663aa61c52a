package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;


import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant.ActivityListingDetails;
import com.ixririx.ipjh.merchant.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The resident home's entries (More tab, Home tab) whose jobs no other test goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ResidentMenuTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private List<String> more(int item) throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(item);
        return Screens.texts(screens.top().getView());
    }

    @Test
    public void aResidentSeesTheEstatesEvents() throws Exception {
        List<String> shown = more(R.string.txt_event);
        assertTrue(shown.toString(), screens.top() instanceof EventListingFragment && shown.contains("Year-end potluck"));
    }

    /** Where the estate takes no payment online, My payment lets the resident ask the management for it. */
    @Test
    public void aResidentAsksForOnlinePayment() throws Exception {
        screens.app.server.store().find("paymentSetting", "companyId", "101").put("subscribed", "N");
        more(R.string.txt_my_payment);
        screens.tap(screens.top().getView().findViewById(R.id.btn_buzz_management));
        screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(2000);
        assertNotNull(screens.app.server.store().find("paymentBuzz", "profileId", "501"));
    }

    @Test
    public void aFavouriteStoreIsListedAndOpensItsDetails() throws Exception {
        DBAdapter stores = new DBAdapter(RuntimeEnvironment.getApplication());
        stores.createDatabase();
        ContentValues store = new ContentValues();
        store.put("store_id", "1");
        store.put("name", "Kedai Kopi Kenanga");
        store.put("distance", "0.5");
        stores.getWritableDatabase().insert("favourite", null, store);
        stores.close();
        assertTrue(more(R.string.txt_favourite).contains("Kedai Kopi Kenanga"));
        screens.app.tap(((ListView) screens.top().getView()).getChildAt(0));
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityListingDetails.class.getName() + " 1", details.getComponent().getClassName() + " " + details.getStringExtra("storeid"));
    }

    /** The Home tab's tiles say what they open. */
    @Test
    public void theHomeTabsContactsTileOpensTheContacts() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.tap(R.string.txt_contacts);
        assertTrue(screens.top() instanceof ImportantContactTabFragment);
    }

    /** An estate with no BLE gate, smart lock or barrier: its smart door entry is greyed and refused. */
    @Test
    public void theSmartDoorIsRefusedWhereTheEstateHasNone() throws Exception {
        screens.app.server.store().find("company", "companyId", "101").put("ble2", "N")
                .getJSONObject("modules").put("SMART_BARRIER", "N").put("SMART_LOCK", "N");
        more(R.string.txt_smart_door);
        assertTrue(screens.app.dialogText("Access denied").contains("Access denied"));
        assertTrue(screens.top() instanceof MoreUserMenuFragment);
    }

    /** A user with two profiles switches profile from the More tab's header. */
    @Test
    public void aUserWithTwoProfilesSwitchesFromMore() throws Exception {
        screens.logIn("two@example.com", com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew.class);
        screens.app.tap(((androidx.recyclerview.widget.RecyclerView) screens.home.findViewById(R.id.rv_profiles)).getChildAt(0).findViewById(R.id.cl_profile));
        screens.home = (androidx.fragment.app.FragmentActivity) screens.app.nextOf(ResidenceHomeActivityBM.class);
        screens.app.settle(1000);
        screens.tab(3);
        screens.app.tap(screens.home.findViewById(R.id.img_switch));
        assertNotNull(screens.app.nextOf(com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew.class));
    }
}
