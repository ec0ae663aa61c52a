/*
 * Background connect for MA300 devices: it makes the BLE link, then opens the SDK session with the
 * password only if the link came up. On failure, when the link was up and the SDK's last error is
 * -72, the manager disconnects with its connecting flag set; otherwise the dialog is dismissed and
 * a connection-failed toast is shown. Both branches then disconnect.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;

import blefactory.BleManagerProvider;

import devicesdk.SdkDeviceBridge;

public class MA300ConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    private BluetoothManagerBLE manager = BleManagerProvider.getBleManager();
    private boolean connectSucceeded;
    private ZKBluetoothDevice device;
    /**
     * Passed to MA300Business.connectByAddress, which uses it as the SDK address argument.
     */
    private String password;


    public MA300ConnectAsyncTask(Context activity, ZKBluetoothDevice deviceInfo, String password)
    {
        super(activity, deviceInfo);
        this.device = deviceInfo;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        connectSucceeded = device.connect();
        boolean success = connectSucceeded && MA300Business.connectByAddress(password);

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (!result)
        {
            // The setConnecting(true) call before this disconnect makes BluetoothManagerBLE skip
            // the link-loss listeners for a loss reported while the flag is still true.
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
            manager.disconnect();
        }
    }
}
