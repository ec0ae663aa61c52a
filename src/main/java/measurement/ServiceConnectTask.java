/*
 * Runnable that passes a stored component name to the connection's service onServiceConnected, so
 * the callback runs on whichever thread executes the task.
 */
package measurement;

import android.content.ComponentName;

final class ServiceConnectTask
    implements Runnable
{

    private final ResetOwner connection;

    private final ComponentName name;


    ServiceConnectTask(ResetOwner owner, ComponentName componentName)
    {
        connection = owner;
        name = componentName;
    }

    @Override
    public final void run()
    {
        connection.service.onServiceConnected(name);
    }
}
