package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Custom worker thread used for non ui thread tasks
 */
public class WorkerThread {
    public final String threadName;
    public HandlerThread thread;
    public Handler handler;
    public boolean coalesceMessages = false;

    /**
     * Marker message used only for coalescing; it has no handler logic, it just shows a post is
     * pending.
     */
    private static final int WHAT = 999;

    /**
     * @param name worker thread name, used for trace prints purposes
     */
    public WorkerThread(String name) {
        threadName = name;
        createThread();
    }

    /**
     * @param name worker thread name, used for trace prints purposes
     * @param coalesceMessages if true, a new task is dropped while a previously posted one is still pending
     */
    public WorkerThread(String name, boolean coalesceMessages) {
        this(name);
        this.coalesceMessages = coalesceMessages;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Enqueue a task in worker thread
     */
    public void post(Runnable task) {
        try {
            if (thread == null || handler == null) {
                return;
            }
            // A thread that has exited is replaced before posting, because posting to a dead
            // looper's handler does nothing.
            if (!thread.isAlive()) {
                WalkMeLog.warn("HandlerThread of '%s' was dead. recreating.", threadName);
                createThread();
            }
            // With coalescing on, a new task is dropped while the marker from the previous post is
            // still queued, so at most one task waits at a time.
            if (coalesceMessages && handler.hasMessages(WHAT)) {
                return;
            }
            // Checked again because createThread can fail and leave a thread that never started.
            if(thread.isAlive()) {
                handler.post(task);
                if (coalesceMessages) {
                    handler.sendEmptyMessage(WHAT);
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to runOnWorkerThread " + ex.getMessage());
        }
    }

    /**
     * Enqueue a task in worker thread with delay
     */
    public void postDelayed(Runnable task, int delay) {
        if (thread == null || handler == null) {
            return;
        }
        if (!thread.isAlive()) {
            WalkMeLog.warn("HandlerThread of '%s' was dead. recreating.", threadName);
            createThread();
        }
        if (coalesceMessages && handler.hasMessages(WHAT)) {
            return;
        }
        handler.postDelayed(task, delay);
        if (coalesceMessages) {
            handler.sendEmptyMessageDelayed(WHAT, delay);
        }
    }

    public final void createThread() {
        try {
            thread = new HandlerThread(threadName);
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Exception ex) {
            WalkMeLog.error("failed to init " + ex.getMessage());
        }
    }

    /**
     * Stop the thread runner
     */
    public void quitThread() {
        try {
            if (thread != null) {
                // quitSafely lets already queued messages run before stopping; older API levels
                // only have quit, which discards them.
                if (Build.VERSION.SDK_INT > 17) {
                    thread.quitSafely();
                } else {
                    thread.quit();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
