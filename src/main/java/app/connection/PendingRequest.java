package app.connection;

import com.google.android.gms.common.api.internal.f1_2;

import api.ApiInstance;

/**
 * A queued task together with its client id and the ApiInstance it targets.
 */
public final class PendingRequest {
    public final f1_2 task;
    public final int clientId;
    public final ApiInstance feature;

    public PendingRequest(f1_2 task, int i, ApiInstance feature) {
        this.task = task;
        this.clientId = i;
        this.feature = feature;
    }
}
