/*
 * Gathers one ConnectionResult and one client id per ApiKey, and completes a single task once
 * every key has reported. The task succeeds with the map of client ids if all results succeeded,
 * and otherwise fails with an ApiAvailabilityException built from the map of results.
 */
package app.connection;

import api.ApiAvailabilityException;
import androidx.collection.ArrayMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

public final class ResultAggregator {
    private ArrayMap results;
    private ArrayMap clientIds;
    private TaskCompletionSource taskSource;
    private int pendingCount;
    private boolean hasFailure;

    public ResultAggregator(Iterable<ApiKey> keys) {
        this.results = new ArrayMap();
        this.clientIds = new ArrayMap();
        this.taskSource = new TaskCompletionSource();
        for (ApiKey key : keys) {
            this.results.put(key, null);
        }
        // Counted from the map's keys, so a key repeated in the input is counted once.
        this.pendingCount = this.results.keySet().size();
    }

    /**
     * Completes with the client id of each key, or fails with ApiAvailabilityException.
     */
    public final Task getTask() {
        return this.taskSource.getTask();
    }

    public final Set getKeys() {
        return this.results.keySet();
    }

    public final void recordResult(ApiKey key, ConnectionResult result, String clientId) {
        this.results.put(key, result);
        this.clientIds.put(key, clientId);

        // Each distinct key must be recorded once, so the count reaches zero on the call whose
        // number matches the number of distinct keys. With three keys where one fails, the third
        // call fails the task even if that last result succeeded.
        this.pendingCount--;
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }

        // all results present?
        if (this.pendingCount == 0) {
            if (this.hasFailure) {
                ApiAvailabilityException exception = new ApiAvailabilityException(this.results);
                this.taskSource.setException(exception);
            } else {
                this.taskSource.setResult(this.clientIds);
            }
        }
    }
}
