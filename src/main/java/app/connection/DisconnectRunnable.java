/*
 * When run, reports a SIGN_IN_REQUIRED connection failure to the listener that
 * SessionCoordinator.getListener returns for the owner.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;

final class DisconnectRunnable implements Runnable {
    final SessionCoordinator owner;

    DisconnectRunnable(SessionCoordinator owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SessionCoordinator.getListener(this.owner).onError(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }
}
