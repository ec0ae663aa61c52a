package api;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;

import app.connection.ApiKey;

/**
 * Fails a request made to several APIs at once; holds the connection result of each API.
 */
public class ApiAvailabilityException extends Exception {
    private final ArrayMap<ApiKey<?>, ConnectionResult> results;

    public ApiAvailabilityException(ArrayMap<ApiKey<?>, ConnectionResult> results) {
        this.results = results;
    }

    public ConnectionResult getConnectionResult(ApiKey<?> key) {
        return this.results.get(key);
    }
}
