/*
 * Wraps a scanned BluetoothDevice together with its RSSI, advertised name and device type. The
 * type is read from the manufacturer data under id 23115, parsed from raw scan-record bytes before
 * Lollipop or from a ScanResult after it; missing or empty data means BIO_LOCK. connect hands the
 * device to the shared BLE manager, and getName returns the advertised name only after
 * setNameSource(1).
 */
package com.ixririx.ipjh.doorAccessBt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.text.TextUtils;

import blefactory.BleManagerProvider;

public class ZKBluetoothDevice
{
    /**
     * Only the ScanResult constructor sets it, and only when the advertised name is non-empty.
     */
    private  String name = null;
    /**
     * getName uses the advertised name only when this is 1; the default 0 means the
     * BluetoothDevice name is used.
     */
    private  int nameSource = 0;
    private BluetoothDevice bluetoothDevice;
    private byte[] scanRecordBytes;
    private ZkScanRecord scanRecord;
    private int rssi;
    private int deviceTypeCode;
    private ZkBtDeviceType deviceType;
    /**
     * Holds getTimestampNanos() for a ScanResult; for the raw constructor it holds whatever the
     * caller passes.
     */
    private final long timestampNanos;

    /**
     * Leaves name null, so getName always falls back to the BluetoothDevice name for these
     * devices.
     */
    public ZKBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos)
    {
        this.bluetoothDevice = device;
        this.rssi = rssi;
        this.scanRecordBytes = scanRecord;
        this.scanRecord = ZkScanRecord.parseFromBytes(scanRecord);
        parseScanRecord(this.scanRecord);
        this.timestampNanos = timestampNanos;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZKBluetoothDevice(ScanResult scanResult)
    {
        this.bluetoothDevice = scanResult.getDevice();
        this.rssi = scanResult.getRssi();

        // With no scan record the manufacturer data is never parsed, so deviceType stays null
        // instead of BIO_LOCK.
        if (scanResult.getScanRecord() != null)
        {
            String scanRecordName = scanResult.getScanRecord().getDeviceName();
            if (!TextUtils.isEmpty(scanRecordName))
            {
                name = scanRecordName;
            }

            byte[] manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData(23115);
            parseManufacturerData(manufacturerSpecificData);
        }

        timestampNanos = scanResult.getTimestampNanos();
    }

    private void parseScanRecord(final ZkScanRecord scanRecord)
    {
        byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(23115);

        parseManufacturerData(manufacturerSpecificData);
    }

    /**
     * Walks length-type-value fields, where each length byte counts the type byte plus the
     * payload. For example, [3, 3, 0x34, 0x12] reads length 3 and type 3, then builds the code
     * 0x12 << 8 + 0x34 = 0x1234 and moves curPos to 4, which ends the loop. Data with no type-3
     * field leaves deviceType null.
     */
    private void parseManufacturerData(byte[] manufacturerSpecificData)
    {
        if (manufacturerSpecificData == null || manufacturerSpecificData.length == 0)
        {
            deviceType = ZkBtDeviceType.BIO_LOCK;
            deviceTypeCode = deviceType.getCode();
            return;
        }

        try
        {
            int curPos = 0;
            while (curPos < manufacturerSpecificData.length)
            {
                int dataLength = manufacturerSpecificData[curPos++] & 0xFF;
                // A zero length byte ends the parse, even if bytes remain.
                if (dataLength == 0)
                {
                    break;
                }

                dataLength--;
                int fieldType = manufacturerSpecificData[curPos++] & 0xFF;

                // field type 3 carries the device type code (little endian)
                if (fieldType == 3)
                {
                    deviceTypeCode = ((manufacturerSpecificData[curPos + 1] & 0xFF) << 8) + (manufacturerSpecificData[curPos + 0] & 0xFF);
                    deviceType = ZkBtDeviceType.fromCode(deviceTypeCode);
                }

                curPos += dataLength;
            }
        }
        catch (Exception e)
        {
            ZKLog.logError("ZKBluetoothDevice", "decode scanRecord error", e);
        }
    }

    /**
     * Blocks for as long as the manager's connect waits (up to 5 seconds), and returns false when
     * no manager is available.
     */
    public boolean connect()
    {
        boolean success = false;

        if (BleManagerProvider.getBleManager() != null)
        {
            success = BleManagerProvider.getBleManager().connect(this);
        }
        return success;
    }

    public String getAddress()
    {
        return bluetoothDevice.getAddress();
    }

    
    public ZkBtDeviceType getDeviceType()
    {
        return deviceType;
    }

    public String getName()
    {
        if (!TextUtils.isEmpty(name) && nameSource == 1)
        {
            return name;
        }
        // Falls back to the platform name, which can be null when the device did not report one.
        return bluetoothDevice.getName();
    }

    public int getRssi()
    {
        return rssi;
    }

    public void setNameSource(int source)
    {
        nameSource = source;
    }
}
