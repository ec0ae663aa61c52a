/*
 * Defers handling of a RemoteResponse. When run, it passes the stored response and its owner to
 * SessionCoordinator.handleResponse, so the handling happens on whatever thread runs it.
 */
package app.connection;

import remote.RemoteResponse;

final class TaskCompletionRunnable implements Runnable {
    final RemoteResponse taskSource;
    final SessionCoordinator owner;

    TaskCompletionRunnable(SessionCoordinator owner, RemoteResponse response) {
        this.owner = owner;
        this.taskSource = response;
    }

    @Override
    public final void run() {
        SessionCoordinator.handleResponse(this.owner, this.taskSource);
    }
}
