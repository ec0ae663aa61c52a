package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AnnouncementsTest {

    private Screens screens;
    private AnnouncementNewFragment list;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_announcements);
        list = (AnnouncementNewFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(Screens.texts(list.getView()).contains("Swimming pool maintenance"));
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private String residentsMark() {
        for (JSONObject mark : screens.app.server.store().where("announcementRead", "announcementId", "1")) {
            if (mark.optString("userId").equals("1")) return mark.optString("status");
        }
        return null;
    }

    @Test
    public void anUnreadAnnouncementIsMarkedReadAndOpens() throws Exception {
        ListView rows = list.getView().findViewById(R.id.lv_announcement);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        assertEquals("READ", residentsMark());
        Fragment shown = screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(shown instanceof ViewAnnouncementFragment);
        assertTrue(Screens.texts(shown.getView()).contains("The pool is closed for maintenance next Monday."));
    }

    /** A document whose download poll fails closes its download dialog and says it could not be opened. */
    @Test
    public void aFailedDocumentDownloadClosesItsDialog() throws Exception {
        screens.app.server.store().insert("eventAttachment", "attachmentId", new JSONObject().put("type", "ANNOUNCEMENT")
                .put("typeId", "1").put("attachmentName", "pool.pdf").put("attachmentType", "pdf").put("attachment", "/uploads/event/pool.pdf"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView rows = list.getView().findViewById(R.id.lv_announcement);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        RecyclerView attachments = screens.top().getView().findViewById(R.id.rv_attachment);
        screens.app.tap(attachments.getChildAt(0).findViewById(R.id.innerContainer));
        screens.app.settle(1500);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(screens.home.getString(R.string.txt_file_failed_open_msg)));
    }
}
