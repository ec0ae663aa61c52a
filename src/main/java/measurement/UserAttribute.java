package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A user property: its name, when it was set, one value (long, float, string or double) and its
 * origin; field ids 1 to 8, as AttributeParcelCreator reads them.
 */
public final class UserAttribute extends AbstractSafeParcelable {
    public static final Parcelable.Creator<UserAttribute> CREATOR = new AttributeParcelCreator();

    public final int versionCode;
    public final String name;
    public final long timestamp;
    public final Long longValue;
    public final Float floatValue;
    public final String stringValue;
    public final String origin;
    public final Double doubleValue;

    public UserAttribute(int versionCode, String name, long timestamp, Long longValue, Float floatValue, String stringValue, String origin, Double doubleValue) {
        this.versionCode = versionCode;
        this.name = name;
        this.timestamp = timestamp;
        this.longValue = longValue;
        this.floatValue = floatValue;
        this.stringValue = stringValue;
        this.origin = origin;
        this.doubleValue = doubleValue;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int begin = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeString(out, 2, this.name, false);
        SafeParcelWriter.writeLong(out, 3, this.timestamp);
        SafeParcelWriter.writeLongObject(out, 4, this.longValue, false);
        SafeParcelWriter.writeFloatObject(out, 5, this.floatValue, false);
        SafeParcelWriter.writeString(out, 6, this.stringValue, false);
        SafeParcelWriter.writeString(out, 7, this.origin, false);
        SafeParcelWriter.writeDoubleObject(out, 8, this.doubleValue, false);
        SafeParcelWriter.finishObjectHeader(out, begin);
    }
}
