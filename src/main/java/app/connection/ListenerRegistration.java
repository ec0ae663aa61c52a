package app.connection;

import com.google.android.gms.common.api.internal.f_2;

/**
 * Pairs a listener with the action that removes it.
 */
public final class ListenerRegistration {
    public f_2 callback;
    public Runnable unregister;
}
