package com.ixririx.ipjh.BLE_lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.BoomGateNearbyActivity;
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

    /** A gate saved with a lowercase address is announced when the phone comes near it, and its screen connects to it. */
    @Test
    public void aGateSavedInLowercaseIsAnnouncedAndItsScreenConnectsToIt() throws Exception {
        screens.app.server.store().find("ble2", "BLE2Id", "1").put("BLE2Address", "c0:4b:2a:10:00:01");
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLELiftService lift = Robolectric.setupService(BLELiftService.class);
        shadowOf(screens.home.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(screens.home, BLELiftService.class), lift.onBind(null));
        screens.more(R.string.txt_smart_door);
        ServiceController<BLEBoomGateService> service = Robolectric.buildService(BLEBoomGateService.class).create().startCommand(0, 1);
        BluetoothDevice gate = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4B:2A:10:00:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(gate, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent nearby;
        while ((nearby = shadowOf(screens.home.getApplication()).getNextStartedActivity()) != null
                && (nearby.getComponent() == null || !nearby.getComponent().getClassName().equals(BoomGateNearbyActivity.class.getName()))) {
        }
        assertNotNull(nearby);
        Activity screen = screens.app.start(nearby);
        screens.app.tap(screen.findViewById(R.id.btn_unlock));
        screens.app.settle(300);
        assertFalse(shadowOf(gate).getBluetoothGatts().isEmpty());
        service.destroy();
    }
}
