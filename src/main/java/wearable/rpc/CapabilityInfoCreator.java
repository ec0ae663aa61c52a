/*
 * Rebuilds a CapabilityInfo from a SafeParcel, reading fields in any order until the header's end:
 * id 2 is the name, id 3 is the zzhe node list, and other ids are skipped.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.zzhe;

import java.util.ArrayList;

public final class CapabilityInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String name = null;
        ArrayList nodes = null;
        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    name = SafeParcelReader.createString(in, current);
                    break;
                case 3:
                    nodes = SafeParcelReader.createTypedList(in, current, zzhe.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }
        // Fails if reading has run past the recorded end.
        SafeParcelReader.ensureAtEnd(in, end);
        // An absent field stays null, and the constructor's null checks reject it.
        return new CapabilityInfo(name, nodes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CapabilityInfo[size];
    }
}
