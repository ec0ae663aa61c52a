/*
 * Captures every argument of an event-logging call at construction. When run, it passes them
 * unchanged and in the same order to EventManager.logEvent, so the call can be queued as a
 * Runnable.
 */
package measurement;

import android.os.Bundle;

final class LogEventTask implements Runnable {
    private final String origin;
    private final String name;
    private final long timestamp;
    private final Bundle params;
    /**
     * The three flags and appId pass through untouched, and their meaning is decided inside
     * logEvent.
     */
    private final boolean immediate;
    private final boolean notifyListeners;
    private final boolean fromApp;
    private final String appId;
    private final EventManager manager;

    LogEventTask(EventManager eventManager, String origin, String name, long timestamp, Bundle params, boolean immediate, boolean notifyListeners, boolean fromApp, String appId) {
        this.manager = eventManager;
        this.origin = origin;
        this.name = name;
        this.timestamp = timestamp;
        this.params = params;
        this.immediate = immediate;
        this.notifyListeners = notifyListeners;
        this.fromApp = fromApp;
        this.appId = appId;
    }

    @Override
    public final void run() {
        this.manager.logEvent(this.origin, this.name, this.timestamp, this.params, this.immediate, this.notifyListeners, this.fromApp, this.appId);
    }
}
