/*
 * Background connect for IX8 devices: it makes the BLE link through device.connect, then opens the
 * SDK session with connectWithDefaultPin only if the link came up. On failure, when the link was
 * up and the SDK's last error is -72, the manager disconnects with its connecting flag set; any
 * other failure dismisses the dialog and shows a connection-failed toast. Both branches then
 * disconnect again.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;

import blefactory.BleManagerProvider;

import devicesdk.SdkDeviceBridge;

public class IX8ConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    /**
     * Fetched once, when the task is constructed.
     */
    private BluetoothManagerBLE manager = BleManagerProvider.getBleManager();
    private boolean connectSucceeded;
    private ZKBluetoothDevice device;

    public IX8ConnectAsyncTask(Context activity, ZKBluetoothDevice deviceInfo)
    {
        super(activity, deviceInfo);
        this.device = deviceInfo;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        connectSucceeded = device.connect();
        boolean success = connectSucceeded && IX8Business.connectWithDefaultPin();

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (!result)
        {
            // The setConnecting(true) call before this disconnect makes BluetoothManagerBLE skip
            // the ConnectionLostListeners for a link loss reported while the flag is still true.
            if (connectSucceeded && SdkDeviceBridge.getLastError() == -72)
            {
                manager.setConnecting(true);
                manager.disconnect();
                manager.setConnecting(false);
            }
            else
            {
                DoorAccessListingFragment.dismissDialog();
                Toast.makeText(getContext(), getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
            }
            // Runs after either branch; disconnect() also sets reconnectOnLost to false.
            manager.disconnect();
        }
    }
}
