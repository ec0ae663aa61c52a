package com.ixririx.ipjh.doorAccessBt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.UUID;

/**
 * GATT client of one ZK device at a time (a plain object that BluetoothManagerBLE owns, not an
 * Android service): connects, discovers the services once connected, writes and enables
 * notifications, and reports each event to its callback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("MissingPermission")
public class BluetoothLeService
{
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /** Reported to the callback when the link to the device goes down. */
    public static final int STATE_LINK_LOST = 11;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothLeCallback callback;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public interface BluetoothLeCallback
    {
        void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic);

        /**
         * newState is BluetoothProfile.STATE_CONNECTED, or STATE_LINK_LOST.
         */
        void onConnectionStateChange(int newState);

        void onServicesDiscovered();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                ZKLog.logDebug(TAG, "connected, discovering services");
                notifyConnectionState(BluetoothProfile.STATE_CONNECTED);
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                ZKLog.logDebug(TAG, "disconnected, status " + status);
                notifyConnectionState(STATE_LINK_LOST);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS && callback != null)
            {
                callback.onServicesDiscovered();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (callback != null)
            {
                callback.onCharacteristicChanged(BluetoothGatt.GATT_SUCCESS, characteristic);
            }
        }
    };

    private void notifyConnectionState(int newState)
    {
        if (callback != null)
        {
            callback.onConnectionStateChange(newState);
        }
    }

    /**
     * False when the device has no Bluetooth.
     */
    public boolean initialize(Context context)
    {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
        {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public void setCallback(BluetoothLeCallback callback)
    {
        this.callback = callback;
    }

    public BluetoothAdapter getBluetoothAdapter()
    {
        return bluetoothAdapter;
    }

    /**
     * Null before a connection.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * Also writes the characteristic's client configuration, where it has one, so the device
     * starts sending.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (bluetoothGatt == null)
        {
            return false;
        }
        boolean set = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null)
        {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
        return set;
    }

    /**
     * Writes the value set on the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * A connection still open is closed first, so one device is connected at a time.
     */
    public boolean connect(Context context, String address)
    {
        if (bluetoothAdapter == null || address == null)
        {
            return false;
        }
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.disconnect();
        }
    }

    public void close()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * BluetoothProfile's STATE_DISCONNECTED (0), STATE_CONNECTING (1) or STATE_CONNECTED (2).
     */
    public int getConnectionState()
    {
        return connectionState;
    }
}
