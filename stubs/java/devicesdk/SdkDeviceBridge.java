// Stand-in for the device half of the ZKTeco door SDK (a vendor JNI library that no registry
// serves). Like the native code, it reaches the app's Java BLE layer by name at run time
// (blefactory.BleManagerProvider.getBleManager(): isConnected, writeString), so its commands go to
// the device as GATT writes through the app's own BluetoothManagerBLE. It does not know the
// vendor's packet format or read the device's replies: a connect succeeds whenever the BLE link
// is up, whatever the parameters, and gives a new handle.
package devicesdk;

import java.lang.reflect.Method;

public final class SdkDeviceBridge {

    /** No BLE link to a device (or no BLE manager). */
    static final int ERR_NO_LINK = -1;
    /** A command was given a handle that no connect returned. */
    static final int ERR_BAD_HANDLE = -2;

    private static long handle;
    private static long lastHandle;
    private static int lastError;

    private SdkDeviceBridge() {
    }

    /** The handle of a new SDK session with the connected device, or 0 (see getLastError). */
    public static synchronized long connect(String params, int timeoutMs) {
        if (!send("Connect=" + params)) {
            handle = 0;
            return 0;
        }
        handle = ++lastHandle;
        return handle;
    }

    /** The handle of the last successful connect; 0 when the last connect failed. */
    public static synchronized long getHandle() {
        return handle;
    }

    public static synchronized int getLastError() {
        return lastError;
    }

    static synchronized boolean isOpen(long h) {
        return h != 0 && h == handle;
    }

    static synchronized void setLastError(int code) {
        lastError = code;
    }

    /** Writes the command to the device when the BLE link is up; else records ERR_NO_LINK. */
    static synchronized boolean send(String command) {
        try {
            Object manager = Class.forName("blefactory.BleManagerProvider").getMethod("getBleManager").invoke(null);
            if (manager != null && (Boolean) manager.getClass().getMethod("isConnected").invoke(manager)) {
                Method write = manager.getClass().getMethod("writeString", String.class);
                write.invoke(manager, command);
                lastError = 0;
                return true;
            }
        } catch (ReflectiveOperationException e) {
            // no BLE layer in this build: the same as no link
        }
        lastError = ERR_NO_LINK;
        return false;
    }
}
