package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSelectionTest {
    private Screens screens;

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void listingShowsChosenCamerasAndChooseOpensSelection() throws Exception {
        screens = new Screens();
        screens.logIn("head@example.com", SecurityHomeActivityBM.class);
        screens.home.getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE).edit().putString("cameraList",
                "[{\"id\":\"1\",\"name\":\"Gate\",\"brand\":\"b\",\"model\":\"m\",\"location\":\"Main gate\",\"url\":\"u\",\"selected\":\"Y\"},"
                        + "{\"id\":\"2\",\"name\":\"Lobby\",\"brand\":\"b\",\"model\":\"m\",\"location\":\"null\",\"url\":\"u\",\"selected\":\"N\"}]").commit();
        screens.tap(R.string.txt_live_view_or_stream);
        Fragment f = screens.top();
        assertTrue(String.valueOf(f), f instanceof CameraListingFragment);
        ListView list = f.getView().findViewById(R.id.lv_camera_listing);
        assertEquals(1, list.getAdapter().getCount());
        String shown = JobHost.texts(f.getView());
        assertTrue(shown, shown.contains("Gate") && !shown.contains("Lobby"));
        f.getView().findViewById(R.id.btn_choose_camera).performClick();
        screens.app.settle(1500);
        assertTrue(screens.top() instanceof CameraSelectionFragment);
        String choice = JobHost.texts(screens.top().getView());
        assertTrue(choice, choice.contains("Gate") && choice.contains("Lobby"));

        ListView cameras = screens.top().getView().findViewById(R.id.lv_camera);
        ((CheckBox) cameras.getAdapter().getView(1, null, cameras).findViewById(R.id.cb_tick)).setChecked(true);
        screens.top().getView().findViewById(R.id.btn_start).performClick();
        screens.app.settle(1500);
        assertEquals(2, list.getAdapter().getCount());
    }
}
