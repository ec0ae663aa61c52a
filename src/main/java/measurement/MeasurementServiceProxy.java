/*
 * Client-side stub for the measurement service binder. Each method obtains a data Parcel from the
 * base proxy, writes its arguments in a fixed order and sends them under a numeric transaction
 * code. Calls without a result go through transactNoResult. Calls with a result go through
 * transactWithResult, read the reply, recycle it and return the decoded value. The descriptor
 * passed to the base class, the write order and the codes must match what the remote service
 * reads, or the arguments will be misread.
 */
package measurement;

import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import platform.ParcelHelper;

public final class MeasurementServiceProxy extends BaseProxy implements MeasurementService {
    MeasurementServiceProxy(IBinder iBinder) {
        // Descriptor string naming the remote interface, handed to the base class together with
        // the binder.
        super(iBinder, "com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    public final void clearData(AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, appMetadata);
        transactNoResult(6, data);
    }

    @Override
    public final void setUserAttribute(UserAttribute userAttribute, AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, userAttribute);
        ParcelHelper.writeParcelable(data, appMetadata);
        // The attribute is written before the metadata under code 2; swapping the two writes would
        // make the service read them as the wrong types.
        transactNoResult(2, data);
    }

    @Override
    public final void registerApp(AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, appMetadata);
        transactNoResult(18, data);
    }

    @Override
    public final List<UserAttribute> getUserAttributes(String appId, String origin, String name, boolean includeInternal) {
        // Sends three strings, then a boolean, under code 15, and decodes the reply as a typed
        // list of UserAttribute. createTypedArrayList returns null when the reply encodes a
        // negative length, so callers can get null rather than an empty list.
        Parcel data = obtainData();
        data.writeString(appId);
        data.writeString(origin);
        data.writeString(name);
        ParcelHelper.writeBoolean(data, includeInternal);
        Parcel reply = transactWithResult(15, data);
        ArrayList<UserAttribute> attributes = reply.createTypedArrayList(UserAttribute.CREATOR);
        // Recycled only after the list is built, because the list is read out of this parcel.
        reply.recycle();
        return attributes;
    }

    @Override
    public final List<ConditionalUserProperty> getConditionalAttributes(String origin, String name, AppMetadata appMetadata) {
        Parcel data = obtainData();
        data.writeString(origin);
        data.writeString(name);
        ParcelHelper.writeParcelable(data, appMetadata);
        // Code 16 takes origin and name plus metadata. Code 17 below runs the same kind of query
        // keyed by appId instead of metadata.
        Parcel reply = transactWithResult(16, data);
        ArrayList<ConditionalUserProperty> properties = reply.createTypedArrayList(ConditionalUserProperty.CREATOR);
        reply.recycle();
        return properties;
    }

    @Override
    public final List<ConditionalUserProperty> getConditionalAttributesByOrigin(String appId, String origin, String name) {
        Parcel data = obtainData();
        data.writeString(appId);
        data.writeString(origin);
        data.writeString(name);
        Parcel reply = transactWithResult(17, data);
        ArrayList<ConditionalUserProperty> properties = reply.createTypedArrayList(ConditionalUserProperty.CREATOR);
        reply.recycle();
        return properties;
    }

    @Override
    public final void logEvent(EventListener eventListener, String appId, String origin) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, eventListener);
        data.writeString(appId);
        data.writeString(origin);
        // Sends the listener, then appId and origin, under code 5, and reads no reply.
        transactNoResult(5, data);
    }

    @Override
    public final void clearConditionalAttribute(ConditionalUserProperty conditionalUserProperty, AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, conditionalUserProperty);
        ParcelHelper.writeParcelable(data, appMetadata);
        transactNoResult(12, data);
    }

    @Override
    public final List<UserAttribute> getUserAttributesForApp(AppMetadata appMetadata, boolean includeInternal) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, appMetadata);
        // Code 7 writes the metadata, then the includeInternal flag. Code 14 below uses the
        // reverse order, writing the flag before the metadata.
        ParcelHelper.writeBoolean(data, includeInternal);
        Parcel reply = transactWithResult(7, data);
        ArrayList<UserAttribute> attributes = reply.createTypedArrayList(UserAttribute.CREATOR);
        reply.recycle();
        return attributes;
    }

    @Override
    public final void removeConditionalAttribute(ConditionalUserProperty conditionalUserProperty) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, conditionalUserProperty);
        transactNoResult(13, data);
    }

    @Override
    public final void logEventAtTime(long eventTime, String name, String value, String appId) {
        Parcel data = obtainData();
        // Code 10 writes the time as a long before the three strings.
        data.writeLong(eventTime);
        data.writeString(name);
        data.writeString(value);
        data.writeString(appId);
        transactNoResult(10, data);
    }

    @Override
    public final List<UserAttribute> getUserAttributesByName(String origin, String name, boolean includeInternal, AppMetadata appMetadata) {
        Parcel data = obtainData();
        data.writeString(origin);
        data.writeString(name);
        ParcelHelper.writeBoolean(data, includeInternal);
        ParcelHelper.writeParcelable(data, appMetadata);
        Parcel reply = transactWithResult(14, data);
        ArrayList<UserAttribute> attributes = reply.createTypedArrayList(UserAttribute.CREATOR);
        reply.recycle();
        return attributes;
    }

    @Override
    public final void uploadEvent(EventListener eventListener, AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, eventListener);
        ParcelHelper.writeParcelable(data, appMetadata);
        transactNoResult(1, data);
    }

    @Override
    public final void uploadQueuedData(AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, appMetadata);
        transactNoResult(4, data);
    }

    @Override
    public final byte[] getEventBytes(EventListener eventListener, String origin) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, eventListener);
        data.writeString(origin);
        Parcel reply = transactWithResult(9, data);
        // Under code 9 the reply holds one byte array, which is returned as read.
        byte[] bytes = reply.createByteArray();
        reply.recycle();
        return bytes;
    }

    @Override
    public final String getAppInstanceId(AppMetadata appMetadata) {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, appMetadata);
        Parcel reply = transactWithResult(11, data);
        // Under code 11 the reply holds a single string, which is null if the service wrote null.
        String instanceId = reply.readString();
        reply.recycle();
        return instanceId;
    }
}
