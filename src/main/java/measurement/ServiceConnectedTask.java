/*
 * Runnable that, holding the connection's lock, calls updateConnection with false and then hands
 * the remote service to the measurement service unless it already reports a connection.
 */
package measurement;

final class ServiceConnectedTask
    implements Runnable
{

    private final ResetOwner connection;

    private final MeasurementService service;


    ServiceConnectedTask(ResetOwner owner, MeasurementService measurementService)
    {
        connection = owner;
        service = measurementService;
    }

    @Override
    public final void run()
    {
        // The lock keeps the update and the connected check from interleaving with other code
        // synchronized on the same object.
        synchronized(connection)
        {
            ResetOwner.updateConnection(connection, false);
            if(!connection.service.isConnected())
            {
                connection.service.getLogger().info().log("Connected to remote service");
                connection.service.bindRemoteService(service);
            }
            return;
        }
    }
}
