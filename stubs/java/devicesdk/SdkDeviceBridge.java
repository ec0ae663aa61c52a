// Stand-in for the device half of the ZKTeco door SDK (a vendor JNI library that no registry
// serves). Like the native code, it reaches the app's Java BLE layer by name at run time
// (blefactory.BleManagerProvider.getBleManager(): isConnected, writeString, and the data buffer
// that the device's notifications fill), so its commands go to the device as GATT writes through
// the app's own BluetoothManagerBLE and the device's answer is read back. The vendor's packet
// format is not known: a command is written as text and the device answers with its result code
// as text ("0", or a negative error code); a connect gives a new handle when the device answers 0.
package devicesdk;

import java.lang.reflect.Field;

public final class SdkDeviceBridge {

    /** No BLE link to a device (or no BLE manager). */
    static final int ERR_NO_LINK = -1;
    /** A command was given a handle that no connect returned. */
    static final int ERR_BAD_HANDLE = -2;
    /** The device did not answer in time. */
    static final int ERR_NO_ANSWER = -3;

    private static long handle;
    private static long lastHandle;
    private static int lastError;

    private SdkDeviceBridge() {
    }

    /** The handle of a new SDK session with the connected device, or 0 (see getLastError). */
    public static synchronized long connect(String params, int timeoutMs) {
        handle = send("Connect=" + params, timeoutMs) == 0 ? ++lastHandle : 0;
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

    /**
     * Writes the command when the BLE link is up and waits up to timeoutMs for the device's result
     * code; returns it, also kept for getLastError (ERR_NO_LINK without a link).
     */
    static synchronized int send(String command, int timeoutMs) {
        lastError = ERR_NO_LINK;
        try {
            Object manager = Class.forName("blefactory.BleManagerProvider").getMethod("getBleManager").invoke(null);
            if (manager != null && (Boolean) manager.getClass().getMethod("isConnected").invoke(manager)) {
                manager.getClass().getMethod("writeString", String.class).invoke(manager, command);
                Field buffer = manager.getClass().getDeclaredField("dataBuffer");
                buffer.setAccessible(true);
                String answer = "";
                for (long end = System.currentTimeMillis() + timeoutMs; answer.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
                    Object data = buffer.get(null);
                    answer = new String((byte[]) data.getClass().getMethod("read", int.class).invoke(data, 20)).trim();
                }
                lastError = answer.isEmpty() ? ERR_NO_ANSWER : Integer.parseInt(answer);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // no BLE layer in this build, or the wait was cut short: the same as no link
        }
        return lastError;
    }
}
