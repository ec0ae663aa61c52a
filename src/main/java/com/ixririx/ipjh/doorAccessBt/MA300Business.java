/*
 * Static entry points for MA300 devices. openDoor checks the device, dismissing the dialog and
 * showing a toast when it is null, then runs an MA300OpenDoorAsyncTask with the given duration and
 * forwards the result to the optional callback. connectByAddress opens the SDK session through
 * IX8Service.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;

public class MA300Business
{
    private static void openDoorAsync(Context activityWr, int openDuration, ZKBluetoothDevice deviceInfo, final OperateCallBack callBack)
    {
        ZKLog.logVerbose("MA300Business", "ma300OpenDoor: start");
        new MA300OpenDoorAsyncTask(activityWr, openDuration, deviceInfo)
        {
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                if (callBack != null)
                {
                    callBack.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * The password is used as the address argument; a nonzero SDK return means success.
     */
    public static boolean connectByAddress(String password)
    {
        return IX8Service.connectByAddress(password) != 0;
    }

    /**
     * A null device returns without calling the callback.
     */
    public static void openDoor(Context activityWr, int duration, ZKBluetoothDevice deviceInfo, OperateCallBack callBack)
    {
        if (deviceInfo == null)
        {

            DoorAccessListingFragment.dismissDialog();

            Toast.makeText(activityWr, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
            return;
        }
        openDoorAsync(activityWr, duration, deviceInfo, callBack);
    }
}
