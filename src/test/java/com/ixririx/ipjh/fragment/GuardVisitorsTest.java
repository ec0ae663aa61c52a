package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.doorAccessBt.BioBTGattAttributes;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import blefactory.BleManagerProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The guard's visitor jobs, from the guard home's tiles. */
@RunWith(RobolectricTestRunner.class)
public class GuardVisitorsTest {

    private StartFlow app;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        CommonUtilities.clickEnabled = true; // as in a newly started app
        app = new StartFlow(System.out);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    private void logIn(String user, Class<?> type) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        home = app.nextOf(type);
        assertNotNull(home);
        app.settle(1000);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void checkedInTileListsTheVisitorsInside() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Hafiz Osman"));
        assertFalse(StartFlow.texts(home).contains("Joseph Raj"));
    }

    private void openCheckedInProfile() throws Exception {
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        ListView list = home.findViewById(R.id.list_visitor);
        app.tap(list.getChildAt(0));
        app.settle(2000);
        app.show(home);
    }

    @Test
    public void aCheckedInRowOpensTheVisitorsProfile() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openCheckedInProfile();
        assertEquals("Hafiz Osman", ((TextView) home.findViewById(R.id.tv_visitor_name)).getText().toString());
    }

    @Test
    public void theGuardBlacklistsAVisitorWithAReason() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openCheckedInProfile();
        app.click(home, home.getString(R.string.txt_blacklist));
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.tap(dialog.findViewById(R.id.btn_check_in1));
        EditText reason = dialog.findViewById(R.id.edt_txt_dialog);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(reason.getError()));
        assertTrue(dialog.isShowing());
        reason.setText("Rude to the guard");
        app.tap(dialog.findViewById(R.id.btn_check_in1));
        app.settle(1500);
        JSONObject visit = app.server.store().find("visitor", "visitorId", "101");
        assertEquals("PB", visit.getString("status"));
        assertEquals("Rude to the guard", visit.getString("blacklistRemark"));
    }

    /** The guard's Checked-in visitors, the first row's check-out icon tapped. */
    private void tapCheckOutOfTheFirstCheckedInVisitor() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.tap(((ListView) home.findViewById(R.id.list_visitor)).getChildAt(0).findViewById(R.id.img_security_checkout));
    }

    @Test
    public void theCheckOutIconChecksTheVisitorOut() throws Exception {
        tapCheckOutOfTheFirstCheckedInVisitor();
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        String expected = home.getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", "Hafiz Osman");
        assertTrue(app.dialogText(expected).contains(expected));
        assertEquals("O", app.server.store().find("visitor", "visitorId", "101").getString("status"));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.settle(1500);
        app.show(home);
        assertFalse(StartFlow.texts(home).contains("Hafiz Osman"));
    }

    @Test
    public void theIntercomTabListsTheDirectorysBlocksAndStreets() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(1));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).containsAll(Arrays.asList("Block A", "Jalan Kenanga 1")));
        // A unit of the block: its home number is shown and dialled.
        app.click(home, "Block A");
        app.settle(1500);
        app.click(home, "A-01-01");
        while (shadowOf(home.getApplication()).getNextStartedActivity() != null) continue; // the home's permission request
        app.tap(home.findViewById(R.id.tv_unit_details_home_tel));
        Intent dial = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+60355691001", dial.getAction() + " " + dial.getData());
    }

    @Test
    public void blacklistedTileListsTheBlacklist() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_blacklisted_visitor));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Joseph Raj"));
    }

    /** The guard's "System update" (Sync access cards tile), which the walk-in steps need first. */
    private void systemUpdate() throws Exception {
        app.click(home, home.getString(R.string.txt_ble_card_sync));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The update ends syncing the estate's contacts into the phone's (none there yet), on timers of the looper's clock.
        shadowOf(home.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new RoboCursor());
        app.click(home, "System update");
        app.settle(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.settle(500);
        app.show(home);
        ((FragmentActivity) home).getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void aGuardRegistersAWalkInAfterTheSystemUpdate() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_walk_in_registration));
        app.tap(home.findViewById(R.id.btn_next));
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(((EditText) home.findViewById(R.id.edt_car_plate_no)).getError()));
        ((FragmentActivity) home).getSupportFragmentManager().popBackStackImmediate();
        systemUpdate();
        app.click(home, home.getString(R.string.txt_walk_in_registration));
        ((EditText) home.findViewById(R.id.edt_car_plate_no)).setText("WKN 1001");
        app.tap(home.findViewById(R.id.btn_next));
        app.settle(1500);
        app.show(home);
        app.click(home, "Next");
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Aisha Rahman"));
        app.click(home, "Approve");
        ((EditText) home.findViewById(R.id.et_walkin_visitor_name)).setText("Lee Chong");
        app.tap(home.findViewById(R.id.btn_walkin_submit));
        app.settle(3000);
        app.show(home);
        assertNotNull(app.server.store().find("visitor", "vehicleNo", "WKN 1001"));
    }

    /** The admin opens the first blacklisted visitor's profile from More › Blacklisted visitor. */
    private void openBlacklistedProfileAsAdmin() throws Exception {
        logIn("admin@example.com", CommitteeHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_blacklisted_visitor));
        app.settle(1500);
        ListView list = home.findViewById(R.id.list_visitor);
        app.tap(list.getChildAt(0));
        app.settle(2000);
        app.show(home);
    }

    @Test
    public void anAdminApprovesAGuardsBlacklisting() throws Exception {
        app.server.store().find("visitor", "visitorId", "103").put("status", "PB");
        openBlacklistedProfileAsAdmin();
        app.click(home, home.getString(R.string.txt_blacklist));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        assertEquals("B", app.server.store().find("visitor", "visitorId", "103").getString("status"));
    }

    @Test
    public void aScannedResidentPassLogsTheResidentsEntry() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openScanner(R.id.ivVisitorQr);
        scan("R1-1001");
        assertTrue(StartFlow.texts(home).containsAll(Arrays.asList("Aisha Rahman", "A-01-01")));
        // She has no photo: the placeholder is a woman's, as her gender is F.
        ImageView photo = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.img_photo);
        assertEquals(R.drawable.default_photo_female_visitor, shadowOf(photo.getDrawable()).getCreatedFromResId());
        app.tap(home.findViewById(R.id.btn_in));
        app.settle(1500);
        app.show(home);
        JSONObject entry = app.server.store().find("residentEntry", "residentId", "1");
        assertEquals("CHECKIN", entry.getString("type"));
    }

    /** With a gate interlinked for check-in, the resident's check-in searches for it and listens to the gate's events from this app only. */
    @Test
    public void aScannedResidentsCheckInListensToTheGateFromThisAppOnly() throws Exception {
        app.server.store().insert("hardware", "hardwareId", new JSONObject().put("companyId", "101")
                .put("action", "CHECKIN").put("type", "BLE2").put("DETAIL", new JSONObject().put("macAddress", "C0:4B:2A:10:00:01")));
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        systemUpdate();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        openScanner(R.id.ivVisitorQr);
        scan("R1-1001");
        app.tap(home.findViewById(R.id.btn_in));
        app.settle(1500);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(adapter.getRemoteDevice("C0:4B:2A:10:00:01"), null, -50, 0));
        int flags = -1;
        for (ShadowApplication.Wrapper receiver : shadowOf(home.getApplication()).getRegisteredReceivers()) {
            flags = receiver.getIntentFilter().hasAction(BLELiftService.ACTION_GATT_CONNECTED) ? receiver.flags : flags;
        }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags);
    }

    /** A check-out's lock refuses its pairing code; the guard then checks the resident in: the result says checked in. */
    @Test
    public void aCheckInAfterTheCheckOutLockFailedToPairSaysCheckedIn() throws Exception {
        app.server.store().insert("hardware", "hardwareId", new JSONObject().put("companyId", "101").put("action", "CHECKOUT")
                .put("type", "SMART_LOCK").put("DETAIL", new JSONObject().put("model", "BIO").put("name", "Exit Lock")
                        .put("pairingCode", "271828").put("password", "1234").put("serialNo", "Exit Lock")));
        Field made = BleManagerProvider.class.getDeclaredField("bleManager"); // made anew, as in a new process
        made.setAccessible(true);
        made.set(null, null);
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        systemUpdate();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        openScanner(R.id.ivVisitorQr);
        scan("R1-1001");
        app.tap(home.findViewById(R.id.btn_out));
        app.settle(300);
        // The lock advertises its name, connects and refuses the pairing code.
        byte[] advert = new byte[11];
        advert[0] = 10;
        advert[1] = 9;
        System.arraycopy("Exit Lock".getBytes(), 0, advert, 2, 9);
        BluetoothDevice lock = adapter.getRemoteDevice("C0:4B:2A:40:00:02");
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(lock, ScanRecord.parseFromBytes(advert), -50, 0));
        app.settle(300);
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BioBTGattAttributes.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BioBTGattAttributes.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (int i = 0; i < 100 && !"Connect=pairingcode=271828,passwd=1234".equals(
                shadowOf(gatt).getLatestWrittenBytes() == null ? null : new String(shadowOf(gatt).getLatestWrittenBytes())); i++) {
            app.settle(50);
        }
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notified.setValue("-5");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notified);
        app.settle(500);
        assertEquals(home.getString(R.string.txt_pairing_fail), ShadowToast.getTextOfLatestToast());
        app.tap(home.findViewById(R.id.btn_in));
        app.settle(1500);
        assertEquals(home.getString(R.string.txt_resident_checked_in).replace("[resident_name]", "Aisha Rahman"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
    }

    /** The guard logs in and runs the System update, with Bluetooth on and the gates' lift service at hand. */
    private BluetoothAdapter logInWithTheGatesLinked() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        systemUpdate();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BLELiftService lift = Robolectric.setupService(BLELiftService.class);
        shadowOf(home.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(home, BLELiftService.class), lift.onBind(null));
        return adapter;
    }

    /** The gates of these addresses are interlinked for the action, CHECKIN or CHECKOUT. */
    private void interlinkGates(String action, String... macs) throws Exception {
        for (String mac : macs) {
            app.server.store().insert("hardware", "hardwareId", new JSONObject().put("companyId", "101")
                    .put("action", action).put("type", "BLE2").put("DETAIL", new JSONObject().put("macAddress", mac)));
        }
    }

    /** The guard scans the resident's pass and taps the button (check in or out); the interlinked gates are searched for. */
    private BluetoothAdapter passTheResidentAtTheGates(int button) throws Exception {
        BluetoothAdapter adapter = logInWithTheGatesLinked();
        openScanner(R.id.ivVisitorQr);
        scan("R1-1001");
        app.tap(home.findViewById(button));
        app.settle(1500);
        return adapter;
    }

    /** The gate interlinked for check-in: the guard checks a scanned resident in, and the gate is searched for. */
    private BluetoothAdapter checkInAtTheGate() throws Exception {
        interlinkGates("CHECKIN", "C0:4B:2A:10:00:01");
        return passTheResidentAtTheGates(R.id.btn_in);
    }

    /** As checkInAtTheGate, and the gate is found, its link being made. */
    private BluetoothDevice checkInAtTheFoundGate() throws Exception {
        BluetoothAdapter adapter = checkInAtTheGate();
        BluetoothDevice gate = adapter.getRemoteDevice("C0:4B:2A:10:00:01");
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(0, new ScanResult(gate, null, -50, 0));
        app.settle(300);
        return gate;
    }

    /** The found gate's link comes up and offers its unlock characteristic. */
    private BluetoothGatt gateLinks(BluetoothDevice gate) throws Exception {
        BluetoothGatt gatt = shadowOf(gate).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("ad11cf40-063f-11e5-be3e-0002a5d5c51b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gate).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        app.settle(300);
        return gatt;
    }

    /** The gate interlinked for check-in opens; the guard closes the unlock dialog at once, before its release second ends. */
    @Test
    public void closingTheUnlockDialogAtOnceReturnsHome() throws Exception {
        BluetoothGatt gatt = gateLinks(checkInAtTheFoundGate());
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.settle(500);
        assertTrue(StartFlow.texts(home).contains(home.getString(R.string.txt_scan_qr_code)));
    }

    /** The guard cancels the search while the found gate's link is still being made and closes the unlock dialog; the link comes up after, within its five seconds. */
    @Test
    public void leavingWhileTheGateConnectsReturnsHome() throws Exception {
        BluetoothDevice gate = checkInAtTheFoundGate();
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));
        gateLinks(gate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        app.settle(500);
        assertTrue(StartFlow.texts(home).contains(home.getString(R.string.txt_scan_qr_code)));
    }

    /** The theme turns dark while the gate interlinked for check-in is searched for; the gate answers only then, and the search ends. */
    @Test
    public void aGateSearchEndingAfterTheThemeTurnedDarkKeepsTheResidentsScreen() throws Exception {
        gateAnswersLate(checkInAtTheGate());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        app.settle(500);
        assertTrue(StartFlow.texts(app.controller.get()).contains("Aisha Rahman"));
    }

    /** The theme turns dark during the gate's search, and the gate answers the search after. */
    private void gateAnswersLate(BluetoothAdapter adapter) throws Exception {
        themeTurnsDark();
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(adapter.getRemoteDevice("C0:4B:2A:10:00:01"), null, -50, 0));
        app.settle(300);
    }

    /** The gates of these addresses are interlinked for check-out; the guard checks the first visitor out of the checked-in list. */
    private BluetoothAdapter checkOutAtTheGates(String... macs) throws Exception {
        interlinkGates("CHECKOUT", macs);
        BluetoothAdapter adapter = logInWithTheGatesLinked();
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.tap(((ListView) home.findViewById(R.id.list_visitor)).getChildAt(0).findViewById(R.id.img_security_checkout));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        return adapter;
    }

    /** Two gates are interlinked for check-out; the guard checks a visitor out of the checked-in list and the later gate opens. */
    @Test
    public void aCheckOutAtTwoGatesKeepsTheOpenedGatesDialog() throws Exception {
        theLaterOfTwoGatesOpens(checkOutAtTheGates("C0:4B:2A:10:00:01", "C0:4B:2A:10:00:02"));
    }

    /** Two gates are interlinked for check-out; the guard checks a scanned resident out and the later gate opens. */
    @Test
    public void aResidentsCheckOutAtTwoGatesKeepsTheOpenedGatesDialog() throws Exception {
        interlinkGates("CHECKOUT", "C0:4B:2A:10:00:01", "C0:4B:2A:10:00:02");
        theLaterOfTwoGatesOpens(passTheResidentAtTheGates(R.id.btn_out));
    }

    /** Of the two gates searched for, the later one answers, opens, and its unlock dialog alone stays up, past the searches' 24 s. */
    private void theLaterOfTwoGatesOpens(BluetoothAdapter adapter) throws Exception {
        // Each scan hears only the gate of its filter.
        BluetoothDevice gate = adapter.getRemoteDevice("C0:4B:2A:10:00:02");
        ScanCallback heard = null;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            heard = gate.getAddress().equals(scan.scanFilters().get(0).getDeviceAddress()) ? scan.scanCallback() : heard;
        }
        heard.onScanResult(0, new ScanResult(gate, null, -50, 0));
        app.settle(300);
        assertNotNull(shadowOf(gateLinks(gate)).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        app.settle(500);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.txt_action_unlock_gate), ((TextView) unlock.findViewById(R.id.btn_positive)).getText().toString());
        assertTrue(unlock.isShowing());
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // no gate's search is left up
            TextView msg = shown.findViewById(R.id.tv_msg);
            assertFalse(shown.isShowing() && msg != null && home.getString(R.string.txt_searching_barrier_gate).equals(msg.getText().toString()));
        }
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(home.getString(R.string.txt_connection_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The theme turns dark while the gate interlinked for check-out is searched for; the gate answers only then, and the search ends. */
    @Test
    public void aCheckOutsGateSearchEndingAfterTheThemeTurnedDarkKeepsTheList() throws Exception {
        gateAnswersLate(checkOutAtTheGates("C0:4B:2A:10:00:01"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        app.settle(500);
        assertTrue(StartFlow.texts(app.controller.get()).contains(home.getString(R.string.txt_checked_in_visitor)));
    }

    /** The gate interlinked for check-out is found, and the theme turns dark while its link is being made, which never comes up. */
    @Test
    public void aCheckOutsGateLinkEndingAfterTheThemeTurnedDarkKeepsTheList() throws Exception {
        BluetoothAdapter adapter = checkOutAtTheGates("C0:4B:2A:10:00:01");
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(adapter.getRemoteDevice("C0:4B:2A:10:00:01"), null, -50, 0));
        app.settle(300);
        themeTurnsDark();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        app.settle(500);
        assertTrue(StartFlow.texts(app.controller.get()).contains(home.getString(R.string.txt_checked_in_visitor)));
    }

    @Test
    public void aScannedVisitorPassChecksItsHolderOut() throws Exception {
        app.server.store().find("visitor", "visitorId", "101").put("visitorPass", "VP-01");
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openScanner(R.id.ivVisitorPass);
        scan("VP-01");
        Dialog checkOut = ShadowDialog.getLatestDialog();
        assertEquals("Hafiz Osman", ((TextView) checkOut.findViewById(R.id.tv_name)).getText().toString());
        app.tap(checkOut.findViewById(R.id.btn_check_out));
        app.settle(1500);
        assertEquals("O", app.server.store().find("visitor", "visitorId", "101").getString("status"));
    }

    /** Hands the scanner the QR code as its detector hands a camera frame's codes to the screen. */
    @SuppressWarnings("unchecked")
    private void scan(String code) throws Exception {
        ScanQRcodeFragment2 scanner = null;
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            scanner = f instanceof ScanQRcodeFragment2 ? (ScanQRcodeFragment2) f : scanner;
        }
        // The scanner beeps; Robolectric's player plays any sound it is given.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                Barcode barcode = new Barcode();
                barcode.displayValue = barcode.rawValue = code;
                SparseArray<Barcode> codes = new SparseArray<>();
                codes.put(0, barcode);
                ((Detector.Processor<Barcode>) field.get(scanner.qrDetector)).receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
            }
        }
        app.settle(2000);
        app.show(home);
    }

    /** The home's "Scan qr code" tile, then the choice (a QR code or a visitor pass), with the camera allowed. */
    private void openScanner(int choice) throws Exception {
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.click(home, home.getString(R.string.txt_scan_qr_code));
        app.tap(home.findViewById(choice));
        app.settle(1000);
    }

    @Test
    public void theScannerRefusesUnknownAndExpiredPasses() throws Exception {
        app.server.store().find("visitor", "visitorId", "102").put("visitDate", "2020-01-15");
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openScanner(R.id.ivVisitorQr);
        scan("not-a-pass");
        String invalid = home.getString(R.string.txt_qrcode_invalid);
        assertTrue(app.dialogText(invalid).contains(invalid));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        scan("7c2e8f4d-5a61-4b3c-8d9e-1f0a2b3c4d5e");
        String expired = home.getString(R.string.txt_qrcode_expired);
        assertTrue(app.dialogText(expired).contains(expired));
        assertEquals("A", app.server.store().find("visitor", "visitorId", "102").getString("status"));
    }

    @Test
    public void aScannedPassOfTodayOpensItsCheckIn() throws Exception {
        app.server.store().find("visitor", "visitorId", "102").put("visitDate", today()).put("visitTime", "12:00 AM");
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        systemUpdate();
        openScanner(R.id.ivVisitorQr);
        scan("7c2e8f4d-5a61-4b3c-8d9e-1f0a2b3c4d5e");
        app.click(home, "Next");
        app.settle(1500);
        app.show(home);
        app.click(home, "Next");
        app.settle(1500);
        app.show(home);
        app.click(home, "Approve");
        assertEquals("Irene Lim", ((EditText) home.findViewById(R.id.et_walkin_visitor_name)).getText().toString());
        app.tap(home.findViewById(R.id.btn_walkin_submit));
        app.settle(3000);
        app.show(home);
        JSONObject visit = app.server.store().find("visitor", "visitorId", "102");
        assertEquals("I", visit.getString("status"));
        // The pass's own unit (A-01-02), host (the owner, user 2), purpose and number of visitors.
        assertEquals("1002 2 FAMILY_FRIEND 2", visit.getString("propertyId") + " " + visit.getString("hostUserId")
                + " " + visit.getString("visitPurpose") + " " + visit.getString("totalVisitor"));
        assertTrue(StartFlow.texts(home).contains("Irene Lim"));
    }

    @Test
    public void theGuardRecordsASecondEntryWithARemark() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openCheckedInProfile();
        app.tap(home.findViewById(R.id.ib_view_id_footage));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_existing));
        Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.edt_txt_dialog)).setText("Back from lunch");
        app.tap(remark.findViewById(R.id.btn_check_in_cancel));
        app.settle(1500);
        JSONObject visit = app.server.store().find("visitor", "visitorId", "101");
        assertEquals("Back from lunch", visit.getString("checkIn2Remark"));
        assertFalse(visit.getString("checkIn2").isEmpty());
    }

    @Test
    public void theProfileCallsAndTextsTheVisitor() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        openCheckedInProfile();
        app.tap(home.findViewById(R.id.img_call));
        Intent call = shadowOf(home.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL + " tel:60128000101", call.getAction() + " " + call.getData());
        app.tap(home.findViewById(R.id.img_message));
        Intent sms = shadowOf(home.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " smsto:60128000101", sms.getAction() + " " + sms.getData());
    }

    @Test
    public void anAdminDeclinesAGuardsBlacklisting() throws Exception {
        app.server.store().find("visitor", "visitorId", "103").put("status", "PB").put("statusBeforeBlacklist", "O");
        openBlacklistedProfileAsAdmin();
        // Back on the list, a tap opens the profile again.
        ((FragmentActivity) home).getSupportFragmentManager().popBackStackImmediate();
        ListView list = home.findViewById(R.id.list_visitor);
        app.tap(list.getChildAt(0));
        app.settle(2000);
        app.tap(home.findViewById(R.id.btn_whitelist));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        assertEquals("O", app.server.store().find("visitor", "visitorId", "103").getString("status"));
    }

    @Test
    public void anAdminSeesTheIdPhotoAndTheCctvFootage() throws Exception {
        openBlacklistedProfileAsAdmin();
        app.tap(home.findViewById(R.id.ib_view_id_footage));
        app.tap(StartFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.txt_id_driving_license_photo)));
        Intent photo = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals("/uploads/Visitors/103_id.jpg", photo.getStringExtra("url"));
        app.tap(home.findViewById(R.id.ib_view_id_footage));
        app.tap(StartFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.txt_cctv_footage)));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.child_img_view));
    }

    @Test
    public void theCheckedOutTabListsTheVisitorsWhoLeft() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_visitors));
        app.settle(2000);
        app.click(home, home.getString(R.string.txt_checked_out));
        Fragment tabs = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab instanceof VisitorCheckedOutNewFragment) {
                assertTrue(Screens.texts(tab.getView()).contains("Gopal Nair"));
                assertFalse(Screens.texts(tab.getView()).contains("Hafiz Osman"));
                ListView list = tab.getView().findViewById(R.id.list_visitor);
                app.tap(list.getChildAt(0));
                app.settle(2000);
                Fragment profile = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
                assertEquals("Gopal Nair", ((TextView) profile.getView().findViewById(R.id.tv_visitor_name)).getText().toString());
                return;
            }
        }
        throw new AssertionError("no checked-out tab");
    }

    /** Picks the date in the date field's picker, as a tap on the field and on OK does. */
    private void pickDate(int field, int year, int month, int day) throws InterruptedException {
        app.tap(home.findViewById(field));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        app.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        app.settle(100); // the dialog hands the date on through the looper
    }

    @Test
    public void theHistorySearchFindsACheckedOutVisitor() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.tap(home.findViewById(R.id.toolbar_icon));
        app.settle(2000);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Gopal Nair"));
        assertFalse(StartFlow.texts(home).contains("Hafiz Osman"));
        app.tap(home.findViewById(R.id.vh_in_arrow_down)); // the search panel
        ((EditText) home.findViewById(R.id.vh_edt_input_search)).setText("gopal");
        pickDate(R.id.vh_edt_first_date, 2026, 0, 1);
        pickDate(R.id.vh_edt_last_date, 2026, 0, 31);
        app.tap(home.findViewById(R.id.vh_btn_search));
        app.settle(2000);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Gopal Nair"));
        // Nobody checked out in February: the screen says there is no record.
        app.tap(home.findViewById(R.id.vh_in_arrow_down));
        pickDate(R.id.vh_edt_first_date, 2026, 1, 1);
        pickDate(R.id.vh_edt_last_date, 2026, 1, 28);
        app.tap(home.findViewById(R.id.vh_btn_search));
        app.settle(2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.vh_ll_no_event).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vh_srl_refresh).getVisibility());
    }

    @Test
    public void theHistorySearchKeepsToTheKeywordPastTheFirstPage() throws Exception {
        JSONObject visit = app.server.store().find("visitor", "name", "Gopal Nair");
        for (int i = 0; i < 25; i++) {
            JSONObject copy = new JSONObject(visit.toString()).put("name", "Quinn Teo");
            copy.remove("visitorId");
            app.server.store().insert("visitor", "visitorId", copy);
        }
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.tap(home.findViewById(R.id.toolbar_icon));
        app.settle(2000);
        app.tap(home.findViewById(R.id.vh_in_arrow_down));
        ((EditText) home.findViewById(R.id.vh_edt_input_search)).setText("quinn");
        app.tap(home.findViewById(R.id.vh_btn_search));
        app.settle(2000);
        ListView history = home.findViewById(R.id.lv_history);
        assertEquals(20, history.getAdapter().getCount());
        history.setSelection(19); // scrolled to the end of the first page
        StartFlow.tappable(history);
        app.settle(2000);
        assertEquals(25, history.getAdapter().getCount());
        for (int i = 0; i < 25; i++) assertEquals("Quinn Teo", ((Map<?, ?>) history.getAdapter().getItem(i)).get("visitorName"));
    }

    @Test
    public void theGuardSearchesTheDirectory() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(1));
        app.settle(1500);
        app.tap(home.findViewById(R.id.toolbar_icon));
        app.settle(500);
        EditText search = home.findViewById(R.id.edt_input_search);
        search.setText("aisha");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("A-01-01"));
        assertFalse(StartFlow.texts(home).contains("A-01-02"));
    }

    @Test
    public void theGuardOpensTheirProfileFromMore() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.show(home);
        app.tap(home.findViewById(R.id.img_profile_photo));
        app.settle(2500);
        app.show(home);
        assertTrue(StartFlow.texts(home).containsAll(Arrays.asList("guard@example.com", "+60123000005")));
    }

    @Test
    public void theGuardSwitchesToAnAssignedNeighbourhood() throws Exception {
        logIn("head@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_switch_neighbourhood));
        app.settle(2000);
        GridView neighbourhoods = home.findViewById(R.id.common_gridview);
        app.tap(neighbourhoods.getChildAt(0));
        app.settle(1500);
        app.show(home);
        assertEquals("SECADMIN", new SessionManager(home).getUserDetails().get("usertype"));
        assertTrue(StartFlow.texts(home).contains(home.getString(R.string.txt_scan_qr_code)));
        // The chosen neighbourhood's home is the first screen again: back asks to press once more to leave.
        home.onBackPressed();
        assertEquals(home.getString(R.string.txt_press_back_leave), ShadowToast.getTextOfLatestToast());
    }

    /** The phone turns to its dark theme while the assigned neighbourhoods load: the home made again lists them. */
    @Test
    public void theNeighbourhoodsStillListWhenTheThemeTurnsDarkWhileTheyLoad() throws Exception {
        logIn("head@example.com", SecurityHomeActivityBM.class);
        synchronized (app.server.store()) { // the server is slow to answer
            app.click(home, home.getString(R.string.txt_switch_neighbourhood));
            themeTurnsDark();
        }
        app.settle(2000);
        GridView neighbourhoods = app.controller.get().findViewById(R.id.common_gridview);
        assertEquals(1, neighbourhoods.getCount());
    }

    /** The phone's theme turns dark, which recreates the home and its screens. */
    private void themeTurnsDark() {
        Configuration dark = new Configuration(home.getResources().getConfiguration());
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        app.controller.configurationChange(dark);
    }

    /** The guard's Visitors › Upcoming › Irene Lim, whose visit is moved to today: her profile. */
    private void openTodaysVisitor() throws Exception {
        app.server.store().find("visitor", "visitorId", "102").put("visitDate", today());
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_visitors));
        app.settle(2000);
        GridView upcoming = home.findViewById(R.id.grid_visitor);
        app.tap(upcoming.getChildAt(0));
        app.settle(2000);
    }

    @Test
    public void theGuardEditsTheDetailsOfTodaysVisitor() throws Exception {
        openTodaysVisitor();
        // the profile shows alone: the tab header and the other pages are hidden under it
        assertFalse(home.findViewById(R.id.tabs).isShown());
        app.tap(home.findViewById(R.id.ib_edt));
        app.settle(500);
        assertEquals("Irene Lim", ((EditText) home.findViewById(R.id.et_walkin_visitor_name)).getText().toString());
        ((EditText) home.findViewById(R.id.et_walkin_visitor_mobile)).setText("60129998888");
        app.tap(home.findViewById(R.id.btn_walkin_submit));
        app.settle(1500);
        app.show(home);
        assertEquals("60129998888", app.server.store().find("visitor", "visitorId", "102").getString("mobile"));
        assertEquals("A", app.server.store().find("visitor", "visitorId", "102").getString("status"));
        // Visitors, opened again from the home, lists the visitors in its pages
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.tap(CommonUtilities.bottomNavigation.getChildAt(0));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_visitors));
        app.settle(2000);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Irene Lim"));
    }

    @Test
    public void theGuardChecksInTodaysVisitorFromTheProfile() throws Exception {
        openTodaysVisitor();
        app.tap(home.findViewById(R.id.linear_check_in));
        Dialog reference = ShadowDialog.getLatestDialog();
        ((EditText) reference.findViewById(R.id.edt_txt_dialog)).setText("REF42");
        app.tap(reference.findViewById(R.id.btn_check_in1));
        app.settle(1500);
        String expected = home.getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", "Irene Lim");
        assertTrue(app.dialogText(expected).contains(expected));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.settle(1500);
        // the checked-in list shows alone, not over the visitor tabs
        assertTrue(StartFlow.screenShownAlone(home) instanceof VisitorCheckedInNewFragment);
    }

    @Test
    public void aCheckOutTheServerRefusesIsToldToTheGuard() throws Exception {
        JSONObject visit = app.server.store().find("visitor", "visitorId", "101").put("visitorPass", "VP-01");
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openScanner(R.id.ivVisitorPass);
        scan("VP-01");
        visit.put("status", "O"); // another guard checked the visitor out meanwhile
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_check_out));
        app.settle(1500);
        String told = String.valueOf(app.dialogText("Invalid visitor"));
        assertTrue(told, told.contains("Invalid visitor"));
    }

    @Test
    public void aCheckOutRetriedOnARenewedTokenChecksOutTheVisitorTapped() throws Exception {
        tapCheckOutOfTheFirstCheckedInVisitor();
        // meanwhile Hafiz Osman's visit token was renewed and a newer visitor came in, listed first
        JSONObject hafiz = app.server.store().find("visitor", "visitorId", "101").put("visitorToken", "renewed");
        app.server.store().insert("visitor", "visitorId", new JSONObject(hafiz.toString()).put("visitorId", "104").put("name", "Mei Ling").put("visitorToken", "mei"));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(3000);
        assertEquals("O", app.server.store().find("visitor", "visitorId", "101").getString("status"));
        assertEquals("I", app.server.store().find("visitor", "visitorId", "104").getString("status"));
    }

    @Test
    public void aWalkInToAStreetWithoutUnitsAsksForTheResident() throws Exception {
        app.server.store().insert("blockStreet", "blockStreetId", new JSONObject().put("companyId", "101").put("type", "STREET").put("name", "Jalan Kenanga 2"));
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        systemUpdate();
        app.click(home, home.getString(R.string.txt_walk_in_registration));
        ((EditText) home.findViewById(R.id.edt_car_plate_no)).setText("WKN 1002");
        app.tap(home.findViewById(R.id.btn_next));
        app.settle(1500);
        ((Spinner) home.findViewById(R.id.sp_walkin_block_street)).setSelection(2); // after Block A's residents loaded
        app.settle(1500);
        app.click(home, "Next");
        assertEquals(home.getString(R.string.txt_please_fill_in) + " " + home.getString(R.string.txt_resident), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCheckedOutRowsPhotoOpensItsOwnIdentityPhoto() throws Exception {
        app.server.store().find("visitor", "visitorId", "101").put("status", "O").put("identityPhoto", "/uploads/Visitors/101_id.jpg");
        app.server.store().find("visitor", "visitorId", "2").put("identityPhoto", "/uploads/Visitors/2_id.jpg");
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_visitors));
        app.settle(2000);
        app.click(home, home.getString(R.string.txt_checked_out));
        Fragment tabs = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        Fragment checkedOut = tabs.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof VisitorCheckedOutNewFragment).findFirst().get();
        ListView list = checkedOut.getView().findViewById(R.id.list_visitor);
        app.tap(list.getChildAt(0).findViewById(R.id.ivPhoto)); // Hafiz Osman, the newest
        assertEquals("/uploads/Visitors/101_id.jpg", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}
