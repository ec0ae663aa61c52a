/*
 * Runnable that makes sure the helper's API client is initialized, then has it process the stored
 * event for the origin, returning nothing.
 */
package measurement;

final class EventTask
    implements Runnable
{

    private final MeasurementHelper owner;

    private final EventListener event;

    private final String origin;


    EventTask(MeasurementHelper helper, EventListener eventListener, String originName)
    {
        owner = helper;
        event = eventListener;
        origin = originName;
    }

    @Override
    public final void run()
    {
        owner.apiClient.checkInitialized();
        owner.apiClient.processEvent(event, origin);
    }
}
