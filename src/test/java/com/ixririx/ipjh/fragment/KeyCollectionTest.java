package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class KeyCollectionTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("staff@example.com", CommitteeHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private Fragment shown() {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String bookingStatus() {
        return screens.app.server.store().find("kcBooking", "bookingId", "1").optString("status");
    }

    /** More › Key collection, then its calendar and the calendar's pending list. */
    private KeyCollectionPendingFragment openPending() throws Exception {
        KeyCollectionMainFragment hub = screens.open(new KeyCollectionMainFragment(), "MoreUserMenuFragment");
        assertTrue(Screens.texts(hub.getView()).contains("Pending: 1"));
        hub.getView().findViewById(R.id.tv_kc_calendar).performClick();
        screens.app.settle(2500);
        Fragment calendar = shown();
        calendar.getView().findViewById(R.id.pending_view).performClick();
        screens.app.settle(2500);
        KeyCollectionPendingFragment pending = (KeyCollectionPendingFragment) shown();
        return pending;
    }

    @Test
    public void staffApprovesAPendingBookingFromTheCalendar() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        assertTrue(Screens.texts(pending.getView()).contains("A-01-01"));
        pending.getView().findViewById(R.id.toolbar_icon).performClick();
        screens.app.settle(500);
        ListView rows = pending.getView().findViewById(R.id.lv_kc_history);
        rows.getChildAt(0).findViewById(R.id.cb_select).performClick();
        pending.getView().findViewById(R.id.btn_positive).performClick();
        screens.app.settle(2500);
        assertEquals("APPROVED", bookingStatus());
    }

    @Test
    public void aRejectedBookingKeepsTheReasonTyped() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        pending.getView().findViewById(R.id.toolbar_icon).performClick();
        screens.app.settle(500);
        ListView rows = pending.getView().findViewById(R.id.lv_kc_history);
        rows.getChildAt(0).findViewById(R.id.cb_select).performClick();
        pending.getView().findViewById(R.id.btn_negative).performClick();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.edt_txt_dialog)).setText("Documents missing");
        reason.findViewById(R.id.btn_check_in_cancel).performClick();
        screens.app.settle(2500);
        assertEquals("DECLINED", bookingStatus());
        assertEquals("Documents missing", screens.app.server.store().find("kcBooking", "bookingId", "1").optString("remark"));
    }

    @Test
    public void approvingWithNothingSelectedSendsNothing() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        pending.getView().findViewById(R.id.toolbar_icon).performClick();
        screens.app.settle(500);
        pending.getView().findViewById(R.id.btn_positive).performClick();
        screens.app.settle(1000);
        assertEquals("Please select at least one checkbox to proceed", ShadowToast.getTextOfLatestToast());
        assertEquals("PENDING", bookingStatus());
    }
}
