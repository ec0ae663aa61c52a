package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraSelectionTest {
    private final Screens screens;

    public CameraSelectionTest() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void aGuardChoosesTwoCamerasAndOpensOne() throws Exception {
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        chooseTwoAndOpenOne(screens.tap(R.string.txt_live_view_or_stream));
    }

    @Test
    public void anAdminChoosesTwoCamerasAndOpensOne() throws Exception {
        screens.logIn("admin@example.com", CommitteeHomeActivityBM.class);
        chooseTwoAndOpenOne(screens.more(R.string.txt_live_view_or_stream));
    }

    /** From the listing: ticks the estate's first two cameras, starts, and opens the first row. */
    private void chooseTwoAndOpenOne(List<String> listing) throws Exception {
        assertTrue(listing.toString(), listing.contains(screens.home.getString(R.string.txt_no_camera_selected)));
        screens.tap(R.string.txt_choose_camera);
        ListView cameras = screens.top().getView().findViewById(R.id.lv_camera);
        assertEquals("the estate's cameras", 3, cameras.getAdapter().getCount());
        screens.tap(cameras.getChildAt(0).findViewById(R.id.cb_tick));
        screens.tap(cameras.getChildAt(1).findViewById(R.id.cb_tick));
        listing = screens.tap(R.string.txt_camera_start);
        assertTrue(listing.toString(), listing.containsAll(List.of("Main gate", "Block A lobby")) && !listing.contains("Car park"));
        screens.app.click(screens.home, "Block A lobby");
        screens.app.settle(1500);
        WebView page = screens.top().getView().findViewById(R.id.webView);
        assertEquals("https://cameras.example/live/101/block-a-lobby", shadowOf(page).getLastLoadedUrl());
    }
}
