package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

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
public class MyBookingTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** My bookings lists the seeded booking; its details' Cancel, confirmed, cancels it on the server. */
    @Test
    public void aResidentSeesAndCancelsTheirBooking() throws Exception {
        screens.more(R.string.txt_facility_booking);
        MyBookingFragment list = (MyBookingFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        List<String> shown = Screens.texts(list.getView());
        assertTrue(shown.toString(), shown.contains("Badminton Court"));
        ListView rows = list.getView().findViewById(R.id.lv_my_booking);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        MyBookingDetailsFragment details = (MyBookingDetailsFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        shown = Screens.texts(details.getView());
        assertTrue(shown.toString(), shown.contains("09:00 - 10:00 (Court 1)"));
        screens.app.tap(details.getView().findViewById(R.id.btn_cancel));
        Dialog confirm = ShadowDialog.getLatestDialog();
        screens.app.tap(confirm.findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("C", screens.app.server.store().find("booking", "bookingid", "1").optString("bookingstatus"));
        MyBookingFragment back = (MyBookingFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(Screens.texts(back.getView()).contains(screens.home.getString(R.string.txt_cancelled)));
    }

    /** The phone turns to its dark theme while a cancelled booking is being deleted: the booking is deleted and the app carries on. */
    @Test
    public void theThemeTurnsDarkWhileABookingIsDeleted() throws Exception {
        screens.app.server.store().find("booking", "bookingid", "1").put("bookingstatus", "C");
        screens.more(R.string.txt_facility_booking);
        ListView rows = screens.top().getView().findViewById(R.id.lv_my_booking);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        synchronized (screens.app.server.store()) { // the server is slow to answer
            screens.app.tap(confirm.findViewById(R.id.btn_positive));
            Configuration dark = new Configuration(screens.home.getResources().getConfiguration());
            dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            screens.app.controller.configurationChange(dark);
        }
        screens.app.settle(2500);
        assertNull(screens.app.server.store().find("booking", "bookingid", "1"));
    }
}
