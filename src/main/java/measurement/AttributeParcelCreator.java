/*
 * Rebuilds UserAttribute objects from parcels in the SafeParcel format by reading tagged fields
 * one at a time until the object's recorded end. Each field header carries an id that picks which
 * local to fill, unknown ids are skipped, and the collected values go to the UserAttribute
 * constructor. newArray supplies typed arrays for the Parcelable machinery.
 */
package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AttributeParcelCreator
    implements Parcelable.Creator
{

    /**
     * Fields may arrive in any order or be absent; each local keeps its default until its id is
     * seen, and a repeated id overwrites the earlier value.
     */
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // end is where this object's data ends in the parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // The boxed values stay null when their field is absent, so a missing long, float, string
        // or double differs from zero.
        Double doubleValue = null;
        String name = null;
        String stringValue = null;
        String origin = null;
        Float floatValue = null;
        Long longValue = null;
        long timestamp = 0L;
        int versionCode = 0;
        do
        {
            // Stopping at end keeps data after this object in the parcel unread.
            if(parcel.dataPosition() >= end)
                break;
            // The header encodes the field id and its size, and the same header is passed to the
            // read call so it reads the right amount.
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
                case 1: // '\001'
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2: // '\002'
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 3: // '\003'
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4: // '\004'
                    longValue = SafeParcelReader.readLongObject(parcel, header);
                    break;
                case 5: // '\005'
                    floatValue = SafeParcelReader.readFloatObject(parcel, header);
                    break;
                case 6: // '\006'
                    stringValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 7: // '\007'
                    origin = SafeParcelReader.createString(parcel, header);
                    break;
                case 8: // '\b'
                    doubleValue = SafeParcelReader.readDoubleObject(parcel, header);
                    break;
                default:
                    // Skipping by the header's size lets a parcel with ids this reader does not
                    // handle still parse.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while(true);
        // Throws if the loop stopped anywhere but exactly at end, as when a field overran the
        // object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new UserAttribute(versionCode, name, timestamp, longValue, floatValue, stringValue, origin, doubleValue);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new UserAttribute[size];
    }

    public AttributeParcelCreator()
    {
    }
}
