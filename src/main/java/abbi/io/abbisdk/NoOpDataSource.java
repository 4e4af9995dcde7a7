/*
 * Implements ItemBinder with zero retries and zero delay, answering every bind request at once
 * with a null result.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class NoOpDataSource implements ItemBinder {

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getRetryDelayMs() {
        return 0;
    }

    @Override
    public void bindItem(PromotionStep step, ActionStepRunner.StepCallback callback) {
        callback.onResult(null);
    }
}
