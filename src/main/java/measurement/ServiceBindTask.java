/*
 * Runnable that reports the measurement service as connected, building the component name from the
 * service's context and a fixed class name.
 */
package measurement;

import android.content.ComponentName;

final class ServiceBindTask
    implements Runnable
{

    private final ResetOwner connection;


    ServiceBindTask(ResetOwner owner)
    {
        connection = owner;
    }

    @Override
    public final void run()
    {
        connection.service.onServiceConnected(new ComponentName(connection.service.getContext(), "com.google.android.gms.measurement.AppMeasurementService"));
    }
}
