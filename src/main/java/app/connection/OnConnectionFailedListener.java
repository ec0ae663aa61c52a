package app.connection;

import common.ConnectionResult;

/**
 * Reports a failed connection.
 */
public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
