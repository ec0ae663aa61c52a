/*
 * Ignores every Status passed to r instead of throwing as its parent does.
 */
package wearable.rpc;

import com.google.android.gms.common.api.Status;

final class StatusCallbackAdapter extends WearableCallbacksAdapter {

    @Override
    public final void r(Status status) {
    	
    }
}
