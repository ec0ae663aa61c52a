/*
 * Brings one LifecycleCallback up to the state recorded in its LifecycleStateHolder. It calls, in
 * order, each lifecycle method that state has reached, and passes onCreate the bundle saved under
 * the callback's key.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatchRunnable implements Runnable {
    final LifecycleStateHolder owner;
    final LifecycleCallback callback;
    final String key;

    LifecycleDispatchRunnable(LifecycleStateHolder owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public final void run() {
        // Each level implies the ones before it, so state 3, for example, runs onCreate, onStart
        // and onResume.
        if (LifecycleStateHolder.getState(this.owner) >= 1) {
            // onCreate gets null both when no saved state exists and when the key has no saved
            // bundle.
            Bundle bundle = LifecycleStateHolder.getSavedState(this.owner) != null ? LifecycleStateHolder.getSavedState(this.owner).getBundle(this.key) : null;
            this.callback.onCreate(bundle);
        }
        if (LifecycleStateHolder.getState(this.owner) >= 2) {
            this.callback.onStart();
        }
        if (LifecycleStateHolder.getState(this.owner) >= 3) {
            this.callback.onResume();
        }
        // The state is read again before each step, so a change made during an earlier callback
        // method is seen by the later checks. State 5 runs all five methods.
        if (LifecycleStateHolder.getState(this.owner) >= 4) {
            this.callback.onStop();
        }
        if (LifecycleStateHolder.getState(this.owner) >= 5) {
            this.callback.onDestroy();
        }
    }
}
