package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.JobHost;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void countdownRaisesAlertWithLocationAndTurningOffStopsIt() throws Exception {
        host = new JobHost().as(1, "RESIDENT");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CommonUtilities.isCameraPermissionGranted = true;
        CommonUtilities.isStoragePermissionGranted = true;
        CommonUtilities.isProfileLoaded = true;
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location("gps");
        here.setLatitude(3.14);
        here.setLongitude(101.69);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        host.open(new PanicButtonNewFragment(), "FRAGMENT_FROM", "ResidenceHomeBottomMenuFragment");
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            JobHost.settle();
        }
        assertEquals(2, host.server.store().table("panic").size());
        JSONObject raised = host.server.store().table("panic").get(1);
        assertEquals("1", raised.getString("userId"));
        assertEquals("3.14", raised.getString("latitude"));
        assertEquals("", raised.getString("panicEnd"));

        // The resident turns the alert off: the app goes back to its home's first tab.
        CommonUtilities.bottomNavigation = new AHBottomNavigation(host.activity);
        host.top().getView().findViewById(R.id.ib_turn_off).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        JobHost.settle();
        assertNotEquals("", raised.getString("panicEnd"));
        assertTrue(host.top() instanceof ResidenceHomeBottomMenuFragment);
    }
}
