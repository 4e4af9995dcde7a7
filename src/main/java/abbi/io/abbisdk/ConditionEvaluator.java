/*
 * Turns a step's wait condition into a true/false result. Each built-in function token in the
 * expression (SLEEP, NEXT_STEP_VISIBLE, STEP_ELEMENT_VISIBLE, STEP_ELEMENT_EXISTS,
 * SCREEN_WAS_CHANGED, SCREEN_WAS_INTERACTED) is replaced with a literal, and the rewritten
 * expression is then evaluated. bindItem is the entry point: it finds the promotion, reads the
 * step's filter expression, rewrites it through evaluateConditions and reports the outcome through
 * the callback. Results persist in evaluatedConditions between calls. Because of that, repeated
 * calls advance the SLEEP countdown, keep an earlier answer while a web-element lookup is still
 * running, and keep the screen-change and interaction flags true once they are set. The touch and
 * keyboard listeners feed the interaction flag.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConditionEvaluator implements ItemBinder, KeyboardVisibilityListener.KeyboardToggleListener, TouchEventDispatcher.EventListener {

    /**
     * Baseline screen for SCREEN_WAS_CHANGED. It is null until the first check records it, and
     * later checks compare the current view against it.
     */
    public String lastScreenId = null;
    /**
     * Milliseconds left on the SLEEP countdown. It is set from the SLEEP argument the first time
     * and lowered by 500 on every evaluation.
     */
    public double waitRemaining = 0;
    /**
     * Held weakly so this evaluator does not keep the step callback reachable. get() may return
     * null, and each use checks for that.
     */
    public WeakReference<ActionStepRunner.StepCallback> stepRef = new WeakReference<>(null);
    public String promotionId = "";
    /**
     * Results that survive between evaluations. Keys are the bare token name for SLEEP,
     * NEXT_STEP_VISIBLE and the two screen checks, and the full matched text, such as
     * STEP_ELEMENT_VISIBLE(12), for per-step checks. Asynchronous web-element lookups also write
     * into it.
     */
    public final HashMap<String, Boolean> evaluatedConditions = new HashMap<>();

    /**
     * Handles one token kind after another and replaces every match with String.valueOf of its
     * result. The matcher scans the original string while replaceFirst rewrites the current one,
     * so n matches give n replacements, left to right.
     */
    public final String evaluateConditions(String condition) {

        if (condition.contains("SLEEP")) {

            Pattern p = Pattern.compile("SLEEP\\((.*?)\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {
                // Only the first evaluation seeds the countdown, so SLEEP(2) gives 2000 ms. Every
                // evaluation, the first included, then subtracts 500: the results are 1500, 1000
                // and 500 (false), then 0 (true) on the fourth call. Every SLEEP token in the
                // expression shares this one key and counter.
                if (getCondition("SLEEP") == null) {
                    waitRemaining = Double.parseDouble(extractArgument("SLEEP", m.group())) * 1000;
                    evaluatedConditions.put("SLEEP", false);
                }
                waitRemaining -= 500;
                if (waitRemaining  <= 0) {
                    evaluatedConditions.put("SLEEP", true);
                }
                condition = condition.replaceFirst("SLEEP\\((.*?)\\)", String.valueOf(getCondition("SLEEP")));

            }
        }

        if (condition.contains("NEXT_STEP_VISIBLE")) {

            Boolean visible = false;
            PromotionStep nextStep;
            // The next step comes from the bound callback. With no callback, or no step, the
            // result stays false.
            if (stepRef.get() != null && (nextStep = stepRef.get().getStep()) != null) {
                visible = evaluateStepVisibility(nextStep, true, "NEXT_STEP_VISIBLE");
            }
            // A null result means a web lookup was started. The previous cached answer is kept, or
            // false when there is none, and the lookup's callback updates the cache later.
            if (visible != null)
                evaluatedConditions.put("NEXT_STEP_VISIBLE", visible);
            else
            if (evaluatedConditions.get("NEXT_STEP_VISIBLE") == null) {
                evaluatedConditions.put("NEXT_STEP_VISIBLE", false);
            }

            Pattern p = Pattern.compile("NEXT_STEP_VISIBLE\\(\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {
                condition = condition.replaceFirst("NEXT_STEP_VISIBLE\\(\\)", String.valueOf(getCondition("NEXT_STEP_VISIBLE")));

            }
        }




        if (condition.contains("STEP_ELEMENT_VISIBLE")) {
            Pattern p = Pattern.compile("STEP_ELEMENT_VISIBLE\\((.*?)\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {

                String conditionString = m.group();
                // 21 is the length of "STEP_ELEMENT_VISIBLE(", so STEP_ELEMENT_VISIBLE(12) yields
                // id 12. A non-numeric id throws NumberFormatException, which the catch in
                // bindItem logs.
                int stepId = Integer.valueOf(conditionString.substring(21, conditionString.lastIndexOf(')')));
                Boolean visible = evaluateStep(stepId, true, conditionString);
                if (visible != null)
                    evaluatedConditions.put(conditionString, visible);
                else {
                    if (evaluatedConditions.get(conditionString) == null) {
                        evaluatedConditions.put(conditionString, false);
                    }
                }
                condition = condition.replaceFirst("STEP_ELEMENT_VISIBLE\\((.*?)\\)", String.valueOf(getCondition(conditionString)));

            }
        }

        if (condition.contains("STEP_ELEMENT_EXISTS")) {
            Pattern p = Pattern.compile("STEP_ELEMENT_EXISTS\\((.*?)\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {

                String conditionString = m.group();
                // 20 is the length of "STEP_ELEMENT_EXISTS(". Passing false means a found element
                // counts whether or not it is attached.
                int stepId = Integer.valueOf(conditionString.substring(20, conditionString.lastIndexOf(')')));
                Boolean visible = evaluateStep(stepId, false, conditionString);
                if (visible != null)
                    evaluatedConditions.put(conditionString, visible);
                else
                if (evaluatedConditions.get(conditionString) == null) {
                    evaluatedConditions.put(conditionString, false);
                }
                condition = condition.replaceFirst("STEP_ELEMENT_EXISTS\\((.*?)\\)", String.valueOf(getCondition(conditionString)));

            }
        }

        if (condition.contains("SCREEN_WAS_CHANGED")) {

            Pattern p = Pattern.compile("SCREEN_WAS_CHANGED\\(\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {

                // Called again for each match. Once it has returned true, the cached flag answers
                // at once.
                boolean viewChanged = screenWasChanged();
                condition = condition.replaceFirst("SCREEN_WAS_CHANGED\\(\\)", String.valueOf(viewChanged));

            }
        }

        if (condition.contains("SCREEN_WAS_INTERACTED")) {

            Pattern p = Pattern.compile("SCREEN_WAS_INTERACTED\\(\\)"); // the pattern to search for
            Matcher m = p.matcher(condition);
            while (m.find()) {

                // The first call only registers listeners and yields false. Later passes yield
                // true once a touch or a keyboard hide has happened.
                boolean wasInteracted = screenWasInteracted();
                condition = condition.replaceFirst("SCREEN_WAS_INTERACTED\\(\\)", String.valueOf(wasInteracted));

            }
        }


        return condition;
    }

    /**
     * Returns the text after the name's opening parenthesis, up to the last closing one: ("SLEEP",
     * "SLEEP(2.5)") gives "2.5".
     */
    public final String extractArgument(String action,
                                   String conditionString) {
        return conditionString.substring(action.length() + 1, conditionString.lastIndexOf(')'));
    }


    /**
     * Looks the promotion up in the web store or in the native manager, depending on SDK state. A
     * missing promotion or step gives false, not null, so null only comes back from the
     * asynchronous path of evaluateStepVisibility. A promotion that is not a WalkthroughPromotion
     * makes the cast throw.
     */
    public final Boolean evaluateStep(Integer stepId, boolean shouldBeVisible, final String key) {
        Boolean isVisible = false;

        WalkthroughPromotion promo = null;
        if (SdkStateManager.getInstance().isWebState()) {
            promo = (WalkthroughPromotion) PromotionStore.getInstance().findPromotion(promotionId);
        } else {

            promo = (WalkthroughPromotion) PromotionManager2.getInstance().getPromotion(promotionId);
        }

        if (promo != null && promo.getStepById(stepId) != null) {
            PromotionStep step = promo.getStepById(stepId);
            if (step != null) {
                isVisible = evaluateStepVisibility(step, shouldBeVisible, key);
            }


        }
        return isVisible;
    }

    /**
     * Web elements are searched asynchronously: the callback later stores under key whether the
     * element was found, and attached if that was required, and null is returned at once. Native
     * elements are looked up synchronously in the current activity; when shouldBeVisible is false,
     * finding the view is enough. Any exception is logged and gives false.
     */
    public final Boolean evaluateStepVisibility(PromotionStep promoStep, final boolean shouldBeVisible, final String key) {

        Boolean isVisible = false;
        try {
            if (promoStep.getElement() != null) {
                ElementInfo info = promoStep.getElement().getData();
                if (info != null && info.isWebElement()) {
                    ViewFinder.findElementAsync(promoStep.getElement(), false, new ViewFinder.FindCallback() {
                        @Override
                        public void onFound(WeakViewWrapper result) {
                          evaluatedConditions.put(key, result != null && (!shouldBeVisible || result.isAttached()));
                        }
                    });
                    return null;
                }
                WeakViewWrapper view = ViewFinder.findElement(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()), promoStep.getElement(), false, shouldBeVisible);
                if (view != null && view.getView() != null) {
                    isVisible = shouldBeVisible ? view.isAttached() : true;
                }
            }

        } catch (Exception e) {
           WalkMeLog.error(e.toString());
        }
        return isVisible;
    }

    /**
     * When the promotion is found and nothing throws, this ends in one callback: onResult(null) if
     * the expression evaluates true, otherwise onFinished(false). An exception is only logged, so
     * if it occurs before a callback call, the caller gets no answer.
     */
    @Override
    public void bindItem(final PromotionStep step, ActionStepRunner.StepCallback callback) {

        try {
            // Stored before any early return, so that NEXT_STEP_VISIBLE and SCREEN_WAS_CHANGED can
            // reach this callback during evaluation.
            this.stepRef = new WeakReference<>(callback);
            promotionId = step.getPromotionId();
            WMPromotionObject promo = null;
            if (SdkStateManager.getInstance().isWebState()) {
                promo = PromotionStore.getInstance().findPromotion(promotionId);
            } else {
                promo = PromotionManager2.getInstance().getPromotion(promotionId);
            }

            if (promo == null) {
                WalkMeLog.error(WalkMeLog.LogCategory.SWT,"failed to eval promotion: promoId is empty");
                callback.onFinished(false);
                return;
            }

            JSONObject promotionConditions = ((WalkthroughPromotion) promo).getStepsFilter();
            boolean hasResult = false;
            if (promotionConditions != null) {

                // The step's filter id selects its expression from the promotion's steps filter. A
                // missing id gives the empty default and finishes with false.
                String condition = promotionConditions.optString(step.getFilterId(), "");
                if (TextUtils.isEmpty(condition)) {
                    callback.onFinished(false);
                    return;
                }

                // Tokens must be replaced with literals before ExpressionEvaluator2 sees the
                // expression, because it evaluates the rewritten text.
                String expCondition = evaluateConditions(PromotionEvaluator.getInstance().parsedStepExpression(condition));
                WalkMeLog.debug(WalkMeLog.LogCategory.SWT,"start to eval wait for step: " + expCondition);

                boolean isTrue = ExpressionEvaluator2.evaluate(expCondition).getValue();

                if (isTrue) {
                    hasResult = true;
                    callback.onResult(null);

                }


            }
            if (!hasResult) {
                callback.onFinished(false);
            }

        } catch (Exception e) {
            WalkMeLog.error("failed to handle with wait for step " + e.getMessage());
        }
    }


    /**
     * Together with getRetryDelayMs, 600 × 500 ms comes to 300,000 ms, or five minutes. The 500 ms
     * step equals what each SLEEP evaluation subtracts.
     */
    @Override
    public int getRetryCount() {
        return 600;
    }

    @Override
    public int getRetryDelayMs() {
        return 500;
    }

    @Override
    public void onVisibilityChanged2(boolean visible) {

    }

    /**
     * A cached true is sticky. On the first call the baseline becomes the callback's token, or the
     * current view when there is none, and false is returned. Later calls report whether the
     * current view differs from that baseline and cache the answer.
     */
    public final boolean screenWasChanged() {

        Boolean wasChanged = getCondition("SCREEN_WAS_CHANGED");
        if (wasChanged == Boolean.TRUE) {
            return true;
        }
        String currentCtx = AnalyticsManager.getInstance().getCurrentView();
        if (lastScreenId != null) {
            boolean isScreenChange = !AnalyticsManager.getInstance().isCurrentView(lastScreenId);
            evaluatedConditions.put("SCREEN_WAS_CHANGED", isScreenChange);
            return isScreenChange;
        } else {
            if (stepRef.get() != null) {
             lastScreenId = stepRef.get().getToken();
            }
            if (lastScreenId == null) {
                lastScreenId = currentCtx;
            }
        }
        // first time just set the initial screen and return false
        return false;
    }

    /**
     * Listeners are registered only once, because the false entry stored here makes later calls
     * skip the null branch. markInteracted later sets the entry to true and unregisters both
     * listeners.
     */
    public final boolean screenWasInteracted() {

        Boolean wasInteracted = getCondition("SCREEN_WAS_INTERACTED");
        if (wasInteracted == Boolean.TRUE) {
            return true;
        }
        if (getCondition("SCREEN_WAS_INTERACTED") == null) {
            evaluatedConditions.put("SCREEN_WAS_INTERACTED", false);
            TouchEventDispatcher.getInstance().addListener(this);
            KeyboardVisibilityListener.addListener(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()), this);

        }
        return false;

    }

    /**
     * Returns null for a key never stored, so callers can tell "not yet evaluated" apart from a
     * stored false.
     */
    public final Boolean getCondition(String key) {
        return !evaluatedConditions.containsKey(key) ? null : evaluatedConditions.get(key);
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent event) {
        // Only the initial finger-down counts, so one gesture marks the screen once rather than on
        // every move event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            markInteracted();

        }
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        // Hiding the soft keyboard counts as an interaction; showing it does not.
        if (!isVisible) {
            markInteracted();
        }
    }

    public final void markInteracted() {

        evaluatedConditions.put("SCREEN_WAS_INTERACTED", true);
        KeyboardVisibilityListener.removeListener(this);
        TouchEventDispatcher.getInstance().removeListener(this);
    }

}
