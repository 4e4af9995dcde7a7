/*
 * Decides which branch a split step takes and reports the outcome to the step callback as a
 * ChoiceMatcher. The promotion comes from PromotionStore in web state and from PromotionManager2
 * otherwise. The step's filter string is then read from that walkthrough's steps filter under the
 * step's filter id. StepConditionEvaluator turns the filter string into an expression through a
 * callback, and ExpressionEvaluator2's truth value of that expression becomes the result. A
 * missing promotion, a missing filter, an empty expression or any exception yields false, and
 * there are no retries, since both the count and the delay are 0.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class SplitStepHandler implements ItemBinder {

    /**
     * Replaced on every bindItem call and kept in this field while the evaluation runs.
     */
    public StepConditionEvaluator evaluator;

    @Override
    public int getRetryDelayMs() {
        return 0;
    }


    @Override
    public int getRetryCount() {
        return 0;
    }


    @Override
    public void bindItem(final PromotionStep step, final ActionStepRunner.StepCallback callback) {
        try {
            WMPromotionObject wmobj = null;
            if (SdkStateManager.getInstance().isWebState())
                wmobj = PromotionStore.getInstance().findPromotion(step.getPromotionId());
            else
                wmobj = PromotionManager2.getInstance().getPromotion(step.getPromotionId());
            // instanceof is also false for a null promotion, so an unknown id yields a false
            // result here.
            if(!(wmobj instanceof WalkthroughPromotion)) {
                ChoiceMatcher executionRes = new ChoiceMatcher(step, false);
                callback.onResult(executionRes);
                return;
            }
            WalkthroughPromotion wtPromotionObject = (WalkthroughPromotion)wmobj;
            // optString with a null fallback returns null when the filter id has no entry, and the
            // empty check below then reports false.
            String uriObj = wtPromotionObject.getStepsFilter().optString(step.getFilterId(), null);
            if(TextUtils.isEmpty(uriObj)) {
                ChoiceMatcher executionRes = new ChoiceMatcher(step, false);
                callback.onResult(executionRes);
                return;
            }

            final String filterId = step.getFilterId();
                WalkMeLog.debug(WalkMeLog.LogCategory.SWT, "start to parse split step: " + uriObj);

            if(filterId != null) {
                evaluator = new StepConditionEvaluator(uriObj, filterId, new StepConditionEvaluator.Callback2(){
                    @Override
                    public void onResult(String expression, final String conditionId) {
                        if(expression != null && !TextUtils.isEmpty(expression)) {
                            WalkMeLog.debug(WalkMeLog.LogCategory.SWT, "start to eval split step: " + expression);
                            // The expression's boolean value decides whether the step matches.
                            ChoiceMatcher executionRes = new ChoiceMatcher(step, ExpressionEvaluator2.evaluate(expression).getValue());
                            callback.onResult(executionRes);

                        } else {
                            ChoiceMatcher executionRes = new ChoiceMatcher(step, false);
                            callback.onResult(executionRes);

                        }
                    }

                });

                evaluator.evaluate(step.getPromotionId());
            }



        } catch (Exception e) {
            // Any exception thrown while binding is reported as a non-match instead of being
            // passed to the caller.
            ChoiceMatcher executionRes = new ChoiceMatcher(step, false);
            callback.onResult(executionRes);

        }

    }
}
