/*
 * Runs IX8Service.openDoor in the background with the base task's handle and an open duration of
 * 0; the raw code is kept and any non-negative code counts as success.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

public class IX8OpenDoorAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    private int resultCode;

    public IX8OpenDoorAsyncTask(Context activity, ZKBluetoothDevice deviceInfo)
    {
        super(activity, deviceInfo);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        resultCode = IX8Service.openDoor(getHandle(), 0);
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        result.booleanValue();
    }
}
