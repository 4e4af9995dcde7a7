package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Runs one kind of promotion step and gives ActionStepRunner its retry count and delay.
 */
public interface ItemBinder {
    int getRetryCount();

    int getRetryDelayMs();

    public void bindItem(PromotionStep item, ActionStepRunner.StepCallback listener);
}
