package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ResidentKeyCollectionTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * The owner's More › Key collection. Key collection is an
     * owner's (RESIDENTOWNER) entry: the seeded appointments, given, are taken to be the owner's.
     */
    private ResidentKeyCollectionMainFragment openMain(boolean seededAppointments) throws Exception {
        if (seededAppointments) {
            for (JSONObject booking : screens.app.server.store().table("kcBooking")) booking.put("userId", "2").put("unitId", "1002");
        }
        screens.logIn("owner@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_key_collection);
        return (ResidentKeyCollectionMainFragment) screens.top();
    }

    @Test
    public void anOwnerSeesTheirAppointmentWithTheOfficesRemark() throws Exception {
        List<String> shown = Screens.texts(openMain(true).getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(StartFlow.seeded("2026-12-18", "yyyy-MM-dd"), "Pending approval",
                "Management office, Block A ground floor", "Bring your sale and purchase agreement and identity card.")));
    }

    @Test
    public void anOwnerBooksOnlineFromTheCalendarAndATimeSlot() throws Exception {
        ResidentKeyCollectionMainFragment main = openMain(false);
        screens.app.tap(main.getView().findViewById(R.id.cb_disclaimer));
        screens.app.tap(main.getView().findViewById(R.id.btn_book_now));
        screens.app.settle(2500);
        Fragment calendar = screens.top();
        clickWith(calendar.getView(), "Next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        screens.app.settle(1500);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 22); // past the seeded holidays
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) day.add(Calendar.DATE, 1);
        screens.app.tap(StartFlow.find(calendar.getView().findViewById(R.id.calendar_view), String.valueOf(day.get(Calendar.DAY_OF_MONTH))));
        screens.app.settle(2500);
        ViewGroup boxes = calendar.getView().findViewById(R.id.timeslot_checkbox_container);
        screens.app.tap(boxes.getChildAt(0));
        screens.app.tap(calendar.getView().findViewById(R.id.btn_book));
        screens.app.settle(2500);
        JSONObject booked = screens.app.server.store().find("kcBooking", "unitId", "1002");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime()) + " 1 PENDING",
                booked.optString("date") + " " + booked.optString("slotId") + " " + booked.optString("status"));
    }

    private void clickWith(View root, String text, int flags) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        screens.app.tap(found.get(0));
    }

    /** The owner's booking history, with the collected booking's Rate button pressed. */
    private Fragment rateFromHistory() throws Exception {
        ResidentKeyCollectionMainFragment main = openMain(true);
        screens.app.tap(main.getView().findViewById(R.id.img_booking_history));
        screens.app.settle(2500);
        Fragment history = screens.top();
        List<String> shown = Screens.texts(history.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Pending approval", StartFlow.seeded("2026-12-18", "yyyy-MM-dd"), "Collected", StartFlow.seeded("2026-06-10", "yyyy-MM-dd"))));
        ListView rows = history.getView().findViewById(R.id.lv_history);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View rate = rows.getChildAt(i).findViewById(R.id.btn_rate_now);
            if (rate.getVisibility() == View.VISIBLE) screens.app.tap(rate);
        }
        screens.app.settle(1000);
        return screens.top();
    }

    @Test
    public void anOwnerRatesTheCollectedAppointment() throws Exception {
        Fragment rating = rateFromHistory();
        screens.app.rate(rating.getView().findViewById(R.id.rb_key_collection), 4);
        ((EditText) rating.getView().findViewById(R.id.edt_remark)).setText("Quick and friendly");
        screens.app.tap(rating.getView().findViewById(R.id.btn_submit));
        screens.app.settle(2500);
        JSONObject given = screens.app.server.store().find("kcBooking", "bookingId", "2").optJSONObject("RATING");
        assertEquals("4 Quick and friendly", given.optString("rating") + " " + given.optString("remark"));
    }

    @Test
    public void aRatingWithoutStarsIsNotSent() throws Exception {
        Fragment rating = rateFromHistory();
        screens.app.tap(rating.getView().findViewById(R.id.btn_submit));
        screens.app.settle(1000);
        assertEquals("Please state your rating", ShadowToast.getTextOfLatestToast());
        assertTrue(!screens.app.server.store().find("kcBooking", "bookingId", "2").has("RATING"));
    }
}
