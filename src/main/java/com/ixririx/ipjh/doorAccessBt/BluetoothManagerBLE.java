/*
 * Scans for, connects to and exchanges data with BLE door devices through a BluetoothLeService. A
 * scan uses BluetoothLeScanner on Lollipop and later, or the adapter's LeScan API before that;
 * each hit is wrapped as a ZKBluetoothDevice and passed to the registered ConnScanCallback, and a
 * Handler stops the scan after 8 seconds. connect blocks its caller while bleCallback reacts to
 * service discovery by caching the chosen service's characteristics and enabling their
 * notifications. Notifications from the characteristic with CHARACTERISTIC_UUID go to the
 * characteristic listener, and all others are appended to the data buffer. The service, buffer,
 * cache, connected device, adapter and listeners are static, so every instance shares them.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import blefactory.BaseBluetoothManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothManagerBLE extends BaseBluetoothManager
{
    private static final String TAG = BluetoothManagerBLE.class.getSimpleName();

    
    /**
     * Replaced by createBleService whenever resetService runs, which includes every link loss and
     * every failed connect.
     */
    private static BluetoothLeService bleService;
    /**
     * Replaced with an empty buffer at the start of each connect and by resetDataBuffer;
     * bleCallback appends non-listener notifications to it.
     */
    private static BLEDataBuffer dataBuffer;
    /**
     * Set as soon as connect starts and cleared on link loss; getConnectedDevice also hides it
     * while the state is not connected.
     */
    private static ZKBluetoothDevice connectedDevice;

    /**
     * Cleared at the start of connect and set by onServicesDiscovered; connect's wait loop only
     * ends early once this and the connected state are both true.
     */
    private boolean servicesDiscovered = false;
    /**
     * While true, a link loss does not notify the ConnectionLostListeners.
     */
    private boolean connecting = false;
    /**
     * Written by disconnect(boolean) and put back to true after each link loss, so the flag only
     * affects the next loss.
     */
    private boolean reconnectOnLost = true;
    
    private Context context;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; the
     * 8-second scan timeout runs on that thread.
     */
    private Handler handler;

    /**
     * Taken from the service, and refreshed every time createBleService rebuilds it.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Created lazily and then reused, so stopScan receives the same instance that startScan
     * registered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback lollipopScanCallback;

    /**
     * Only overwritten when a UUID string is given, so a later start without one still filters by
     * the last UUID used.
     */
    private UUID[] scanUuids;
    private boolean scanning;
    private ConnScanCallback scanCallback;
    /**
     * Keyed by the characteristic UUID string; cleared and refilled on each service discovery and
     * cleared by resetService.
     */
    private static HashMap<String, BluetoothGattCharacteristic> characteristicCache = new HashMap<>();
    private static ZKBleCharacteristicListener characteristicListener;
    /**
     * Kept free of duplicates by addConnectionLostListener.
     */
    private static List<ConnectionLostListener> connectionLostListeners = new ArrayList<>();

    /**
     * Receives each device found, then onScanFinished when the scan is stopped by the timeout or
     * by a stop request.
     */
    public interface ConnScanCallback
    {
        void onDeviceFound(ZKBluetoothDevice zkBluetoothDevice);

        void onScanFinished();
    }

    public interface ZKBleCharacteristicListener
    {
        void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic);
    }

    public interface ConnectionLostListener
    {
        void onConnectionLost();
    }

    /**
     * Builds the service right away, so bluetoothAdapter is ready before any scan or connect call.
     */
    public BluetoothManagerBLE(Context context) {
        super(context);
        this.context = context;
        this.handler = new Handler();

        createBleService();
    }

    /**
     * Result path for scans before Lollipop; results are dropped while no ConnScanCallback is
     * registered, and each is stamped with System.currentTimeMillis().
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            if (scanCallback == null)
            {
                return;
            }

            scanCallback.onDeviceFound(new ZKBluetoothDevice(device, rssi, scanRecord, System.currentTimeMillis()));
        }
    };

    /**
     * Stopping passes the same leScanCallback instance that starting registered; the UUID argument
     * is ignored when stopping, apart from updating scanUuids.
     */
    private void kitkatScan(boolean isStart, String serviceUuidStr)
    {
        ZKLog.logVerbose(TAG, "kitkatScan: ------------" + isStart);
        if (serviceUuidStr != null)
        {
            scanUuids = new UUID[]{UUID.fromString(serviceUuidStr)};
        }

        if (isStart)
        {
            if (scanUuids == null)
            {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
            else
            {
                bluetoothAdapter.startLeScan(scanUuids, leScanCallback);
            }
        }
        else
        {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Registered on every new service instance by createBleService, so it survives resetService.
     */
    private BluetoothLeService.BluetoothLeCallback bleCallback = new BluetoothLeService.BluetoothLeCallback()
    {
        @Override
        public void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic)
        {
            // Notifications from the characteristic with CHARACTERISTIC_UUID go only to the
            // listener and never reach dataBuffer.
            if (characteristic.getUuid().toString().equals(BioBTGattAttributes.CHARACTERISTIC_UUID))
            {
                if (characteristicListener != null)
                {
                    characteristicListener.onCharacteristicChanged(status, characteristic);
                }
            }
            else
            {
                // Depends on connect or resetDataBuffer having created the buffer first.
                dataBuffer.append(characteristic.getValue());
            }
        }

        @Override
        public void onConnectionStateChange(int newState)
        {
            // 11: the link to the device has been lost
            if (newState == BluetoothLeService.STATE_LINK_LOST)
            {
                // Clears the device and rebuilds the service, which also empties the
                // characteristic cache, before anyone is notified.
                connectedDevice = null;
                resetService();
                ZKLog.logDebug(TAG, " bluetooth has been offline ! isConnecting : " + connecting);
                // For example, disconnect() sets reconnectOnLost to false, so the listeners are
                // skipped for that loss; the reset below makes the next unexpected loss notify
                // them again.
                if (reconnectOnLost && !connecting)
                {
                    ZKLog.logVerbose(TAG, "mZKBleConnectStateChangeListenerList size " + connectionLostListeners.size());
                    for (ConnectionLostListener connectionLostListener : connectionLostListeners)
                    {
                        connectionLostListener.onConnectionLost();
                    }
                }
                reconnectOnLost = true;
            }
        }

        @Override
        public void onServicesDiscovered()
        {
            ZKLog.logVerbose(TAG, "onServicesDiscovered");
            // The cache is filled before the flag is set, so connect's loop cannot return before
            // the write characteristic is available.
            findCharacteristics(bleService.getSupportedGattServices());
            servicesDiscovered = true;
        }

    };

    

    /**
     * Returns silently when the adapter supplies no scanner; with no UUID the filter list stays
     * empty and every advertising device is reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lollipopScan(boolean isStart, String serviceUuidStr)
    {
        ZKLog.logVerbose(TAG, "lollipopScan: ------------" + isStart);
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null)
        {
            return;
        }

        if (!isStart)
        {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(getLollipopScanCallback());
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        if (serviceUuidStr != null)
        {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuidStr)).build());
        }
        // Low-latency mode gives the fastest discovery during the short 8-second window.
        bluetoothLeScanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), getLollipopScanCallback());
    }

    /**
     * Enables notifications on every characteristic of the service, so any of them can feed
     * bleCallback.
     */
    private void cacheCharacteristics(List<BluetoothGattCharacteristic> characteristics)
    {
        characteristicCache.clear();
        for (BluetoothGattCharacteristic gattCharacteristic : characteristics)
        {
            characteristicCache.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
            bleService.setCharacteristicNotification(gattCharacteristic, true);
        }
    }

    /**
     * Only the first service matching SERVICE_UUID is cached; a null list or no match leaves the
     * cache empty, and writeBytes then does nothing.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null)
        {
            return;
        }
        
        for (BluetoothGattService gattService : gattServices)
        {
            String serviceUUID = gattService.getUuid().toString();
            if (serviceUUID.equals(BioBTGattAttributes.SERVICE_UUID))
            {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                cacheCharacteristics(characteristics);
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getLollipopScanCallback()
    {
        if (lollipopScanCallback != null)
        {
            return lollipopScanCallback;
        }

        lollipopScanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, final ScanResult result)
            {
                super.onScanResult(callbackType, result);

                if (scanCallback == null)
                {
                    return;
                }

                scanCallback.onDeviceFound(new ZKBluetoothDevice(result));
            }
        };

        return lollipopScanCallback;
    }

    /**
     * Also re-registers bleCallback and refreshes the static adapter, so both follow the newest
     * service instance.
     */
    private void createBleService()
    {
        bleService = new BluetoothLeService();
        bleService.initialize(context);
        bleService.setCallback(bleCallback);
        bluetoothAdapter = bleService.getBluetoothAdapter();
    }

    /**
     * True only when Build.MODEL equals one hard-coded model string; startScanning then drops the
     * service UUID filter.
     */
    public boolean isSpecialModel()
    {
        return "SM-G9200".equals(Build.MODEL);
    }

    public boolean isBluetoothEnabled()
    {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * A null callback makes the call do nothing. Any pending timeout is removed first, so
     * restarting a scan gets a fresh 8 seconds and an old timeout cannot stop the new scan.
     * Stopping calls onScanFinished at once.
     */
    public void startScanning(final boolean scanning, final String serviceUuidStr, final ConnScanCallback scanCallback)
    {
        if (scanCallback == null)
        {
            return;
        }

        this.scanCallback = scanCallback;
        handler.removeCallbacksAndMessages(null);
        final String tmpUuidStr = isSpecialModel() ? null : serviceUuidStr;
        this.scanning = scanning;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            lollipopScan(scanning, tmpUuidStr);
        }
        else
        {
            kitkatScan(scanning, tmpUuidStr);
        }
        if (scanning)
        {
            // stop the scan automatically after 8 seconds
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the handler's thread 8000 ms after the start and stops the scan with
                    // no UUID, so a pre-Lollipop scanUuids value is kept.
                    BluetoothManagerBLE.this.scanning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        lollipopScan(false, null);
                    }
                    else
                    {
                        kitkatScan(false, null);
                    }
                    if (BluetoothManagerBLE.this.scanCallback != null)
                    {
                        BluetoothManagerBLE.this.scanCallback.onScanFinished();
                    }
                }
            }, 8000L);
        }
        else
        {
            if (BluetoothManagerBLE.this.scanCallback != null)
            {
                BluetoothManagerBLE.this.scanCallback.onScanFinished();
            }
        }
    }

    /**
     * Does nothing until service discovery has cached the write characteristic. Data is sent in
     * chunks of at most 20 bytes with a 10 ms sleep after each; for example, 45 bytes go out as
     * 20, 20 and 5. The caller's thread is blocked for the whole write.
     */
    public void writeBytes(byte[] bytes)
    {
        BluetoothGattCharacteristic writeCharacteristic = characteristicCache.get(BioBTGattAttributes.CHARACTERISTIC_UUID);

        if (writeCharacteristic == null)
        {
            return;
        }

        int totalLength = bytes.length;
        int writeLength;
        // write in chunks of at most 20 bytes
        for (int ps = 0; ps < totalLength; ps += writeLength)
        {
            writeLength = totalLength - ps;
            if (writeLength > 20)
            {
                writeLength = 20;
            }

            byte[] writeBytes = new byte[writeLength];
            System.arraycopy(bytes, ps, writeBytes, 0, writeBytes.length);

            writeCharacteristic.setValue(writeBytes);
            bleService.writeCharacteristic(writeCharacteristic);
            ZKTool.sleep(10);
        }
    }

    public void writeString(String msg)
    {
        // Encoded with the platform default charset.
        byte[] bytes = msg.getBytes();
        ZKLog.logVerbose(TAG, msg);
        writeBytes(bytes);
    }


    public void setConnecting(boolean bConnecting)
    {
        this.connecting = bConnecting;
    }

    public void setCharacteristicListener(ZKBleCharacteristicListener characteristicListener)
    {
        BluetoothManagerBLE.characteristicListener = characteristicListener;
    }

    /**
     * Reuses the current callback so its onScanFinished fires; if no callback was ever set,
     * startScanning returns at once and no scan is stopped.
     */
    public void stopScanning()
    {
        startScanning(false, null, scanCallback);
    }

    @Override
    public String getAddress()
    {
        // Address of the local adapter, not of the connected device.
        return bluetoothAdapter.getAddress();
    }

    public void addConnectionLostListener(ConnectionLostListener connectionLostListener)
    {
        if (!connectionLostListeners.contains(connectionLostListener))
        {
            connectionLostListeners.add(connectionLostListener);
        }
    }

    public boolean isConnected()
    {
        // 2: connected
        return getConnectionState() == 2;
    }

    /**
     * Closes the old service and builds a new one, which also replaces the static adapter and
     * re-registers the callback.
     */
    public void resetService()
    {
        characteristicCache.clear();
        bleService.close();
        bleService = null;
        createBleService();
    }

    public void resetDataBuffer()
    {
        dataBuffer = new BLEDataBuffer();
    }

    /**
     * Blocks its caller for up to 5 seconds, so it must not run on the main thread; the actual
     * service connect is posted to the main looper. The loop polls every 50 ms, at most 100 times.
     * It returns true when the state is connected, even if service discovery has not finished;
     * otherwise the service is rebuilt and it returns false.
     */
    public boolean connect(final ZKBluetoothDevice device)
    {
        if (bleService == null)
        {
            createBleService();
        }

        if (device == null)
        {
            return false;
        }

        int connectSoFar = 0;
        dataBuffer = new BLEDataBuffer();
        connectedDevice = device;
        servicesDiscovered = false;

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                bleService.connect(context, device.getAddress());
            }
        });
        
        // wait up to 5 seconds for the connection and service discovery
        while (connectSoFar < 5000 && !(isConnected() && servicesDiscovered))
        {
            ZKTool.sleep(50);
            connectSoFar += 50;
        }

        if (isConnected())
        {
            return true;
        }
        resetService();
        return false;
    }

    
    public void disconnect()
    {
        disconnect(false);
    }

    /**
     * The flag is stored before the disconnect, so the link-loss callback sees it. Exceptions from
     * the service are logged and swallowed.
     */
    public void disconnect(boolean reconnectOnLost)
    {
        if (bleService != null)
        {
            try
            {
                this.reconnectOnLost = reconnectOnLost;
                bleService.disconnect();
            }
            catch (Exception e)
            {
                ZKLog.logError(TAG, "disconnect: error", e);
            }
        }
    }

    public ZKBluetoothDevice getConnectedDevice()
    {
        return isConnected() ? connectedDevice : null;
    }

    /**
     * Relies on bleService being non-null, which the constructor and every reset ensure.
     */
    public int getConnectionState()
    {
        return bleService.getConnectionState();
    }
}
