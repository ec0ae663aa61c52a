/*
 * Static entry points for IX8 devices. openDoor first checks that a device is given: if not, it
 * dismisses the listing dialog and shows a toast; otherwise it runs an IX8OpenDoorAsyncTask and
 * forwards the result to the callback when one is provided. connectWithDefaultPin reports whether
 * the SDK connect returned nonzero.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;

import devicesdk.SdkCommandBridge;

public class IX8Business
{
    /**
     * Only logs the SDK's last error; it changes nothing.
     */
    public static void logErrorCode()
    {
        int res = SdkCommandBridge.getLastError();
        ZKLog.logVerbose("IX8Business", "handleErrorCode: ret = " + res);
    }

    /**
     * The callback is optional here; a null callback still lets the task run.
     */
    private static void openDoorAsync(Context activityWr, ZKBluetoothDevice deviceInfo, final OperateCallBack callBack)
    {
        ZKLog.logVerbose("IX8Business", "ix8OpenDoor: start");
        new IX8OpenDoorAsyncTask(activityWr, deviceInfo)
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
     * Passes the fixed string "1234" to IX8Service.connectByAddress; a nonzero return means
     * success.
     */
    public static boolean connectWithDefaultPin()
    {
        return IX8Service.connectByAddress("1234") != 0;
    }

    /**
     * With a null device the callback is never called, so the caller gets no result.
     */
    public static void openDoor(Context activityWr, ZKBluetoothDevice deviceInfo, OperateCallBack callBack)
    {
        if (deviceInfo == null)
        {
            DoorAccessListingFragment.dismissDialog();

            Toast.makeText(activityWr, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
            return;
        }

        openDoorAsync(activityWr, deviceInfo, callBack);
    }
}
