package com.ixririx.ipjh.doorAccessBt;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A ZK door's advertisement: its service UUIDs are parsed on the way to the device-type data. */
@RunWith(RobolectricTestRunner.class)
public class ZkScanRecordTest {

    @Test
    public void readsTheZkDataBesideSixteenAndOneHundredTwentyEightBitUuids() {
        byte[] advert = {
                2, 0x01, 0x06,                                       // flags
                3, 0x03, (byte) 0xE9, (byte) 0xFE,                   // 16-bit UUID fee9
                17, 0x07, (byte) 0x9E, (byte) 0xCA, (byte) 0xDC, 0x24, 0x0E, (byte) 0xE5, (byte) 0xA9, (byte) 0xE0,
                (byte) 0x93, (byte) 0xF3, (byte) 0xA3, (byte) 0xB5, 0x01, 0x00, 0x40, 0x6E, // 128-bit UUID
                7, (byte) 0xFF, 0x4B, 0x5A, 0x03, 0x03, 0x10, 0x11,  // manufacturer 0x5A4B: type BIO_LOCK
                0, 0, 0};

        ZkScanRecord record = ZkScanRecord.parseFromBytes(advert);

        assertArrayEquals(new byte[] {0x03, 0x03, 0x10, 0x11}, record.getManufacturerSpecificData(0x5A4B));
    }
}
