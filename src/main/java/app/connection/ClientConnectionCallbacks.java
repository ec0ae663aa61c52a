package app.connection;

import api.Api;
import api.ApiClient;
import common.ConnectionResult;

/**
 * Adds failure reporting with the api and the auto-manage flag.
 */
public interface ClientConnectionCallbacks extends ApiClient.ConnectionListener {
    void onClientConnectionFailed(ConnectionResult connectionResult, Api apiClass, boolean autoManage);
}
