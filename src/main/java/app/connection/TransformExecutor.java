/*
 * Holds one executor, created when the class loads with a thread factory that names its threads
 * GAC_Transform, and returns that same instance to every caller.
 */
package app.connection;

import platform.ExecutorFactory;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;

public final class TransformExecutor {
    private static final ExecutorService executor = ExecutorFactory.getInstance().newExecutor(
        new NamedThreadFactory("GAC_Transform"),
            1);

    public static ExecutorService getExecutor() {
        return executor;
    }
}
