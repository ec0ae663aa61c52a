/*
 * Runnable that makes sure the helper's API client is initialized, then hands it the stored event
 * and app metadata to handle.
 */
package measurement;

final class ServiceCallTask implements Runnable
{
    private final MeasurementHelper owner;

    private final AppMetadata appInfo;

    private final EventListener event;


    ServiceCallTask(MeasurementHelper helper, EventListener eventListener, AppMetadata metadata)
    {
        owner = helper;
        event = eventListener;
        appInfo = metadata;
    }

    @Override
    public final void run()
    {
        owner.apiClient.checkInitialized();
        owner.apiClient.handleEvent(event, appInfo);
    }
}
