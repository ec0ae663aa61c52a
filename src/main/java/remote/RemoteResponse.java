package remote;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

/**
 * The answer of a remote sign-in: its result and, on success, the account it resolved.
 */
public final class RemoteResponse {
    private final ConnectionResult connectionResult;
    private final IAccountAccessor accountAccessor;

    public RemoteResponse(ConnectionResult connectionResult, IAccountAccessor accountAccessor) {
        this.connectionResult = connectionResult;
        this.accountAccessor = accountAccessor;
    }

    public ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public IAccountAccessor getAccountAccessor() {
        return this.accountAccessor;
    }
}
