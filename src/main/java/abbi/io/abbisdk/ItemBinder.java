package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Renders promotion steps as items.
 */
public interface ItemBinder {
    int getItemCount();

    int getItemViewType();

    public void bindItem(PromotionStep item, ActionStepRunner.StepCallback listener);
}
