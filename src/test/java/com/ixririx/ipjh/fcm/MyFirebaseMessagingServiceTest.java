package com.ixririx.ipjh.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.NotificationDialogActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.appKilled.AppKilledService;
import com.ixririx.ipjh.fragment.DefectReportDetailsFragment;
import com.ixririx.ipjh.fragment.PromotionListingFragment;
import com.ixririx.ipjh.fragment.ReportDetailFragmentNew;
import com.ixririx.ipjh.fragment.ViewAnnouncementFragment;
import com.ixririx.ipjh.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each kind of push the server sends shows its notification, and tapping it opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private StartFlow app;
    /** The profile of the user logged in, whom the server's pushes name. */
    private String profile;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
        app.launch();
    }

    private void logIn(String user, String profileId, Class<?> home) throws Exception {
        profile = profileId;
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        assertNotNull(app.nextOf(home));
    }

    private void logInResident() throws Exception {
        logIn("resident@example.com", "501", ResidenceHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Hands the messaging service the message the server pushes; returns the notification shown. */
    private Notification push(String type, String typeId, String title, String body) throws Exception {
        return push(type, typeId, title, body, null);
    }

    private Notification push(String type, String typeId, String title, String body, String image) throws Exception {
        JSONObject row = app.server.store().insert("notification", "notificationId", new JSONObject()
                .put("profileId", profile).put("title", title).put("body", body).put("read", "N")
                .put("type", type).put("typeId", typeId));
        Bundle message = new Bundle();
        message.putString("title", title);
        message.putString("body", body);
        message.putString("type", type);
        message.putString("typeid", typeId);
        message.putString("profileids", "[\"" + profile + "\"]");
        message.putString("notificationid", row.getString("notificationId"));
        if (image != null) message.putString("image", image);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(type, Integer.parseInt(row.getString("notificationId")));
        assertNotNull(type + " is shown", shown);
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shown;
    }

    private Activity tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return app.start(intent);
    }

    private Fragment shown(Activity activity) throws InterruptedException {
        app.settle(500);
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void aNotificationOpensItsMessage() throws Exception {
        logInResident();
        Activity opened = tap(push("NOTICE", "0", "Water supply", "No water on Friday."));
        assertTrue(opened instanceof NotificationDialogActivity);
        assertTrue(app.dialogText("No water on Friday.").contains("Water supply"));
    }

    @Test
    public void aPanicAlertRingsAndOpensThePanicInTheHome() throws Exception {
        logInResident();
        Notification siren = push("PANIC_SIRENKIT", "77", "Panic alert", "Block A, unit A-01-01");
        assertTrue((siren.flags & Notification.FLAG_INSISTENT) != 0);
        Activity home = tap(siren);
        assertTrue(home instanceof ResidenceHomeActivityBM);
        assertEquals("77", shown(home).getArguments().getString("PanicId"));
        // added over the home, the panic hides its tiles and takes the touches meant for them
        View details = shown(home).getView();
        assertEquals(PixelFormat.OPAQUE, details.getBackground().getOpacity());
        assertTrue(details.isClickable());
    }

    @Test
    public void anAnnouncementOpensTheAnnouncement() throws Exception {
        logInResident();
        Activity home = tap(push("ANNOUNCEMENT", "1", "Pool", "Read the announcement."));
        assertTrue(home instanceof ResidenceHomeActivityBM);
        assertTrue(shown(home) instanceof ViewAnnouncementFragment);
        app.settle(1000);
        assertTrue(StartFlow.texts(home).contains("The pool is closed for maintenance next Monday."));
    }

    @Test
    public void anAnnouncementOpensTheAnnouncementOnTheCommitteeHome() throws Exception {
        logIn("committee@example.com", "504", CommitteeHomeActivityBM.class);
        // As in a newly started app: the tapped home reloads the account's settings and opens itself again.
        CommonUtilities.isAutoRefreshEnabled = false;
        tap(push("ANNOUNCEMENT", "2", "Meeting", "Read the announcement."));
        Activity home = app.nextOf(CommitteeHomeActivityBM.class);
        assertTrue(shown(home) instanceof ViewAnnouncementFragment);
        app.settle(1000);
        assertTrue(StartFlow.texts(home).contains("The committee meets on Saturday at 10 am."));
    }

    /** A visitor push (like a settings push) has no screen of its own: tapped, it shows its message. */
    @Test
    public void aVisitorAtTheGateShowsItsMessage() throws Exception {
        logInResident();
        Activity opened = tap(push("VISITOR", "31", "Visitor at the gate", "Ali is at the gate."));
        assertTrue(opened instanceof NotificationDialogActivity);
        assertTrue(app.dialogText("Ali is at the gate.").contains("Visitor at the gate"));
    }

    /** Taps a push that NotificationDialogActivity opens on its item's screen; returns what the screen shows. */
    private List<String> target(String type, String typeId, Class<? extends Fragment> screen) throws Exception {
        logInResident();
        Activity opened = tap(push(type, typeId, "Update", "Your item was updated."));
        assertTrue(opened instanceof NotificationDialogActivity);
        assertTrue(screen.isInstance(shown(opened)));
        app.settle(1000);
        return StartFlow.texts(opened);
    }

    @Test
    public void aDefectUpdateOpensTheDefectTicket() throws Exception {
        assertTrue(target("DEFECT_REPORT_RESIDENT", "1", DefectReportDetailsFragment.class).contains("DR00001"));
    }

    @Test
    public void aKeyCollectionUpdateOpensTheAppointment() throws Exception {
        List<String> shown = target("KEY_COLLECTION_UPDATE", "1", ResidentKeyCollectionMainFragment.class);
        assertTrue(shown.contains(StartFlow.seeded("2026-12-18", "yyyy-MM-dd")));
        assertTrue(shown.contains("Pending approval"));
    }

    @Test
    public void aPromotionOpensThePromotions() throws Exception {
        assertTrue(target("PJH_NEW_PROMOTION", "1", PromotionListingFragment.class).contains("10% off at Kedai Kopi Kenanga"));
    }

    @Test
    public void aReportUpdateOpensTheReport() throws Exception {
        List<String> shown = target("REPORT", "1", ReportDetailFragmentNew.class);
        assertTrue(shown.contains("FR00001"));
        assertTrue(shown.contains("Loud music after midnight"));
    }

    @Test
    public void closingTheAppWhileLoggedInWarnsThatAlertsStop() throws Exception {
        logInResident();
        Robolectric.setupService(AppKilledService.class).onTaskRemoved(null);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String title = app.current.getString(R.string.txt_app_killed_header);
        Notification warning = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) warning = n;
        }
        assertNotNull(warning);
        assertTrue(tap(warning) instanceof NotificationDialogActivity);
        assertTrue(app.dialogText(app.current.getString(R.string.txt_app_killed_alert_message)).contains(title));
    }

    @Test
    public void anAdminsKeyCollectionPushOpensTheBooking() throws Exception {
        logIn("admin@example.com", "503", CommitteeHomeActivityBM.class);
        Activity opened = tap(push("KEY_COLLECTION_CREATED", "1", "Key collection", "A resident booked a key collection."));
        assertTrue(shown(opened) instanceof com.ixririx.ipjh.fragment.KeyCollectionVisitorFragment);
        app.settle(1000);
        List<String> shown = StartFlow.texts(opened);
        assertTrue(shown.toString(), shown.contains("A-01-01") && shown.contains(StartFlow.seeded("2026-12-18", "yyyy-MM-dd")));
    }

    /** An older push opens its own message, also one whose picture link is no web address. */
    @Test
    public void anOlderNotificationOpensItsOwnMessage() throws Exception {
        logInResident();
        Notification older = push("NOTICE", "0", "Water supply", "No water on Friday.", "no picture");
        push("NOTICE", "0", "Lift service", "Lift B is serviced on Monday.");
        assertTrue(tap(older) instanceof NotificationDialogActivity);
        assertTrue(app.dialogText("No water on Friday.").contains("Water supply"));
    }

    /** A report update whose id comes as 1.0 opens the report, and it is the one marked read, not a newer push about item 12. */
    @Test
    public void aReportUpdateWithADecimalIdOpensTheReportAndIsMarkedRead() throws Exception {
        logInResident();
        Notification report = push("REPORT", "1.0", "Update", "Your item was updated.");
        push("NOTICE", "12", "Lift service", "Lift B is serviced on Monday.");
        Activity opened = tap(report);
        assertTrue(shown(opened) instanceof ReportDetailFragmentNew);
        app.settle(1000);
        assertTrue(StartFlow.texts(opened).contains("FR00001"));
        assertEquals("Y", app.server.store().find("notification", "title", "Update").optString("read"));
        assertEquals("N", app.server.store().find("notification", "title", "Lift service").optString("read"));
    }

    /** A push for an announcement the server no longer has still opens the announcement list, loaded. */
    @Test
    public void anAnnouncementGoneSinceItsPushOpensTheLoadedList() throws Exception {
        logInResident();
        Activity home = tap(push("ANNOUNCEMENT", "9", "Pool", "Read the announcement."));
        app.settle(1000);
        assertTrue(shown(home) instanceof com.ixririx.ipjh.fragment.AnnouncementNewFragment);
        assertTrue(StartFlow.texts(home).contains("Swimming pool maintenance"));
    }
}
