package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** No menu item opens the event list (MoreUserMenuFragment computes eventIcon but adds no item): it is opened as a More-menu screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventListingTest {

    private Screens screens;
    private EventListingFragment events;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        events = screens.open(new EventListingFragment(), "MoreUserMenuFragment");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void eventsAreGroupedByMonthAndOneOpensItsDetails() throws Exception {
        List<String> shown = Screens.texts(events.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Year-end potluck", "Gotong-royong")));
        assertTrue(shown.indexOf("Year-end potluck") < shown.indexOf("Gotong-royong"));
        android.widget.ExpandableListView rows = events.getView().findViewById(R.id.lv_event);
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        screens.app.settle(2500);
        Fragment details = screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(Screens.texts(details.getView()).contains("Year-end potluck"));
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() throws Exception {
        ((EditText) events.getView().findViewById(R.id.edt_input_search)).setText("karaoke");
        events.getView().findViewById(R.id.btn_search).performClick();
        screens.app.settle(2500);
        assertTrue(Screens.texts(events.getView()).contains(events.getString(R.string.txt_no_event_found)));
    }
}
