/*
 * Turns a Status into the Exception that represents it for callers.
 */
package app.connection;

import com.google.android.gms.common.api.Status;

public interface StatusConverter {
    Exception toException(Status status);
}
