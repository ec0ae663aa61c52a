package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;

public class TaskCompletionHelperTest {
    @Test
    public void statusDecidesBetweenResultAndException() {
        TaskCompletionSource<String> ok = new TaskCompletionSource<>();
        TaskCompletionHelper.setTaskResult(Status.RESULT_SUCCESS, "done", ok);
        assertEquals("done", ok.getTask().getResult());

        TaskCompletionSource<String> failed = new TaskCompletionSource<>();
        TaskCompletionHelper.setTaskResult(new Status(CommonStatusCodes.TIMEOUT), "done", failed);
        Task<String> task = failed.getTask();
        assertTrue(task.getException() instanceof ApiException);
        assertEquals(CommonStatusCodes.TIMEOUT, ((ApiException) task.getException()).getStatusCode());
    }
}
