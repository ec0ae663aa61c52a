package app.connection;

import com.google.android.gms.common.api.AvailabilityException;
import androidx.collection.ArrayMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

/**
 * Collects one ConnectionResult per key and completes the task once the pending count reaches
 * zero.
 */
public final class ResultAggregator {
    private ArrayMap results;
    private ArrayMap clientIds;
    private TaskCompletionSource taskSource;
    private int pendingCount;
    private boolean hasFailure;

    public final Set getKeys() {
        return this.results.keySet();
    }

    public final void recordResult(ApiKey key, ConnectionResult result, String clientId) {
        this.results.put(key, result);
        this.clientIds.put(key, clientId);

        // Each call lowers the count, so a repeated key counts twice and can finish the task
        // early.
        this.pendingCount--;
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }

        // all results present?
        if (this.pendingCount == 0) {
            // A single failure fails the whole task and hands every collected result to the
            // exception.
            if (this.hasFailure) {
                ArrayMap results = this.results;
                AvailabilityException exception = new AvailabilityException(results);
                this.taskSource.setException(exception);
            } else {
                this.taskSource.setResult(this.clientIds);
            }
        }
    }
}
