// Stand-in for the command half of the ZKTeco door SDK (a vendor JNI library that no registry
// serves): ControlDevice is written to the device as a text command through the app's own
// BluetoothManagerBLE on the open session's handle, and the device's answer is its result (see
// SdkDeviceBridge).
package devicesdk;

public final class SdkCommandBridge {

    private SdkCommandBridge() {
    }

    /** 0 when the device carried the command out; a negative error code (also kept for getLastError) else. */
    public static int controlDevice(long handle, long operation, long param1, long param2, long param3, long param4, String options) {
        if (!SdkDeviceBridge.isOpen(handle)) {
            SdkDeviceBridge.setLastError(SdkDeviceBridge.ERR_BAD_HANDLE);
            return SdkDeviceBridge.ERR_BAD_HANDLE;
        }
        String command = "ControlDevice=" + operation + "," + param1 + "," + param2 + "," + param3 + "," + param4 + "," + (options == null ? "" : options);
        return SdkDeviceBridge.send(command, 5000);
    }

    public static int getLastError() {
        return SdkDeviceBridge.getLastError();
    }
}
