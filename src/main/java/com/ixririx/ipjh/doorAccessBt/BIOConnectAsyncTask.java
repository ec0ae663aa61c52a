package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

import blefactory.BleManagerProvider;

import devicesdk.SdkDeviceBridge;

/**
 * Connects over BLE, then at the SDK level with the lock's pairing code and password; a lock
 * that refuses them is a pairing failure, which onConnectFailed tells apart from a lost link.
 */
public class BIOConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean>
{
    /** The BLE link could not be made. */
    public static final int FLAG_CONNECT_DEVICE = 1;
    /** The link is up but the lock refused the pairing code or password. */
    public static final int FLAG_PAIR_DEVICE = 2;

    private BluetoothManagerBLE manager = BleManagerProvider.getBleManager();
    private String pairingCode;
    private String password;
    private boolean paired;
    private boolean keepLinkOnFailure;
    private int failFlag;

    /**
     * A paired lock is connected with its password alone; keepLinkOnFailure leaves the BLE link
     * up when the SDK connect fails.
     */
    public BIOConnectAsyncTask(Context activity, ZKBluetoothDevice deviceInfo, String pairingCode, String password, boolean paired, boolean keepLinkOnFailure)
    {
        super(activity, deviceInfo);
        this.pairingCode = pairingCode;
        this.password = password;
        this.paired = paired;
        this.keepLinkOnFailure = keepLinkOnFailure;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        if (!deviceInfo.connect())
        {
            failFlag = FLAG_CONNECT_DEVICE;
            return false;
        }

        manager.resetDataBuffer();
        String connectParams = paired ? "passwd=" + password : "pairingcode=" + pairingCode + ",passwd=" + password;
        if (SdkDeviceBridge.connect(connectParams, 10000) == 0)
        {
            failFlag = FLAG_PAIR_DEVICE;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (!result)
        {
            if (!keepLinkOnFailure)
            {
                manager.disconnect();
            }
            onConnectFailed(deviceInfo, failFlag, FLAG_PAIR_DEVICE);
        }
    }

    /**
     * flag is FLAG_CONNECT_DEVICE or FLAG_PAIR_DEVICE; the pairing flag is passed beside it for
     * the comparison.
     */
    protected void onConnectFailed(ZKBluetoothDevice device, int flag, int pairFlag)
    {
    }
}
