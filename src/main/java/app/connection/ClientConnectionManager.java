/*
 * Contract for an object that connects and disconnects a client, accepts API method calls through
 * register, and receives connected, failed and suspended events, with each failure tagged with its
 * Api and auto-managed flag.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.BaseImplementation;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.ConnectionResult;

public interface ClientConnectionManager {
    boolean isConnected();

    void connect();

    void disconnect();

    BaseImplementation.ApiMethodImpl register(BaseImplementation.ApiMethodImpl request);

    void onConnected(Bundle connectionHint);

    void onConnectionFailed(ConnectionResult connectionResult, Api api, boolean autoManaged);

    void onSuspended(int cause);
}
