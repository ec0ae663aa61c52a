package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The admin opens the event list from More › Manage event, lists, adds and deletes events, and from an
 * event's details sends a notice, sees the participants, replies to an inquiry and edits the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventListingTest {

    private Screens screens;
    private EventListingFragment events;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_manage_event);
        events = (EventListingFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void eventsAreGroupedByMonthAndOneOpensItsDetails() throws Exception {
        List<String> shown = Screens.texts(events.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Year-end potluck", "Gotong-royong")));
        assertTrue(shown.indexOf("Year-end potluck") < shown.indexOf("Gotong-royong"));
        assertTrue(Screens.texts(potluck().getView()).contains("Year-end potluck"));
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() throws Exception {
        screens.app.tap(events.getView().findViewById(R.id.iv_arrow_down));
        ((EditText) events.getView().findViewById(R.id.edt_input_search)).setText("karaoke");
        screens.app.tap(events.getView().findViewById(R.id.btn_search));
        screens.app.settle(2500);
        assertTrue(Screens.texts(events.getView()).contains(events.getString(R.string.txt_no_event_found)));
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** The details of the year-end potluck, first of this month's events. */
    private Fragment potluck() throws Exception {
        ExpandableListView rows = events.getView().findViewById(R.id.lv_event);
        screens.app.tap(rows.getChildAt(1));
        screens.app.settle(2500);
        return screens.top();
    }

    /** The reply form of Aisha Rahman's parking inquiry, opened from the potluck's details. */
    private Fragment replyFormOfTheParkingInquiry() throws Exception {
        potluck();
        screens.app.click(screens.home, "Aisha Rahman: Is parking available at the clubhouse?");
        screens.app.settle(2500);
        return screens.top();
    }

    /** The add form of the list's Add button, filled with a name, a start and an end, and sent. */
    private Fragment addEvent(String start, String end) throws Exception {
        screens.app.tap(events.getView().findViewById(R.id.btn_add_event));
        screens.app.settle(1000);
        Fragment add = screens.top();
        type(add, R.id.edt_event_name, "Lantern festival");
        type(add, R.id.edt_event_start, start);
        type(add, R.id.edt_event_end, end);
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        screens.app.settle(3000);
        return add;
    }

    @Test
    public void anAdminAddsAnEvent() throws Exception {
        addEvent("2030-12-30 19:00", "2030-12-30 22:00");
        assertTrue(Screens.texts(events.getView()).toString(), Screens.texts(events.getView()).contains("Lantern festival"));
    }

    @Test
    public void anEventEndingBeforeItStartsIsNotSent() throws Exception {
        Fragment add = addEvent("2030-12-30 19:00", "2030-12-29 22:00");
        assertEquals(add.getString(R.string.txt_event_end_before_start), String.valueOf(((EditText) add.getView().findViewById(R.id.edt_event_end)).getError()));
        assertEquals(3, screens.app.server.store().table("event").size());
    }

    @Test
    public void anAdminDeletesACancelledEvent() throws Exception {
        assertTrue(Screens.texts(events.getView()).contains("Lantern walk"));
        ExpandableListView rows = events.getView().findViewById(R.id.lv_event);
        int row = 0;
        while (!Screens.texts(rows.getChildAt(row)).contains("Lantern walk")) row++;
        screens.app.swipeLeft(rows.getChildAt(row).findViewById(R.id.sl_reveal));
        screens.app.tap(rows.getChildAt(row).findViewById(R.id.img_trash));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(3000);
        assertNull(screens.app.server.store().find("event", "eventId", "3"));
        assertFalse(Screens.texts(events.getView()).contains("Lantern walk"));
    }

    /** The potluck's send-notice form, its message typed. */
    private Fragment noticeForm(String message) throws Exception {
        screens.app.tap(potluck().getView().findViewById(R.id.btn_send_notice));
        screens.app.settle(1500);
        Fragment send = screens.top();
        type(send, R.id.edt_inform, message);
        return send;
    }

    @Test
    public void anAdminSendsANoticeToTheParticipants() throws Exception {
        Fragment send = noticeForm("Please bring your own cutlery.");
        screens.app.tap(send.getView().findViewById(R.id.btn_send));
        screens.app.settle(3000);
        assertEquals("PARTICIPANT", screens.app.server.store().find("eventNotice", "noticeId", "2").optString("participant"));
    }

    /** A notice with a document, sent as the network drops: the notice goes out and the document's upload says there is no connection. */
    @Test
    public void aNoticesDocumentSentAsTheNetworkDropsSaysSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment send = noticeForm("The seating plan is attached.");
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        Files.write(plan.toPath(), "Seating plan".getBytes(StandardCharsets.UTF_8));
        screens.app.tap(send.getView().findViewById(R.id.img_add_attachment));
        shadowOf(screens.home).receiveResult(shadowOf(screens.home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        synchronized (screens.app.server.store()) { // the event's status check waits in the server
            screens.app.tap(send.getView().findViewById(R.id.btn_send));
        }
        Thread.sleep(1000); // answered, its result waits for the UI thread
        synchronized (screens.app.server.store()) { // the notice waits in the server while the network drops
            screens.app.settle(1000);
            shadowOf((ConnectivityManager) screens.home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        screens.app.settle(3000);
        assertNotNull(screens.app.server.store().find("eventNotice", "noticeId", "2"));
        boolean said = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            said |= Screens.texts(shown.getWindow().getDecorView()).contains(send.getString(R.string.no_internet_connection));
        }
        assertTrue(said);
    }

    @Test
    public void anAdminSeesTheParticipantsAndOneOfThem() throws Exception {
        screens.app.tap(potluck().getView().findViewById(R.id.btn_participants));
        screens.app.settle(1500);
        android.widget.ListView rows = screens.top().getView().findViewById(R.id.lv_participant);
        assertTrue(Screens.texts(rows).toString(), Screens.texts(rows).contains("Aisha Rahman"));
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(1000);
        assertTrue(Screens.texts(screens.top().getView()).toString(), Screens.texts(screens.top().getView()).contains("+60123000001"));
    }

    /** The last participant's photo shows in a row that, before the list was scrolled, showed one whose photo failed. */
    @Test
    public void aScrolledToParticipantsPhotoShows() throws Exception {
        for (int i = 0; i < 40; i++) {
            screens.app.server.store().table("eventParticipant").add(new JSONObject().put("eventId", "1").put("userId", "4"));
        }
        screens.app.server.store().table("eventParticipant").add(new JSONObject().put("eventId", "1").put("userId", "6"));
        screens.app.server.store().find("user", "userId", "6").put("userPhoto", screens.app.server.url() + "/uploads/event/potluck.jpg");
        screens.app.tap(potluck().getView().findViewById(R.id.btn_participants));
        screens.app.settle(2500);
        EventDetailParticipantFragment participants = (EventDetailParticipantFragment) screens.top();
        android.widget.ListView rows = participants.getView().findViewById(R.id.lv_participant);
        long t = SystemClock.uptimeMillis();
        float x = rows.getWidth() / 2f, from = rows.getHeight() * 0.9f, to = rows.getHeight() * 0.1f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, from - 100, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
        screens.app.settle(2500);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Farah Ismail", ((TextView) last.findViewById(R.id.tv_participant_name)).getText().toString());
        Drawable photo = ((ImageView) last.findViewById(R.id.img_photo)).getDrawable();
        assertNotSame(participants.defaultFemalePhoto, ((BitmapDrawable) photo).getBitmap());
    }

    @Test
    public void anAdminRepliesToAnInquiry() throws Exception {
        Fragment reply = replyFormOfTheParkingInquiry();
        assertTrue(Screens.texts(reply.getView()).toString(), Screens.texts(reply.getView()).contains("Yes, the visitor bays beside the clubhouse."));
        type(reply, R.id.edt_reply, "Also the basement.");
        screens.app.tap(reply.getView().findViewById(R.id.img_submit));
        screens.app.settle(2500);
        assertEquals(2, screens.app.server.store().where("eventInquiryReply", "inquiryId", "1").size());
    }

    /** The potluck's gallery with its first photo removed and saved, once the event's status has been checked. */
    private Fragment galleryWithoutItsFirstPhotoSaved() throws Exception {
        screens.app.tap(potluck().getView().findViewById(R.id.btn_gallery));
        screens.app.settle(1500);
        Fragment gallery = screens.top();
        androidx.recyclerview.widget.RecyclerView photos = gallery.getView().findViewById(R.id.rv_attachment);
        screens.app.tap(photos.getChildAt(0).findViewById(R.id.img_remove));
        screens.app.tap(gallery.getView().findViewById(R.id.btn_save));
        screens.app.settle(2500);
        return gallery;
    }

    @Test
    public void anAdminRemovesAPhotoFromTheGallery() throws Exception {
        galleryWithoutItsFirstPhotoSaved();
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals(0, screens.app.server.store().table("eventAttachment").size());
    }

    /** A one-off event that began yesterday and ends tomorrow is under way, so its gallery is not changed. */
    @Test
    public void aGalleryEditIsRefusedWhileAMultiDayEventIsUnderWay() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        screens.app.server.store().find("event", "eventId", "1").put("eventStartDate", today.minusDays(1).toString())
                .put("eventEndDate", today.plusDays(1).toString());
        Fragment gallery = galleryWithoutItsFirstPhotoSaved();
        String shown = screens.app.dialogText(gallery.getString(R.string.txt_unable_to_response_event_started));
        assertTrue(shown, String.valueOf(shown).contains(gallery.getString(R.string.txt_unable_to_response_event_started)));
    }

    /** A gallery saved after the event was cancelled is refused with the cancelled message. */
    @Test
    public void aGalleryEditOfACancelledEventIsRefused() throws Exception {
        screens.app.server.store().find("event", "eventId", "1").put("cancelled", "Y");
        Fragment gallery = galleryWithoutItsFirstPhotoSaved();
        String shown = screens.app.dialogText(gallery.getString(R.string.txt_unable_to_response_event_cancelled));
        assertTrue(shown, String.valueOf(shown).contains(gallery.getString(R.string.txt_unable_to_response_event_cancelled)));
    }

    /** A reply sent after the event was cancelled is refused with the cancelled message. */
    @Test
    public void aReplyToACancelledEventIsRefused() throws Exception {
        Fragment reply = replyFormOfTheParkingInquiry();
        screens.app.server.store().find("event", "eventId", "1").put("cancelled", "Y");
        type(reply, R.id.edt_reply, "Also the basement.");
        screens.app.tap(reply.getView().findViewById(R.id.img_submit));
        String shown = screens.app.dialogText(reply.getString(R.string.txt_unable_to_response_event_cancelled));
        assertTrue(shown, String.valueOf(shown).contains(reply.getString(R.string.txt_unable_to_response_event_cancelled)));
        assertEquals(1, screens.app.server.store().where("eventInquiryReply", "inquiryId", "1").size());
    }
}
