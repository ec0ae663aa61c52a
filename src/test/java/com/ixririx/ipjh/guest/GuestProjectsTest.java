package com.ixririx.ipjh.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import android.widget.EditText;

import java.util.List;

import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.BottomMenu.GuestHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GuestProjectsTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Login's Guest button, and the guest home once its projects have loaded. */
    private Activity guestHome() throws Exception {
        app.launch();
        app.tap(app.nextOf(LoginActivity.class).findViewById(R.id.btnGuest));
        Activity guest = app.nextOf(GuestHomeActivityBM.class);
        assertNotNull("Login's Guest opens the guest home", guest);
        app.settle(3000);
        app.show(guest);
        return guest;
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** What the screen shows once the given time has passed. */
    private List<String> after(Activity screen, long millis) throws InterruptedException {
        app.settle(millis);
        app.show(screen);
        return StartFlow.texts(screen);
    }

    @Test
    public void aGuestKeepsAWishList() throws Exception {
        Activity guest = guestHome();
        app.click(guest, "Residential");
        after(guest, 1500);
        app.tap(laidOut(guest, R.id.rv_guest_category).getChildAt(0).findViewById(R.id.iv_fav));
        app.tap(((FragmentActivity) guest).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.toolbar_icon_start));
        assertTrue(after(guest, 1500).contains("Kenanga Heights"));
    }

    /** A resident's wish list holds the projects bookmarked on the server; the heart takes one off. */
    @Test
    public void aResidentTakesABookmarkOffTheWishList() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        FragmentActivity home = (FragmentActivity) app.nextOf(ResidenceHomeActivityBM.class);
        app.settle(1000);
        app.tap(com.ixririx.ipjh.utils.CommonUtilities.bottomNavigation.getChildAt(3));
        app.click(home, home.getString(R.string.txt_project_listing));
        after(home, 3000);
        app.tap(home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.toolbar_icon_start));
        assertTrue(after(home, 1500).contains("Kenanga Heights"));
        app.tap(laidOut(home, R.id.rv_guest_category).getChildAt(0).findViewById(R.id.iv_fav));
        app.settle(1500);
        assertEquals("N", app.server.store().find("projectBookmark", "projectId", "1").optString("bookmark"));
    }

    @Test
    public void aGuestFiltersTheProjectsByTag() throws Exception {
        Activity guest = guestHome();
        app.tap(guest.findViewById(R.id.toolbar_icon));
        after(guest, 1000);
        app.click(guest, "Leasehold");
        app.tap(guest.findViewById(R.id.btn_apply_filter));
        List<String> shown = after(guest, 1500);
        assertTrue(shown.toString(), shown.contains("Kenanga Villas") && !shown.contains("Kenanga Heights"));
    }

    @Test
    public void aGuestReadsTheProjectNewsAndEvents() throws Exception {
        Activity guest = guestHome();
        app.tap(com.ixririx.ipjh.utils.CommonUtilities.bottomNavigation.getChildAt(1));
        assertTrue(after(guest, 2500).contains("Kenanga Heights tops out"));
        app.tap(((android.view.ViewGroup) ((com.google.android.material.tabs.TabLayout) guest.findViewById(R.id.main_tab_layout)).getChildAt(0)).getChildAt(1));
        assertTrue(after(guest, 2500).contains("Open day"));
    }

    @Test
    public void aGuestReadsTheFaq() throws Exception {
        Activity guest = guestHome();
        app.tap(com.ixririx.ipjh.utils.CommonUtilities.bottomNavigation.getChildAt(2));
        after(guest, 1000);
        app.tap(guest.findViewById(R.id.ll_faq));
        after(guest, 2500);
        android.widget.ExpandableListView faq = guest.findViewById(R.id.lv_faq);
        app.tap(faq.getChildAt(0));
        assertTrue(after(guest, 500).contains("Vacant possession is planned for 2028."));
    }

    @Test
    public void aGuestBrowsesTheProjectsAndRegistersInterest() throws Exception {
        app.server.store().find("project", "projectId", "1").put("ATTACHMENT",
                "[{\"attachmentId\":\"9\",\"type\":\"MAP\",\"attachmentLink\":\"" + app.server.url() + "/uploads/map.png\"}]");
        Activity guest = guestHome();
        List<String> shown = StartFlow.texts(guest);
        assertTrue(shown.toString(), shown.contains("Kenanga Heights") && !shown.contains("Kenanga Square"));
        app.click(guest, "Kenanga Heights");
        app.settle(2500);
        app.show(guest);
        assertTrue(StartFlow.texts(guest).toString(), StartFlow.texts(guest).contains("Two towers beside the park."));
        ViewPager pages = guest.findViewById(R.id.vp_details);
        assertEquals("the detail texts, the description and the map", 3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        app.settle(500);
        View map = StartFlow.tappable(pages.findViewById(R.id.iv_map));
        assertEquals("the map takes the page's width", pages.getMeasuredWidth(), map.getMeasuredWidth());
        app.click(guest, "Register");
        app.settle(1000);
        String[][] form = {{"edt_full_name", "Ivy Ong"}, {"edt_address", "1 Jalan Mawar"}, {"edt_city", "Cheras"},
                {"edt_postcode", "56000"}, {"edt_mobile_no", "123456789"}, {"edt_email", "ivy@example.com"}};
        for (String[] field : form) {
            ((EditText) guest.findViewById(guest.getResources().getIdentifier(field[0], "id", guest.getPackageName()))).setText(field[1]);
        }
        app.tap(guest.findViewById(R.id.btn_submit));
        String dialog = app.dialogText(guest.getString(R.string.txt_register_success));
        assertTrue(dialog, dialog.contains(guest.getString(R.string.txt_register_success)));
        assertEquals("Ivy Ong", app.server.store().find("projectRegistration", "projectId", "1").optString("name"));
    }

    /** A project priced with cents is listed and opens its details, the price shortened in both. */
    @Test
    public void aProjectPricedWithCentsOpensItsDetails() throws Exception {
        app.server.store().find("project", "projectId", "1").put("price", "480000.50");
        Activity guest = guestHome();
        assertTrue(StartFlow.texts(guest).contains("RM 480k"));
        app.click(guest, "Kenanga Heights");
        List<String> shown = after(guest, 2500);
        assertTrue(shown.toString(), shown.contains("Two towers beside the park."));
        assertEquals("RM 480k", ((android.widget.TextView) ((FragmentActivity) guest).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container).getView().findViewById(R.id.tv_dev_price)).getText().toString());
    }

    /** A guest sorts the wish list by price, highest first, a price with cents among them. */
    @Test
    public void aGuestSortsTheWishListByPrice() throws Exception {
        app.server.store().find("project", "projectId", "3").put("price", "650000.50");
        Activity guest = guestHome();
        app.click(guest, "Residential");
        after(guest, 1500);
        app.tap(laidOut(guest, R.id.rv_guest_category).getChildAt(0).findViewById(R.id.iv_fav));
        app.tap(laidOut(guest, R.id.rv_guest_category).getChildAt(1).findViewById(R.id.iv_fav));
        app.tap(((FragmentActivity) guest).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.toolbar_icon_start));
        after(guest, 1500);
        ((android.widget.Spinner) guest.findViewById(R.id.spin_sort)).setSelection(3);
        after(guest, 500);
        RecyclerView wishlist = laidOut(guest, R.id.rv_guest_category);
        assertEquals("Kenanga Villas", ((android.widget.TextView) wishlist.getChildAt(0).findViewById(R.id.tv_dev_name)).getText().toString());
    }
}
