/*
 * Holds a global log level threshold and a severity scale, with static logging entry points taking
 * a tag and message, plus an exception for errors.
 */
package com.ixririx.ipjh.doorAccessBt;

public class ZKLog {
    /**
     * Starts at VERBOSE (1), the lowest value on the scale.
     */
    public static int level = LEVEL.VERBOSE.getValue();

    public static void logVerbose(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg, Exception e) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logWarn(String tag, String msg) {
    }

    public enum LEVEL {
        VERBOSE(1),
        DEBUG(2),
        INFO(3),
        WARN(4),
        ERROR(5);

        private int value;

        LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
