package blefactory;

import android.content.Context;

import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerSPP;

/**
 * Process-wide factory of the door devices' Bluetooth managers: one BLE manager and one SPP
 * manager, each made on first request with the application context, so every screen and task
 * shares the same connection.
 */
public class BleManagerProvider
{
    /** The type of the BLE manager. */
    public static final int TYPE_BLE = 40;

    private static BluetoothManagerBLE bleManager;
    private static BluetoothManagerSPP sppManager;

    /**
     * TYPE_BLE gives the BLE manager, any other type the SPP manager. Call it on a thread with a
     * looper (the BLE manager posts its scan timeout there).
     */
    public static synchronized BaseBluetoothManager getManager(Context context, int type)
    {
        if (type == TYPE_BLE)
        {
            if (bleManager == null)
            {
                bleManager = new BluetoothManagerBLE(context.getApplicationContext());
            }
            return bleManager;
        }
        if (sppManager == null)
        {
            sppManager = new BluetoothManagerSPP(context.getApplicationContext());
        }
        return sppManager;
    }

    /**
     * The BLE manager made by getManager; null before it.
     */
    public static synchronized BluetoothManagerBLE getBleManager()
    {
        return bleManager;
    }
}
