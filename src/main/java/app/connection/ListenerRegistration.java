/*
 * Mutable pair of a listener holder and the Runnable that unregisters it.
 */
package app.connection;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class ListenerRegistration {
    public ListenerHolder callback;
    public Runnable unregister;
}
