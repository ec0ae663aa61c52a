/*
 * Background task that makes the BLE link through the device and, only if that works, opens the
 * SDK session with the stored address; the result is true only when both steps succeed. On
 * failure, onPostExecute disconnects the shared BLE manager, and it calls the onConnectFailed hook
 * when the link came up but the SDK's last error is -14.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

import blefactory.BleManagerProvider;

import devicesdk.SdkDeviceBridge;

public class BtSwitchConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    private String address;
    /**
     * Records the BLE step on its own, so onPostExecute can tell an SDK failure from a link
     * failure.
     */
    private boolean connectSucceeded;
    private ZKBluetoothDevice device;

    public BtSwitchConnectAsyncTask(Context activity, String address, ZKBluetoothDevice device)
    {
        super(activity,device);
        this.address = address;
        this.device = device;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        connectSucceeded = device.connect();
        boolean success = connectSucceeded && BtSwitchBusiness.connectByAddress(address);

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (!result)
        {
            BleManagerProvider.getBleManager().disconnect();
            if (connectSucceeded && SdkDeviceBridge.getLastError() == -14)
            {
                onConnectFailed();
            }
        }
    }

    /**
     * Empty hook for subclasses; it runs on the main thread after the manager has been
     * disconnected.
     */
    public void onConnectFailed()
    {
    }
}
