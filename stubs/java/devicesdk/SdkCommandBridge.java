// Stand-in for the command half of the ZKTeco door SDK (a vendor JNI library that no registry
// serves): ControlDevice is written to the device as a text command through the app's own
// BluetoothManagerBLE (see SdkDeviceBridge), and succeeds when the handle is the open session's
// and the BLE link is up. The device's own answer is not read.
package devicesdk;

public final class SdkCommandBridge {

    private SdkCommandBridge() {
    }

    /** 0 when the command went out; a negative error code (also kept for getLastError) else. */
    public static int controlDevice(long handle, long operation, long param1, long param2, long param3, long param4, String options) {
        if (!SdkDeviceBridge.isOpen(handle)) {
            SdkDeviceBridge.setLastError(SdkDeviceBridge.ERR_BAD_HANDLE);
            return SdkDeviceBridge.ERR_BAD_HANDLE;
        }
        String command = "ControlDevice=" + operation + "," + param1 + "," + param2 + "," + param3 + "," + param4 + "," + (options == null ? "" : options);
        return SdkDeviceBridge.send(command) ? 0 : SdkDeviceBridge.getLastError();
    }

    public static int getLastError() {
        return SdkDeviceBridge.getLastError();
    }
}
