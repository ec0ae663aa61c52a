package measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import platform.ParcelHelper;

public final class InstallReferrerProxy extends BaseProxy
    implements InstallReferrerService
{

    InstallReferrerProxy(IBinder ibinder)
    {
        // This descriptor must match the interface token the remote service expects.
        super(ibinder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public final Bundle getInstallReferrer(Bundle bundle)
    {
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, bundle);
        // Transaction code 1 is the remote getInstallReferrer call.
        Parcel parcel1 = transactWithResult(1, parcel);
        Bundle bundle1 = ParcelHelper.createTypedObject(parcel1, Bundle.CREATOR);
        // The reply is recycled only after the bundle has been read from it.
        parcel1.recycle();
        return bundle1;
    }
}
