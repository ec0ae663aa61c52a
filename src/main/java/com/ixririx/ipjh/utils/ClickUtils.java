/*
 * Rejects repeated clicks using one static timestamp shared by every caller: isFastClick(speed)
 * returns true when less than or exactly speed milliseconds have passed since the previous call.
 */
package com.ixririx.ipjh.utils;

import android.util.Log;

public class ClickUtils {

    public static final String tag = ClickUtils.class.getSimpleName();
    private static long lastClickTime;

    public static boolean isFastClick(long speed) {

        boolean isFastClick;

        long currentTime = System.currentTimeMillis();
        if (currentTime-lastClickTime > speed) {
            isFastClick = false;
            lastClickTime = currentTime;
        }
        else{
            Log.d(tag, "click too fast, speed: " + (currentTime-lastClickTime) + "ms");
            // The timestamp moves even on a rejected click, so steady taps 300 ms apart with speed
            // 500 keep being rejected.
            lastClickTime = currentTime;
            isFastClick = true;
        }
        return isFastClick;
    }
}
