package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background execution for the SDK: one serial queue for tasks that must keep their order, and a
 * shared pool for parallel and delayed tasks. Nothing here runs on the main thread.
 */
public class BackgroundExecutor {
    /**
     * One thread: serial tasks run one at a time, in submission order.
     */
    public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Four threads; tasks here have no order among themselves.
     */
    public static final ScheduledExecutorService parallelExecutor = Executors.newScheduledThreadPool(4);

    public static void executeSerial(Runnable task) {
        serialExecutor.execute(task);
    }

    public static void executeParallel(Runnable task) {
        parallelExecutor.execute(task);
    }

    public static void executeParallelDelay(Runnable task, long delayMs) {
        parallelExecutor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * After the delay the task joins the serial queue.
     */
    public static void executeDelayed(final Runnable task, long delayMs) {
        // The delay is spent on the pool. After it, the task's order on the serial queue is set by
        // when it arrives, not when it was scheduled.
        parallelExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                executeSerial(task);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void executeAsyncTask(AsyncTask<Void, Void, Void> task) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's default serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
