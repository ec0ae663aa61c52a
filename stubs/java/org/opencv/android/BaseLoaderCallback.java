// Stand-in for OpenCV's BaseLoaderCallback, the callback of the separate "OpenCV Manager" loader
// app, which the served OpenCV (4.9.0) no longer has: the app's callback overrides
// onManagerConnected(status), status 0 meaning loaded.
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback {

    public BaseLoaderCallback(Context context) {
    }

    public abstract void onManagerConnected(int status);
}
