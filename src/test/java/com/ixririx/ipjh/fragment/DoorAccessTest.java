package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.app.Dialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.BoomGateNearbyActivity;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.doorAccessBt.BioBTGattAttributes;

import blefactory.BleManagerProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A resident opens a barrier gate from the door list; Robolectric's Bluetooth plays the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DoorAccessTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    /** Logs the user in with Bluetooth on and allowed, and the lift service bound as the device would. */
    private void logIn(String user, Class<?> home) throws Exception {
        screens.logIn(user, home);
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLELiftService service = Robolectric.setupService(BLELiftService.class);
        shadowOf(screens.home.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(screens.home, BLELiftService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** Taps the named tile, then plays the BLE controller at the address: it is seen, connects and offers the write characteristic. */
    private BluetoothGatt tapAndAnswer(Fragment screen, String name, int tile, String address) throws Exception {
        View named = named(screen.getView(), name);
        assertNotNull(Screens.texts(screen.getView()).toString(), named);
        screens.app.tap(((View) named.getParent()).findViewById(tile));
        return answer(address);
    }

    private BluetoothGatt answer(String address) throws Exception {
        return connect(seen(address), "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
    }

    /** The device at the address answers the running scan. */
    private BluetoothDevice seen(String address) throws Exception {
        screens.app.settle(300);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(0, new ScanResult(device, null, -50, 0));
        screens.app.settle(300);
        return device;
    }

    /** The device connects and offers the service's write characteristic. */
    private BluetoothGatt connect(BluetoothDevice device, String serviceId, String characteristicId) throws Exception {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicId),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        screens.app.settle(1500);
        return gatt;
    }

    /** The resident's More › Smart door or Smart lift. */
    private Fragment residents(int item) throws Exception {
        logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(item);
        return screens.top();
    }

    @Test
    public void aResidentOpensTheBarrierGateAndTheEntryIsLogged() throws Exception {
        DoorAccessListingFragment doors = (DoorAccessListingFragment) residents(R.string.txt_smart_door);
        BluetoothGatt gatt = tapAndAnswer(doors, "Main Barrier Gate", R.id.ll_door_access, "C0:4B:2A:10:00:01");
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        JSONObject entry = screens.app.server.store().table("residentEntry").get(0);
        assertEquals("1", entry.optString("hardwareId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aResidentCallsTheLiftToTheirFloor() throws Exception {
        LiftAccessListingFragment lifts = (LiftAccessListingFragment) residents(R.string.txt_smart_lift);
        BluetoothGatt gatt = tapAndAnswer(lifts, "1", R.id.rl_lift, "C0:4B:2A:20:00:01");
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private View lockRow;

    /** Block A Lobby, a ZK door, opens at any hour; and, as in a new process, the BLE manager is made anew (the tests share one). */
    private void zkDoorReady() throws Exception {
        // Block A Lobby is open on Sundays only by day: open it all day, whatever day the test runs.
        screens.app.server.store().find("bleLock", "lockId", "1").getJSONArray("ACCESSGROUP").getJSONObject(6).put("fullday", "Y");
        Field made = BleManagerProvider.class.getDeclaredField("bleManager");
        made.setAccessible(true);
        made.set(null, null);
    }

    /** The resident's door list. */
    private View residentsDoors() throws Exception {
        zkDoorReady();
        return residents(R.string.txt_smart_door).getView();
    }

    /** Taps Block A Lobby; the door is seen advertising its name (no maker's data: a BIO_LOCK) and connects. */
    private BluetoothGatt tapZkDoor(View doors) throws Exception {
        lockRow = (View) named(doors, "Block A Lobby").getParent();
        screens.app.tap(lockRow.findViewById(R.id.ll_door_access));
        screens.app.settle(300);
        byte[] name = "Block A Lobby".getBytes();
        byte[] advert = new byte[name.length + 2];
        advert[0] = (byte) (name.length + 1);
        advert[1] = 9;
        System.arraycopy(name, 0, advert, 2, name.length);
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4B:2A:40:00:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(door, ScanRecord.parseFromBytes(advert), -50, 0));
        screens.app.settle(300);
        return connect(door, BioBTGattAttributes.SERVICE_UUID, BioBTGattAttributes.CHARACTERISTIC_UUID);
    }

    /** Once the door has been written the command ending in the text, it notifies its result code. */
    private void doorAnswers(BluetoothGatt gatt, String commandEnd, String code) throws Exception {
        for (int i = 0; i < 100 && !new String(shadowOf(gatt).getLatestWrittenBytes()).endsWith(commandEnd); i++) {
            screens.app.settle(50);
        }
        assertTrue(new String(shadowOf(gatt).getLatestWrittenBytes()).endsWith(commandEnd));
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notified.setValue(code);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notified);
        screens.app.settle(500);
    }

    /** The door checks the lock's pairing code and password, then opens: the row shows it unlocked. */
    private void opens(BluetoothGatt gatt) throws Exception {
        doorAnswers(gatt, "271828,passwd=1234", "0");
        doorAnswers(gatt, "5,0,", "0");
        ImageView lock = lockRow.findViewById(R.id.iv_lock);
        assertEquals(R.drawable.icn_unlock_green, shadowOf(lock.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void aResidentOpensAZkDoor() throws Exception {
        BluetoothGatt gatt = tapZkDoor(residentsDoors());
        opens(gatt);
    }

    @Test
    public void aZkDoorThatRefusesThePairingCodeStaysShut() throws Exception {
        BluetoothGatt gatt = tapZkDoor(residentsDoors());
        doorAnswers(gatt, "271828,passwd=1234", "-5");
        assertEquals(screens.home.getString(R.string.txt_pairing_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("271828,passwd=1234", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void aGuardsSecondCheckInOpensTheInterlinkedGate() throws Exception {
        openVisitorWithGate("CHECKIN");
        screens.app.tap(screens.home.findViewById(R.id.ib_view_id_footage));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_existing));
        Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.edt_txt_dialog)).setText("Back from lunch");
        screens.app.tap(remark.findViewById(R.id.btn_check_in_cancel));
        assertNotNull(shadowOf(answer("C0:4B:2A:10:00:01")).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The guard's System update saves the gate interlinked for the action; then the guard opens a checked-in visitor's profile. */
    private void openVisitorWithGate(String action) throws Exception {
        screens.app.server.store().insert("hardware", "hardwareId", new JSONObject().put("companyId", "101")
                .put("action", action).put("type", "BLE2").put("DETAIL", new JSONObject().put("macAddress", "C0:4B:2A:10:00:01")));
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.app.click(screens.home, screens.home.getString(R.string.txt_ble_card_sync));
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(screens.home.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new RoboCursor());
        screens.app.click(screens.home, "System update");
        screens.app.settle(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screens.home.getSupportFragmentManager().popBackStackImmediate();
        screens.app.click(screens.home, screens.home.getString(R.string.txt_checked_in_visitor));
        screens.app.settle(1500);
        ListView list = screens.home.findViewById(R.id.list_visitor);
        screens.app.tap(list.getChildAt(0));
        screens.app.settle(2000);
    }

    @Test
    public void aGuardsCheckOutOpensTheInterlinkedGate() throws Exception {
        openVisitorWithGate("CHECKOUT");
        screens.app.tap(screens.home.findViewById(R.id.linear_check_out));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        assertNotNull(shadowOf(answer("C0:4B:2A:10:00:01")).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void theGuardSyncsUhfCardsToAGate() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.app.click(screens.home, screens.home.getString(R.string.txt_ble_card_sync));
        screens.app.settle(1500);
        ListView gates = screens.home.findViewById(R.id.lv_ble_hardwares);
        screens.app.tap(gates.getChildAt(0).findViewById(R.id.btn_ble_update));
        screens.app.settle(300);
        BluetoothGatt gatt = connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4B:2A:10:00:01"),
                "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
        screens.app.settle(1500);
        // The seeded card 4661 goes out last, as 0x001235 after the A304 prefix and 01.
        assertArrayEquals(new byte[] {(byte) 0xA3, 0x04, 0x01, 0x00, 0x12, 0x35}, shadowOf(gatt).getLatestWrittenBytes());
        JSONObject sync = screens.app.server.store().table("ble2Transaction").get(0);
        assertEquals("Completed", sync.optString("status"));
    }

    /** The head of security's Lift access › configuration › BLE controller, its blocks loaded. */
    private void openTheLiftController() throws Exception {
        logIn("head@example.com", SecurityHomeActivityBM.class);
        screens.tap(screens.home.findViewById(R.id.tv_lift_access));
        screens.app.tap(screens.top().getView().findViewById(R.id.fab_configuration));
        screens.app.settle(500);
        screens.app.tap(screens.home.findViewById(R.id.btn_ble_controller));
        screens.app.settle(2500);
    }

    @Test
    public void theHeadOfSecurityConfiguresALiftController() throws Exception {
        openTheLiftController();
        assertTrue(Screens.texts(screens.home.findViewById(R.id.frame_container)).toString(),
                Screens.texts(screens.home.findViewById(R.id.frame_container)).containsAll(Arrays.asList("Block A", "Lift A1")));
        screens.app.tap(screens.home.findViewById(R.id.btn_configure));
        assertNotNull(shadowOf(answer("C0:4B:2A:20:00:01")).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void aLiftControllerSearchCancelledOnceTheBoardIsFoundConfiguresNothing() throws Exception {
        openTheLiftController();
        screens.app.tap(screens.home.findViewById(R.id.btn_configure));
        BluetoothDevice board = seen("C0:4B:2A:20:00:01");
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        BluetoothGatt gatt = connect(board, "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The head of security's Lift access › configuration › BLE card, its first card's connect tapped. */
    private BluetoothDevice connectToTheFirstLiftCard() throws Exception {
        logIn("head@example.com", SecurityHomeActivityBM.class);
        screens.tap(screens.home.findViewById(R.id.tv_lift_access));
        screens.app.tap(screens.top().getView().findViewById(R.id.fab_configuration));
        screens.app.settle(500);
        screens.app.tap(screens.home.findViewById(R.id.btn_ble_card));
        BluetoothDevice card = seen("C0:4B:2A:30:00:01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ListView cards = screens.home.findViewById(R.id.lv_ble_card);
        screens.app.tap(cards.getChildAt(0).findViewById(R.id.iv_connect));
        screens.app.settle(2000);
        return card;
    }

    @Test
    public void theHeadOfSecurityConfiguresALiftCardsButton() throws Exception {
        BluetoothDevice card = connectToTheFirstLiftCard();
        BluetoothGatt gatt = connect(card, "0000fee9-0000-1000-8000-00805f9b34fb", "d44bc439-abfd-45a2-b575-925416129600");
        screens.app.tap(screens.home.findViewById(R.id.rl_button1));
        Dialog level = ShadowDialog.getLatestDialog();
        ((Spinner) level.findViewById(R.id.spin_block)).setSelection(1);
        screens.app.settle(300);
        ((Spinner) level.findViewById(R.id.spin_level)).setSelection(1);
        screens.app.settle(300);
        screens.app.tap(level.findViewById(R.id.btn_positive));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screens.home.getString(R.string.txt_level_added).replace("[level]", "2").replace("[button]", "1"),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aLiftCardsConnectionRetriedAfterADropStaysUp() throws Exception {
        BluetoothDevice card = connectToTheFirstLiftCard();
        shadowOf(card).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        screens.app.settle(500);
        screens.app.tap(screens.home.findViewById(R.id.btn_retry));
        screens.app.settle(2000);
        connect(card, "0000fee9-0000-1000-8000-00805f9b34fb", "d44bc439-abfd-45a2-b575-925416129600");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, screens.home.findViewById(R.id.rl_configuration_button).getVisibility());
    }

    @Test
    public void aGateFoundNearbyIsUnlockedFromItsScreen() throws Exception {
        logIn("resident@example.com", ResidenceHomeActivityBM.class);
        // BLEBoomGateService's word that the resident's phone is near the gate.
        screens.home.sendBroadcast(new Intent("com.ixririx.ipjh.boomgate.gate_found").setPackage(screens.home.getPackageName())
                .putExtra("address", "C0:4B:2A:10:00:01").putExtra("device_name", "Main Barrier Gate"));
        screens.app.settle(300);
        Intent nearby = shadowOf(screens.home.getApplication()).getNextStartedActivity();
        assertEquals(BoomGateNearbyActivity.class.getName(), nearby.getComponent().getClassName());
        Activity gate = screens.app.start(nearby);
        screens.app.tap(gate.findViewById(R.id.btn_unlock));
        screens.app.settle(300);
        BluetoothGatt gatt = connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4B:2A:10:00:01"),
                "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aVisitorOpensADoorTheyMayUse() throws Exception {
        zkDoorReady();
        View doors = openFromVisit(R.id.buttonMyVisitDoorAccess).getView();
        assertFalse(Screens.texts(doors).contains("Gym"));
        BluetoothGatt gatt = tapZkDoor(doors);
        opens(gatt);
    }

    @Test
    public void aVisitorCallsTheLiftToTheirFloor() throws Exception {
        Fragment lifts = openFromVisit(R.id.buttonMyVisitLiftAccess);
        assertFalse(Screens.texts(lifts.getView()).contains("2"));
        BluetoothGatt gatt = tapAndAnswer(lifts, "1", R.id.rl_lift, "C0:4B:2A:20:00:01");
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aVisitWithNoDoorOpenToVisitorsShowsNoDoors() throws Exception {
        screens.app.server.store().find("bleLock", "lockId", "1").put("visitorAccess", "N");
        View doors = openFromVisit(R.id.buttonMyVisitDoorAccess).getView();
        assertEquals(View.VISIBLE, doors.findViewById(R.id.rl_no_door_access).getVisibility());
    }

    /**
     * The seed's visitor member (two@example.com, on their resident profile) opens their visit's
     * details from More › My visit, and taps the door or lift button there.
     */
    private Fragment openFromVisit(int button) throws Exception {
        logIn("two@example.com", ChooseLoginProfileActivityNew.class);
        RecyclerView profiles = screens.home.findViewById(R.id.rv_profiles);
        profiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        profiles.layout(0, 0, 1080, 1920);
        screens.app.tap(profiles.getChildAt(0).findViewById(R.id.cl_profile));
        screens.home = (FragmentActivity) screens.app.nextOf(ResidenceHomeActivityBM.class);
        screens.app.settle(1000);
        screens.more(R.string.txt_my_visit);
        screens.app.tap(((ListView) screens.home.findViewById(R.id.listView)).getChildAt(0));
        screens.app.settle(2500);
        screens.app.tap(screens.top().getView().findViewById(button));
        screens.app.settle(2500);
        return screens.top();
    }

    @Test
    public void theGuardOpensAGatesCardSyncHistory() throws Exception {
        screens.app.server.store().insert("ble2Transaction", "id", new JSONObject().put("BLE2Id", "1")
                .put("date", "2026-11-02 10:00:00").put("totalCard", "2").put("status", "Completed"));
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.app.click(screens.home, screens.home.getString(R.string.txt_ble_card_sync));
        screens.app.settle(1500);
        ListView gates = screens.home.findViewById(R.id.lv_ble_hardwares);
        screens.app.tap(gates.getChildAt(0));
        screens.app.settle(1500);
        List<String> shown = Screens.texts(screens.home.findViewById(R.id.lv_ble_hardware));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Total Vehicle Access: 2", "Success")));
    }

    private static View named(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = named(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A second gym booking that has no time slots lists none: it does not take the first booking's slots. */
    @Test
    public void aBookingWithNoTimesTakesNoneOfTheEarlierBookingsTimes() throws Exception {
        screens.app.server.store().find("bleLock", "lockId", "2").getJSONArray("BOOKING").put(new JSONObject()
                .put("bookingdate", "15 Dec 2026").put("allowEarlyAccess", "N").put("earlyAccessDuration", "0").put("bookingtime", JSONObject.NULL));
        View doors = residents(R.string.txt_smart_door).getView();
        TextView times = ((View) named(doors, "Gym").getParent().getParent()).findViewById(R.id.tv_access_time);
        assertTrue(times.getText().toString(), times.getText().toString().contains("09:00 PM"));
        assertFalse(times.getText().toString(), times.getText().toString().contains("15 Dec 2026"));
    }
}
