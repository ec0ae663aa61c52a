/*
 * Default StatusConverter that passes every conversion to ApiExceptionUtil.fromStatus and adds no
 * mapping of its own.
 */
package app.connection;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.ApiExceptionUtil;

public class StatusExceptionMapper implements StatusConverter {
    @Override
    public final Exception toException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
