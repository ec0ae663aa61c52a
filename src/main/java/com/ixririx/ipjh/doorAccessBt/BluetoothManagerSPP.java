/*
 * Subclass of BaseBluetoothManager that only forwards the context and adds no behavior of its own.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;

import blefactory.BaseBluetoothManager;

public class BluetoothManagerSPP extends BaseBluetoothManager
{

    public BluetoothManagerSPP(Context context)
    {
        super(context);
    }
}
