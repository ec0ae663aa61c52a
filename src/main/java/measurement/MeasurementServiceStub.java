/*
 * Server-side binder stub that decodes incoming measurement transactions and forwards them to the
 * MeasurementService methods a subclass implements. dispatchTransaction reads each argument from
 * the data parcel in a fixed order per code, calls the matching method, writes a no-exception
 * marker and then any result into the reply. Codes without a case return false and leave the reply
 * untouched.
 */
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
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Java evaluates arguments left to right, so the order of the read calls in each case is the
     * wire order callers must write.
     */
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
    {
        
        switch(code)
        {
        // Codes with no case, such as 3 and 8, land here.
        default:
            return false;

        case 1: // '\001'
            uploadEvent(ParcelHelper.createTypedObject(data, EventListener.CREATOR), ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            // writeNoException goes first so the caller can read the exception status before any
            // result.
            reply.writeNoException();
            return true;

        case 2: // '\002'
            setUserAttribute(ParcelHelper.createTypedObject(data, UserAttribute.CREATOR), ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            return true;

        case 4: // '\004'
            uploadQueuedData(ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            return true;

        case 5: // '\005'
            // The two strings become appId and then origin.
            logEvent(ParcelHelper.createTypedObject(data, EventListener.CREATOR), data.readString(), data.readString());
            reply.writeNoException();
            return true;

        case 6: // '\006'
            clearData(ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            return true;

        case 7: // '\007'
        {
            List attributes = getUserAttributesForApp(ParcelHelper.createTypedObject(data, AppMetadata.CREATOR), ParcelHelper.readBoolean(data));
            reply.writeNoException();
            // writeTypedList writes the list size and then each element, so the caller reads it
            // back with the matching typed creator.
            reply.writeTypedList(attributes);
            return true;
        }

        case 9: // '\t'
        {
            byte eventBytes[] = getEventBytes(ParcelHelper.createTypedObject(data, EventListener.CREATOR), data.readString());
            reply.writeNoException();
            // writeByteArray writes the length before the bytes; a null array is sent as length
            // -1.
            reply.writeByteArray(eventBytes);
            return true;
        }

        case 10: // '\n'
            logEventAtTime(data.readLong(), data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            return true;

        case 11: // '\013'
        {
            String instanceId = getAppInstanceId(ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            reply.writeString(instanceId);
            return true;
        }

        case 12: // '\f'
            clearConditionalAttribute(ParcelHelper.createTypedObject(data, ConditionalUserProperty.CREATOR), ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            return true;

        case 13: // '\r'
            removeConditionalAttribute(ParcelHelper.createTypedObject(data, ConditionalUserProperty.CREATOR));
            reply.writeNoException();
            return true;

        case 14: // '\016'
        {
            // Here the AppMetadata is read last, after two strings and the boolean, unlike code 7
            // where it is read first.
            List attributes = getUserAttributesByName(data.readString(), data.readString(), ParcelHelper.readBoolean(data), ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            reply.writeTypedList(attributes);
            return true;
        }

        case 15: // '\017'
        {
            List attributes = getUserAttributes(data.readString(), data.readString(), data.readString(), ParcelHelper.readBoolean(data));
            reply.writeNoException();
            reply.writeTypedList(attributes);
            return true;
        }

        case 16: // '\020'
        {
            List properties = getConditionalAttributes(data.readString(), data.readString(), ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            reply.writeNoException();
            reply.writeTypedList(properties);
            return true;
        }

        case 17: // '\021'
        {
            List properties = getConditionalAttributesByOrigin(data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            reply.writeTypedList(properties);
            return true;
        }

        case 18: // '\022'
            registerApp(ParcelHelper.createTypedObject(data, AppMetadata.CREATOR));
            // Code 18 breaks instead of returning, so it shares the no-exception marker and true
            // result written after the switch.
            break;
        }
        reply.writeNoException();
        return true;
    }
}
