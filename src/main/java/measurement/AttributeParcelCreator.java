package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AttributeParcelCreator
    implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // i is the end position of this object's data in the parcel.
        int i = SafeParcelReader.validateObjectHeader(parcel);
        Double double1 = null;
        String s = null;
        String s1 = null;
        String s2 = null;
        Float float1 = null;
        Long long1 = null;
        // Fields absent from the parcel keep these defaults: null for boxed values and 0 for the
        // primitives.
        long l = 0L;
        int j = 0;
        do
        {
            // Stopping at i keeps data after this object in the parcel unread.
            if(parcel.dataPosition() >= i)
                break;
            int k = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(k))
            {
                case 1: // '\001'
                    j = SafeParcelReader.readInt(parcel, k);
                    break;
                case 2: // '\002'
                    s = SafeParcelReader.createString(parcel, k);
                    break;
                case 3: // '\003'
                    l = SafeParcelReader.readLong(parcel, k);
                    break;
                case 4: // '\004'
                    long1 = SafeParcelReader.readLongObject(parcel, k);
                    break;
                case 5: // '\005'
                    float1 = SafeParcelReader.readFloatObject(parcel, k);
                    break;
                case 6: // '\006'
                    s1 = SafeParcelReader.createString(parcel, k);
                    break;
                case 7: // '\007'
                    s2 = SafeParcelReader.createString(parcel, k);
                    break;
                case 8: // '\b'
                    double1 = SafeParcelReader.readDoubleObject(parcel, k);
                    break;
                // Unknown field ids are skipped, so parcels that carry extra fields can still be
                // read.
                default:
                    SafeParcelReader.skipUnknownField(parcel, k);
                    break;
            }
        } while(true);
        // Closes the object read against the end position taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new UserAttribute(j, s, l, long1, float1, s1, s2, double1);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new UserAttribute[i];
    }

    public AttributeParcelCreator()
    {
    }
}
