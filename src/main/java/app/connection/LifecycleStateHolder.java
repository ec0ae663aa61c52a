package app.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.Map;

/**
 * How far its host's lifecycle has got (0 none, 1 created, 2 started, 3 resumed, 4 stopped,
 * 5 destroyed), the host's saved state, and the callbacks attached to it by key.
 */
final class LifecycleStateHolder {
    private final Map<String, LifecycleCallback> callbacks = new ArrayMap<>();
    int state;
    Bundle savedState;

    static int getState(LifecycleStateHolder owner) {
        return owner.state;
    }

    static Bundle getSavedState(LifecycleStateHolder owner) {
        return owner.savedState;
    }

    void addCallback(String key, LifecycleCallback callback) {
        if (this.callbacks.containsKey(key)) {
            throw new IllegalArgumentException("LifecycleCallback with tag " + key + " already added to this fragment.");
        }
        this.callbacks.put(key, callback);
        // A callback added after the host was created gets the steps it missed.
        if (this.state > 0) {
            new Handler(Looper.getMainLooper()).post(new LifecycleDispatchRunnable(this, callback, key));
        }
    }
}
