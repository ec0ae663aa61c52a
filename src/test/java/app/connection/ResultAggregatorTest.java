package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import api.ApiAvailabilityException;

public class ResultAggregatorTest {
    private final ApiKey<Api.ApiOptions.NoOptions> first = ApiKey.create(null, null, "first");
    private final ApiKey<Api.ApiOptions.NoOptions> second = ApiKey.create(null, null, "second");

    @Test
    public void completesOnceEveryKeyHasAResult() {
        ResultAggregator aggregator = new ResultAggregator(Arrays.asList(first, second));
        aggregator.recordResult(first, new ConnectionResult(ConnectionResult.SUCCESS), "client-1");
        assertFalse(aggregator.getTask().isComplete());

        aggregator.recordResult(second, new ConnectionResult(ConnectionResult.SUCCESS), "client-2");
        Map clientIds = (Map) aggregator.getTask().getResult();
        assertEquals("client-1", clientIds.get(first));
        assertEquals("client-2", clientIds.get(second));
    }

    @Test
    public void oneFailedKeyFailsTheWholeTask() {
        ResultAggregator aggregator = new ResultAggregator(Arrays.asList(first, second));
        aggregator.recordResult(first, new ConnectionResult(ConnectionResult.SERVICE_MISSING), "client-1");
        aggregator.recordResult(second, new ConnectionResult(ConnectionResult.SUCCESS), "client-2");

        Task task = aggregator.getTask();
        assertTrue(task.getException() instanceof ApiAvailabilityException);
        ApiAvailabilityException failure = (ApiAvailabilityException) task.getException();
        assertEquals(ConnectionResult.SERVICE_MISSING, failure.getConnectionResult(first).getErrorCode());
        assertTrue(failure.getConnectionResult(second).isSuccess());
    }
}
