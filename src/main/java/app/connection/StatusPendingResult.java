package app.connection;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import api.ApiClient;
import api.Result;

/**
 * A pending result whose result is simply the Status it receives.
 */
public class StatusPendingResult extends BasePendingResult {
    public StatusPendingResult(ApiClient client) {
        super(client);
    }

    @Override
    protected final Result e(Status status) {
        return status;
    }
}
