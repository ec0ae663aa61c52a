package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The seed poll's creator (staff@example.com) manages polls from the e-polling list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ManagePollTest {

    private Screens screens;
    private PollListingFragment list;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("staff@example.com", CommitteeHomeActivityBM.class);
        list = screens.open(new PollListingFragment(), "CommitteeHomeBottomMenuFragment");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private Fragment shown() {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theCreatorCancelsAPollAndTheListShowsItCancelled() throws Exception {
        ListView rows = list.getView().findViewById(R.id.lv_poll);
        rows.getChildAt(0).findViewById(R.id.btn_poll_status).performClick();
        screens.app.settle(2500);
        shown().getView().findViewById(R.id.ib_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_positive).performClick();
        screens.app.settle(2500);
        assertEquals("Y", screens.app.server.store().find("poll", "pollingId", "1").optString("cancelled"));
        assertTrue(Screens.texts(shown().getView()).toString(), Screens.texts(shown().getView()).contains(screens.home.getString(R.string.txt_cancelled)));
    }

    @Test
    public void aNewPollWithoutANameAsksForIt() throws Exception {
        list.getView().findViewById(R.id.btn_add_now).performClick();
        screens.app.settle(1000);
        Fragment newPoll = shown();
        assertTrue(newPoll instanceof NewPoll2Fragment);
        ((EditText) newPoll.getView().findViewById(R.id.edt_question1)).setText("Paint colour?");
        newPoll.getView().findViewById(R.id.btn_next).performClick();
        screens.app.settle(500);
        assertEquals(newPoll.getString(R.string.error_field_required),
                String.valueOf(((EditText) newPoll.getView().findViewById(R.id.edt_poll_name)).getError()));
        assertTrue(shown() == newPoll);
        assertEquals(1, screens.app.server.store().table("poll").size());
    }
}
