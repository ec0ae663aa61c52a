package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.DefectScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreVpInspectionTest extends DefectScreens {

    @Test
    public void theMoreMenuListsThePendingReports() throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        List<String> texts = StartFlow.texts(home);
        assertTrue(texts.toString(), texts.contains("A-01-02"));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_total_pending_report) + " 1"));
    }

    @Test
    public void aReportsAdminRemarkIsStoredAndListed() throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        List<String> details = openFirstRow(home, R.id.lv_pre_vp_report);
        assertTrue(details.toString(), details.contains(home.getString(R.string.txt_cases)));
        List<String> texts = sendAdminRemark(home, "Keys returned to the office");
        assertEquals("Keys returned to the office", app.server.store().table("preVpRemark").get(0).optString("remark"));
        assertTrue(texts.toString(), texts.contains("Keys returned to the office"));
    }
}
