package measurement;

import android.os.Parcel;

import java.util.List;

import platform.BinderStub;
import platform.ParcelHelper;

public abstract class MeasurementServiceStub extends BinderStub
    implements MeasurementService
{

    public MeasurementServiceStub()
    {
        // Callers' proxies must use this same descriptor.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Arguments are read in the exact order the caller wrote them, so reordering any read breaks
     * the wire format.
     */
    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel1, int j)
    {
        
        switch(i)
        {
        // Codes not listed here, such as 3 and 8, are reported as unhandled by returning false.
        default:
            return false;

        case 1: // '\001'
            uploadEvent(ParcelHelper.createTypedObject(parcel, EventListener.CREATOR), ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            return true;

        case 2: // '\002'
            setUserAttribute(ParcelHelper.createTypedObject(parcel, UserAttribute.CREATOR), ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            return true;

        case 4: // '\004'
            uploadQueuedData(ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            return true;

        case 5: // '\005'
            logEvent(ParcelHelper.createTypedObject(parcel, EventListener.CREATOR), parcel.readString(), parcel.readString());
            parcel1.writeNoException();
            return true;

        case 6: // '\006'
            clearData(ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            return true;

        case 7: // '\007'
        {
            // The result list is written after writeNoException, which is the order callers read
            // the reply.
            List list4 = getUserAttributesForApp(ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR), ParcelHelper.readBoolean(parcel));
            parcel1.writeNoException();
            parcel1.writeTypedList(list4);
            return true;
        }

        case 9: // '\t'
        {
            byte abyte0[] = getEventBytes(ParcelHelper.createTypedObject(parcel, EventListener.CREATOR), parcel.readString());
            parcel1.writeNoException();
            parcel1.writeByteArray(abyte0);
            return true;
        }

        case 10: // '\n'
            // The long comes first, so callers must write it before the three strings.
            logEventAtTime(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
            parcel1.writeNoException();
            return true;

        case 11: // '\013'
        {
            String s = getAppInstanceId(ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            parcel1.writeString(s);
            return true;
        }

        case 12: // '\f'
            clearConditionalAttribute(ParcelHelper.createTypedObject(parcel, ConditionalUserProperty.CREATOR), ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            return true;

        case 13: // '\r'
            removeConditionalAttribute(ParcelHelper.createTypedObject(parcel, ConditionalUserProperty.CREATOR));
            parcel1.writeNoException();
            return true;

        case 14: // '\016'
        {
            // The boolean is read before the app metadata here, but after three strings in case
            // 15.
            List list3 = getUserAttributesByName(parcel.readString(), parcel.readString(), ParcelHelper.readBoolean(parcel), ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            parcel1.writeTypedList(list3);
            return true;
        }

        case 15: // '\017'
        {
            // All three strings come before the boolean.
            List list2 = getUserAttributes(parcel.readString(), parcel.readString(), parcel.readString(), ParcelHelper.readBoolean(parcel));
            parcel1.writeNoException();
            parcel1.writeTypedList(list2);
            return true;
        }

        case 16: // '\020'
        {
            List list1 = getConditionalAttributes(parcel.readString(), parcel.readString(), ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            parcel1.writeNoException();
            parcel1.writeTypedList(list1);
            return true;
        }

        case 17: // '\021'
        {
            List list = getConditionalAttributesByOrigin(parcel.readString(), parcel.readString(), parcel.readString());
            parcel1.writeNoException();
            parcel1.writeTypedList(list);
            return true;
        }

        // This case breaks out instead of returning, so it shares the reply written below.
        case 18: // '\022'
            registerApp(ParcelHelper.createTypedObject(parcel, AppMetadata.CREATOR));
            break;
        }
        // Only case 18 reaches this point, because every other handled code returns inside its own
        // case.
        parcel1.writeNoException();
        return true;
    }
}
