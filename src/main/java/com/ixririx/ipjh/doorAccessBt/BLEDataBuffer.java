package com.ixririx.ipjh.doorAccessBt;

import java.io.ByteArrayOutputStream;

/**
 * FIFO of the bytes a device notifies: the GATT callback thread appends, the device SDK reads the
 * oldest bytes first.
 */
public class BLEDataBuffer
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * A null value (a notification without data) adds nothing.
     */
    public synchronized void append(byte[] data)
    {
        if (data != null)
        {
            bytes.write(data, 0, data.length);
        }
    }

    /**
     * Takes up to max of the oldest bytes out of the buffer; empty when nothing has arrived.
     */
    public synchronized byte[] read(int max)
    {
        byte[] all = bytes.toByteArray();
        int count = Math.min(max, all.length);
        byte[] head = new byte[count];
        System.arraycopy(all, 0, head, 0, count);
        bytes.reset();
        bytes.write(all, count, all.length - count);
        return head;
    }
}
