package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * What the measurement service is told about the app it measures; field ids 2 to 18, as
 * AppMetadataCreator reads them.
 */
public final class AppMetadata extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AppMetadata> CREATOR = new AppMetadataCreator();

    public final String packageName;
    public final String appId;
    public final String appVersion;
    public final String installerName;
    public final long sdkVersion;
    public final long certificateHash;
    public final String healthData;
    public final boolean measurementEnabled;
    public final boolean firstOpen;
    public final long versionCode;
    public final String instanceId;
    public final long installTime;
    public final long updateTime;
    public final int appType;
    public final boolean adIdEnabled;
    public final boolean ssaidEnabled;
    public final boolean deferredAnalytics;

    public AppMetadata(String packageName, String appId, String appVersion, String installerName, long sdkVersion, long certificateHash, String healthData, boolean measurementEnabled, boolean firstOpen, long versionCode, String instanceId, long installTime, long updateTime, int appType, boolean adIdEnabled, boolean ssaidEnabled, boolean deferredAnalytics) {
        this.packageName = packageName;
        this.appId = appId;
        this.appVersion = appVersion;
        this.installerName = installerName;
        this.sdkVersion = sdkVersion;
        this.certificateHash = certificateHash;
        this.healthData = healthData;
        this.measurementEnabled = measurementEnabled;
        this.firstOpen = firstOpen;
        this.versionCode = versionCode;
        this.instanceId = instanceId;
        this.installTime = installTime;
        this.updateTime = updateTime;
        this.appType = appType;
        this.adIdEnabled = adIdEnabled;
        this.ssaidEnabled = ssaidEnabled;
        this.deferredAnalytics = deferredAnalytics;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int begin = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 2, this.packageName, false);
        SafeParcelWriter.writeString(out, 3, this.appId, false);
        SafeParcelWriter.writeString(out, 4, this.appVersion, false);
        SafeParcelWriter.writeString(out, 5, this.installerName, false);
        SafeParcelWriter.writeLong(out, 6, this.sdkVersion);
        SafeParcelWriter.writeLong(out, 7, this.certificateHash);
        SafeParcelWriter.writeString(out, 8, this.healthData, false);
        SafeParcelWriter.writeBoolean(out, 9, this.measurementEnabled);
        SafeParcelWriter.writeBoolean(out, 10, this.firstOpen);
        SafeParcelWriter.writeLong(out, 11, this.versionCode);
        SafeParcelWriter.writeString(out, 12, this.instanceId, false);
        SafeParcelWriter.writeLong(out, 13, this.installTime);
        SafeParcelWriter.writeLong(out, 14, this.updateTime);
        SafeParcelWriter.writeInt(out, 15, this.appType);
        SafeParcelWriter.writeBoolean(out, 16, this.adIdEnabled);
        SafeParcelWriter.writeBoolean(out, 17, this.ssaidEnabled);
        SafeParcelWriter.writeBoolean(out, 18, this.deferredAnalytics);
        SafeParcelWriter.finishObjectHeader(out, begin);
    }
}
