package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EPollingTest {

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

    /** The e-polling list as the resident drawer opens it; its Vote button opens the poll. */
    private PollDetailFragment openPoll() throws Exception {
        PollListingFragment list = screens.open(new PollListingFragment(), "ResidentHomeActivity");
        List<String> shown = Screens.texts(list.getView());
        assertTrue(shown.toString(), shown.contains("Playground upgrade"));
        ListView rows = list.getView().findViewById(R.id.lv_poll);
        rows.getChildAt(0).findViewById(R.id.btn_poll_status).performClick();
        screens.app.settle(2500);
        PollDetailFragment detail = (PollDetailFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return detail;
    }

    private int votesOfResident() {
        int n = 0;
        for (org.json.JSONObject vote : screens.app.server.store().table("pollVote")) {
            if (vote.optString("userId").equals("1")) n++;
        }
        return n;
    }

    @Test
    public void residentVotesOnAListedPollAndTheListShowsVoted() throws Exception {
        PollDetailFragment detail = openPoll();
        detail.getView().findViewById(R.id.ll_ques_option_b).performClick();
        detail.getView().findViewById(R.id.btn_vote).performClick();
        String dialog = screens.app.dialogText(detail.getString(R.string.txt_response_success_msg));
        assertTrue(String.valueOf(dialog), dialog.contains(detail.getString(R.string.txt_response_success_msg)));
        assertEquals(1, votesOfResident());

        PollListingFragment list = screens.open(new PollListingFragment(), "ResidentHomeActivity");
        assertTrue(Screens.texts(list.getView()).contains(list.getString(R.string.txt_voted)));
    }

    @Test
    public void aPollWithAnUnansweredQuestionIsNotSent() throws Exception {
        PollDetailFragment detail = openPoll();
        detail.getView().findViewById(R.id.btn_vote).performClick();
        screens.app.settle(500);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.tv_error).getVisibility());
        assertEquals(0, votesOfResident());
    }
}
