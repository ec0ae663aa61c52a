package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AddAnnouncementTest {

    private Screens screens;
    private AnnouncementNewFragment list;
    private Fragment add;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_announcements);
        list = (AnnouncementNewFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        screens.app.tap(list.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1000);
        add = screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(add instanceof EditAnnouncementFragment);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void anAdminPostsAnAnnouncementToTheManagement() throws Exception {
        ((EditText) add.getView().findViewById(R.id.edt_title)).setText("Lift servicing");
        ((EditText) add.getView().findViewById(R.id.edt_content)).setText("Lift B is serviced on Friday.");
        screens.app.tap(add.getView().findViewById(R.id.cb_management));
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        screens.app.settle(2500);
        org.json.JSONObject saved = screens.app.server.store().find("announcement", "announcementId", "3");
        assertEquals("Y", saved.optString("shareManagement"));
        assertTrue(screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container) != add);
        assertTrue("the list shows the new announcement", Screens.texts(list.getView()).contains("Lift servicing"));
    }

    @Test
    public void anAnnouncementWithoutATitleIsNotSent() throws Exception {
        ((EditText) add.getView().findViewById(R.id.edt_content)).setText("Lift B is serviced on Friday.");
        screens.app.tap(add.getView().findViewById(R.id.btn_submit));
        screens.app.settle(500);
        assertEquals(add.getString(R.string.error_field_required),
                String.valueOf(((EditText) add.getView().findViewById(R.id.edt_title)).getError()));
        assertEquals(2, screens.app.server.store().table("announcement").size());
    }
}
