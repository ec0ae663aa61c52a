package com.ixririx.ipjh.BLE_lift;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Bound Android service that owns a single BLE GATT connection and reports its state, reads,
 * writes and notifications to the rest of the app as broadcasts.
 */
public class BLELiftService extends Service {

    private final static String LOG_TAG = BLELiftService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    // to manage connection and data communication with a GATT server hosted on a given Bluetooth LE device

    public final static String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTING = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";

    public final static String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.microchip.bluetoothsmartdiscover.EXTRA_DATA";

    // connection status - disconnected, connecting or connected
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Callbacks arrive on a binder thread, so connectionState and bluetoothGatt are written off
     * the main thread as well.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(LOG_TAG, "onConnectionStateChange Sucess");
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    intentAction = ACTION_GATT_CONNECTED;
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    broadcastAction(intentAction);

                    // Attempts to discover services after successful connection.
                    bluetoothGatt.discoverServices();
                } else {
                    // A connect that reports STATE_CONNECTED with a non-success status is retried
                    // after one second, and this repeats for as long as the failure does. A new
                    // Handler replaces the field each time, but all of them share the main looper,
                    // so onUnbind still cancels every pending retry.
                    reconnectHandler = new Handler(Looper.getMainLooper());
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(deviceAddress);
                        }
                    }, 1000);
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction(intentAction);
            }
            else if (newState == BluetoothProfile.STATE_CONNECTING) {
                intentAction = ACTION_GATT_CONNECTING;
                connectionState = BluetoothProfile.STATE_CONNECTING;
                broadcastAction(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is dropped without any broadcast, so listeners wait for a result
            // that never comes.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Callback indicating the result of a WriteCharacteristic operation.
                Log.d(LOG_TAG, "onCharacteristicWrite Sucess");
                intent = new Intent("com.ixririx.ipjh.WRITE_STATUS");
                String status_text = "Write Success";
                intent.putExtra("com.ixririx.ipjh.WRITE_TEXT", status_text);
            }
            else {
                // Callback indicating the result of a WriteCharacteristic operation.
                Log.d(LOG_TAG, "onCharacteristicWrite Failed");
                intent = new Intent("com.ixririx.ipjh.WRITE_STATUS");
                String status_text = "Write Failure";
                intent.putExtra("com.ixririx.ipjh.WRITE_TEXT", status_text);
            }

            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and reads share ACTION_DATA_AVAILABLE, so receivers cannot tell them
            // apart.
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action,
                                         BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            // EXTRA_DATA takes the form "<uuid>:<hex>", two upper-case hex digits per byte. For
            // example, bytes {0x0A, 0xFF} give "<uuid>:0AFF". An empty or null value leaves
            // EXTRA_DATA out of the intent altogether.
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            stringBuilder.append(characteristic.getUuid().toString() + ":");
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            intent.putExtra(EXTRA_DATA, stringBuilder.toString());
        }
        sendBroadcast(intent);
    }

    // Close the GATT client.
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Nulling the field makes the next connect() build a fresh GATT instead of reusing a
        // closed one.
        bluetoothGatt = null;
    }

    // Connect to a remote GATT server device. The connection result will be reported asynchronously through the BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
    //
    // address = The device address of the destination device.
    // Returns: Return true if the connection is initiated successfully. The connection result is reported asynchronously through the BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) return false;

        // report the connecting state to listeners
        gattCallback.onConnectionStateChange(bluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);

        // The same address with a live GATT reconnects on the existing object instead of opening a
        // second connection.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            else {
                return false;
            }
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) return false;
        closeGatt();

        // connectGatt is posted to the main looper, so bluetoothGatt stays null until that runs.
        // It returns true before any GATT exists.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bluetoothGatt = device.connectGatt(BLELiftService.this, false, gattCallback);
            }
        });

        // The address is recorded before the connection exists so that the retry in the callback
        // can reuse it.
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    // Disconnects an existing connection or cancel a pending connection. The disconnection result is reported asynchronously through the BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
    public void disconnect() {
        if (bluetoothAdapter != null && bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        //return this instance of LocalService so clients can call public methods
        public BLELiftService getService() {
            return BLELiftService.this;
        }
    }

    public boolean isBound = false;

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT and cancels pending retries, so the connection lives only
        // while a client is bound.
        closeGatt();
        if (reconnectHandler != null) reconnectHandler.removeCallbacksAndMessages(null);
        isBound = false;
        return super.onUnbind(intent);
    }

    // Retrieves a list of supported GATT services on the connected device. This should be invoked only after BluetoothGatt#discoverServices() completes successfully.
    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt == null) {
            // Returns null when there is no GATT, and callers must handle that as well as an empty
            // list.
            return null;
        }
        return bluetoothGatt.getServices();
    }

    // Initializes a reference to the local Bluetooth adapter.
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        // The adapter is fetched again on every call, even when the manager is cached.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    // Request a read on a given BluetoothGattCharacteristic. The read result is reported asynchronously through the BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int) callback.
    //
    // characteristic - The characteristic to read from.
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) return;

        bluetoothGatt.readCharacteristic(characteristic);
    }

    // Write to a characteristic.
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (bluetoothAdapter == null || bluetoothGatt == null) return;

        // Only one GATT operation can be outstanding at a time. A write issued before the previous
        // one's callback may fail, and that failure shows up only in onCharacteristicWrite.
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    // handle with timer to reconnect if its fail
    private Handler reconnectHandler = null;
}
