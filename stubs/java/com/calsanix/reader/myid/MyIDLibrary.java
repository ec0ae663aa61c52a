package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

import myidsdk.CardInfo;

/**
 * Stand-in for libMyID.so, MyID's native library, and the MyKad reader it drives (a device).
 * Every USB device counts as a reader; a test puts a card in with insertCard (its JPN-1-1 fields
 * and photo) and takes it out with removeCard; MyID reads what was put in.
 */
public final class MyIDLibrary {
    private static final List<Reader> readers = new ArrayList<>();
    private static CardInfo card;
    private static byte[] photo;

    private MyIDLibrary() {
    }

    public static synchronized void insertCard(CardInfo info, byte[] jpeg) {
        card = info;
        photo = jpeg;
        for (Reader r : new ArrayList<>(readers)) {
            if (r.callback != null) r.callback.onCardChanged(r, true);
        }
    }

    public static synchronized void removeCard() {
        card = null;
        photo = null;
        for (Reader r : new ArrayList<>(readers)) {
            r.powered = false;
            if (r.callback != null) r.callback.onCardChanged(r, false);
        }
    }

    static boolean isValidReader(UsbDevice device) {
        return device != null;
    }

    static synchronized SmartCardReader toSmartCardReader(UsbDevice device) {
        Reader r = new Reader(device);
        readers.add(r);
        return r;
    }

    static synchronized Object readMyIDCard() {
        return powered() ? card : null;
    }

    static synchronized byte[] readMyKADPhoto() {
        return powered() ? photo : null;
    }

    private static boolean powered() {
        for (Reader r : readers) {
            if (r.powered) return true;
        }
        return false;
    }

    private static final class Reader extends SmartCardReader {
        Reader(UsbDevice device) {
            this.device = device;
        }

        @Override
        String getName() {
            return "MyKad Reader";
        }

        @Override
        boolean isReady() {
            return true;
        }

        @Override
        int powerOn() {
            synchronized (MyIDLibrary.class) {
                if (card == null) return -1;
                powered = true;
                return 0;
            }
        }

        @Override
        int powerOff() {
            powered = false;
            return 0;
        }

        @Override
        void close() {
            synchronized (MyIDLibrary.class) {
                powered = false;
                readers.remove(this);
            }
        }
    }
}
