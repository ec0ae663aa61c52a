package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.activity.ViewImageViewPagerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PanicEventTest {
    private JobHost host;
    private Screens screens;

    @After
    public void tearDown() {
        if (host != null) host.stop();
        if (screens != null) screens.stop();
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
        assertEquals("MOBILE", host.server.store().table("panic").get(0).getString("acknowledgedType"));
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
    @Config(qualifiers = "w400dp-h2000dp")
    public void residentSeesTheirPanicHistory() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_emergency_history);
        JobHost.settle();
        Fragment tabs = screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        String shown = "";
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof EmergencyHistoryResidentFragment) shown = JobHost.texts(page.getView());
        }
        assertTrue(shown, shown.contains("A-01-01") && shown.contains("09:15:00 PM, 02-Nov-2026"));
    }

    @Test
    public void guardOpensTheAlertsPhotosAndLocation() throws Exception {
        host = new JobHost().as(5, "SECGUARD");
        host.server.store().putFile("door.jpg", new byte[] {1, 2, 3});
        host.server.store().table("panic").get(0).getJSONArray("photos").put("uploads/panic/door.jpg");
        PanicEventDetailsNewFragment f = host.open(new PanicEventDetailsNewFragment(), "FRAGMENT_FROM", "EmergencyHistoryAGFragment", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1");
        ((ViewGroup) f.getView().findViewById(R.id.vp_images)).getChildAt(0).findViewById(R.id.img_attach).performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity photos = Robolectric.buildActivity(ViewImageViewPagerActivity.class, viewer).setup().get();
        String shown = JobHost.texts(photos.getWindow().getDecorView());
        assertTrue(shown, shown.contains("1 / 1"));
        assertTrue(viewer.getSerializableExtra("images").toString().contains(host.server.url() + "/uploads/panic/door.jpg"));

        f.getView().findViewById(R.id.rl_current_location).performClick();
        JobHost.settle();
        assertTrue(host.top() instanceof PanicEventLocationFragment);
        assertTrue(JobHost.texts(host.top().getView()).contains("A-01-01"));
        assertEquals("3.139003", host.top().getArguments().getString("Latitude"));
    }

    @Test
    public void guardsVideoOnAnAlertPlaysInTheViewer() throws Exception {
        host = new JobHost().as(5, "SECGUARD");
        PanicEventAddCommentFragment f = host.open(new PanicEventAddCommentFragment(), "FRAGMENT_FROM", "PanicEventDetailsNewFragment", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1");
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.ixririx.ipjh.provider", PackageManager.GET_META_DATA));
        // The document picker hands back the clip "lobby.mp4" with its bytes.
        Uri clip = FileProvider.getUriForFile(host.activity, "com.ixririx.ipjh.provider", new File(host.activity.getExternalFilesDir(null), "lobby.mp4"));
        shadowOf(host.activity.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[] {0, 0, 0, 24}));
        f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(clip));
        ((TextView) f.getView().findViewById(R.id.edt_comment)).setText("Footage of the lobby.");
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals("lobby.mp4", host.server.store().find("panicComment", "comment", "Footage of the lobby.")
                .getJSONArray("attachments").getJSONObject(0).getString("attachmentName"));

        PanicEventViewAllCommentsFragment comments = host.open(new PanicEventViewAllCommentsFragment(), "FRAGMENT_FROM", "x", "FRAGMENT_FROM_ROOT", "x", "PanicId", "1");
        assertTrue(JobHost.texts(comments.getView()), click(comments.getView(), "lobby.mp4"));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity video = Robolectric.buildActivity(ViewImageVideoActivity.class, viewer).setup().get();
        assertEquals(host.server.url() + "/uploads/panic/lobby.mp4", shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
    }

    /** Clicks the nearest clickable view around the text shown under root. */
    private static boolean click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.isClickable()) v = (View) v.getParent();
            return v.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A guard acknowledges an open alert from the home's Emergency history, and its response shows as from a phone. */
    @Test
    public void guardsAcknowledgementShowsAsFromAPhone() throws Exception {
        screens = new Screens();
        screens.app.server.store().table("panic").get(0).put("acknowledged", "N");
        screens.logIn("guard@example.com", com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_emergency_history);
        screens.app.click(screens.home, "Aisha Rahman");
        screens.app.settle(2000);
        screens.tap(screens.top().getView().findViewById(R.id.btn_acknowldge));
        android.widget.ImageView icon = screens.top().getView().findViewById(R.id.iv_response_type);
        assertEquals(R.drawable.icn_response_mobile, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
