/*
 * Runs one promotion step on the background executor and retries it through a binder chosen by
 * step type until the binder stops it or retries run out. runStep builds a single pending Runnable
 * that calls bindItem on the binder. The binder reports back through a StepCallback: onResult
 * sends the outcome to the StepListener according to step type, and onFinished either posts the
 * same Runnable again after delayMs or gives up with onTimeout. While pendingRunnable is non-null,
 * new runStep calls are ignored, and clearing it ends the retry loop.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class ActionStepRunner {
    /**
     * Attempts left. It is decremented once per onFinished call.
     */
    public int retryCount;
    public int delayMs;
    public StepListener listener;
    /**
     * Screen token captured when a result arrives and handed back to the binder through getToken.
     */
    public String sessionToken = null;
    /**
     * Non-null while a step is in flight. It works both as the busy flag and as the Runnable that
     * is reposted for each retry.
     */
    public Runnable pendingRunnable;

    public ActionStepRunner(StepListener callback) {
        listener = callback;
    }

    public void clearPending() {
        pendingRunnable = null;
    }

    /**
     * Only the start is synchronized; the Runnable and the callbacks run without this lock.
     */
    public synchronized void runStep(final PromotionStep step) {
        // A second call made while a step is pending is dropped, not queued.
        if (pendingRunnable != null) {
            return;
        }

        final ItemBinder config = ComponentFactory.createByType(step.getStepType());
        // With retryCount 3 and every attempt failing, the count goes 3→2 (retry), 2→1 (retry),
        // 1→0 (timeout), so there are three attempts in all. Step type six starts at 0, so its
        // first onFinished drops the count to -1 and times out.
        retryCount = step.isStepTypeSix() ? 0 : config.getRetryCount();
        delayMs = config.getRetryDelayMs();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    config.bindItem(step, new StepCallback() {
                        @Override
                        public PromotionStep getStep() {
                            return listener.getStep();
                        }

                        @Override
                        public void onResult(StepResult result) {
                            // The token is stored before the pending run is cleared, so getToken
                            // returns the view that was current when the result arrived.
                            sessionToken = AnalyticsManager.getInstance().getCurrentView();
                            // Clearing here makes a later onFinished for this run take the give-up
                            // branch and call onTimeout instead of retrying.
                            clearPending();
                            // Step type 6 and any type not listed here get no listener call.
                            switch (step.getStepType()) {
                                case 0:
                                case 1: {
                                    listener.onSuccess(result);
                                    break;
                                }
                                case 2: {
                                    listener.onScroll();
                                    break;
                                }
                                case 3:
                                case 4:
                                case 8: {
                                    listener.onWait();
                                    break;
                                }
                                case 5: {
                                    listener.onInput(result);
                                    break;
                                }
                                case 7: {
                                    listener.onNavigate();
                                    break;
                                }
                            }
                        }

                        @Override
                        public String getToken() {
                            return sessionToken;
                        }

                        @Override
                        public void onFinished(boolean success) {
                            retryCount--;
                            // Success forces the count to zero, so the check below ends the loop
                            // through the same onTimeout branch as running out of retries.
                            if (success) retryCount = 0;

                            if (!(retryCount > 0) || pendingRunnable == null) {
                                clearPending();
                                if (step.getStepType() == 8) {
                                    WalkMeLog.debug(WalkMeLog.LogCategory.SWT, "SwtActionStep - time out"
                                                    + " - stop WT");
                                }
                                listener.onTimeout();
                                return;
                            }
                            // Each retry waits the same delayMs as the first attempt; there is no
                            // backoff.
                            BackgroundExecutor.executeParallelDelay(pendingRunnable, delayMs);
                        }
                    });
                } catch (Exception e) {
                    WalkMeLog.error(e.toString());
                    // Only a run that no callback has ended yet is timed out here.
                    if (pendingRunnable == this) {
                        clearPending();
                        listener.onTimeout();
                    }
                }
            }
        };

        // The first attempt is also delayed by delayMs.
        BackgroundExecutor.executeParallelDelay(pendingRunnable, delayMs);
    }

    public interface StepListener {
        void onSuccess(StepResult stepResult);

        void onTimeout();

        void onInput(StepResult stepResult);

        void onNavigate();

        void onWait();

        void onScroll();

        PromotionStep getStep();
    }

    public interface StepCallback {
        void onResult(StepResult result);

        PromotionStep getStep();

        String getToken();

        void onFinished(boolean success);
    }
}
