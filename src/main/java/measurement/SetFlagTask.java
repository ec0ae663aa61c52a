/*
 * Runnable that passes a stored boolean to setMeasurementEnabled, so the change runs on whatever
 * thread executes the task.
 */
package measurement;

final class SetFlagTask
    implements Runnable
{

    private final AppMeasurementService measurement;

    private final boolean enabled;


    SetFlagTask(AppMeasurementService service, boolean flag)
    {
        measurement = service;
        enabled = flag;
    }

    @Override
    public final void run()
    {
        measurement.setMeasurementEnabled(enabled);
    }
}
