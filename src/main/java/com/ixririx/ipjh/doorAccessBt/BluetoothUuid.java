package com.ixririx.ipjh.doorAccessBt;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Service UUIDs as an advertisement carries them: 16- and 32-bit values are short forms of the
 * Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; all forms are little endian.
 */
class BluetoothUuid
{
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    /**
     * Takes 2, 4 or 16 bytes; any other length throws IllegalArgumentException, which the scan
     * record parser turns into an empty record.
     */
    static ParcelUuid parseUuidFrom(byte[] uuidBytes)
    {
        if (uuidBytes == null)
        {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        switch (uuidBytes.length)
        {
            case 16:
                long lsb = buffer.getLong(0);
                long msb = buffer.getLong(8);
                return new ParcelUuid(new UUID(msb, lsb));
            case 2:
            case 4:
                long shortValue = uuidBytes.length == 2 ? (buffer.getShort(0) & 0xFFFFL) : (buffer.getInt(0) & 0xFFFFFFFFL);
                long msbWithShort = BASE_UUID.getMostSignificantBits() + (shortValue << 32);
                return new ParcelUuid(new UUID(msbWithShort, BASE_UUID.getLeastSignificantBits()));
            default:
                throw new IllegalArgumentException("uuidBytes length invalid - " + uuidBytes.length);
        }
    }
}
