/*
 * Lets lifecycle callbacks be registered and looked up by string key and typed class, and exposes
 * the host Activity so activities can be started for a result.
 */
package app.connection;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleHelper {
    void addCallback(String key, LifecycleCallback lifecycleCallback);

    <T extends LifecycleCallback> T getCallback(String key, Class<T> cls);

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
