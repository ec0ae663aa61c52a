package blefactory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Base of the BLE and SPP transports of the door devices: holds the context they were made with.
 */
public class BaseBluetoothManager
{
    protected Context context;

    public BaseBluetoothManager(Context context)
    {
        this.context = context;
    }

    /**
     * The address of this phone's Bluetooth adapter; null without Bluetooth.
     */
    @android.annotation.SuppressLint("MissingPermission")
    public String getAddress()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return adapter == null ? null : adapter.getAddress();
    }
}
