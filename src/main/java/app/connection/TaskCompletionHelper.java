package app.connection;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes a task from a Status: status.isSuccess() true sets the result, anything else sets the
 * exception built from the status.
 */
public class TaskCompletionHelper {
    public static <ResultT> void setTaskResult(Status status, ResultT result, TaskCompletionSource<ResultT> taskSource) {
        if (status.isSuccess()) {
            taskSource.setResult(result);
        } else {
            taskSource.setException(ApiExceptionUtil.fromStatus(status));
        }
    }

    /**
     * Success completes the task with null.
     */
    public static void setTaskVoidResult(Status status, TaskCompletionSource<Void> taskSource) {
        setTaskResult(status, null, taskSource);
    }
}
