package com.ixririx.ipjh.doorAccessBt;

import blefactory.BleManagerProvider;

import devicesdk.SdkCommandBridge;

public class BioLockService
{
    private static void resetBuffer()
    {
        BleManagerProvider.getBleManager().resetDataBuffer();
    }

    /**
     * Switches output 1 on for 5 s; 0 is success, a negative value is the SDK's error code.
     */
    public static int openDoor(long handle)
    {
        resetBuffer();
        return SdkCommandBridge.controlDevice(handle, 1L, 1L, 0L, 5L, 0L, "");
    }
}
