package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.ReportAddProgressUpdateFragment;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportAdminRemarkTest {
    private final Screens screens;

    public ReportAdminRemarkTest() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** More › Feedback inquiry, the pending type, then its first report. */
    private void openFirstPendingReport() throws Exception {
        screens.more(R.string.txt_feedback_inquiry);
        ListView types = screens.home.findViewById(R.id.lvReport);
        screens.app.tap(types.getChildAt(0));
        screens.app.settle(2500);
        ExpandableListView reports = screens.home.findViewById(R.id.lv_report);
        int first = reports.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        screens.app.tap(reports.getChildAt(first));
        screens.app.settle(2500);
    }

    @Test
    public void adminAddsRemarkWhichIsNoProgressUpdate() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        openFirstPendingReport();
        screens.app.tap(screens.top().getView().findViewById(R.id.img_add_remark));
        screens.app.settle(2500);
        ReportAdminRemarkFragment f = (ReportAdminRemarkFragment) screens.top();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_no_admin_remark).getVisibility());
        ((TextView) f.getView().findViewById(R.id.edt_remark)).setText("Noted");
        screens.app.tap(f.getView().findViewById(R.id.ib_send_remark));
        screens.app.settle(2500);
        assertEquals(1, screens.app.server.store().table("reportRemark").size());
        assertEquals("Noted", screens.app.server.store().table("reportRemark").get(0).getString("remark"));

        View addUpdate = screens.home.findViewById(R.id.img_add_update);
        assertTrue("back on the report", addUpdate.isShown());
        screens.app.tap(addUpdate);
        screens.app.settle(2500);
        ReportAddProgressUpdateFragment p = (ReportAddProgressUpdateFragment) screens.top();
        assertEquals(0, ((ListView) p.getView().findViewById(R.id.lv_admin_remark)).getAdapter().getCount());
    }
}
