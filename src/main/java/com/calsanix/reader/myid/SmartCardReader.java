/*
 * Abstract base for a USB reader that MyID keeps in its map. Subclasses supply naming, readiness,
 * power control and closing. The base holds the device, the powered flag that isPoweredOn reports,
 * and the callback MyID installs.
 */
package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

abstract class SmartCardReader {
    protected ReaderCallback callback;
    protected boolean powered;
    protected UsbDevice device;

    abstract String getName();

    abstract boolean isReady();

    /**
     * MyID treats 0 as success and puts any other value into its exception message.
     */
    abstract int powerOn();

    abstract int powerOff();

    abstract void close();


    UsbDevice getDevice() {
        return device;
    }

    boolean isPoweredOn() {
        return this.powered;
    }

    void setCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    interface ReaderCallback {
        /** A card was put in (present) or taken out of the reader. */
        void onCardChanged(SmartCardReader reader, boolean present);
    }
}
