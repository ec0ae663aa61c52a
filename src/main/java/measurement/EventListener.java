package measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One logged event as it goes to the measurement service: its name, parameters, origin and time.
 */
public final class EventListener implements Parcelable {
    public static final Parcelable.Creator<EventListener> CREATOR = new Parcelable.Creator<EventListener>() {
        @Override
        public EventListener createFromParcel(Parcel in) {
            return new EventListener(in.readString(), in.readBundle(EventListener.class.getClassLoader()), in.readString(), in.readLong());
        }

        @Override
        public EventListener[] newArray(int size) {
            return new EventListener[size];
        }
    };

    public final String name;
    public final Bundle params;
    public final String origin;
    public final long timestamp;

    public EventListener(String name, Bundle params, String origin, long timestamp) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeBundle(this.params);
        out.writeString(this.origin);
        out.writeLong(this.timestamp);
    }
}
