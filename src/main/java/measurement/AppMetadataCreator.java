package measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an AppMetadata from a parcel written as tagged fields: each field carries a header with
 * its id, and unknown ids are skipped, so fields may arrive in any order or be absent.
 */
public final class AppMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String installerName = null;
        String appVersion = null;
        // The returned end position bounds the loop over fields.
        int end = k3.b_2.A(parcel);
        String appId = null;
        String packageName = null;
        long certificateHash = 0;
        long sdkVersion = 0;
        String healthData = null;
        boolean firstOpen = false;
        // Fields left out of the parcel keep these defaults; versionCode defaults to
        // Integer.MIN_VALUE and the three enabled flags default to true.
        long versionCode = -2147483648L;
        boolean measurementEnabled = true;
        String instanceId = null;
        long installTime = 0;
        long updateTime = 0;
        int appType = 0;
        boolean adIdEnabled = true;
        boolean ssaidEnabled = true;
        boolean deferredAnalytics = false;
        while (parcel.dataPosition() < end) {
            int header = k3.b_2.s(parcel);
            switch (k3.b_2.l(header)) {
                case 2:
                    packageName = k3.b_2.f(parcel, header);
                    break;
                case 3:
                    appId = k3.b_2.f(parcel, header);
                    break;
                case 4:
                    appVersion = k3.b_2.f(parcel, header);
                    break;
                case 5:
                    installerName = k3.b_2.f(parcel, header);
                    break;
                case 6:
                    sdkVersion = k3.b_2.w(parcel, header);
                    break;
                case 7:
                    certificateHash = k3.b_2.w(parcel, header);
                    break;
                case 8:
                    healthData = k3.b_2.f(parcel, header);
                    break;
                case 9:
                    measurementEnabled = k3.b_2.m(parcel, header);
                    break;
                case 10:
                    firstOpen = k3.b_2.m(parcel, header);
                    break;
                case 11:
                    versionCode = k3.b_2.w(parcel, header);
                    break;
                case 12:
                    instanceId = k3.b_2.f(parcel, header);
                    break;
                case 13:
                    installTime = k3.b_2.w(parcel, header);
                    break;
                case 14:
                    updateTime = k3.b_2.w(parcel, header);
                    break;
                case 15:
                    appType = k3.b_2.u(parcel, header);
                    break;
                case 16:
                    adIdEnabled = k3.b_2.m(parcel, header);
                    break;
                case 17:
                    ssaidEnabled = k3.b_2.m(parcel, header);
                    break;
                case 18:
                    deferredAnalytics = k3.b_2.m(parcel, header);
                    break;
                default:
                    // Unrecognized field ids are skipped by their header, so newer writers do not
                    // break this reader.
                    k3.b_2.z(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position.
        k3.b_2.k(parcel, end);
        // Constructor argument order must follow AppMetadata's constructor, not the field id
        // order.
        return new AppMetadata(packageName, appId, appVersion, installerName, sdkVersion, certificateHash, healthData, measurementEnabled, firstOpen, versionCode, instanceId, installTime, updateTime, appType, adIdEnabled, ssaidEnabled, deferredAnalytics);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppMetadata[size];
    }
}
