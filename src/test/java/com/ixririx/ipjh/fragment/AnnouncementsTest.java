package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
}
