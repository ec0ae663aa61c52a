/*
 * Static SDK wrappers for IX8 devices; both empty the shared BLE data buffer before calling the
 * SDK.
 */
package com.ixririx.ipjh.doorAccessBt;

import blefactory.BleManagerProvider;

import devicesdk.SdkCommandBridge;
import devicesdk.SdkDeviceBridge;

public class IX8Service
{
    private static void resetBuffer()
    {
        BleManagerProvider.getBleManager().resetDataBuffer();
    }

    public static long connectByAddress(String address)
    {
        resetBuffer();
        // Passes 10000 as the second argument and returns the raw value.
        return SdkDeviceBridge.connect(address, 10000);
    }

    public static int openDoor(long handle, int openDuration)
    {
        resetBuffer();
        // The duration is sent only inside the option string; for example, 0 becomes "PIN=0". The
        // status is returned unchanged.
        int status = SdkCommandBridge.controlDevice(handle, 1L, 1L, 0L, 5L, 0L, "PIN=" + openDuration);
        return status;
    }
}
