package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Fallback binder with no retries: it ends every step at once as unfinished.
 */
public class DefaultRequestPolicy implements ItemBinder {

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getRetryDelayMs() {
        return 500;
    }

    @Override
    public void bindItem(PromotionStep promotionStep, final ActionStepRunner.StepCallback callback) {
        if (callback != null)
            callback.onFinished(false);
    }
}
