package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A resident opens the year-end potluck from the event list (opened as a More-menu screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventDetailsTest {

    private Screens screens;
    private Fragment details;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_event);
        ExpandableListView rows = screens.top().getView().findViewById(R.id.lv_event);
        screens.app.tap(rows.getChildAt(1));
        screens.app.settle(2500);
        details = screens.top();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private int inquiries() {
        return screens.app.server.store().where("eventInquiry", "eventId", "1").size();
    }

    /** The add form of the details' inquiry button, filled with the inquiry and sent. */
    private Fragment sendInquiry(String inquiry) throws Exception {
        screens.app.tap(details.getView().findViewById(R.id.btn_add_inquiry));
        screens.app.settle(1000);
        Fragment add = screens.top();
        ((EditText) add.getView().findViewById(R.id.edt_inquiry)).setText(inquiry);
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        return add;
    }

    @Test
    public void theEventsNoticesAreListed() throws Exception {
        screens.app.tap(details.getView().findViewById(R.id.btn_notices));
        screens.app.settle(2500);
        assertTrue(Screens.texts(screens.top().getView()).toString(),
                Screens.texts(screens.top().getView()).contains("Tables and chairs will be set up from 5 pm."));
    }

    /** A notice's document whose download the phone pauses closes its download dialog. */
    @Test
    public void aPausedNoticeDocumentDownloadClosesItsDialog() throws Exception {
        screens.app.server.store().insert("eventAttachment", "attachmentId", new JSONObject().put("type", "NOTICE")
                .put("typeId", "1").put("attachmentName", "plan.pdf").put("attachmentType", "pdf").put("attachment", "/uploads/event/plan.pdf"));
        screens.app.tap(details.getView().findViewById(R.id.btn_notices));
        screens.app.settle(2500);
        RecyclerView attachments = screens.top().getView().findViewById(R.id.rv_attachment);
        // tapped as tap() does, but the UI thread is run by hand below, as the download's poll floods it
        StartFlow.tappable(attachments.getChildAt(0).findViewById(R.id.innerContainer)).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        for (int i = 0; shadowOf(downloads).getRequestCount() == 0 && i < 500; i++) Thread.sleep(10);
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_PAUSED);
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; wait.isShowing() && System.currentTimeMillis() < end; ) {
            if (!ui.isIdle()) ui.runOneTask();
        }
        assertFalse(wait.isShowing());
    }

    @Test
    public void aResidentSendsAnInquiry() throws Exception {
        Fragment add = sendInquiry("Can children join?");
        String sent = screens.app.dialogText(add.getString(R.string.txt_send_inquiry_success_msg));
        assertTrue(sent, sent.contains(add.getString(R.string.txt_send_inquiry_success_msg)));
        assertEquals(2, inquiries());
    }

    @Test
    public void anEmptyInquiryIsNotSent() throws Exception {
        screens.app.tap(details.getView().findViewById(R.id.btn_add_inquiry));
        screens.app.settle(1000);
        Fragment add = screens.top();
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        screens.app.settle(1000);
        assertEquals(add.getString(R.string.error_field_required),
                String.valueOf(((EditText) add.getView().findViewById(R.id.edt_inquiry)).getError()));
        assertEquals(1, inquiries());
    }

    /** A one-off event that began yesterday and ends tomorrow is under way, so no inquiry is sent. */
    @Test
    public void anInquiryIsRefusedWhileAMultiDayEventIsUnderWay() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        screens.app.server.store().find("event", "eventId", "1").put("eventStartDate", today.minusDays(1).toString())
                .put("eventEndDate", today.plusDays(1).toString());
        Fragment add = sendInquiry("Can children join?");
        String shown = screens.app.dialogText(add.getString(R.string.txt_unable_to_response_event_started));
        assertTrue(shown, String.valueOf(shown).contains(add.getString(R.string.txt_unable_to_response_event_started)));
        assertEquals(1, inquiries());
    }
}
