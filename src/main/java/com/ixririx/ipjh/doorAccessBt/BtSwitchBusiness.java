/*
 * Static entry points for the BtSwitch device. connect runs a BtSwitchConnectAsyncTask and
 * openDoor runs a BtSwitchOpenDoorAsyncTask, and each passes the task's Boolean result to the
 * OperateCallBack when it finishes. connectByAddress turns the SDK's numeric return into a
 * boolean, with zero meaning failure.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

public class BtSwitchBusiness
{
    /**
     * The pin is passed as the task's address argument, and the task later hands it to
     * connectByAddress.
     */
    private static void connectInBackground(Context activityWr, String pin, ZKBluetoothDevice deviceInfo, final OperateCallBack callBack)
    {
        new BtSwitchConnectAsyncTask(activityWr, pin, deviceInfo)
        {
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                result.booleanValue();
                callBack.onResult(result);
            }

            @Override
            public void onConnectFailed()
            {
                super.onConnectFailed();
            }
        }.execute();
    }

    /**
     * A null device or callback returns without starting a task and without calling the callback.
     */
    public static void connect(Context activityWr, ZKBluetoothDevice deviceInfo, String pin, OperateCallBack callBack)
    {
        if (deviceInfo == null || callBack == null)
        {
            return;
        }

        connectInBackground(activityWr, pin, deviceInfo, callBack);
    }

    /**
     * Only the callback is checked; deviceInfo is passed on even when null.
     */
    public static void openDoor(Context activityWr, ZKBluetoothDevice deviceInfo, final OperateCallBack callBack)
    {
        if (callBack == null)
        {
            return;
        }

        new BtSwitchOpenDoorAsyncTask(activityWr, deviceInfo)
        {
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                callBack.onResult(result);
            }
        }.execute();
    }

    public static boolean connectByAddress(String address)
    {
        return BtSwitchService.connectByAddress(address) != 0;
    }
}
