/*
 * Connection callbacks with an extra failure hook that also reports which Api failed and whether
 * its connection was auto-managed.
 */
package app.connection;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;

public interface ClientConnectionCallbacks extends GoogleApiClient.ConnectionCallbacks {
    void onClientConnectionFailed(ConnectionResult connectionResult, Api apiClass, boolean autoManage);
}
