package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant.ActivityListingDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        screens.top().getView().findViewById(R.id.btn_buzz_management).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        screens.app.settle(2000);
        assertNotNull(screens.app.server.store().find("paymentBuzz", "profileId", "501"));
    }

    /** A store opened from Explore is added to favourites, listed in More › Favourite, and removed from its details. */
    @Test
    public void aResidentAddsAStoreToFavouritesAndRemovesIt() throws Exception {
        more(R.string.txt_explore);
        RecyclerView stores = screens.top().getView().findViewById(R.id.list_detail);
        for (int i = 0; i < 100 && stores.getChildCount() == 0; i++) {
            screens.app.settle(50);
        }
        screens.app.tap(stores.getChildAt(0));
        favourite(R.string.favAdded);
        screens.tab(0);
        assertTrue(screens.more(R.string.txt_favourite).contains("Kedai Kopi Kenanga"));
        screens.app.tap(((ListView) screens.top().getView()).getChildAt(0));
        favourite(R.string.favRemoved);
        screens.tab(0);
        assertFalse(screens.more(R.string.txt_favourite).contains("Kedai Kopi Kenanga"));
    }

    /** On the store details that open, taps the favourite button once the store is shown, OK on its message, then Back. */
    private void favourite(int message) throws Exception {
        Activity details = screens.app.nextOf(ActivityListingDetails.class);
        for (int i = 0; i < 100 && ((TextView) details.findViewById(R.id.txt_storename)).length() == 0; i++) {
            screens.app.settle(50);
        }
        screens.app.tap(details.findViewById(R.id.storeDetailsFavBtn));
        assertTrue(screens.app.dialogText(details.getString(message)).contains(details.getString(message)));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        screens.app.tap(details.findViewById(R.id.storeDetailsBackBtn));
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

    /** The first login's member card, closed once the resident has tapped More › Announcements under it. */
    @Test
    public void theMemberCardClosesOverTheAnnouncements() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        MembershipFullscreenDialog card = (MembershipFullscreenDialog) screens.home.getSupportFragmentManager().findFragmentByTag(MembershipFullscreenDialog.TAG);
        screens.more(R.string.txt_announcements);
        screens.tap(card.requireView().findViewById(R.id.ib_close));
        assertTrue(screens.top() instanceof AnnouncementNewFragment);
    }
}
