/*
 * Runs RxJava work on the thread that schedules it instead of on a pool. Direct calls run the
 * runnable at once, or after blocking the caller for the delay. Each worker keeps a priority queue
 * of TimedTask ordered by due time and then by sequence. The thread whose enqueue finds the
 * counter at zero drains the queue and runs tasks. Calls that come in meanwhile, including ones
 * made from running tasks, only add their task. Delayed tasks are wrapped in DelayedRunnable,
 * which sleeps until due, and disposing the worker stops the drain.
 */
package app.scheduler;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

public final class QueueScheduler extends Scheduler {

    /**
     * One shared instance, handed out by getInstance.
     */
    private static final QueueScheduler INSTANCE = new QueueScheduler();

    QueueScheduler() {
    }

    public static QueueScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new QueueWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable runnable) {
        // Runs synchronously after the RxJavaPlugins hook, so the work is finished before the
        // empty disposable is returned.
        RxJavaPlugins.onSchedule(runnable).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit unit) {
        try {
            // Blocks the caller for the whole delay; an interrupt skips the run, restores the flag
            // and reports to RxJavaPlugins.
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(runnable).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    static final class QueueWorker extends Scheduler.Worker {

        final PriorityBlockingQueue<TimedTask> queue;

        /**
         * Tie-breaker that keeps tasks with equal due times in the order they were enqueued.
         */
        final AtomicInteger sequence;

        /**
         * Counts enqueues that the draining thread has not yet accounted for; nonzero means some
         * thread is draining.
         */
        private final AtomicInteger wip;

        volatile boolean disposed;

        QueueWorker() {
            wip = new AtomicInteger();
            sequence = new AtomicInteger();
            queue = new PriorityBlockingQueue<>();
        }

        @Override
        public Disposable schedule(Runnable run) {
            return enqueue(run, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            // Due time in milliseconds: now 1000 with a delay of 2 seconds gives 3000.
            long time = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);

            return enqueue(new DelayedRunnable(run, this, time), time);
        }

        Disposable enqueue(Runnable run, long time) {
            if (disposed)
                return EmptyDisposable.INSTANCE;

            TimedTask timedTask = new TimedTask(run, time, sequence.incrementAndGet());
            queue.add(timedTask);

            // only the first caller drains the queue; later callers just enqueue
            if (wip.getAndIncrement() == 0) {
                // Starts at 1 for this call's own increment; each time the queue runs empty, this
                // many is subtracted from wip.
                int removed = 1;
                while (!disposed) {
                    TimedTask task = queue.poll();
                    if (task == null) {
                        // Example: alone, wip goes 1 to 0 and the loop exits; if another enqueue
                        // arrived during a task, wip 2 becomes 1, so the loop polls again and
                        // exits on the next empty poll.
                        removed = wip.addAndGet(-removed);
                        if (removed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!task.disposed) {
                        // Runs on the draining thread; a DelayedRunnable sleeps here and holds up
                        // every task behind it.
                        task.action.run();
                    }
                }
                // Reached only after disposal; pending tasks are dropped.
                queue.clear();
                return EmptyDisposable.INSTANCE;
            }
            // Only calls that did not drain get a handle; it cancels a task still waiting for the
            // draining thread.
            return Disposables.fromRunnable(new RemoveTask(timedTask));
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

         final class RemoveTask implements Runnable {
             final TimedTask timedTask;

            RemoveTask(TimedTask timedTask) {
                this.timedTask = timedTask;
            }

            @Override
            public void run() {
                // Set before removal so a task the drainer has already polled but not yet run is
                // skipped.
                timedTask.disposed = true;
                queue.remove(timedTask);
            }
        }
    }

    /**
     * Waits on whatever thread runs it until execTime, then runs the task unless the worker has
     * been disposed.
     */
    static final class DelayedRunnable implements Runnable {
        private final QueueWorker worker;

        private final Runnable task;

        private final long execTime;

        DelayedRunnable(Runnable task, QueueWorker asyncWorker, long execTime) {
            this.task = task;
            this.worker = asyncWorker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            if (!worker.disposed) {
                // Computed at run time: execTime 3000 with now 2500 sleeps 500; a negative delay
                // runs at once.
                long delay = execTime - worker.now(TimeUnit.MILLISECONDS);
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(e);
                        return;
                    }
                }

                // Checked again because the worker may be disposed during the sleep.
                if (!worker.disposed) {
                    task.run();
                }
            }
        }
    }

    static final class TimedTask implements Comparable<TimedTask> {

        final long time;

        final Runnable action;

        volatile boolean disposed;

        final int sequence;

        TimedTask(Runnable action, Long time, int sequence) {
            this.action = action;
            this.time = time;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(TimedTask that) {
            // Earlier time sorts first; equal times fall back to sequence.
            int result = ObjectHelper.compare(time, that.time);
            if (result == 0) {
                return ObjectHelper.compare(sequence, that.sequence);
            }
            return result;
        }
    }
}
