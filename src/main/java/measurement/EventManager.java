package measurement;

import android.os.Bundle;

/**
 * Logs events and holds the session settings they are judged by.
 */
interface EventManager {
    void logEvent(String origin, String name, long timestamp, Bundle params, boolean immediate, boolean notifyListeners, boolean fromApp, String appId);

    MeasurementSettings preferences();

    MeasurementLogger logger();
}
