/*
 * A GoogleApiClient for APIs that work without a connection. Every method it overrides throws
 * UnsupportedOperationException with one fixed message, so any connection-oriented call fails at
 * once. The overrides are final, so a subclass cannot bring them back. Methods not overridden here
 * keep what GoogleApiClient gives them.
 */
package app.connection;

import com.google.android.gms.common.api.GoogleApiClient;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class ConnectionlessClient extends GoogleApiClient {
    /**
     * One text shared by every exception thrown here, telling callers that the method must not be
     * used with this client.
     */
    private final String message;

    public ConnectionlessClient(String str) {
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

    @Override
    public final boolean isConnected() {
        // Even this state query throws instead of returning false, so code cannot probe the client
        // to decide whether to connect.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void registerConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void connect() {
        // Connecting and disconnecting are both refused; there is no connection to open or close.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void disconnect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final ConnectionResult blockingConnect() {
        // Both blocking overloads throw straight away, so neither one ever waits, whatever timeout
        // is given.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final ConnectionResult getConnectionResult(Api<?> api) {
        // Per-Api queries throw as well, for any Api passed in.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void reconnect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
        // Callbacks and listeners cannot be registered, unregistered or checked, because this
        // client never connects.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void stopAutoManage(FragmentActivity activity) {
        // Auto-management is refused too, so the client cannot be tied to an activity's lifecycle.
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final boolean hasConnectedApi(Api<?> api) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final boolean isConnecting() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final boolean isConnectionCallbacksRegistered(GoogleApiClient.ConnectionCallbacks callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final boolean isConnectionFailedListenerRegistered(GoogleApiClient.OnConnectionFailedListener callbacks) {
        throw new UnsupportedOperationException(this.message);
    }
}
