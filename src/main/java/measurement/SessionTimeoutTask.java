/*
 * Stores the captured session timeout in the manager's preferences, then logs it at verbose level.
 * The write comes first, so the log reports a value already saved.
 */
package measurement;

final class SessionTimeoutTask implements Runnable {
    private final EventManager manager;
    private final long timeout;

    SessionTimeoutTask(EventManager eventManager, long timeout) {
        this.manager = eventManager;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        this.manager.preferences().sessionTimeout.set(this.timeout);
        this.manager.logger().verbose().log("Session timeout duration set", this.timeout);
    }
}
