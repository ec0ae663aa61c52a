/*
 * Runnable that looks up the service result for the configured package name, with
 * SettingsConstants.DEFAULT_CONFIG as the second argument, and publishes it through a shared
 * AtomicReference.
 */
package measurement;

import java.util.concurrent.atomic.AtomicReference;

final class SyncResultTask
    implements Runnable
{

    private final AppMeasurementService measurement;

    private final AtomicReference result;


    SyncResultTask(AppMeasurementService service, AtomicReference reference)
    {
        measurement = service;
        result = reference;
    }

    @Override
    public final void run()
    {
        // notify may only be called while holding the reference's monitor, so the lookup and the
        // wake-up both run in this block.
        synchronized(result)
        {
            // The finally block wakes the waiter even if the lookup throws, leaving the reference
            // unchanged.
            try
            {
                ServiceResult serviceResult = measurement.getServiceResult();
                result.set(serviceResult.get(serviceResult.getConfig().getPackageName(), SettingsConstants.DEFAULT_CONFIG));
            }
            finally
            {
                // wake the thread waiting on the reference
                result.notify();
            }
            return;
        }
    }
}
