package measurement;

import android.util.Log;

/**
 * Logs measurement messages at a chosen level, with an optional value after the message.
 */
final class MeasurementLogger {
    static final class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        void log(String message) {
            Log.println(this.priority, "Measurement", message);
        }

        void log(String message, Object value) {
            Log.println(this.priority, "Measurement", message + ": " + value);
        }
    }

    private final Level verbose = new Level(Log.VERBOSE);
    private final Level info = new Level(Log.INFO);

    Level verbose() {
        return this.verbose;
    }

    Level info() {
        return this.info;
    }
}
