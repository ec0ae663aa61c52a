/*
 * Forwards one Api's GoogleApiClient connection events to a ClientConnectionCallbacks, adding that
 * Api and the auto-manage flag to failures. setCallbacks must be called before any event arrives.
 * Each event looks the callbacks up again, so they can be swapped between events.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

public final class ClientConnectionRelay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public final Api api;
    private final boolean autoManage;
    private ClientConnectionCallbacks callbacks;

    public ClientConnectionRelay(Api api, boolean autoManage) {
        this.api = api;
        this.autoManage = autoManage;
    }

    /**
     * Throws through checkNotNull while callbacks are unset, so an event that arrives before
     * setCallbacks fails at once.
     */
    private final ClientConnectionCallbacks requireCallbacks() {
        Preconditions.checkNotNull(
                this.callbacks,
                "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
        return this.callbacks;
    }

    public final void setCallbacks(ClientConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        requireCallbacks().onConnected(bundle);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        requireCallbacks().onConnectionSuspended(cause);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // Failure is the only event that carries the relay's Api and flag; connect and suspend
        // events pass their arguments through unchanged.
        requireCallbacks().onClientConnectionFailed(result, this.api, this.autoManage);
    }
}
