package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSelectionTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listingShowsChosenCamerasAndChooseOpensSelection() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        RuntimeEnvironment.getApplication().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE).edit().putString("cameraList",
                "[{\"id\":\"1\",\"name\":\"Gate\",\"brand\":\"b\",\"model\":\"m\",\"location\":\"Main gate\",\"url\":\"u\",\"selected\":\"Y\"},"
                        + "{\"id\":\"2\",\"name\":\"Lobby\",\"brand\":\"b\",\"model\":\"m\",\"location\":\"null\",\"url\":\"u\",\"selected\":\"N\"}]").commit();
        CameraListingFragment f = host.open(new CameraListingFragment());
        ListView list = f.getView().findViewById(R.id.lv_camera_listing);
        assertEquals(1, list.getAdapter().getCount());
        String shown = JobHost.texts(f.getView());
        assertTrue(shown, shown.contains("Gate") && !shown.contains("Lobby"));
        f.getView().findViewById(R.id.btn_choose_camera).performClick();
        JobHost.settle();
        assertTrue(host.top() instanceof CameraSelectionFragment);
        String choice = JobHost.texts(host.top().getView());
        assertTrue(choice, choice.contains("Gate") && choice.contains("Lobby"));

        ListView cameras = host.top().getView().findViewById(R.id.lv_camera);
        ((CheckBox) cameras.getAdapter().getView(1, null, cameras).findViewById(R.id.cb_tick)).setChecked(true);
        host.top().getView().findViewById(R.id.btn_start).performClick();
        JobHost.settle();
        assertEquals(2, list.getAdapter().getCount());
    }
}
