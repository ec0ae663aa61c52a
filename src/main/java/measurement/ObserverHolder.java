package measurement;

import java.util.concurrent.atomic.AtomicBoolean;

final class ObserverHolder {
    /** Set when the observed settings change. */
    static final AtomicBoolean changed = new AtomicBoolean();

    private ObserverHolder() {
    }
}
