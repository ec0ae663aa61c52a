/*
 * Receives a connection's outcome: resolved with an account accessor and a set, suspended with a
 * cause, or failed with a result.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface ConnectionEventListener {
    void onResolved(IAccountAccessor accountAccessor, Set set);

    void onSuspended(int cause);

    void onError(ConnectionResult result);
}
