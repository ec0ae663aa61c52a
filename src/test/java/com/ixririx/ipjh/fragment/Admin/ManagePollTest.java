package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The seed poll's creator (staff@example.com) manages polls from More › E-polling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ManagePollTest {

    private Screens screens;
    private TabEPollingFragment tabs;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("staff@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_epolling);
        tabs = (TabEPollingFragment) screens.top();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** E-polling's add icon: the new poll form. */
    private void newPoll() throws Exception {
        screens.app.tap(tabs.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1000);
    }

    /** A poll made from the add icon and uploaded, then Close of the upload's dialog: the poll listing's seed poll's status button. */
    private View seedPollStatus() throws Exception {
        newPoll();
        fillFirstStep("Pool hours", "Open on Mondays?", "Yes", "No");
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_next));
        screens.app.settle(1500);
        upload();
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));
        screens.app.settle(2500);
        ListView rows = screens.top().getView().findViewById(R.id.lv_poll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screens.texts(rows.getChildAt(i)).contains("Playground upgrade")) return rows.getChildAt(i).findViewById(R.id.btn_poll_status);
        }
        throw new AssertionError(Screens.texts(rows));
    }

    @Test
    public void theCreatorCancelsAPollAndTheListShowsItCancelled() throws Exception {
        screens.app.tap(seedPollStatus());
        screens.app.settle(2500);
        screens.app.tap(screens.top().getView().findViewById(R.id.ib_cancel));
        screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("Y", screens.app.server.store().find("poll", "pollingId", "1").optString("cancelled"));
        assertTrue(Screens.texts(screens.top().getView()).toString(), Screens.texts(screens.top().getView()).contains(screens.home.getString(R.string.txt_cancelled)));
    }

    @Test
    public void aNewPollWithoutANameAsksForIt() throws Exception {
        newPoll();
        Fragment newPoll = screens.top();
        assertTrue(newPoll instanceof NewPoll2Fragment);
        ((EditText) newPoll.getView().findViewById(R.id.edt_question1)).setText("Paint colour?");
        screens.app.tap(newPoll.getView().findViewById(R.id.btn_next));
        screens.app.settle(500);
        assertEquals(newPoll.getString(R.string.error_field_required),
                String.valueOf(((EditText) newPoll.getView().findViewById(R.id.edt_poll_name)).getError()));
        assertTrue(screens.top() == newPoll);
        assertEquals(2, screens.app.server.store().table("poll").size());
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The new poll form shown: its name, first question and two options typed, then Next. */
    private void fillFirstStep(String name, String question, String a, String b) throws Exception {
        View form = screens.top().getView();
        type(form, R.id.edt_poll_name, name);
        type(form, R.id.edt_question1, question);
        type(form, R.id.edt_option_a, a);
        type(form, R.id.edt_option_b, b);
        screens.app.tap(form.findViewById(R.id.btn_next));
        screens.app.settle(1000);
    }

    /** The new poll's settings: a year from now at 5 pm, for unit owners, one participant and half the votes; uploaded. Answers the expiry. */
    private Calendar upload() throws Exception {
        View settings = screens.top().getView();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 1);
        type(settings, R.id.edt_expiry_datetime, new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(expiry.getTime()) + ", 5 PM");
        screens.app.tap(settings.findViewById(R.id.ll_participant_unitowner_selected));
        screens.app.settle(1500);
        type(settings, R.id.edt_minimum_participant, "1");
        type(settings, R.id.edt_minimum_percentage, "50");
        screens.app.tap(settings.findViewById(R.id.btn_upload));
        screens.app.settle(2500);
        return expiry;
    }

    @Test
    public void anAdminCreatesAPollForResidents() throws Exception {
        newPoll();
        fillFirstStep("Paint colour", "Which colour for Block A?", "Cream", "Grey");
        List<String> preview = Screens.texts(screens.top().getView());
        assertTrue(preview.toString(), preview.containsAll(Arrays.asList("Paint colour", "Which colour for Block A?", "Cream", "Grey")));
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_next));
        screens.app.settle(1500);
        Calendar expiry = upload();
        JSONObject poll = screens.app.server.store().find("poll", "title", "Paint colour");
        assertEquals("RESIDENT " + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(expiry.getTime()) + " 17:00:00 Grey",
                poll.optString("participant") + " " + poll.optString("expiry") + " "
                        + poll.getJSONArray("questions").getJSONObject(0).getJSONArray("options").getJSONObject(1).optString("optionAnswer"));
    }

    @Test
    public void theCreatorMovesAPollsExpiry() throws Exception {
        screens.app.tap(seedPollStatus());
        screens.app.settle(2500);
        View detail = screens.top().getView();
        screens.app.tap(detail.findViewById(R.id.iv_edit));
        screens.app.settle(500);
        type(detail, R.id.edt_expiry_datetime, "31 Dec 2099, 9 PM");
        screens.app.tap(detail.findViewById(R.id.iv_tick_edit));
        screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("2099-12-31 21:00:00", screens.app.server.store().find("poll", "pollingId", "1").optString("expiry"));
    }

    private MyPollFragment myPolls() throws Exception {
        MyPollFragment mine = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof MyPollFragment) mine = (MyPollFragment) f;
        }
        return mine;
    }

    /** My polls' add button: the settings of a new poll "Pool hours", its expiry typed. */
    private View settingsFromMyPolls() throws Exception {
        screens.app.tap(myPolls().getView().findViewById(R.id.btn_add_now));
        screens.app.settle(1000);
        fillFirstStep("Pool hours", "Open on Mondays?", "Yes", "No");
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_next));
        screens.app.settle(1500);
        View settings = screens.top().getView();
        type(settings, R.id.edt_expiry_datetime, "31-DEC-2099  5 PM");
        return settings;
    }

    @Test
    public void anAdminCreatesAPollFromMyPollsForOwnersAndResidents() throws Exception {
        View settings = settingsFromMyPolls();
        screens.app.tap(settings.findViewById(R.id.btn_upload));
        screens.app.settle(2500);
        JSONObject poll = screens.app.server.store().find("poll", "title", "Pool hours");
        assertEquals("ALL 10 2099-12-31 17:00:00 No", poll.optString("participant") + " " + poll.optString("minimumResponse") + " " + poll.optString("expiry") + " "
                + poll.getJSONArray("questions").getJSONObject(0).getJSONArray("options").getJSONObject(1).optString("optionAnswer"));
    }

    /** The minimum response, cleared and typed again a digit at a time, is sent as typed. */
    @Test
    public void aMinimumResponseTypedAgainIsSent() throws Exception {
        View settings = settingsFromMyPolls();
        EditText minimum = settings.findViewById(R.id.edt_min_response);
        minimum.getText().clear();
        minimum.getText().append("2");
        minimum.getText().append("5");
        assertEquals("25", minimum.getText().toString());
        screens.app.tap(settings.findViewById(R.id.btn_upload));
        screens.app.settle(2500);
        assertEquals("25", screens.app.server.store().find("poll", "title", "Pool hours").optString("minimumResponse"));
    }

    /** The phone turns to its dark theme while a new poll uploads: the poll is kept and the app goes on. */
    @Test
    public void aPollUploadedAsTheThemeTurnsDarkIsKept() throws Exception {
        View settings = settingsFromMyPolls();
        synchronized (screens.app.server.store()) { // the server is slow to answer
            screens.app.tap(settings.findViewById(R.id.btn_upload));
            Configuration dark = new Configuration(screens.home.getResources().getConfiguration());
            dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            screens.app.controller.configurationChange(dark);
        }
        screens.app.settle(2500);
        assertNotNull(screens.app.server.store().find("poll", "title", "Pool hours"));
    }

    @Test
    public void theCreatorDeletesAPollFromMyPolls() throws Exception {
        MyPollFragment mine = myPolls();
        assertTrue(Screens.texts(mine.getView()).contains("Playground upgrade"));
        ListView rows = mine.getView().findViewById(R.id.lv_poll);
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.img_trash));
        screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_negative));
        screens.app.settle(2500);
        assertEquals(null, screens.app.server.store().find("poll", "pollingId", "1"));
        assertEquals(0, screens.app.server.store().where("pollVote", "pollingId", "1").size());
    }

    /** The phone turns to its dark theme while a poll is being deleted from My polls: the poll is deleted and the app carries on. */
    @Test
    public void theThemeTurnsDarkWhileAPollIsDeleted() throws Exception {
        ListView rows = myPolls().getView().findViewById(R.id.lv_poll);
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.img_trash));
        synchronized (screens.app.server.store()) { // the server is slow to answer
            screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_negative));
            Configuration dark = new Configuration(screens.home.getResources().getConfiguration());
            dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            screens.app.controller.configurationChange(dark);
        }
        screens.app.settle(2500);
        assertEquals(null, screens.app.server.store().find("poll", "pollingId", "1"));
    }
}
