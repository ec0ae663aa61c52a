/*
 * Callable that makes sure the helper's API client is initialized, then returns the bytes that
 * client computes for the stored event and origin.
 */
package measurement;

import java.util.concurrent.Callable;

final class CacheLoadTask
    implements Callable<byte[]>
{

    private final MeasurementHelper owner;

    private final EventListener event;

    private final String origin;


    CacheLoadTask(MeasurementHelper helper, EventListener eventListener, String originName)
    {
        owner = helper;
        event = eventListener;
        origin = originName;
    }

    @Override
    public final byte[] call()
    {
        owner.apiClient.checkInitialized();
        return owner.apiClient.computeEventBytes(event, origin);
    }
}
