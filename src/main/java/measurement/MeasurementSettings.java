package measurement;

/**
 * The durations a measurement session is judged by, in milliseconds.
 */
final class MeasurementSettings {
    static final class LongSetting {
        private volatile long value;

        void set(long value) {
            this.value = value;
        }
    }

    final LongSetting sessionTimeout = new LongSetting();
    final LongSetting minimumSessionDuration = new LongSetting();
}
