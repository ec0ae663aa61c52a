package com.ixririx.ipjh.merchant;

import android.content.Context;

import com.ixririx.ipjh.utils.CommonUtilities;

/**
 * Tells the merchant screens whether the device has a network connection.
 */
public class ConnectionDetector {
    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return CommonUtilities.isNetworkAvailable(context);
    }
}
