package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Fixed step config: retry delay 500 ms, 40 retries, and binding that reports a null result at once.
 */
public class DefaultPagingConfig implements ItemBinder {
    @Override
    public int getRetryDelayMs() {
        return 500;
    }

    @Override
    public int getRetryCount() {
        return 40;
    }

    @Override
    public void bindItem(PromotionStep promotionStep, ActionStepRunner.StepCallback callback) {
        // Completes synchronously with null, so callers must accept a null result.
        callback.onResult(null);
    }
}
