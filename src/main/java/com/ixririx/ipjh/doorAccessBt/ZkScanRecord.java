/*
 * Parses raw Bluetooth LE advertising bytes into an immutable record of flags, service UUIDs,
 * local name, transmit power and per-ID manufacturer data. parseFromBytes walks the bytes as
 * length-type-value structures, hands UUID lists to parseServiceUuids, slices payloads with
 * copyOfRange, and builds the record through the private constructor. Callers then look up
 * payloads by a 16-bit ID. A malformed record does not throw out of parsing; it yields an empty
 * record that still keeps the raw bytes.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZkScanRecord {

    private final String deviceName;

    private final List<ParcelUuid> uuids;

    private final SparseArray<byte[]> manufacturerData;

    /**
     * -1 when no flags structure was present.
     */
    private final int flags;

    /**
     * Integer.MIN_VALUE when no transmit power structure was present.
     */
    private final int txPowerLevel;

    private final byte[] scanRecordBytes;

    private ZkScanRecord(List<ParcelUuid> uuids, SparseArray<byte[]> manufacturerData,
                        int flags, int txPowerLevel, String localName, byte[] bytes) {
        this.uuids = uuids;
        this.manufacturerData = manufacturerData;
        this.deviceName = localName;
        this.flags = flags;
        this.txPowerLevel = txPowerLevel;
        this.scanRecordBytes = bytes;
    }

    /**
     * Takes a length, not an end index as Arrays.copyOfRange does; a negative length or a range
     * past the end throws.
     */
    private static byte[] copyOfRange(byte[] original, int from, int length) {
        byte[] result = new byte[length];
        System.arraycopy(original, from, result, 0, length);
        return result;
    }

    public static ZkScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        int dataLength = 0;
        List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        String deviceName = null;
        int flags = -1;
        int txPowerLevel = Integer.MIN_VALUE;

        try {
            while (currentPos < scanRecord.length) {
                // Each structure starts with a length byte counting the type byte plus payload; a
                // zero length marks trailing padding and ends parsing.
                dataLength = scanRecord[currentPos++] & 0xFF;
                if (dataLength == 0) {
                    break;
                }
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01:
                        flags = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        parseServiceUuids(scanRecord, currentPos,
                                dataLength - 1, 2, uuids);
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                        // fall through
                    case 0x05: // Complete list of 32 bit service UUIDs
                        parseServiceUuids(scanRecord, currentPos,
                                dataLength - 1, 4, uuids);
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        parseServiceUuids(scanRecord, currentPos,
                                dataLength - 1, 16, uuids);
                        break;
                    case 0x08: // Short local device name
                        // fall through
                    case 0x09: // Complete local device name
                        deviceName = new String(
                                copyOfRange(scanRecord, currentPos, dataLength - 1));
                        break;
                    case 0x0A: // Tx Power
                        // Read as a signed byte, so 0xF4 gives -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0xFF: // Manufacturer Specific data
                        // The first two payload bytes form a little-endian ID, e.g. 4C 00 gives
                        // key 0x004C; the remaining length minus 3 bytes are the stored value.
                        manufacturerData.put(
                                (scanRecord[currentPos + 1] & 0x00FF) << 8 | (scanRecord[currentPos] & 0x00FF),
                                copyOfRange(scanRecord, currentPos + 2, dataLength - 3));
                        break;
                    case 0x16:
                        // Service data goes into the same map, keyed the same way by its leading
                        // two bytes, so an equal key from either type replaces the earlier entry.
                        manufacturerData.put(
                                (scanRecord[currentPos + 1] & 0x00FF) << 8 | (scanRecord[currentPos] & 0x00FF),
                                copyOfRange(scanRecord, currentPos + 2, dataLength - 3));
                        break;
                    default:
                        break;
                }
                // The type byte was already consumed, so skip the remaining length minus 1 bytes;
                // e.g. 02 01 06 sets flags to 6 and moves on to the next structure.
                currentPos += dataLength - 1;
            }

            // An absent UUID list is reported as null rather than empty.
            if (uuids.isEmpty()) {
                uuids = null;
            }
            return new ZkScanRecord(uuids, manufacturerData, flags, txPowerLevel,
                    deviceName, scanRecord);
        } catch (Exception e) {
            // Reached on truncated or inconsistent lengths, such as an out-of-range index or a
            // negative copy size.
            Log.e("ZkScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new ZkScanRecord(null, new SparseArray<byte[]>(), -1, Integer.MIN_VALUE,
                    null, scanRecord);
        }
    }

    // Parse service UUIDs.
    private static int parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength,
                                        int uuidLength, List<ParcelUuid> serviceUuids) {
        // Splits the payload into consecutive uuidLength-byte chunks, each converted by
        // BluetoothUuid.parseUuidFrom; e.g. 4 payload bytes with uuidLength 2 give two UUIDs.
        while (dataLength > 0) {
            byte[] uuidBytes = copyOfRange(scanRecord, currentPos, uuidLength);
            serviceUuids.add(BluetoothUuid.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Returns null when no entry exists for that ID.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }
}
