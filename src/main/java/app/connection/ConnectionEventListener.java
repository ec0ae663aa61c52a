package app.connection;

import common.ConnectionResult;
import support.AccountAccessor;

import java.util.Set;

/**
 * Listener for resolution, suspension and error events.
 */
public interface ConnectionEventListener {
    void onResolved(AccountAccessor accountAccessor, Set set);

    void onSuspended(int cause);

    void onError(ConnectionResult result);
}
