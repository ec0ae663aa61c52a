/*
 * Static wrappers over the SDK bridges for the BtSwitch device. openDoor empties the shared BLE
 * data buffer, reads the current SDK handle and sends controlDevice with fixed arguments and an
 * empty option string; any non-negative status counts as success.
 */
package com.ixririx.ipjh.doorAccessBt;

import blefactory.BleManagerProvider;

import devicesdk.SdkCommandBridge;
import devicesdk.SdkDeviceBridge;

public class BtSwitchService
{
    /**
     * Replaces the BLE manager's buffer, so the command starts with an empty buffer.
     */
    private static void resetBuffer()
    {
        BleManagerProvider.getBleManager().resetDataBuffer();
    }

    public static long connectByAddress(String address)
    {
        // Passes 3000 as the second argument and returns the SDK's raw value; callers treat zero
        // as failure.
        return SdkDeviceBridge.connect(address, 3000);
    }

    public static long getHandle()
    {
        return SdkDeviceBridge.getHandle();
    }

    public static boolean openDoor()
    {
        resetBuffer();
        long handle = getHandle();
        int status = SdkCommandBridge.controlDevice(handle, 1L, 1L, 0L, 5L, 0L, "");
        return status >= 0;
    }
}
