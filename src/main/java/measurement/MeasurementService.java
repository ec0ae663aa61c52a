/*
 * Declares the calls a remote measurement service accepts over binder: event logging and upload,
 * user attributes, conditional user properties, app registration and data clearing.
 * MeasurementServiceStub maps incoming transaction codes to these methods, so each parameter order
 * here must match the order in which that stub reads values from the parcel.
 */
package measurement;

import android.os.IInterface;

import java.util.List;

public interface MeasurementService
    extends IInterface
{

    public abstract List<ConditionalUserProperty> getConditionalAttributes(String origin, String name, AppMetadata app);

    public abstract List<ConditionalUserProperty> getConditionalAttributesByOrigin(String appId, String origin, String name);

    public abstract byte[] getEventBytes(EventListener event, String origin);

    public abstract String getAppInstanceId(AppMetadata app);

    /**
     * The event time comes first and is read from the parcel as a long before the three strings.
     */
    public abstract void logEventAtTime(long eventTime, String name, String value, String appId);

    public abstract void logEvent(EventListener event, String appId, String origin);

    public abstract void clearConditionalAttribute(ConditionalUserProperty conditionalUserProperty, AppMetadata app);

    public abstract void removeConditionalAttribute(ConditionalUserProperty conditionalUserProperty);

    /**
     * The boolean is read after the AppMetadata here, but before it in getUserAttributesByName.
     */
    public abstract List<UserAttribute> getUserAttributesForApp(AppMetadata app, boolean includeInternal);

    public abstract List<UserAttribute> getUserAttributesByName(String origin, String name, boolean includeInternal, AppMetadata app);

    public abstract List<UserAttribute> getUserAttributes(String appId, String origin, String name, boolean includeInternal);

    public abstract void uploadEvent(EventListener event, AppMetadata app);

    public abstract void uploadQueuedData(AppMetadata app);

    public abstract void registerApp(AppMetadata app);

    public abstract void clearData(AppMetadata app);

    public abstract void setUserAttribute(UserAttribute userAttribute, AppMetadata app);
}
