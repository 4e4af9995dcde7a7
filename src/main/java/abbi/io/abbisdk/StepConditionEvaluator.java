/*
 * Turns a condition template into a string whose element markers become true or false. evaluate
 * collects each step id written as STEP_ELEMENT_VISIBLE(id) or STEP_ELEMENT_EXISTS(id), finds that
 * step's element in the promotion named by the condition, and checks it synchronously or, for web
 * elements, through an asynchronous finder. storeResult records each answer and, once every
 * collected id has one, substitutes the markers and calls back. A template without markers is
 * returned as it is, and an empty one or a failure reports "false". The callback is held weakly,
 * so nothing is reported once it is gone.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepConditionEvaluator {

    /**
     * Both markers take a parenthesised numeric step id; the visible one also requires the found
     * view to be attached.
     */
    private static String visibleMarker = "STEP_ELEMENT_VISIBLE";
    private static String existsMarker = "STEP_ELEMENT_EXISTS";

    //what are we expecting we should have in results for final eval
    private HashMap<Integer,Boolean> expectedStates = new HashMap<>();
    // the map we handle states for each step
    private HashMap<Integer,Boolean> resolvedStates = new HashMap<>();
    /**
     * Weak, so an evaluator does not keep its receiver alive; evaluate does nothing once it is
     * cleared.
     */
    private WeakReference<Callback2> callback;
    private String callbackId;
    private String template;


    public StepConditionEvaluator(String template,  String callbackId, Callback2 callback){
        this.callback = new WeakReference<>(callback);
        this.callbackId = callbackId;
        // Tokens are expanded once here; a null or empty template stays empty and evaluate then
        // reports false.
        this.template = TextUtils.isEmpty(template) ? "" : ExpressionEvaluator.expandTokens(template);
    }

    /**
     * A step with no stored result counts as false.
     */
    private Boolean getResolved(Integer id){
        if (!this.resolvedStates.containsKey(id))
            return false;
        return this.resolvedStates.get(id);
    }

    /**
     * calledFromVisible carries the expected state: true also demands that the found element is
     * attached, and a null result from the finder stores false.
     */
    private void checkElementAsync(final PromotionStep step, final boolean calledFromVisible) {
        try {
            StepElement element = step.getElement();
            if (element != null) {
                ViewFinder.findElementAsync(element, true,  new ViewFinder.FindCallback() {
                    @Override
                    public void onFound(@Nullable WeakViewWrapper result) {
                        boolean stepResult = result != null;
                        if (calledFromVisible) {
                            stepResult = stepResult && result.isAttached();
                        }
                        storeResult(step.getStepUuid(), stepResult);
                    }
                });

            }
        } catch(Exception e) {
            // A failure while starting the search stores false, so the step still counts as
            // answered.
            storeResult(step.getStepUuid(), false);
            WalkMeLog.printException(e);
        }

    }

    /**
     * Stores the result for a step by its uuid and, once every expected step
     * has a result, reports the substituted template to the callback.
     */
    private void storeResult(Integer id, Boolean value){
        try {
            this.resolvedStates.put(id, value);
            // Example: with expected ids 3 and 5, storing 3 returns early here; storing 5 then
            // finds both answered and reports.
            Iterator<Integer> it = this.expectedStates.keySet().iterator();
            while (it.hasNext()) {
                if (!this.resolvedStates.containsKey(it.next())) {
                    return;
                }
            }
            if ((this.callback.get() != null)) {
                this.callback.get().onResult(substituteMarkers(this.template), this.callbackId);
            }
        }catch(Exception e){
            // Any failure while reporting, such as a non-numeric marker id, reports "false"
            // instead.
            if ((this.callback.get() != null)) {
                this.callback.get().onResult(String.valueOf(false), this.callbackId);
            }
        }

    }


    /**
     * Collects the step ids referenced by the markers in our template
     * 1. eval if we have the marker
     * 2. get the stepid inside
     * 3. evaluate each collected step
     */
    private void evaluateMarkers(String condition){
        String markerKey;
        String stepUuid;
        Integer intUuid;
        if (this.template.contains(visibleMarker)){
            String visibleMarkerRegex = visibleMarker + "\\((.*?)\\)";
            Pattern p = Pattern.compile(visibleMarkerRegex);
            Matcher matcher = p.matcher(this.template);
            while (matcher.find()) {
                markerKey = matcher.group();
                stepUuid = markerKey.substring(visibleMarker.length()+1, markerKey.lastIndexOf(')'));
                // A non-numeric id throws here, and evaluate reports false.
                intUuid = Integer.valueOf(stepUuid);
                this.expectedStates.put(intUuid, true);
            }
        }
        if (this.template.contains(existsMarker)) {
            String existsMarkerRegex = existsMarker + "\\((.*?)\\)";
            Pattern p = Pattern.compile(existsMarkerRegex);
            Matcher matcher = p.matcher(this.template);
            while (matcher.find()) {
                markerKey = matcher.group();
                stepUuid = markerKey.substring(existsMarker.length()+1, markerKey.lastIndexOf(')'));
                intUuid = Integer.valueOf(stepUuid);
                // An id used by both markers ends up as an exists check, since this later put
                // overwrites true with false.
                this.expectedStates.put(intUuid, false);
            }
        }
        // Every id is checked against the same promotion, the one named by condition.
        Iterator<Integer> it = this.expectedStates.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            if(key != null){
                this.evaluateStep(condition, key, expectedStates.get(key));
            }
        }

    }

    private void evaluateStep(String condition, final Integer stepId, final boolean expectedState){
        // The promotion comes from PromotionStore in web state and from PromotionManager2
        // otherwise, and is cast to WalkthroughPromotion.
        final WMPromotionObject promotion = (SdkStateManager.getInstance().isWebState() ? PromotionStore.getInstance().findPromotion(condition) : PromotionManager2.getInstance().getPromotion(condition));
        PromotionStep step = promotion != null ? ((WalkthroughPromotion)promotion).getStepById(stepId) : null;
        // If the promotion, the step or its element is missing, nothing is stored for this id, so
        // storeResult never reaches the callback.
        if ((step != null ) && (step.getElement() != null) ){
            if (step.getElement().getData() != null && step.getElement().getData().isWebElement()) {
                checkElementAsync(step, expectedState);
            } else {
                evaluateSync(step, expectedState);
            }
        }

    }

    private void evaluateSync(PromotionStep step, boolean expectedState){
        if (step.getElement() != null) {
            boolean isVisible = true;
            try {

                // The search runs in the current activity; a missing view, or an unattached one
                // when visibility is expected, stores false.
                WeakReference<Activity> activity = new WeakReference<>(SdkController.getInstance().getCurrentActivity());
                WeakViewWrapper view = ViewFinder.findElement(activity, step.getElement(), true, expectedState);
                if (view == null || view.getView() == null ||  (expectedState && !view.isAttached())) {
                    isVisible = false;
                }

            } catch (Exception ex) {
                WalkMeLog.error(ex.toString());
                isVisible = false;
            }
            storeResult(step.getStepUuid(), isVisible);
        }
    }

    /**
     * Evaluates the template and reports the result to the callback
     */
    public void evaluate(String condition) {
        // no callback to notify
        if (this.callback.get() == null)
            return;
        try {
            if (!TextUtils.isEmpty(this.template)) {

                // Example: "STEP_ELEMENT_VISIBLE(3) && STEP_ELEMENT_EXISTS(5)" becomes "true &&
                // false" when step 3 is visible and step 5 is missing.
                if (this.template.contains(visibleMarker) || this.template.contains(existsMarker)) {
                    this.evaluateMarkers(condition);
                } else {
                    this.callback.get().onResult(this.template, this.callbackId);
                }
            } else {
                this.callback.get().onResult(String.valueOf(false), this.callbackId);
            }
        }
        catch(Exception e){
            this.callback.get().onResult(String.valueOf(false), this.callbackId);
        }
    }

    /**
     * Once we done analysing the template we need to turn it to results
     * this will substitute markers within the template with actual
     * boolean values (stored in resolvedstates per step uuid)
     */
    private String substituteMarkers(String condition){
        String markerKey;
        String stepUuid;
        Integer intUuid;
        String value = condition;
        String regex;
        if (value.contains(visibleMarker)){
            regex = visibleMarker + "\\((.*?)\\)";
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(condition);
            while (matcher.find()) {
                markerKey = matcher.group();
                stepUuid = markerKey.substring(visibleMarker.length()+1, markerKey.lastIndexOf(')'));
                intUuid = Integer.valueOf(stepUuid);
                // replaceFirst swaps the leftmost marker still left, which is the one the matcher
                // just found, since the matcher scans the unchanged condition from left to right.
                value = value.replaceFirst(regex,String.valueOf(this.getResolved(intUuid)));
            }
        }
        if (value.contains(existsMarker)){
            regex = existsMarker + "\\((.*?)\\)";
            Pattern p = Pattern.compile(regex);
            // This matcher scans value, which already has its visible markers replaced.
            Matcher matcher = p.matcher(value);
            while (matcher.find()) {
                markerKey = matcher.group();
                stepUuid = markerKey.substring(existsMarker.length()+1, markerKey.lastIndexOf(')'));
                intUuid = Integer.valueOf(stepUuid);
                value = value.replaceFirst(regex,String.valueOf(this.getResolved(intUuid)));
            }
        }

        return value;
    }


    public interface Callback2 {
        public void onResult(String value,  String callbackid);
    }
}
