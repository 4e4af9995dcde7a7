package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Repeats a readiness check once a second up to a retry limit, then runs the ready action; results go to the callback.
 */
public abstract class PollingTask {
    /**
     * keys is stored but not read within this class.
     */
    public String[] keys;
    public ResultCallback callback;
    /**
     * With a 1 s delay, 120 retries give about two minutes. After that, polling stops quietly
     * without onReady or onComplete.
     */
    public int maxRetries = 120;
    public int retryCount = 0;

    public PollingTask(String[] keys, ResultCallback callback) {
        this.keys = keys;
        this.callback = callback;
    }

    public abstract boolean isReady();
    public abstract void onReady();

    public void onComplete(){
        if (callback != null) {
            callback.onDone();
        }
    }
    public void onResult(JSONObject result){
        if (callback != null && result != null){
            callback.onResult(result);
        }
    }

    /**
     * Checks once now, then reschedules itself until ready or out of retries. retryCount is never
     * reset, so a reused task does not get a fresh budget.
     */
    public void poll() {
        if (isReady()) {
            onReady();
        } else if (retryCount < maxRetries) {
            retryCount++;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            };
            BackgroundExecutor.executeParallelDelay(task, 1000L);
        }
    }
}
