/*
 * Static helper that pauses the calling thread.
 */
package com.ixririx.ipjh.doorAccessBt;

import android.util.DisplayMetrics;

public class ZKTool {

    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * An interruption ends the pause early and prints its stack trace instead of propagating.
     */
    public static void sleep(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
