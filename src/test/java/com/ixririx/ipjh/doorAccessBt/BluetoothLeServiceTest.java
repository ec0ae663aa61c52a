package com.ixririx.ipjh.doorAccessBt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The GATT client of the ZK doors, with Robolectric's Bluetooth as the door. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private static final String ADDRESS = "C0:4B:2A:30:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private final BluetoothLeService.BluetoothLeCallback callback = new BluetoothLeService.BluetoothLeCallback() {
        @Override
        public void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic) {
            events.add("changed " + characteristic.getUuid());
        }

        @Override
        public void onConnectionStateChange(int newState) {
            states.add(newState);
        }

        @Override
        public void onServicesDiscovered() {
            events.add("discovered");
        }
    };

    @Test
    public void connectsDiscoversWritesAndReportsTheLostLink() {
        BluetoothLeService service = new BluetoothLeService();
        assertTrue(service.initialize(app));
        service.setCallback(callback);
        assertTrue(service.connect(app, ADDRESS));
        assertEquals(BluetoothProfile.STATE_CONNECTING, service.getConnectionState());

        BluetoothDevice door = service.getBluetoothAdapter().getRemoteDevice(ADDRESS);
        BluetoothGatt gatt = shadowOf(door).getBluetoothGatts().get(0);
        BluetoothGattService zkService = new BluetoothGattService(UUID.fromString(BioBTGattAttributes.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.fromString(BioBTGattAttributes.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        zkService.addCharacteristic(command);
        shadowOf(gatt).addDiscoverableService(zkService);

        shadowOf(door).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState());
        assertEquals(Arrays.asList("discovered"), events);
        assertEquals(zkService.getUuid(), service.getSupportedGattServices().get(0).getUuid());

        byte[] open = "ControlDevice=1,1,0,5,0,".getBytes(StandardCharsets.UTF_8);
        command.setValue(Arrays.copyOf(open, 20));
        assertTrue(service.writeCharacteristic(command));
        assertArrayEquals(Arrays.copyOf(open, 20), shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(door).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.STATE_LINK_LOST), states);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState());
    }
}
