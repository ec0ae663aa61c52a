/*
 * Calls BtSwitchService.openDoor off the main thread and returns its boolean unchanged; deviceInfo
 * is used only by the BaseAsyncTask constructor.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

public class BtSwitchOpenDoorAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    public BtSwitchOpenDoorAsyncTask(Context activity, ZKBluetoothDevice deviceInfo)
    {
        super(activity, deviceInfo);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean openDoor = BtSwitchService.openDoor();
        return openDoor;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        result.booleanValue();
    }
}
