package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class AttributeParcelCreator
    implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // i is the end position of this object's data in the parcel.
        int i = ParcelReader.validateObjectHeader(parcel);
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
            int k = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(k))
            {
                case 1: // '\001'
                    j = ParcelReader.readInt(parcel, k);
                    break;
                case 2: // '\002'
                    s = ParcelReader.readString(parcel, k);
                    break;
                case 3: // '\003'
                    l = ParcelReader.readLong(parcel, k);
                    break;
                case 4: // '\004'
                    long1 = ParcelReader.readLongObject(parcel, k);
                    break;
                case 5: // '\005'
                    float1 = ParcelReader.readFloatObject(parcel, k);
                    break;
                case 6: // '\006'
                    s1 = ParcelReader.readString(parcel, k);
                    break;
                case 7: // '\007'
                    s2 = ParcelReader.readString(parcel, k);
                    break;
                case 8: // '\b'
                    double1 = ParcelReader.readDoubleObject(parcel, k);
                    break;
                // Unknown field ids are skipped, so parcels that carry extra fields can still be
                // read.
                default:
                    ParcelReader.skipUnknownField(parcel, k);
                    break;
            }
        } while(true);
        // Closes the object read against the end position taken from the header.
        ParcelReader.finishObjectHeader(parcel, i);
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
