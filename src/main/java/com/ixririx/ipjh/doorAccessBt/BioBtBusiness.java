package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

public class BioBtBusiness
{
    private static void openBioLockAsync(Context activityWr, ZKBluetoothDevice deviceInfo, final OperateCallBack callBack)
    {
        ZKLog.logVerbose("BioBtBusiness", "bioOpenDoor: start");
        new OpenDoorAsyncTask(activityWr, deviceInfo)
        {
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                callBack.onResult(result);
            }
        }.execute();
    }

    /**
     * Opens the connected device's door with the routine of its family; a BIO_LOCK, and a device
     * whose family is not known, opens through BioLockService. The duration (in seconds) applies
     * to the MA300 only. Without a device the callback gets a failure at once.
     */
    public static void openDoor(Context activityWr, int duration, ZKBluetoothDevice deviceInfo, OperateCallBack callBack)
    {
        if (deviceInfo == null)
        {
            callBack.onResult(false);
            return;
        }

        ZkBtDeviceType type = deviceInfo.getDeviceType();
        if (type == ZkBtDeviceType.MA300)
        {
            MA300Business.openDoor(activityWr, duration, deviceInfo, callBack);
        }
        else if (type == ZkBtDeviceType.IX8)
        {
            IX8Business.openDoor(activityWr, deviceInfo, callBack);
        }
        else if (type == ZkBtDeviceType.BIO_SWITCH)
        {
            BtSwitchBusiness.openDoor(activityWr, deviceInfo, callBack);
        }
        else
        {
            openBioLockAsync(activityWr, deviceInfo, callBack);
        }
    }
}
