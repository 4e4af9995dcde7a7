package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Fixed step config: view type 500, 40 items, and binding that reports a null result at once.
 */
public class DefaultPagingConfig implements ItemBinder {
    @Override
    public int getItemViewType() {
        return 500;
    }

    @Override
    public int getItemCount() {
        return 40;
    }

    @Override
    public void bindItem(PromotionStep promotionStep, ActionStepRunner.StepCallback callback) {
        // Completes synchronously with null, so callers must accept a null result.
        callback.onResult(null);
    }
}
