package app.scheduler;

import static org.junit.Assert.assertEquals;

import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueueSchedulerTest {
    @Test
    public void workScheduledFromWorkRunsAfterItInDueTimeOrder() {
        Scheduler.Worker worker = QueueScheduler.getInstance().createWorker();
        List<String> order = new ArrayList<>();
        worker.schedule(() -> {
            order.add("outer");
            worker.schedule(() -> order.add("late"), 30, TimeUnit.MILLISECONDS);
            worker.schedule(() -> order.add("first"));
            worker.schedule(() -> order.add("second"));
            order.add("outer done");
        });
        assertEquals(Arrays.asList("outer", "outer done", "first", "second", "late"), order);
    }

    @Test
    public void disposedQueuedWorkDoesNotRun() {
        Scheduler.Worker worker = QueueScheduler.getInstance().createWorker();
        List<String> order = new ArrayList<>();
        worker.schedule(() -> {
            worker.schedule(() -> order.add("dropped")).dispose();
            worker.schedule(() -> order.add("kept"));
        });
        assertEquals(Arrays.asList("kept"), order);
    }
}
