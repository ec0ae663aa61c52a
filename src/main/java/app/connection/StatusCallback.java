/*
 * Binder interface that delivers a Status; the nested stub unmarshals incoming calls into
 * onStatus.
 */
package app.connection;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import platform.BinderStub;
import platform.ParcelHelper;

public interface StatusCallback extends IInterface {
    abstract class StatusCallbackStub extends BinderStub implements StatusCallback {
        public StatusCallbackStub() {
            super("com.google.android.gms.common.api.internal.IStatusCallback");
        }

        @Override
        protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            // Code 1 is the only call handled here. It reads one Status through Status.CREATOR,
            // checks that the parcel holds nothing more, then calls onStatus. Any other code
            // returns false.
            if (code == 1) {
                Status status = ParcelHelper.createTypedObject(data, Status.CREATOR);
                ParcelHelper.checkFullyRead(data);
                onStatus(status);
                return true;
            }
            return false;
        }
    }

    void onStatus(Status status);
}
