package wearable.rpc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelFileResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int code = 0;
        ParcelFileDescriptor descriptor = null;
        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    code = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    descriptor = SafeParcelReader.createParcelable(in, current, ParcelFileDescriptor.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new ParcelFileResult(code, descriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelFileResult[size];
    }
}
