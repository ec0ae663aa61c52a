/*
 * Runnable that stores a minimum session duration in milliseconds in the service's settings and
 * logs the new value at info level.
 */
package measurement;

final class SessionDurationTask
    implements Runnable
{

    private final AppMeasurementService measurement;

    private final long durationMillis;


    SessionDurationTask(AppMeasurementService service, long millis)
    {
        measurement = service;
        durationMillis = millis;
    }

    @Override
    public final void run()
    {
        measurement.getSettings().minimumSessionDuration.set(durationMillis);
        measurement.getLogger().info().log("Minimum session duration set", Long.valueOf(durationMillis));
    }
}
