package com.ixririx.ipjh.doorAccessBt;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import devicesdk.SdkDeviceBridge;

/**
 * Base of the device tasks: keeps the screen's context weakly, so a task that outlives its screen
 * does not hold it, and the device the task works on.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private final WeakReference<Context> contextRef;
    protected final ZKBluetoothDevice deviceInfo;

    public BaseAsyncTask(Context context, ZKBluetoothDevice deviceInfo)
    {
        this.contextRef = new WeakReference<>(context);
        this.deviceInfo = deviceInfo;
    }

    /**
     * Null once the screen has been collected.
     */
    public Context getContext()
    {
        return contextRef.get();
    }

    public String getString(int resId)
    {
        Context context = getContext();
        return context == null ? "" : context.getString(resId);
    }

    /**
     * The SDK handle of the last successful device connect; 0 when there is none.
     */
    public long getHandle()
    {
        return SdkDeviceBridge.getHandle();
    }
}
