package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.b_2;

import api.Api;
import common.ConnectionResult;

/**
 * Connection control plus the events that drive it.
 */
public interface ClientConnectionManager {
    boolean isConnected();

    void connect();

    void disconnect();

    b_2 register(b_2 request);

    void onConnected(Bundle connectionHint);

    void onConnectionFailed(ConnectionResult connectionResult, Api api, boolean autoManaged);

    void onSuspended(int cause);
}
