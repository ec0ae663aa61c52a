package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.JobHost;
import com.ixririx.ipjh.fragment.ReportAddProgressUpdateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportAdminRemarkTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    private static Bundle report() {
        Bundle b = new Bundle();
        b.putInt("report_id", 1);
        return b;
    }

    @Test
    public void adminAddsRemarkWhichIsNoProgressUpdate() throws Exception {
        host = new JobHost().as(3, "OWNER");
        ReportAdminRemarkFragment f = new ReportAdminRemarkFragment();
        f.setArguments(report());
        host.open(f);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_no_admin_remark).getVisibility());
        ((TextView) f.getView().findViewById(R.id.edt_remark)).setText("Noted");
        f.getView().findViewById(R.id.ib_send_remark).performClick();
        JobHost.settle();
        assertEquals(1, host.server.store().table("reportRemark").size());
        assertEquals("Noted", host.server.store().table("reportRemark").get(0).getString("remark"));

        ReportAddProgressUpdateFragment p = new ReportAddProgressUpdateFragment();
        p.setArguments(report());
        host.open(p);
        assertEquals(0, ((ListView) p.getView().findViewById(R.id.lv_admin_remark)).getAdapter().getCount());
    }
}
