/*
 * Client-side binder proxy that sends a Bundle to a remote install-referrer service as transaction
 * 1 and unpacks the Bundle it replies with.
 */
package measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import platform.ParcelHelper;

public final class InstallReferrerProxy extends BaseProxy
    implements InstallReferrerService
{

    InstallReferrerProxy(IBinder remote)
    {
        super(remote, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public final Bundle getInstallReferrer(Bundle bundle)
    {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = transactWithResult(1, data);
        Bundle referrer = ParcelHelper.createTypedObject(reply, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read out of it, since a recycled
        // parcel must not be read.
        reply.recycle();
        return referrer;
    }
}
