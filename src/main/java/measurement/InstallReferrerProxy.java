package measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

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
        Parcel parcel = super.obtainParcel();
        ParcelUtil.writeBundle(parcel, bundle);
        // Transaction code 1 is the remote getInstallReferrer call.
        Parcel parcel1 = transact(1, parcel);
        Bundle bundle1 = (Bundle)ParcelUtil.readParcelable(parcel1, Bundle.CREATOR);
        // The reply is recycled only after the bundle has been read from it.
        parcel1.recycle();
        return bundle1;
    }
}
