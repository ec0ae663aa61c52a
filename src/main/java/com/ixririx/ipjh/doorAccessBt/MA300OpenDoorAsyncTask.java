/*
 * Runs Ma300Service.openDoor in the background with the base task's handle and the duration given
 * at construction; the raw code is kept and any non-negative code counts as success.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

public class MA300OpenDoorAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    /**
     * Forwarded unchanged; Ma300Service scales it before sending.
     */
    private int openDuration;
    private int resultCode;

    public MA300OpenDoorAsyncTask(Context activity, int openDuration, ZKBluetoothDevice deviceInfo)
    {
        super(activity, deviceInfo);
        this.openDuration = openDuration;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        resultCode = Ma300Service.openDoor(getHandle(), openDuration);
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        result.booleanValue();
    }
}
