package measurement;

final class SettingsConstants {
    /** The configuration an app has when the service holds none for it. */
    static final String DEFAULT_CONFIG = "";

    private SettingsConstants() {
    }
}
