/*
 * Opens the door through BioLockService with the SDK handle captured when the task is built; only
 * a result code of 0 counts as success. A failed first attempt is retried once unless its code is
 * -33.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

import devicesdk.SdkDeviceBridge;

public class OpenDoorAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    private static final String TAG = OpenDoorAsyncTask.class.getSimpleName();

    private long handle;
    private int resultCode;

    public OpenDoorAsyncTask(Context activity, ZKBluetoothDevice deviceInfo)
    {
        super(activity, deviceInfo);
        // Read on the constructing thread, so a handle change after construction is not seen by
        // this task.
        this.handle = SdkDeviceBridge.getHandle();
    }

    /**
     * Overwrites resultCode each time, so after a retry it holds the second attempt's code.
     */
    private boolean openDoorOnce()
    {
        resultCode = BioLockService.openDoor(handle);
        return resultCode == 0;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean res = openDoorOnce();

        // retry once unless the failure code is -33
        if (!res && resultCode != -33)
        {
            res = openDoorOnce();
        }
        return res;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        result.booleanValue();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
