package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanicEventTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void guardOpensHistoryEventAndItsComments() throws Exception {
        host = new JobHost().as(5, "SECGUARD");
        String history = JobHost.texts(host.open(new EmergencyHistoryAGFragment(), "FRAGMENT_FROM", "x").getView());
        assertTrue(history, history.contains("Aisha Rahman | (A-01-01)") && history.contains("09:15:00 PM, 02-Nov-2026"));
        String detail = JobHost.texts(host.open(new PanicEventDetailsNewFragment(), "FRAGMENT_FROM", "EmergencyHistoryAGFragment", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1").getView());
        assertTrue(detail, detail.contains("Emergency event | Aisha Rahman") && detail.contains("09:17 PM, 02 Nov 2026 (120s)"));
        String comments = JobHost.texts(host.open(new PanicEventViewAllCommentsFragment(), "FRAGMENT_FROM", "x", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1").getView());
        assertTrue(comments, comments.contains("Guard on the way to block A.") && comments.contains("Eddie Tan"));
    }

    @Test
    public void guardAcknowledgesAnOpenAlertOnce() throws Exception {
        host = new JobHost().as(5, "SECGUARD");
        host.server.store().table("panic").get(0).put("acknowledged", "N");
        PanicEventDetailsNewFragment f = host.open(new PanicEventDetailsNewFragment(), "FRAGMENT_FROM", "EmergencyHistoryAGFragment", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1");
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_acknowledge).getVisibility());
        f.getView().findViewById(R.id.btn_acknowldge).performClick();
        JobHost.settle();
        assertEquals("Y", host.server.store().table("panic").get(0).getString("acknowledged"));
        assertEquals("SECGUARD", host.server.store().table("panic").get(0).getString("acknowledgedType"));
        assertEquals(View.GONE, f.getView().findViewById(R.id.ll_acknowledge).getVisibility());
    }

    @Test
    public void guardCommentsOnAlertButNotWithAnEmptyComment() throws Exception {
        host = new JobHost().as(5, "SECGUARD");
        int before = host.server.store().table("panicComment").size();
        PanicEventAddCommentFragment f = host.open(new PanicEventAddCommentFragment(), "FRAGMENT_FROM", "PanicEventDetailsNewFragment", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1");
        TextView comment = f.getView().findViewById(R.id.edt_comment);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(comment.getError()));
        assertEquals(before, host.server.store().table("panicComment").size());

        comment.setText("Resident is safe.");
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(before + 1, host.server.store().table("panicComment").size());
        assertEquals("Resident is safe.", host.server.store().table("panicComment").get(before).getString("comment"));
    }

    @Test
    public void residentSeesTheirPanicHistory() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        String shown = JobHost.texts(host.open(new EmergencyHistoryResidentFragment(), "FRAGMENT_FROM", "x").getView());
        assertTrue(shown, shown.contains("A-01-01") && shown.contains("09:15:00 PM, 02-Nov-2026"));
    }
}
