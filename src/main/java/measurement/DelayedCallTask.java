/*
 * Runnable that carries a millisecond value to a later runDelayed call on its host, so the call
 * can be queued and run on another thread.
 */
package measurement;

final class DelayedCallTask
    implements Runnable
{

    private final DelayedTaskHost host;
    private final long delayMillis;


    DelayedCallTask(DelayedTaskHost taskHost, long millis)
    {
        host = taskHost;
        delayMillis = millis;
    }

    @Override
    public final void run()
    {
        host.runDelayed(delayMillis);
    }
}
