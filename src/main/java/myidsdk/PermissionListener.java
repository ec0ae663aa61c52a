package myidsdk;

import android.hardware.usb.UsbDevice;

/**
 * Told when a reader is plugged in that the app has no permission to use yet.
 */
public interface PermissionListener {
    void onPermissionRequired(UsbDevice device);
}
