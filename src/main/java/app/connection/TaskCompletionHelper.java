package app.connection;

import com.google.android.gms.common.api.Status;

import support.ApiExceptions;
import tasks.TaskCompletionSource;

/**
 * Completes a task from a Status: status.j0() true sets the result, anything else sets the
 * exception built from the status.
 */
public class TaskCompletionHelper {
    public static <ResultT> void setTaskResult(Status status, ResultT result, TaskCompletionSource<ResultT> taskSource) {
        if (status.j0()) {
            taskSource.setResult(result);
        } else {
            taskSource.setException(ApiExceptions.fromStatus(status));
        }
    }

    /**
     * Success completes the task with null.
     */
    public static void setTaskVoidResult(Status status, TaskCompletionSource<Void> taskSource) {
        setTaskResult(status, null, taskSource);
    }
}
