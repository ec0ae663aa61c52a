package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The admin who sent an announcement edits it, and narrows the residents it goes to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EditAnnouncementTest {

    private Screens screens;
    private AnnouncementNewFragment list;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_announcements);
        list = (AnnouncementNewFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** Opens the first announcement, then Edit of its more menu. */
    private Fragment editFirst() throws Exception {
        ListView rows = list.getView().findViewById(R.id.lv_announcement);
        screens.app.tap(rows.getChildAt(0));
        screens.app.settle(2500);
        screens.app.tap(screens.top().getView().findViewById(R.id.img_more));
        Dialog menu = ShadowDialog.getLatestDialog();
        screens.app.tap(menu.findViewById(R.id.btn_edit));
        screens.app.settle(1500);
        return screens.top();
    }

    @Test
    public void theSenderEditsAnAnnouncement() throws Exception {
        Fragment edit = editFirst();
        assertTrue(edit instanceof EditAnnouncementFragment);
        EditText title = edit.getView().findViewById(R.id.edt_title);
        assertEquals("Committee meeting", title.getText().toString());
        title.setText("Committee meeting moved");
        screens.app.tap(edit.getView().findViewById(R.id.btn_submit));
        screens.app.settle(2500);
        assertEquals("Committee meeting moved", screens.app.server.store().find("announcement", "announcementId", "2").optString("title"));
        assertEquals("the audience is listed once", screens.home.getString(R.string.txt_admins) + ", " + screens.home.getString(R.string.txt_committee),
                ((TextView) screens.top().getView().findViewById(R.id.tv_recipient)).getText().toString());
    }

    /** Back from the edit screen, the announcement shows its attachment once. */
    @Test
    public void backFromEditTheAttachmentIsListedOnce() throws Exception {
        screens.app.server.store().insert("eventAttachment", "attachmentId", new JSONObject().put("type", "ANNOUNCEMENT")
                .put("typeId", "2").put("attachmentName", "agenda.pdf").put("attachmentType", "pdf").put("attachment", "/uploads/event/agenda.pdf"));
        Fragment edit = editFirst();
        screens.app.tap(edit.getView().findViewById(R.id.toolbar_back_btn));
        screens.app.settle(2500);
        RecyclerView attachments = screens.top().getView().findViewById(R.id.rv_attachment);
        assertEquals(1, attachments.getAdapter().getItemCount());
    }

    @Test
    public void theResidentsOfOneLevelArePicked() throws Exception {
        screens.app.tap(list.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1000);
        Fragment add = screens.top();
        ((EditText) add.getView().findViewById(R.id.edt_title)).setText("Water cut");
        ((EditText) add.getView().findViewById(R.id.edt_content)).setText("No water on level 1 tomorrow.");
        screens.app.tap(add.getView().findViewById(R.id.ll_residents));
        screens.app.settle(1000);
        Fragment pick = screens.top();
        assertTrue(Screens.texts(pick.getView()).toString(), pick instanceof AnnouncementSelectResidentsFragment);
        screens.app.tap(pick.getView().findViewById(R.id.cb_select_all));
        screens.app.tap(pick.getView().findViewById(R.id.img_more));
        screens.app.click(screens.home, "1");
        screens.app.tap(pick.getView().findViewById(R.id.btn_select));
        screens.app.settle(1000);
        assertTrue(screens.top() == add);
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        screens.app.settle(2500);
        org.json.JSONObject saved = screens.app.server.store().find("announcement", "announcementId", "3");
        assertEquals("Y", saved.optString("shareResident"));
        assertEquals("LEVEL,11", saved.optString("streetLevels"));
    }

    /** A block the estate has given no levels yet is listed among the residents to pick from. */
    @Test
    public void aBlockWithoutLevelsIsListedToPickFrom() throws Exception {
        screens.app.server.store().insert("blockStreet", "blockStreetId", new JSONObject().put("companyId", "101").put("type", "BLOCK").put("name", "Block B"));
        // the admin opens the app again, which fetches the estate's blocks anew
        screens.home.finish();
        screens.app.launch();
        screens.app.settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screens.home = (FragmentActivity) screens.app.nextOf(CommitteeHomeActivityBM.class);
        screens.app.settle(1000);
        screens.more(R.string.txt_announcements);
        screens.app.tap(screens.top().getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1000);
        Fragment add = screens.top();
        screens.app.tap(add.getView().findViewById(R.id.ll_residents));
        screens.app.settle(1000);
        assertTrue(Screens.texts(screens.top().getView()).toString(), Screens.texts(screens.top().getView()).containsAll(Arrays.asList("Block A", "Block B")));
        screens.app.tap(screens.top().getView().findViewById(R.id.btn_select));
        screens.app.settle(1000);
        assertTrue(screens.top() == add);
    }

    /** The sender's Delete removes the announcement for everyone, the residents too. */
    @Test
    public void theSendersDeleteRemovesItForEveryone() throws Exception {
        screens.app.click(screens.home, "Swimming pool maintenance");
        screens.app.settle(2500);
        screens.tap(screens.top().getView().findViewById(R.id.img_more));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertTrue(screens.app.server.store().where("announcement", "announcementId", "1").isEmpty());
    }
}
