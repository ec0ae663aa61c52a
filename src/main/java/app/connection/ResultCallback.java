/*
 * Receives either a typed result or the Status that explains a failure.
 */
package app.connection;

import com.google.android.gms.common.api.Status;

public interface ResultCallback<R> {
    void onResult(R result);

    void onFailure(Status status);
}
