package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportListingTest {
    private JobHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** Report 1 as its listing opens it. */
    private static ReportDetailFragmentNew detail() {
        Bundle b = new Bundle();
        b.putInt("report_id", 1);
        b.putString("FRAGMENT_FROM", "ReportListingFragment");
        b.putString("FRAGMENT_FROM_ROOT", "MoreUserMenuFragment");
        b.putString("incident_type_id", "1");
        b.putString("type", "IN_PROGRESS");
        b.putString("typeName", "Noise");
        ReportDetailFragmentNew detail = new ReportDetailFragmentNew();
        detail.setArguments(b);
        return detail;
    }

    @Test
    public void adminListsPendingReportsAndOpensOne() throws Exception {
        host = new JobHost().as(3, "OWNER");
        String tabs = JobHost.texts(host.open(new FeedbackInquiryListingFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment").getView());
        assertTrue(tabs, tabs.contains("Total pending reports: 1") && tabs.contains("Noise"));
        assertTrue(tabs, tabs.contains("No resolved incident reports."));

        String list = JobHost.texts(host.open(new ReportListingFragment(), "typeId", "1", "type", "IN_PROGRESS", "typeName", "Noise",
                "FRAGMENT_FROM", "ReportPendingFragment", "FRAGMENT_FROM_ROOT", "MoreUserMenuFragment").getView());
        assertTrue(list, list.contains("FR00001") && list.contains("Block A lobby"));

        ReportDetailFragmentNew detail = host.open(detail());
        String shown = JobHost.texts(detail.getView());
        assertTrue(shown, shown.contains("Loud music after midnight") && shown.contains("Aisha Rahman") && shown.contains("FR00001"));

        detail.getView().findViewById(R.id.img_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_resolved).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        JobHost.settle();
        assertEquals("RS", host.server.store().find("report", "reportId", "1").getString("status"));
    }

    @Test
    public void adminPostsProgressThatTheReporterFollowsUpWithAComment() throws Exception {
        host = new JobHost().as(3, "OWNER");
        ReportAddProgressUpdateFragment progress = new ReportAddProgressUpdateFragment();
        progress.setArguments(detail().getArguments());
        host.open(progress);
        ((TextView) progress.getView().findViewById(R.id.edt_remark)).setText("Contractor booked for Monday");
        progress.getView().findViewById(R.id.ib_send_remark).performClick();
        JobHost.settle();
        assertEquals("IP", host.server.store().find("report", "reportId", "1").getString("status"));

        host.as(1, "RESIDENT");
        ReportDetailFragmentNew detail = host.open(detail());
        String shown = JobHost.texts(detail.getView());
        assertTrue(shown, shown.contains("Contractor booked for Monday"));
        detail.getView().findViewById(R.id.tv_comments_count).performClick();
        JobHost.settle();
        ReportEditProgressUpdateFragment comments = (ReportEditProgressUpdateFragment) host.top();
        ((TextView) comments.getView().findViewById(R.id.edt_comment)).setText("Thank you, I will be home.");
        comments.getView().findViewById(R.id.img_submit).performClick();
        JobHost.settle();
        JSONObject comment = host.server.store().find("reportComment", "comment", "Thank you, I will be home.");
        assertEquals("1", comment.getString("userId"));
        assertTrue(JobHost.texts(comments.getView()).contains("Thank you, I will be home."));
    }

    /** admin › More › Feedback inquiry › a category › a report, then a bottom tab: the tab's screen opens. */
    @Test
    public void aBottomTabLeavesTheReportOpenedFromACategory() throws Exception {
        Screens screens = new Screens();
        try {
            screens.logIn("admin@example.com", com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM.class);
            screens.more(R.string.txt_feedback_inquiry);
            screens.app.click(screens.home, "Noise");
            screens.app.settle(1500);
            screens.app.click(screens.home, "FR00001");
            screens.app.settle(1500);
            assertTrue(screens.top() instanceof ReportDetailFragmentNew);
            screens.tab(2);
            assertTrue(screens.top() instanceof NotificationFragment);
        } finally {
            screens.stop();
        }
    }

    /** admin › More › Feedback inquiry, the Home tab, then Feedback inquiry again: its pages list the reports again. */
    @Test
    public void feedbackInquiryOpenedAgainListsItsReports() throws Exception {
        Screens screens = new Screens();
        try {
            screens.logIn("admin@example.com", com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM.class);
            screens.more(R.string.txt_feedback_inquiry);
            screens.tab(0);
            java.util.List<String> shown = screens.more(R.string.txt_feedback_inquiry);
            assertTrue(shown.toString(), shown.contains("Noise"));
        } finally {
            screens.stop();
        }
    }
}
