/*
 * Rebuilds an AppMetadata from a safe-parcel encoded Parcel. The object header gives the offset
 * where the object ends. Each field header inside it is then read in a loop and dispatched on its
 * field id into a local variable. The collected values go to the AppMetadata constructor. Fields
 * that never appear keep the defaults set before the loop, and ids outside 2 to 18 are skipped
 * rather than rejected. newArray supplies the typed array that Parcel needs for arrays of this
 * type.
 */
package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String installerName = null;
        String appVersion = null;
        // Reads the object header and returns the offset where this object's fields end, and the
        // loop below stops at that offset.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String appId = null;
        String packageName = null;
        long certificateHash = 0;
        long sdkVersion = 0;
        String healthData = null;
        boolean firstOpen = false;
        // Defaults apply when a field is absent: versionCode starts at Integer.MIN_VALUE widened
        // to long, and measurementEnabled, adIdEnabled and ssaidEnabled start true, so an absent
        // flag reads as enabled.
        long versionCode = Integer.MIN_VALUE;
        boolean measurementEnabled = true;
        String instanceId = null;
        long installTime = 0;
        long updateTime = 0;
        int appType = 0;
        boolean adIdEnabled = true;
        boolean ssaidEnabled = true;
        boolean deferredAnalytics = false;
        while (parcel.dataPosition() < end) {
            // Each header carries the field id, which picks the target variable; the typed readers
            // also take the header so they consume just that one field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    appId = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    appVersion = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    installerName = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    sdkVersion = SafeParcelReader.readLong(parcel, header);
                    break;
                case 7:
                    certificateHash = SafeParcelReader.readLong(parcel, header);
                    break;
                case 8:
                    healthData = SafeParcelReader.createString(parcel, header);
                    break;
                case 9:
                    measurementEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 10:
                    firstOpen = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    versionCode = SafeParcelReader.readLong(parcel, header);
                    break;
                case 12:
                    instanceId = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    installTime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 14:
                    updateTime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 15:
                    appType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 16:
                    adIdEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 17:
                    ssaidEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 18:
                    deferredAnalytics = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    // Ids with no case, including 1, are skipped over rather than failing, so a
                    // writer that adds fields can still be read here.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset taken from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments are passed in field-id order, 2 through 18.
        return new AppMetadata(packageName, appId, appVersion, installerName, sdkVersion, certificateHash, healthData, measurementEnabled, firstOpen, versionCode, instanceId, installTime, updateTime, appType, adIdEnabled, ssaidEnabled, deferredAnalytics);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppMetadata[size];
    }
}
