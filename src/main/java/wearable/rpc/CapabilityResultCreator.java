/*
 * Reads a SafeParcel into a zzia built from an int at field 2, a long at field 3 and a typed list
 * of zzhi at field 4, skipping other ids; fields absent from the parcel arrive as 0, 0 and null.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.zzhi;
import com.google.android.gms.wearable.internal.zzia;

import java.util.ArrayList;

public final class CapabilityResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int code = 0;
        long v = 0;
        ArrayList arrayList = null;
        while (in.dataPosition() < end) {
            // Each header carries the field id and size, so skipUnknownField can step over ids
            // this reader does not handle.
            int current = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    code = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    v = SafeParcelReader.readLong(in, current);
                    break;
                case 4:
                    arrayList = SafeParcelReader.createTypedList(in, current, zzhi.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new zzia(code, v, arrayList);
    }

    @Override
    public final Object[] newArray(int size) {
        // newArray backs Parcel array reads and only allocates empty slots.
        return new zzia[size];
    }
}
