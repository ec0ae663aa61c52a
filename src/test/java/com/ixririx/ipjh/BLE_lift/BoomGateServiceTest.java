package com.ixririx.ipjh.BLE_lift;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoomGateServiceTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private String nextService() {
        Intent started;
        while ((started = shadowOf(screens.home.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(BLEBoomGateService.class.getName())) return BLEBoomGateService.class.getName();
        }
        return null;
    }

    /** The resident home starts the boom gate service; when the system ends it, it is restarted five minutes later. */
    @Test
    public void theResidentHomeStartsTheBoomGateServiceAndItsReceiverRestartsIt() throws Exception {
        assertEquals(BLEBoomGateService.class.getName(), nextService());
        ServiceController<BLEBoomGateService> service = Robolectric.buildService(BLEBoomGateService.class).create().startCommand(0, 1);
        // The restart is a system alarm, which Robolectric fires as the clock passes it only when told to.
        ShadowAlarmManager.setAutoSchedule(true);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(BLEBoomGateService.class.getName(), nextService());
    }
}
