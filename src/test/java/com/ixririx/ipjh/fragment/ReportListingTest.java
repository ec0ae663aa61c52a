package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ixririx.ipjh.R;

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
        host.stop();
    }

    @Test
    public void adminListsPendingReportsAndOpensOne() throws Exception {
        host = new JobHost().as(3, "OWNER");
        String tabs = JobHost.texts(host.open(new FeedbackInquiryListingFragment(), "FRAGMENT_FROM", "MoreUserMenuFragment").getView());
        assertTrue(tabs, tabs.contains("Total pending report 1") && tabs.contains("Noise"));
        assertTrue(tabs, tabs.contains("No resolved incident report"));

        String list = JobHost.texts(host.open(new ReportListingFragment(), "typeId", "1", "type", "IN_PROGRESS", "typeName", "Noise",
                "FRAGMENT_FROM", "ReportPendingFragment", "FRAGMENT_FROM_ROOT", "MoreUserMenuFragment").getView());
        assertTrue(list, list.contains("FR00001") && list.contains("Block A lobby"));

        Bundle b = new Bundle();
        b.putInt("report_id", 1);
        b.putString("FRAGMENT_FROM", "ReportListingFragment");
        b.putString("FRAGMENT_FROM_ROOT", "MoreUserMenuFragment");
        b.putString("incident_type_id", "1");
        b.putString("type", "IN_PROGRESS");
        b.putString("typeName", "Noise");
        ReportDetailFragmentNew detail = new ReportDetailFragmentNew();
        detail.setArguments(b);
        String shown = JobHost.texts(host.open(detail).getView());
        assertTrue(shown, shown.contains("Loud music after midnight") && shown.contains("Aisha Rahman") && shown.contains("FR00001"));

        detail.getView().findViewById(R.id.img_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_resolved).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        JobHost.settle();
        assertEquals("RS", host.server.store().find("report", "reportId", "1").getString("status"));
    }
}
