package com.ixririx.ipjh.fragment.Admin;

import static com.ixririx.ipjh.activity.StartFlow.seeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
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
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EPollingTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The resident's e-polling list of the More tab; a row's status button opens the poll. */
    private Fragment openPoll(int row) throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_epolling);
        PollListingFragment list = (PollListingFragment) screens.top();
        List<String> shown = Screens.texts(list.getView());
        assertTrue(shown.toString(), shown.contains("Playground upgrade") && !shown.contains(list.getString(R.string.txt_no_poll_created)));
        ListView rows = list.getView().findViewById(R.id.lv_poll);
        screens.app.tap(rows.getChildAt(row).findViewById(R.id.btn_poll_status));
        screens.app.settle(2500);
        return screens.top();
    }

    private PollDetailFragment openPoll() throws Exception {
        return (PollDetailFragment) openPoll(0);
    }

    /** The user whose votes are counted: the resident, or the committee member of the shared polls. */
    private String voter = "1";

    private int votesOfResident() {
        int n = 0;
        for (org.json.JSONObject vote : screens.app.server.store().table("pollVote")) {
            if (vote.optString("userId").equals(voter) && vote.optString("pollingId").equals("1")) n++;
        }
        return n;
    }

    @Test
    public void residentVotesOnAListedPollAndTheListShowsVoted() throws Exception {
        PollDetailFragment detail = openPoll();
        screens.app.tap(detail.getView().findViewById(R.id.ll_ques_option_b));
        screens.app.tap(detail.getView().findViewById(R.id.btn_vote));
        String dialog = screens.app.dialogText(detail.getString(R.string.txt_response_success_msg));
        assertTrue(String.valueOf(dialog), dialog.contains(detail.getString(R.string.txt_response_success_msg)));
        assertEquals(1, votesOfResident());

        // The answer's OK goes back to the list.
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        screens.app.settle(2500);
        PollListingFragment list = (PollListingFragment) screens.top();
        assertTrue(Screens.texts(list.getView()).contains(list.getString(R.string.txt_voted)));
    }

    @Test
    public void aPollWithAnUnansweredQuestionIsNotSent() throws Exception {
        PollDetailFragment detail = openPoll();
        screens.app.tap(detail.getView().findViewById(R.id.btn_vote));
        screens.app.settle(500);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.tv_error).getVisibility());
        assertEquals(detail.getString(R.string.txt_poll_answer_every_question), ((TextView) detail.getView().findViewById(R.id.tv_error)).getText().toString());
        assertEquals(0, votesOfResident());
    }

    @Test
    public void aSecondVoteOfTheSameResidentIsNotCounted() throws Exception {
        PollDetailFragment first = openPoll();
        // Meanwhile the resident votes the first option on the same poll from another phone.
        String token = new SessionManager(screens.home).getUserDetails().get("token");
        new URL(screens.app.server.url() + "/webService/pjh_webservice.php?sAction=doPolling2&sToken=" + token
                + "&iPollingId=1&iOptionsId=1").openStream().close();
        screens.app.tap(first.getView().findViewById(R.id.ll_ques_option_b));
        screens.app.tap(first.getView().findViewById(R.id.btn_vote));
        screens.app.settle(2500);
        assertEquals(1, votesOfResident());
        assertEquals("1", screens.app.server.store().find("pollVote", "voteId", "5").optString("optionId"));
    }

    @Test
    public void residentSeesTheResultsOfAnExpiredPoll() throws Exception {
        Fragment result = openPoll(1);
        screens.app.tap(result.getView().findViewById(R.id.ll_ques_title));
        List<String> shown = Screens.texts(result.getView());
        assertTrue(shown.toString(), result instanceof PollResultNewFragment
                && shown.containsAll(Arrays.asList("Gym opening hours", "6 am", "2 / 3 (66%)", "7 am", "1 / 3 (33%)")));
    }

    /**
     * The shared polls of E-polling's Shared poll tab, which the committee member's More tab opens
     * (a resident's opens the poll list); the row's view with the id pressed.
     */
    private View fromSharedPolls(int row, int id) throws Exception {
        screens.logIn("committee@example.com", CommitteeHomeActivityBM.class);
        voter = "4";
        screens.more(R.string.txt_epolling);
        screens.tap(R.string.txt_shared_poll);
        SharedPollFragment shared = null;
        for (Fragment f : screens.top().getChildFragmentManager().getFragments()) {
            if (f instanceof SharedPollFragment) shared = (SharedPollFragment) f;
        }
        ListView rows = shared.getView().findViewById(R.id.lv_poll);
        screens.app.tap(rows.getChildAt(row).findViewById(id));
        screens.app.settle(2500);
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void aCommitteeMemberVotesOnASharedPoll() throws Exception {
        View voting = fromSharedPolls(0, R.id.img_voted);
        screens.app.tap(((ViewGroup) voting.findViewById(R.id.ll_ques_list)).getChildAt(0).findViewById(R.id.tv_ques_option_b));
        screens.app.tap(voting.findViewById(R.id.btn_vote));
        screens.app.settle(2500);
        assertEquals(1, votesOfResident());
        assertEquals("2", screens.app.server.store().find("pollVote", "voteId", "5").optString("optionId"));
    }

    @Test
    public void aCommitteeMemberSeesASharedPollsResultAndRules() throws Exception {
        View result = fromSharedPolls(1, R.id.tv_result);
        screens.app.tap(result.findViewById(R.id.img_more_detail));
        List<String> shown = Screens.texts(result);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Gym opening hours", "6 am", "7 am")));
        screens.app.tap(result.findViewById(R.id.img_info));
        screens.app.settle(1000);
        shown = Screens.texts(screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(seeded("2026-11-30", "dd/MM/yyyy"), "11:59 PM", "2", "50%")));
    }
}
