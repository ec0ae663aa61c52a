package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import platform.ParcelHelper;

/**
 * A user property set for an app and origin, with when it was created and whether it is active.
 */
public final class ConditionalUserProperty implements Parcelable {
    public static final Parcelable.Creator<ConditionalUserProperty> CREATOR = new Parcelable.Creator<ConditionalUserProperty>() {
        @Override
        public ConditionalUserProperty createFromParcel(Parcel in) {
            return new ConditionalUserProperty(in.readString(), in.readString(), ParcelHelper.createTypedObject(in, UserAttribute.CREATOR), in.readLong(), in.readInt() != 0);
        }

        @Override
        public ConditionalUserProperty[] newArray(int size) {
            return new ConditionalUserProperty[size];
        }
    };

    public final String appId;
    public final String origin;
    public final UserAttribute property;
    public final long creationTimestamp;
    public final boolean active;

    public ConditionalUserProperty(String appId, String origin, UserAttribute property, long creationTimestamp, boolean active) {
        this.appId = appId;
        this.origin = origin;
        this.property = property;
        this.creationTimestamp = creationTimestamp;
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.appId);
        out.writeString(this.origin);
        ParcelHelper.writeParcelable(out, this.property);
        out.writeLong(this.creationTimestamp);
        out.writeInt(this.active ? 1 : 0);
    }
}
