/*
 * Models a multi-step promotion parsed from JSON. Steps are kept in order in a list and, when
 * isSWT() holds, also in a map keyed by step uuid. currentStepId is a uuid key in SWT mode and a
 * list index otherwise, and getCurrentStep picks the matching lookup. The constructor also pushes
 * element state for the interaction args of the steps filter and start point, and reads an
 * optional animation config and context. toJson emits steps as an index-keyed object, while
 * getContentJson and buildContentJson emit a steps array with version 1.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkthroughPromotion extends WMPromotionObject {
    /**
     * Holds steps in JSON order; a step that fails to parse is logged and skipped.
     */
    public List<PromotionStep> steps;
    /**
     * Filled only in SWT mode, and only for steps that have a uuid. If two steps share a uuid, the
     * later one replaces the earlier one here, while both stay in the list.
     */
    public HashMap<Integer, PromotionStep> stepsById;
    /**
     * optInt yields 0 when the key is missing, so this is never null after construction.
     */
    public Integer initialStepId;
    public int currentStepId;
    public JSONObject stepsFilter;
    public JSONObject startPoint;
    public AnimationConfig animation;
    public JSONObject context;
    public SpotlightTarget host;
    public boolean isNavigationHost;

    public WalkthroughPromotion(JSONObject json, int promotionVersion) {
        super(json);

        steps = new ArrayList<>();

        stepsById = new HashMap<>();
        JSONArray jsonSteps = json.optJSONArray("steps");
        if (jsonSteps != null && jsonSteps.length() != 0) {
            for (int i = 0; i < jsonSteps.length(); i++) {
                try {
                    PromotionStep promotionStep =
                            new PromotionStep(jsonSteps.getJSONObject(i), promotionVersion, getPromotionId());
                    this.steps.add(promotionStep);
                    if (promotionStep.getStepUuid() != null && this.isSWT()) {
                        stepsById.put(promotionStep.getStepUuid(), promotionStep);
                    }
                } catch (Exception e) {
                    WalkMeLog.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }
        this.initialStepId = json.optInt("initial_step_id");
        if (this.isSWT()) {
            // In non-SWT mode currentStepId keeps its default of 0, the first list index.
            this.currentStepId = this.initialStepId;
        }
        this.stepsFilter = json.optJSONObject("steps_filter");
        // The filter and the start point are applied against the same "elements" object. Each call
        // does nothing when either argument is missing.
        applyElements(json.optJSONObject("elements"), this.stepsFilter);
        this.startPoint = json.optJSONObject("start_point");
        applyElements(json.optJSONObject("elements"), this.startPoint);
        try {
            JSONObject animationJson = json.optJSONObject("animation");
            // If AnimationConfig throws, the error is logged and animation stays null.
            this.animation = animationJson != null ? new AnimationConfig(animationJson) : null;
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
        this.context = json.optJSONObject("context");
    }

    @Override
    public JSONObject toJson() {
        HashMap<Integer, PromotionStep> hashMap;
        JSONObject retJson = super.toJson();
        try {
            // In SWT mode steps are numbered by HashMap iteration order, not by uuid. Each step is
            // wrapped twice under its index, giving "steps": {"0": {"0": step}}.
            if (this.isSWT() && (hashMap = stepsById) != null) {
                JSONObject stepsJson = new JSONObject();
                int index = 0;
                for (HashMap.Entry<Integer, PromotionStep> entry : hashMap.entrySet()) {
                    JSONObject stepJson = new JSONObject();
                    stepJson.put(String.valueOf(index), entry.getValue().toJson());
                    stepsJson.put(String.valueOf(index), stepJson);
                    index++;
                }
                retJson.put("steps", stepsJson);
            } else if (this.steps != null) {
                JSONObject stepsJson = new JSONObject();
                for (int i = 0; i < this.steps.size(); i++) {
                    JSONObject stepJson = new JSONObject();
                    stepJson.put(String.valueOf(i), this.steps.get(i).toJson());
                    stepsJson.put(String.valueOf(i), stepJson);
                }
                retJson.put("steps", stepsJson);
            }
            // Always written, as 0 when the source had no initial step id.
            retJson.put("initial_step_id", this.initialStepId);
        } catch (Exception exception) {
            WalkMeLog.error("" + exception.getMessage());
        }
        return retJson;
    }

    public PromotionStep getStep(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return this.steps.get(index);
    }

    public PromotionStep getStepById(Integer stepId) {
        return this.stepsById.get(stepId);
    }

    public void clearTranslatableFields() {
        // Walks the list, so steps without a uuid are reset in SWT mode too. Only steps for which
        // hasMode() is true are reset.
        List<PromotionStep> list = this.steps;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (this.steps.get(i).hasMode()) {
                    this.steps.get(i).reset();
                    WalkMeLog.debug("step " + i + " clear edit");
                }
            }
        }
    }

    public void applyStepState(ElementInfo elementInfo) {
        // Does nothing when there is no current step or it has no element. Otherwise the element's
        // data is overwritten.
        if (getCurrentStep() == null || getCurrentStep().getElement() == null) return;
        getCurrentStep().getElement().setData(elementInfo);
    }

    public void setHost(SpotlightTarget spotlightTarget) {
        this.host = spotlightTarget;
        // The flag is recomputed only for a non-null target, so clearing the host keeps the
        // previous flag.
        if (spotlightTarget != null)
            this.isNavigationHost = this.checkNavigationHost();
    }

    /**
     * Collects interaction args from every value in the filter object, in key order. All of them
     * are then applied against the elements JSON in one call, and any exception is logged.
     */
    public final void applyElements(JSONObject jsonObject, JSONObject stepsFilter) {
        if (jsonObject == null || stepsFilter == null) return;
        List interactionArgList = new ArrayList<>();
        try {
            Iterator<String> iterator = stepsFilter.keys();
            while (iterator.hasNext()) {
                interactionArgList.addAll(ViewHelper.extractInteractionArgs(
                        stepsFilter.optString(iterator.next())));
            }
            ElementStateManager.getInstance().applyElementState(
                    interactionArgList, jsonObject, 0);
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
    }

    public AnimationConfig getAnimation() {
        return this.animation;
    }

    public void setCurrentStepId(int stepId) {
        this.currentStepId = stepId;
    }

    public JSONObject getContext() {
        return this.context;
    }

    public PromotionStep getCurrentStep() {
        // In SWT mode an unknown id returns null. In list mode an id outside the list throws from
        // List.get.
        return this.isSWT() ? this.stepsById.get(this.currentStepId) : this.steps.get(this.currentStepId);
    }

    public int getCurrentStepId() {
        return this.currentStepId;
    }

    public ElementInfo getCurrentStepData() {
        return getCurrentStep() == null || getCurrentStep().getElement() == null
                ? null : getCurrentStep().getElement().getData();
    }

    public Integer getInitialStepId() {
        return this.initialStepId;
    }

    public int countEditedSteps() {
        int i = 0;
        HashMap<Integer, PromotionStep> hashMap;
        // SWT mode counts over the map, so steps without a uuid are not counted. Otherwise every
        // list entry is checked.
        if (this.isSWT() && (hashMap = this.stepsById) != null) {
            for (HashMap.Entry<Integer, PromotionStep> entry : hashMap.entrySet()) {
                if (entry.getValue().hasMode()) {
                    WalkMeLog.debug("step " + entry.getKey() + " was edited");
                    i++;
                }
            }
            return i;
        }
        List<PromotionStep> list = this.steps;
        if (list != null) {
            for (int i2 = 0; i2 < list.size(); i2++) {
                if (this.steps.get(i2).hasMode()) {
                    WalkMeLog.debug("step " + i2 + " was edited");
                    i++;
                }
            }
        }
        return i;
    }

    public int getStepCount() {
        return this.steps.size();
    }

    public JSONObject getStartPoint() {
        return this.startPoint;
    }

    public JSONObject getStepsFilter() {
        return this.stepsFilter;
    }

    public List<PromotionStep> getSteps() {
        return this.steps;
    }

    public HashMap<Integer, PromotionStep> getStepsById() {
        return this.stepsById;
    }

    public JSONObject getContentJson() {
        JSONObject retJson = new JSONObject();
        try {
            retJson = super.toJson();
            // The fields set in the constructor are never null, so this always replaces the base
            // JSON with buildContentJson().
            if (this.steps != null || this.stepsById != null) {
                retJson = buildContentJson();
            }
        } catch (Exception exception) {
            WalkMeLog.error("Exception: " + exception.getMessage());
        }
        return retJson;
    }

    public final JSONObject buildContentJson() {
        // Each step's own JSON goes into a flat array, and "style" is replaced by an empty object.
        // With no steps the loop never runs, so the base "style" is kept. Version 1 is written in
        // both branches, but initial_step_id only in SWT mode.
        JSONObject retJson = super.toJson();
        try {
            if (this.isSWT() && this.stepsById != null) {
                JSONArray stepsArray = new JSONArray();
                for (HashMap.Entry<Integer, PromotionStep> entry : this.stepsById.entrySet()) {
                    retJson.put("style", new JSONObject());
                    stepsArray.put(entry.getValue().toJson());
                }

                retJson.put("steps", stepsArray);
                retJson.put("version", 1);
                if (this.initialStepId != null) {
                    retJson.put("initial_step_id", this.initialStepId);
                }
            } else if (this.steps != null) {
                JSONArray jSONArray = new JSONArray();
                for (int i = 0; i < this.steps.size(); i++) {
                    retJson.put("style", new JSONObject());
                    jSONArray.put(this.steps.get(i).toJson());
                }
                retJson.put("steps", jSONArray);
                retJson.put("version", 1);
            }
        } catch (Exception exception) {
            WalkMeLog.error("Exception: " + exception.getMessage());
        }
        return retJson;
    }

    public SpotlightTarget getHost() {
        return host;
    }

    public boolean isNavigationHost() {
        return isNavigationHost;
    }

    public boolean isCurrentStepValid() {
        // Valid means the current step's element is hybrid. Any exception, such as an out-of-range
        // list index, yields false.
        boolean valid = false;
        try {
            valid = getCurrentStep() != null && getCurrentStep().getElement() != null
                    && getCurrentStep().getElement().isHybrid();
        } catch (Exception ignored) { }
        return valid;
    }

    public final boolean checkNavigationHost() {
        // True when the host view has an ancestor of type NavigationMenuView or NavigationView. A
        // missing host or view, or any exception, yields false.
        boolean isNavHost = false;
        try {
            if (host != null && host.getView() != null &&
                    ViewUtils2.findAncestorOfType(host.getView(),
                            new Class[]{NavigationMenuView.class, NavigationView.class}) != null) {
                isNavHost = true;
            }
        } catch (Exception ignored) {
        }
        return isNavHost;
    }
}
