/*
 * Creator behind CapabilityResult.CREATOR. It reads the fields that CapabilityResult.writeToParcel
 * writes: id 2 is the code and id 3 is a nested CapabilityInfo, and unknown ids are skipped.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CapabilityResultCreatorImpl implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int code = 0;
        CapabilityInfo capability = null;
        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    code = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    // Delegates to CapabilityInfo.CREATOR, so CapabilityInfoCreator reads the
                    // nested node list.
                    capability = SafeParcelReader.createParcelable(in, current, CapabilityInfo.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        // A missing field 3 leaves capability null, and a missing field 2 leaves code at 0.
        return new CapabilityResult(code, capability);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CapabilityResult[size];
    }
}
