/*
 * Tracks USB smart-card readers on an Android device and exposes one selected reader for reading
 * an ID card and its photo. initialize registers a broadcast receiver for permission results,
 * detaches and, with fullMonitor, attaches. It then tries to attach each valid reader that already
 * has permission. The receiver routes events into attachReader and detachReader, which keep the
 * readers map under its lock and notify the state listener. connect must succeed before readIdCard
 * or readPhoto, which throw while no reader is selected; close powers off, unregisters the
 * receiver and drops both listeners.
 */
package com.calsanix.reader.myid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import myidsdk.PermissionListener;
import myidsdk.ReaderException;
import myidsdk.ReaderStateListener;

public class MyID {
    /**
     * The same string names the PendingIntent action in initialize and is matched in the receiver,
     * so both uses must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    // connected readers, keyed by their unique name
    private static HashMap<String, SmartCardReader> readers;
    /**
     * Reader chosen by the last successful connect; readIdCard, readPhoto and powerOff refuse to
     * act while it is null, and detachReader clears it when that device goes away.
     */
    private SmartCardReader reader;
    // usb manager
    private UsbManager usbManager;
    // context object
    private Context context;
    // listener when the reader have its state changed
    private ReaderStateListener stateListener;
    // listener when the application needs permission to access a usb device
    private PermissionListener permissionListener;
    /**
     * Finds the changed reader's key by an identity scan of the map, then reports 8195 when a card
     * is present and 8194 when it is not; a reader no longer in the map produces no event.
     */
    private SmartCardReader.ReaderCallback readerCallback = new SmartCardReader.ReaderCallback() {
        @Override
        public void onCardChanged(SmartCardReader changed, boolean present) {
            String name = null;
            synchronized (readers) {
                for (Map.Entry<String, SmartCardReader> entry : readers.entrySet()) {
                    if (entry.getValue() == changed) name = entry.getKey();
                }
            }
            if (name != null && stateListener != null) {
                stateListener.onReaderStateChanged(name, present ? (short) 8195 : (short) 8194);
            }
        }
    };
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device;

            // A valid reader without permission is only reported to the permission listener; it is
            // attached later, when an ACTION_USB_PERMISSION broadcast for it arrives with
            // permission granted.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                device = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (usbManager == null)
                    return;
                if (!nativeIsValidReader(device))
                    return;

                if (!usbManager.hasPermission(device)) {
                    if (permissionListener != null) {
                        permissionListener.onPermissionRequired(device);
                    }
                    return;
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                device = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (usbManager == null)
                    return;
                if (!nativeIsValidReader(device))
                    return;

                detachReader(device);
                return;
            } else if (!ACTION_USB_PERMISSION.equals(action)) {
                return;
            } else if (usbManager == null) {
                return;
            } else {
                // Permission result: a missing device or a denied request stops here, so only
                // granted devices reach attachReader.
                device = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if ((device == null) || !usbManager.hasPermission(device))
                    return;
            }
            attachReader(device);
        }
    };
    /**
     * Set after the receiver is registered and cleared by close, so calling initialize again does
     * not register it a second time.
     */
    private boolean receiverRegistered;

    public MyID() {
        readers = new HashMap<String, SmartCardReader>();
        receiverRegistered = false;
    }

    /**
     * Throws ReaderException for a null context or a missing USB service. Without fullMonitor a
     * reader plugged in later is not noticed; only devices present at this call and permission
     * grants lead to attachment. Calling it again repeats the device scan, and attachReader skips
     * devices already in the map.
     */
    @SuppressLint("NewApi")
    // initialize
    public void initialize(Context context, boolean fullMonitor)
            throws ReaderException {
        if (context == null) {
            throw new ReaderException(-1610612735,
                    "Invalid context. (null)");
        }
        this.context = context;

        // get usb manager
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new ReaderException(-1610612730,
                    "Invalid usb handle");
        }

        if (!this.receiverRegistered) {
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter filter = new IntentFilter();

            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            if (fullMonitor) {
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            }

            // continue to listen state of usb changes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a runtime-registered receiver must state whether it is exported;
                // RECEIVER_NOT_EXPORTED keeps other apps from sending it these actions.
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
            this.receiverRegistered = true;
        }

        // Covers readers plugged in before initialize, since the attach broadcast only reports
        // later arrivals.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!nativeIsValidReader(device))
                continue;
            if (!usbManager.hasPermission(device))
                continue;

            attachReader(device);
        }
    }

    /**
     * add Reader to the readers list
     *
     * @param device
     */
    private void attachReader(UsbDevice device) {
        if (device == null)
            return;
        // Matching on UsbDevice.equals means a repeated attach event or initialize call never adds
        // a second entry for the same device.
        if (readers != null) {
            synchronized (readers) {
                for (Map.Entry<String, SmartCardReader> entry : readers
                        .entrySet()) {
                    entry.getValue();
                    if (device.equals(entry.getValue().getDevice()))
                        return;
                }
            }
        }

        // convert the usb device into a reader object
        SmartCardReader readerDevice = nativeToSmartCardReader(device);
        // A device that cannot be turned into a ready reader is dropped without any state event.
        if (readerDevice == null)
            return;
        if (!readerDevice.isReady())
            return;

        // get the friendly name for reader
        String name = readerDevice.getName();
        // A reader without a name is closed before being dropped, since it never enters the map.
        if (name == null) {
            readerDevice.close();
            return;
        }

        synchronized (readers) {
            // append the first free index to make the name unique
            for (int i = 0;; i++) {
                String tempName = name + " " + i;
                boolean found = false;

                for (Map.Entry<String, SmartCardReader> entry : readers.entrySet()) {
                    if (tempName.equals(entry.getKey())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    name = tempName;
                    break;
                }
            }

            // Setting the callback and inserting under one lock means onCardChanged can find the
            // reader as soon as it is in the map.
            readerDevice.setCallback(readerCallback);
            readers.put(name, readerDevice);
        }

        if (stateListener != null) {
            stateListener.onReaderStateChanged(name, (short) 8194);
        }
    }

    /**
     * remove reader from the readers list
     *
     * @param device
     */
    @SuppressLint("NewApi")
    private void detachReader(UsbDevice device) {
        // Stays empty unless a matching entry is found, and the event below is sent only in that
        // case.
        String detachedName = "";

        if (device == null)
            return;

        boolean found = false;
        synchronized (readers) {
            // Removal goes through the iterator, which avoids ConcurrentModificationException
            // while scanning the map; the loop stops at the first matching device.
            for (Iterator<Map.Entry<String, SmartCardReader>> it = readers
                    .entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, SmartCardReader> entry = it.next();
                SmartCardReader readerObj = entry.getValue();

                if (readerObj != null) {
                    if (readerObj.getDevice() != null) {
                        if (readerObj.getDevice().equals(device)) {
                            // found
                            found = true;
                            detachedName = entry.getKey();

                            // Clearing the selection makes readIdCard and readPhoto throw instead
                            // of using a closed reader.
                            if ((reader != null) && (reader == readerObj)) {
                                reader = null;

                            }
                            readerObj.close();

                            // remove from list
                            it.remove();
                            break;
                        }

                    }
                }
            }
        }

        if (found && stateListener != null) {
            stateListener.onReaderStateChanged(detachedName, (short) 8193);
        }
    }

    /**
     * connect to card using the specific readername
     *
     * @param readerName
     * @throws ReaderException
     */
    public boolean connect(String readerName) throws ReaderException {
        SmartCardReader readerDevice = null;

        // An empty map fails before the current reader is touched.
        if ((readers == null) || (readers.size() == 0)) {
            throw new ReaderException(-1610612731,
                    "No valid reader detected");
        }

        // power off the current reader if it is powered on
        if ((reader != null) && (reader.isPoweredOn())) {
            reader.powerOff();
            reader = null;
        }

        synchronized (readers) {
            for (Map.Entry<String, SmartCardReader> entry : readers.entrySet()) {
                // Names must match exactly, including the index suffix such as "X 0"; a null
                // readerName makes compareTo throw NullPointerException.
                if (entry.getKey().compareTo(readerName) == 0) {
                    readerDevice = entry.getValue();
                    break;
                }
            }
        }

        if (readerDevice == null) {
            throw new ReaderException(-1610612731,
                    "Reader name invalid.(null)");
        }
        // if previously poweron, then power it off
        if (readerDevice.isPoweredOn())
            readerDevice.powerOff();

        // Any nonzero result goes into the exception message, and the reader is not selected.
        int ret = readerDevice.powerOn();
        if (ret != 0) {
            throw new ReaderException(-1610612731,
                    "Unable to power on card (" + ret + ")");
        }
        reader = readerDevice;

        return true;
    }

    /**
     * Does nothing if initialize never stored a context; powerOff's error code for no selected
     * reader is ignored here.
     */
    public void close() {
        if (context == null)
            return;

        powerOff();

        // unregister usb receiver listener
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }

        // remove permission listener & state listener.
        permissionListener = null;
        stateListener = null;
    }

    /**
     * Returns -1610612725 when no reader is selected, otherwise 0 whatever the reader's own
     * powerOff returns; the reader stays selected.
     */
    public int powerOff() {
        if (reader == null) {
            return -1610612725;
        }

        reader.powerOff();

        return 0;
    }

    /**
     * Only checks that a reader is selected; the read call takes no reader argument.
     */
    public Object readIdCard() throws ReaderException {
        if (reader == null) {
            throw new ReaderException(-1610612730,
                    "Invalid reader");
        }

        return nativeReadMyIDCard();
    }

    public Bitmap readPhoto() throws ReaderException {
        byte[] photo = null;

        if (reader == null) {
            throw new ReaderException(-1610612730,
                    "Invalid reader");
        }

        // A null photo gives a null Bitmap, and decodeByteArray also returns null when the bytes
        // cannot be decoded.
        photo = nativeReadMyKADPhoto();
        if (photo == null)
            return null;

        return BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    /**
     * set able to receive a notification when the reader state was changed
     *
     * @param listener
     */
    public void setStateListener(ReaderStateListener listener) {
        // Null is allowed; every notification checks for it, and close resets it to null.
        stateListener = listener;
    }

    /**
     * set permission listener to receive permission notification
     *
     * @param listener
     */
    public void setPermissionListener(PermissionListener listener) {
        permissionListener = listener;
    }

    // libMyID.so can't be had: MyIDLibrary (stubs/) stands in behind these calls
    private SmartCardReader nativeToSmartCardReader(UsbDevice device) {
        // attachReader treats a null result as a device to skip.
        return MyIDLibrary.toSmartCardReader(device);
    }

    private boolean nativeIsValidReader(UsbDevice device) {
        // Gates every USB event and the startup scan; devices it rejects are never attached or
        // detached.
        return MyIDLibrary.isValidReader(device);
    }

    private Object nativeReadMyIDCard() {
        return MyIDLibrary.readMyIDCard();
    }

    private byte[] nativeReadMyKADPhoto() {
        return MyIDLibrary.readMyKADPhoto();
    }
}
