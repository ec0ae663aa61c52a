package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AdminFacilityBookingTest {

    private Screens screens;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        List<String> shown = screens.more(R.string.txt_facility_booking);
        assertTrue(shown.toString(), shown.contains("Aisha Rahman (A-01-01)"));
        rows = screens.home.findViewById(R.id.lv_facilities);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private String status() {
        return screens.app.server.store().find("booking", "bookingid", "1").optString("bookingstatus");
    }

    @Test
    public void anAdminApprovesAPendingBooking() throws Exception {
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.btn_approve));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("A", status());
        // The approved booking's row shows its result, no longer Approve and Decline.
        assertFalse(rows.getChildAt(0).findViewById(R.id.btn_decline).isShown());
    }

    /** Declining asks for a reason first; with one, the booking is rejected with it as the remark. */
    @Test
    public void declineNeedsAReason() throws Exception {
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.btn_decline));
        Dialog decline = ShadowDialog.getLatestDialog();
        screens.app.tap(decline.findViewById(R.id.btn_positive));
        screens.app.settle(500);
        EditText reason = decline.findViewById(R.id.edt_reason);
        assertEquals(screens.home.getString(R.string.error_field_required), String.valueOf(reason.getError()));
        assertEquals("P", status());
        reason.setText("Court under repair");
        screens.app.tap(decline.findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("R", status());
        assertEquals("Court under repair", screens.app.server.store().find("booking", "bookingid", "1").optString("bookingremark"));
    }

    /** With exactly a page (20) of bookings, scrolling to the last one asks for an empty next page and keeps the list. */
    @Test
    public void scrollingToTheEndOfAFullPageKeepsTheBookings() throws Exception {
        JSONObject first = screens.app.server.store().find("booking", "bookingid", "1");
        for (int i = 2; i <= 20; i++) {
            screens.app.server.store().table("booking").add(new JSONObject(first.toString()).put("bookingid", String.valueOf(i)));
        }
        EditText search = screens.home.findViewById(R.id.edt_input_search);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screens.app.settle(1500);
        assertEquals(20, rows.getAdapter().getCount());
        rows.setSelection(19);
        View screen = rows.getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        assertTrue(rows.getFirstVisiblePosition() > 0);
        screens.app.settle(1500);
        assertTrue(rows.isShown());
        assertEquals(20, rows.getAdapter().getCount());
    }
}
