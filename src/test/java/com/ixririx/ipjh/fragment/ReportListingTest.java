package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportListingTest {
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** More › Feedback inquiry, the pending Noise reports, then report FR00001; answers what the report shows. */
    private String openReport() throws Exception {
        screens.more(R.string.txt_feedback_inquiry);
        screens.app.click(screens.home, "Noise");
        screens.app.settle(1500);
        screens.app.click(screens.home, "FR00001");
        screens.app.settle(1500);
        return String.join(" | ", Screens.texts(screens.top().getView()));
    }

    @Test
    public void adminListsPendingReportsAndOpensOne() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        String tabs = String.join(" | ", screens.more(R.string.txt_feedback_inquiry));
        assertTrue(tabs, tabs.contains("Total pending reports: 1") && tabs.contains("Noise"));
        assertTrue(tabs, tabs.contains("No resolved incident reports."));

        screens.app.click(screens.home, "Noise");
        screens.app.settle(1500);
        String list = String.join(" | ", Screens.texts(screens.top().getView()));
        assertTrue(list, list.contains("FR00001") && list.contains("Block A lobby"));

        screens.app.click(screens.home, "FR00001");
        screens.app.settle(1500);
        String shown = String.join(" | ", Screens.texts(screens.top().getView()));
        assertTrue(shown, shown.contains("Loud music after midnight") && shown.contains("Aisha Rahman") && shown.contains("FR00001"));

        screens.tap(screens.top().getView().findViewById(R.id.img_more));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_resolved));
        screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        assertEquals("RS", screens.app.server.store().find("report", "reportId", "1").getString("status"));
    }

    @Test
    public void adminPostsProgressThatTheReporterFollowsUpWithAComment() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        openReport();
        screens.tap(screens.top().getView().findViewById(R.id.img_add_update));
        ((TextView) screens.top().getView().findViewById(R.id.edt_remark)).setText("Contractor booked for Monday");
        screens.tap(screens.top().getView().findViewById(R.id.ib_send_remark));
        assertEquals("IP", screens.app.server.store().find("report", "reportId", "1").getString("status"));

        // The admin goes back to More through the screens' back buttons and signs out; the reporter signs in.
        screens.tap(screens.top().getView().findViewById(R.id.img_navigate_back));
        screens.tap(screens.top().getView().findViewById(R.id.ib_navigate_back));
        screens.tap(screens.top().getView().findViewById(R.id.toolbar_back_btn));
        screens.tap(R.string.txt_sign_out);
        screens.app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        screens.app.logIn(screens.app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        screens.home = (ResidenceHomeActivityBM) screens.app.nextOf(ResidenceHomeActivityBM.class);
        screens.app.settle(1000);
        String shown = openReport();
        assertTrue(shown, shown.contains("Contractor booked for Monday"));
        screens.tap(screens.top().getView().findViewById(R.id.ll_update_top));
        ReportEditProgressUpdateFragment comments = (ReportEditProgressUpdateFragment) screens.top();
        ((TextView) comments.getView().findViewById(R.id.edt_comment)).setText("Thank you, I will be home.");
        screens.tap(comments.getView().findViewById(R.id.img_submit));
        JSONObject comment = screens.app.server.store().find("reportComment", "comment", "Thank you, I will be home.");
        assertEquals("1", comment.getString("userId"));
        assertTrue(Screens.texts(comments.getView()).contains("Thank you, I will be home."));
    }

    /** admin › More › Feedback inquiry › a category › a report, then a bottom tab: the tab's screen opens. */
    @Test
    public void aBottomTabLeavesTheReportOpenedFromACategory() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        openReport();
        assertTrue(screens.top() instanceof ReportDetailFragmentNew);
        screens.tab(2);
        assertTrue(screens.top() instanceof NotificationFragment);
    }

    /** admin › More › Feedback inquiry, the Home tab, then Feedback inquiry again: its pages list the reports again. */
    @Test
    public void feedbackInquiryOpenedAgainListsItsReports() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_feedback_inquiry);
        screens.tab(0);
        assertTrue(screens.more(R.string.txt_feedback_inquiry).contains("Noise"));
    }

    /** admin resolves FR00001 and goes back to Feedback inquiry: its resolved page, empty before, now lists the report. */
    @Test
    public void aReportResolvedJustNowShowsOnTheResolvedPage() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        openReport();
        screens.tap(screens.top().getView().findViewById(R.id.img_more));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_resolved));
        screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.tap(screens.top().getView().findViewById(R.id.img_navigate_back));
        String tabs = String.join(" | ", screens.tap(screens.top().getView().findViewById(R.id.ib_navigate_back)));
        assertTrue(tabs, tabs.contains("Total resolved reports: 1") && !tabs.contains("No resolved incident reports."));
    }
}
