/*
 * Empties the shared BLE data buffer, then sends controlDevice with a scaled duration and a null
 * option string.
 */
package com.ixririx.ipjh.doorAccessBt;

import blefactory.BleManagerProvider;

import devicesdk.SdkCommandBridge;

public class Ma300Service
{
    private static void resetBuffer()
    {
        BleManagerProvider.getBleManager().resetDataBuffer();
    }

    public static int openDoor(long handle, int duration)
    {
        resetBuffer();
        // The duration is multiplied by 25 in int arithmetic and then widened to long; for
        // example, 4 becomes 100.
        return SdkCommandBridge.controlDevice(handle, 1L, 1L, 0L, duration * 25, 0L, null);
    }

}
