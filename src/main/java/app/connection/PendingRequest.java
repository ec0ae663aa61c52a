/*
 * Immutable record of a zai task, the client id it belongs to and the GoogleApi instance stored
 * with it.
 */
package app.connection;

import com.google.android.gms.common.api.internal.zai;

import com.google.android.gms.common.api.GoogleApi;

public final class PendingRequest {
    public final zai task;
    public final int clientId;
    public final GoogleApi feature;

    public PendingRequest(zai task, int clientId, GoogleApi feature) {
        this.task = task;
        this.clientId = clientId;
        this.feature = feature;
    }
}
