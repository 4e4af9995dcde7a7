package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Fallback binder with no items: it ends every step at once as unfinished.
 */
public class DefaultRequestPolicy implements ItemBinder {

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public int getItemViewType() {
        return 500;
    }

    @Override
    public void bindItem(PromotionStep promotionStep, final ActionStepRunner.StepCallback callback) {
        if (callback != null)
            callback.onFinished(false);
    }
}
