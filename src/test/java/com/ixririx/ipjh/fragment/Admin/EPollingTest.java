package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import java.util.Arrays;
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

    /** The e-polling list of the More tab; a row's status button opens the poll. */
    private Fragment openPoll(int row) throws Exception {
        screens.more(R.string.txt_epolling);
        PollListingFragment list = (PollListingFragment) screens.top();
        List<String> shown = Screens.texts(list.getView());
        assertTrue(shown.toString(), shown.contains("Playground upgrade") && !shown.contains(list.getString(R.string.txt_no_poll_created)));
        ListView rows = list.getView().findViewById(R.id.lv_poll);
        rows.getChildAt(row).findViewById(R.id.btn_poll_status).performClick();
        screens.app.settle(2500);
        return screens.top();
    }

    private PollDetailFragment openPoll() throws Exception {
        return (PollDetailFragment) openPoll(0);
    }

    private int votesOfResident() {
        int n = 0;
        for (org.json.JSONObject vote : screens.app.server.store().table("pollVote")) {
            if (vote.optString("userId").equals("1") && vote.optString("pollingId").equals("1")) n++;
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

        // The answer's OK goes back to the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        screens.app.settle(2500);
        PollListingFragment list = (PollListingFragment) screens.top();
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

    @Test
    public void aSecondVoteOfTheSameResidentIsNotCounted() throws Exception {
        PollDetailFragment first = openPoll();
        // Meanwhile the resident votes the first option on the same poll from another phone.
        String token = new SessionManager(screens.home).getUserDetails().get("token");
        new URL(screens.app.server.url() + "/webService/pjh_webservice.php?sAction=doPolling2&sToken=" + token
                + "&iPollingId=1&iOptionsId=1").openStream().close();
        first.getView().findViewById(R.id.ll_ques_option_b).performClick();
        first.getView().findViewById(R.id.btn_vote).performClick();
        screens.app.settle(2500);
        assertEquals(1, votesOfResident());
        assertEquals("1", screens.app.server.store().find("pollVote", "voteId", "5").optString("optionId"));
    }

    @Test
    public void residentSeesTheResultsOfAnExpiredPoll() throws Exception {
        Fragment result = openPoll(1);
        List<String> shown = Screens.texts(result.getView());
        assertTrue(shown.toString(), result instanceof PollResultNewFragment
                && shown.containsAll(Arrays.asList("Gym opening hours", "6 am", "2 / 3 (66%)", "7 am", "1 / 3 (33%)")));
    }

    /** The shared polls as the resident menu opens them; the row's view with the id pressed. */
    private View fromSharedPolls(int row, int id) throws Exception {
        SharedPollFragment shared = screens.open(new SharedPollFragment(), "ResidentMenuFragment");
        ListView rows = shared.getView().findViewById(R.id.lv_poll);
        rows.getChildAt(row).findViewById(id).performClick();
        screens.app.settle(2500);
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void residentVotesOnASharedPollFromTheMenu() throws Exception {
        View voting = fromSharedPolls(0, R.id.img_voted);
        ((ViewGroup) voting.findViewById(R.id.ll_ques_list)).getChildAt(0).findViewById(R.id.tv_ques_option_b).performClick();
        voting.findViewById(R.id.btn_vote).performClick();
        screens.app.settle(2500);
        assertEquals(1, votesOfResident());
        assertEquals("2", screens.app.server.store().find("pollVote", "voteId", "5").optString("optionId"));
    }

    @Test
    public void residentSeesASharedPollsResultAndRules() throws Exception {
        View result = fromSharedPolls(1, R.id.tv_result);
        List<String> shown = Screens.texts(result);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Gym opening hours", "6 am", "7 am")));
        result.findViewById(R.id.img_info).performClick();
        screens.app.settle(1000);
        shown = Screens.texts(screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("30/11/2026", "11:59 PM", "2", "50%")));
    }
}
