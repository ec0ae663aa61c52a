package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PanicEventTest {
    private Screens screens;

    @After
    public void tearDown() {
        if (screens != null) screens.stop();
    }

    /** What the view shows, joined. */
    private static String texts(View view) {
        return String.join(" | ", Screens.texts(view));
    }

    /** The screen's root is opaque and takes the touches, so the screen below neither shows through nor takes them. */
    private static void assertCovers(Fragment f) {
        assertEquals(PixelFormat.OPAQUE, f.getView().getBackground().getOpacity());
        assertTrue(f.getView().isClickable());
    }

    /** The guard's Home › Emergency history, answering what it lists. */
    private String guardsHistory() throws Exception {
        screens = new Screens();
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_emergency_history);
        return texts(screens.top().getView());
    }

    /** The history's first alert, opened; answers its screen. */
    private PanicEventDetailsNewFragment firstAlert() throws Exception {
        ListView rows = screens.top().getView().findViewById(R.id.lvHistory);
        screens.tap(rows.getChildAt(0));
        return (PanicEventDetailsNewFragment) screens.top();
    }

    /** The alert's comments panel, opened by its title. */
    private void openComments(PanicEventDetailsNewFragment f) throws Exception {
        screens.tap(f.getView().findViewById(R.id.ll_comment_title));
    }

    @Test
    public void guardOpensHistoryEventAndItsComments() throws Exception {
        String history = guardsHistory();
        assertTrue(history, history.contains("Aisha Rahman | (A-01-01)") && history.contains("09:15:00 PM, " + StartFlow.seeded("2026-11-02", "dd-MMM-yyyy")));
        PanicEventDetailsNewFragment f = firstAlert();
        String detail = texts(f.getView());
        assertTrue(detail, detail.contains("Emergency event | Aisha Rahman") && detail.contains("09:17 PM, " + StartFlow.seeded("2026-11-02", "dd MMM yyyy") + " (120s)"));
        openComments(f);
        screens.tap(f.getView().findViewById(R.id.tv_view_all_comments));
        assertCovers(screens.top());
        String comments = texts(screens.top().getView());
        assertTrue(comments, comments.contains("Guard on the way to block A.") && comments.contains("Eddie Tan"));
    }

    @Test
    public void guardAcknowledgesAnOpenAlertOnceAsFromAPhone() throws Exception {
        guardsHistory();
        screens.app.server.store().table("panic").get(0).put("acknowledged", "N");
        PanicEventDetailsNewFragment f = firstAlert();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_acknowledge).getVisibility());
        screens.tap(f.getView().findViewById(R.id.btn_acknowldge));
        assertEquals("Y", screens.app.server.store().table("panic").get(0).getString("acknowledged"));
        assertEquals("MOBILE", screens.app.server.store().table("panic").get(0).getString("acknowledgedType"));
        assertEquals(View.GONE, f.getView().findViewById(R.id.ll_acknowledge).getVisibility());
        ImageView icon = f.getView().findViewById(R.id.iv_response_type);
        assertEquals(R.drawable.icn_response_mobile, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The first alert's Leave comment form. */
    private PanicEventAddCommentFragment commentForm() throws Exception {
        PanicEventDetailsNewFragment detail = firstAlert();
        openComments(detail);
        screens.tap(detail.getView().findViewById(R.id.btn_leave_comment));
        return (PanicEventAddCommentFragment) screens.top();
    }

    @Test
    public void guardCommentsOnAlertButNotWithAnEmptyComment() throws Exception {
        guardsHistory();
        int before = screens.app.server.store().table("panicComment").size();
        PanicEventAddCommentFragment f = commentForm();
        assertCovers(f);
        TextView comment = f.getView().findViewById(R.id.edt_comment);
        screens.tap(f.getView().findViewById(R.id.btn_submit));
        assertEquals(f.getString(R.string.error_field_required), String.valueOf(comment.getError()));
        assertEquals(before, screens.app.server.store().table("panicComment").size());

        comment.setText("Resident is safe.");
        screens.tap(f.getView().findViewById(R.id.btn_submit));
        assertEquals(before + 1, screens.app.server.store().table("panicComment").size());
        assertEquals("Resident is safe.", screens.app.server.store().table("panicComment").get(before).getString("comment"));
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void residentSeesTheirPanicHistory() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_emergency_history);
        screens.app.settle(2000);
        Fragment tabs = screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        String shown = "";
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof EmergencyHistoryResidentFragment) shown = texts(page.getView());
        }
        assertTrue(shown, shown.contains("A-01-01") && shown.contains("09:15:00 PM, " + StartFlow.seeded("2026-11-02", "dd-MMM-yyyy")));
    }

    @Test
    public void guardOpensTheAlertsPhotosAndLocation() throws Exception {
        screens = new Screens();
        screens.app.server.store().putFile("door.jpg", new byte[] {1, 2, 3});
        screens.app.server.store().table("panic").get(0).getJSONArray("photos").put("uploads/panic/door.jpg");
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_emergency_history);
        PanicEventDetailsNewFragment f = firstAlert();
        screens.tap(f.getView().findViewById(R.id.ll_images_title));
        screens.app.tap(((ViewGroup) f.getView().findViewById(R.id.vp_images)).getChildAt(0).findViewById(R.id.img_attach));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity photos = screens.app.start(viewer);
        String shown = texts(photos.getWindow().getDecorView());
        assertTrue(shown, shown.contains("1 / 1"));
        assertTrue(viewer.getSerializableExtra("images").toString().contains(screens.app.server.url() + "/uploads/panic/door.jpg"));

        screens.tap(f.getView().findViewById(R.id.rl_current_location));
        assertTrue(screens.top() instanceof PanicEventLocationFragment);
        assertCovers(screens.top());
        assertTrue(texts(screens.top().getView()).contains("A-01-01"));
        assertEquals("3.139003", screens.top().getArguments().getString("Latitude"));
    }

    @Test
    public void guardsVideoOnAnAlertPlaysInTheViewer() throws Exception {
        guardsHistory();
        PanicEventAddCommentFragment f = commentForm();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.ixririx.ipjh.provider", PackageManager.GET_META_DATA));
        // The document picker hands back the clip "lobby.mp4" with its bytes.
        Uri clip = FileProvider.getUriForFile(screens.home, "com.ixririx.ipjh.provider", new File(screens.home.getExternalFilesDir(null), "lobby.mp4"));
        shadowOf(screens.home.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[] {0, 0, 0, 24}));
        f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(clip));
        ((TextView) f.getView().findViewById(R.id.edt_comment)).setText("Footage of the lobby.");
        screens.tap(f.getView().findViewById(R.id.btn_submit));
        assertEquals("lobby.mp4", screens.app.server.store().find("panicComment", "comment", "Footage of the lobby.")
                .getJSONArray("attachments").getJSONObject(0).getString("attachmentName"));

        // The saved comment leads to the alert's comments, where the clip is tapped.
        PanicEventViewAllCommentsFragment comments = (PanicEventViewAllCommentsFragment) screens.top();
        StartFlow.tappable(comments.getView().findViewById(R.id.lv_comments)); // the comments laid out, as on screen
        screens.app.click(screens.home, "lobby.mp4");
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity video = screens.app.start(viewer);
        assertEquals(screens.app.server.url() + "/uploads/panic/lobby.mp4", shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void guardOpensACommentsDocumentAndIsAskedForTheStoragePermission() throws Exception {
        guardsHistory();
        screens.app.server.store().find("panicComment", "comment", "Guard on the way to block A.").getJSONArray("attachments")
                .put(new JSONObject().put("attachmentName", "plan.pdf").put("attachmentType", "pdf").put("attachmentFile", "uploads/panic/plan.pdf"));
        PanicEventDetailsNewFragment f = firstAlert();
        openComments(f);
        screens.app.click(screens.home, "plan.pdf");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screens.home).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void guardOpensADocumentAmongAllCommentsAndIsAskedForTheStoragePermission() throws Exception {
        guardsHistory();
        screens.app.server.store().find("panicComment", "comment", "Guard on the way to block A.").getJSONArray("attachments")
                .put(new JSONObject().put("attachmentName", "plan.pdf").put("attachmentType", "pdf").put("attachmentFile", "uploads/panic/plan.pdf"));
        PanicEventDetailsNewFragment f = firstAlert();
        openComments(f);
        screens.tap(f.getView().findViewById(R.id.tv_view_all_comments));
        assertTrue(screens.top() instanceof PanicEventViewAllCommentsFragment);
        StartFlow.tappable(screens.top().getView().findViewById(R.id.lv_comments)); // the comments laid out, as on screen
        screens.app.click(screens.home, "plan.pdf");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screens.home).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A PNG photo of the given side in pixels, kept by the server as uploads/Users/name. */
    private String photo(String name, int side) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", png);
        screens.app.server.store().putFile(name, png.toByteArray());
        return screens.app.server.url() + "/uploads/Users/" + name;
    }

    /** All comments of the first alert, opened once the users have left these comments after the seeded one, and laid out as on screen. */
    private ListView allCommentsAfter(String... userIds) throws Exception {
        for (String userId : userIds) {
            screens.app.server.store().insert("panicComment", "commentId", new JSONObject().put("panicId", "1").put("userId", userId)
                    .put("comment", "On it.").put("commentDate", "02-Nov-2026, 09:19 PM").put("attachments", new JSONArray()));
        }
        PanicEventDetailsNewFragment f = firstAlert();
        openComments(f);
        screens.tap(f.getView().findViewById(R.id.tv_view_all_comments));
        ListView rows = (ListView) StartFlow.tappable(screens.top().getView().findViewById(R.id.lv_comments));
        screens.app.settle(2500);
        return rows;
    }

    /** A finger drags the list the given rows' heights up and then, with the same touch, the given rows' heights back down. */
    private static void drag(ListView rows, int up, int back) {
        long t = SystemClock.uptimeMillis();
        float x = rows.getWidth() / 2f, from = rows.getHeight() * 0.9f, step = rows.getChildAt(0).getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        float y = from;
        for (int i = 1; i <= 2 * (up + back); i++) { // half a row at a time
            y += i <= 2 * up ? -step : step;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y, 0)); // held still, so no fling
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1050, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The width of the photo each shown row of the commenter shows. */
    private static List<Integer> photoWidthsOf(ListView rows, String commenter) {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (commenter.equals(((TextView) row.findViewById(R.id.tv_commenter_name)).getText().toString())) {
                widths.add(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_commenter_photo)).getDrawable()).getBitmap().getWidth());
            }
        }
        return widths;
    }

    /** Rows dragged away from Eddie's comments and back while Diana's photo still downloads keep Eddie's photo. */
    @Test
    public void commentRowsDraggedBackKeepTheirCommentersPhoto() throws Exception {
        guardsHistory();
        screens.app.server.store().find("user", "userId", "5").put("userPhoto", photo("eddie.png", 40));
        screens.app.server.store().find("user", "userId", "4").put("userPhoto", photo("diana.png", 60));
        ListView rows = allCommentsAfter("5", "5", "5", "5", "5", "5", "5", "5", "5", "4", "4", "4", "4", "4", "4", "4", "4", "4", "4");
        drag(rows, 8, 8);
        screens.app.settle(2500);
        List<Integer> eddies = photoWidthsOf(rows, "Eddie Tan");
        assertFalse(eddies.isEmpty());
        for (int width : eddies) assertEquals(eddies.toString(), 40, width);
    }

    /** Rows that showed Eddie's default picture, dragged on to Benjamin's comments, show Benjamin's photo. */
    @Test
    public void commentRowsDraggedPastACommenterWithoutAPhotoShowTheNextOnesPhoto() throws Exception {
        guardsHistory();
        screens.app.server.store().find("user", "userId", "2").put("userPhoto", photo("benjamin.png", 40));
        ListView rows = allCommentsAfter("2", "2", "2", "2", "2", "2", "2", "2", "2", "2");
        drag(rows, 4, 0);
        screens.app.settle(2500);
        List<Integer> benjamins = photoWidthsOf(rows, "Benjamin Lee");
        assertEquals(benjamins.toString(), rows.getChildCount(), benjamins.size());
        for (int width : benjamins) assertEquals(benjamins.toString(), 40, width);
    }

    /** Runs the UI thread by hand until the download dialog closes, as the download's poll floods it. */
    private static void runUntilClosed(Dialog wait) {
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; wait.isShowing() && System.currentTimeMillis() < end; ) {
            if (!ui.isIdle()) ui.runOneTask();
        }
        ui.idle();
        assertFalse(wait.isShowing());
    }

    /** A document among all comments, with the storage permission granted: a download the phone removes says so, a finished one opens. */
    @Test
    public void guardsDownloadedDocumentAmongAllCommentsOpens() throws Exception {
        guardsHistory();
        screens.app.server.store().find("panicComment", "comment", "Guard on the way to block A.").getJSONArray("attachments")
                .put(new JSONObject().put("attachmentName", "plan.pdf").put("attachmentType", "pdf").put("attachmentFile", "uploads/panic/plan.pdf"));
        PanicEventDetailsNewFragment f = firstAlert();
        openComments(f);
        screens.tap(f.getView().findViewById(R.id.tv_view_all_comments));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Downloads inside the storage, as on a phone
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // what the home asked for before
        StartFlow.tappable(screens.top().getView().findViewById(R.id.lv_comments)); // the comments laid out, as on screen
        View row = StartFlow.find(screens.home.getWindow().getDecorView(), "plan.pdf");
        while (!row.isClickable()) row = (View) row.getParent();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

        // tapped as tap() does, but the UI thread is run by runUntilClosed
        StartFlow.tappable(row).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        for (int i = 0; shadowOf(downloads).getRequestCount() == 0 && i < 500; i++) Thread.sleep(10);
        downloads.remove(0); // the phone drops the download
        runUntilClosed(wait);
        assertEquals("Unable to download the document", ShadowToast.getTextOfLatestToast());

        StartFlow.tappable(row).performClick();
        wait = ShadowDialog.getLatestDialog();
        for (int i = 0; shadowOf(downloads).getRequestCount() == 0 && i < 500; i++) Thread.sleep(10);
        Thread.sleep(200); // the poll reads the download while it is pending, before any size is known
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        runUntilClosed(wait);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(open), open != null && "application/pdf".equals(open.getType()) && open.getData().getPath().endsWith("plan.pdf"));
    }

    @Test
    public void guardSharesACommentsPhotoThroughTheAppsFileProvider() throws Exception {
        guardsHistory();
        screens.app.server.store().putFile("gate.jpg", new byte[] {1, 2, 3});
        screens.app.server.store().find("panicComment", "comment", "Guard on the way to block A.").getJSONArray("attachments")
                .put(new JSONObject().put("attachmentName", "gate.jpg").put("attachmentType", "jpg").put("attachmentFile", "uploads/panic/gate.jpg"));
        openComments(firstAlert());
        screens.app.click(screens.home, "gate.jpg");
        Activity photo = screens.app.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screens.app.tap(photo.findViewById(R.id.img_share));
        screens.app.settle(1000);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file:// address handed to another app throws on Android 7 and later; the app's provider serves it instead.
        assertEquals("content://com.ixririx.ipjh.provider", shared.getScheme() + "://" + shared.getAuthority());
    }
}
