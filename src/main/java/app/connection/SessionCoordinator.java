package app.connection;

import java.util.Set;

import remote.RemoteResponse;

/**
 * Hands the outcome of a remote sign-in to its listener: the resolved account and scopes on
 * success, the failed result otherwise.
 */
final class SessionCoordinator {
    private final ConnectionEventListener listener;
    private final Set scopes;

    SessionCoordinator(ConnectionEventListener listener, Set scopes) {
        this.listener = listener;
        this.scopes = scopes;
    }

    static ConnectionEventListener getListener(SessionCoordinator owner) {
        return owner.listener;
    }

    static void handleResponse(SessionCoordinator owner, RemoteResponse response) {
        if (response.getConnectionResult().isSuccess()) {
            owner.listener.onResolved(response.getAccountAccessor(), owner.scopes);
        } else {
            owner.listener.onError(response.getConnectionResult());
        }
    }
}
