/*
 * Holds one step of a promotion or walkthrough. It is built either from server JSON or by copying
 * another step with new capture data, and `toJson` writes it back out. Steps from JSON version 1
 * or later read components and canvas directly; older JSON has its flat widget list converted into
 * the same model. Each component names a canvas id that keys into `canvas`, and `elementId` keys
 * into `elements`. The lookups that find the primary tooltip or promotion content all follow those
 * two links.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.AnalyticsManager;
import abbi.io.abbisdk.AnimationConfig;
import abbi.io.abbisdk.ViewUtils2;
import abbi.io.abbisdk.ElementData;
import abbi.io.abbisdk.ElementFactory;
import abbi.io.abbisdk.WalkMeLog;
import abbi.io.abbisdk.PromotionRouter;
import abbi.io.abbisdk.SdkListeners;
import abbi.io.abbisdk.StepElement;
import abbi.io.abbisdk.TapConfig;
import abbi.io.abbisdk.ViewStyleParser;
import abbi.io.abbisdk.WalkthroughElement;
import abbi.io.abbisdk.WidgetContainer;
import abbi.io.abbisdk.WidgetStyle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields `mCls`, `mTrigger`, `mCap` and `mPromotionId` used below come from
 * `WMPromotionObject`, which the JSON constructor fills first through `super(jsonObject)`.
 */
public class PromotionStep extends WMPromotionObject {

    public String backcoverCta;
    public String connectedCampaign, segmentDisplayName, connectedCls;
    /**
     * Keys are canvas ids. Components point at an entry through `getCanvasId`, so a component
     * whose id has no entry is skipped by every lookup in this class.
     */
    public HashMap<Integer, WidgetContainer> canvas = new HashMap<>();
    public List<Component> components = new ArrayList<>();
    public PromotionRouter.RouteTarget trigger;
    /**
     * Keyed by element id. `getElement` and `toJson` read only the entry under `elementId`. The
     * copy constructor stores its element under 0L, which matches the default `elementId` of 0
     * there.
     */
    public HashMap<Long, StepElement> elements;
    /**
     * A value of -1 means no start point; `hasStartPoint` and `toJson` both test for a value above
     * -1.
     */
    public Integer startPointSegmentId = -1;
    public String startPointRepresentativeString;


    public long elementId;
    public String groupId, validation;
    /**
     * A value of 0 means no mode. Values 2 and 3 are locked by `setMode` until `reset` sets the
     * mode back to 0.
     */
    public int mode;
    public boolean hasTooltip, highlight;
    public WalkthroughElement captureData;
    public AnimationConfig animation;
    public String filterView, filterId, viewId;

    /**
     * Stays -1 only when the JSON has no `stepType` and no elements; otherwise it is read from the
     * JSON or derived in the constructor.
     */
    public int stepType;
    public Integer stepUuid;
    public TapConfig automation;

    /**
     * Null when the step has no single next step: either the JSON gave -1 or nothing, or the step
     * is type 5.
     */
    public Integer nextStepId;

    /**
     * Filled only for type 5 steps; a key whose target is missing or not an int maps to null.
     */
    public HashMap<String, Integer> nextStepMap;
    public String stepDisplayText;
    public JSONArray stepActions;
    public JSONObject actionData;

    /**
     * Copies `original` for a new capture. Type 1 keeps the widget texts and start point. Any
     * other type clears translatable widget fields and writes `title` into the first non-empty
     * text widget. The components list is the original's own list object, so changes to it show in
     * both steps.
     */
    public PromotionStep(PromotionStep original, WalkthroughElement captureData, String title, int type) {
        this.mCls = original.getCls();
        this.mTrigger = original.getTrigger();
        // The filter view is the view current at copy time, not the original's value.
        this.filterView = AnalyticsManager.getInstance().getCurrentView();
        this.viewId = original.getViewId();
        // Each container is rebuilt through `WidgetContainer`'s copy constructor, so the map and
        // container objects here are not the original's.
        this.canvas = copyCanvas(original.getCanvas());

        // type 1 keeps the original widget texts and start point
        if (type != 1)
            resetWidgets(canvas);

        this.components = original.getComponents();
        this.groupId = original.getGroupId();
        this.validation = original.getValidation();
        this.mCap = original.getCap();
        this.hasTooltip = original.hasTooltipFlag();
        this.highlight = original.isHighlight();
        this.captureData = captureData;
        this.mode = original.getMode();

        // This constructor never sets `elementId`, so it stays 0 and `getElement` finds the
        // element stored under 0L.
        this.elements = new HashMap<>();
        if (original.getElement() != null) {
            StepElement newStepElement = new StepElement(original.getElement());
            newStepElement.setCapturePosition(captureData.getPosition());
            newStepElement.setAction(captureData.getAction());
            newStepElement.setData(new ElementInfo(captureData.getElementInfo()));
            this.elements.put(0L, newStepElement);
        }

        // Must run after `canvas` and `components` are set, because it walks components into
        // canvas entries.
        ElementData textWidget = findTextWidget();

        if (textWidget != null && type != 1)
            textWidget.setText(title);
        if (type == 1) {
            this.startPointSegmentId = original.startPointSegmentId;
            this.startPointRepresentativeString = original.startPointRepresentativeString;
        }
        this.stepType = original.getStepType();

        // `hasAutomation` also requires the global `SdkListeners` flag, so with automation off
        // globally the copy gets no automation config at all.
        if (original.hasAutomation()) {
            try {
                JSONObject automationJson = new JSONObject();
                automationJson.put("enabled", true);
                automationJson.put("delay", original.getAutomationDelay());
                automationJson.put("paused", original.isAutomationPaused());
                automationJson.put("tap_effect", original.isTapEffectEnabled());

                this.automation = new TapConfig(automationJson);

            } catch (Exception e) {
                // Appending "" turns a null exception message into the string "null" before it is
                // logged.
                WalkMeLog.error(e.getMessage() + "");
            }
        }
        this.stepUuid = original.getStepUuid();
        this.nextStepId = original.getNextStepId();
    }


    public boolean hasMode() {
        return mode != 0;
    }

    /**
     * Ignores the new value while the current mode is 2 or 3. For example, mode 2 followed by
     * `setMode(1)` stays 2 until `reset` runs.
     */
    public void setMode(int mode) {
        if (this.mode != 2 && this.mode != 3)
            this.mode = mode;
    }

    /**
     * The order of steps matters. `mPromotionId` must be set before canvas or legacy parsing,
     * because both call `getPromotionId`. `parseComponents` sets `hasTooltip` before `stepType` is
     * derived from it. `stepType` must be final before the choice between the next-step map and
     * the next-step id.
     */
    public PromotionStep(JSONObject jsonObject, int version, String promotionId) {
        super(jsonObject);

        this.elements = new HashMap<>();

        JSONObject elemList = jsonObject.optJSONObject("elements");
        if (null != elemList && elemList.length() != 0) {

            Iterator<String> iterator = elemList.keys();
            Long index;

            while (iterator.hasNext()) {

                String key = iterator.next();
                try {
                    // Non-numeric keys throw `NumberFormatException` here; that element is logged
                    // and skipped, and the loop goes on.
                    index = Long.valueOf(key);
                    elements.put(index, new StepElement(elemList.getJSONObject(key), key));
                } catch (Exception e) {
                    WalkMeLog.error("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }

        // `optLong` returns 0 when the key is missing, so `getElement` then looks up key 0.
        this.elementId = jsonObject.optLong("elementid");
        this.filterView = jsonObject.optString("filter_view");
        this.viewId = jsonObject.optString("view_id");
        this.groupId = jsonObject.optString("group_id");
        this.validation = jsonObject.optString("validation");
        this.highlight = jsonObject.optBoolean("is_highlight", false);
        this.filterId = jsonObject.optString("filter_id", null);
        this.stepType = jsonObject.optInt("stepType", -1);
        this.stepActions = jsonObject.optJSONArray("step_actions");
        this.actionData = jsonObject.optJSONObject("action_data");
        this.connectedCampaign = jsonObject.optString("connected_campaign", null);
        this.stepDisplayText = jsonObject.optString("stepDisplayText", null);
        this.connectedCls = jsonObject.optString("connectedCls", null);
        this.startPointSegmentId = jsonObject.optInt("startPointSegmentId", -1);
        this.startPointRepresentativeString = jsonObject.optString("startPointRepresentativeString", null);
        // Reads `text` when it is non-empty, else `segmentDisplayName`. Both calls use `optString`
        // without a default, so a missing key gives "". Example: `{"text":""}` makes this read
        // `segmentDisplayName`.
        this.segmentDisplayName = jsonObject.optString(TextUtils.isEmpty(jsonObject.optString("text")) ? "segmentDisplayName" : "text");

        JSONObject automationObj = jsonObject.optJSONObject("automation");
        this.automation = automationObj != null ? new TapConfig(automationObj) : null;

        // An empty or null argument keeps whatever promotion id the superclass read from the JSON.
        if (!TextUtils.isEmpty(promotionId)) {
            this.mPromotionId = promotionId;
        }

        // The int `version` is compared as a double, so any version of 1 or more takes the
        // component model and 0 or below takes the legacy path.
        if (version >= 1.0d) {
            parseComponents(jsonObject);
            parseCanvas(jsonObject);
        } else {
            parseLegacyWidgets(jsonObject);
        }

        // Derives a missing type. For example, elements present plus a tooltip component give 1,
        // and elements without a tooltip give 0. With no elements the type stays -1.
        if (stepType == -1 && elements.size() > 0) {
            stepType = hasTooltip ? 1 : 0;
        }

        // `optInt` gives 0 when the key is missing, so `stepUuid` is never null after this
        // constructor.
        this.stepUuid = jsonObject.optInt("step_uuid");

        if (stepType == 5) {
            this.nextStepMap = new HashMap<>();
            // `nextStepMap` already exists here, so `parseNextStepMap` fills this map instead of
            // creating one.
            parseNextStepMap(jsonObject);
        } else {
            this.nextStepId = jsonObject.optInt("next_step_id", -1);
            if (nextStepId == -1) {
                nextStepId = null;
            }
        }

        try {
            JSONObject animationObj = jsonObject.optJSONObject("animation");
            this.animation = animationObj != null ? new AnimationConfig(animationObj) : null;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage() + "");
        }
    }

    /**
     * Keeps every key and wraps each value in a new `WidgetContainer`; a null argument throws on
     * `entrySet`.
     */
    public final HashMap<Integer, WidgetContainer> copyCanvas(HashMap<Integer, WidgetContainer> original) {
        HashMap<Integer, WidgetContainer> canvasCopy = new HashMap<>();
        for (HashMap.Entry<Integer, WidgetContainer> entry : original.entrySet()) {
            canvasCopy.put(entry.getKey(), new WidgetContainer(entry.getValue()));
        }
        return canvasCopy;
    }

    /**
     * Calls `clearTranslatableFields` on every widget of every container; containers with a null
     * widget list are skipped.
     */
    public final void resetWidgets(HashMap<Integer, WidgetContainer> canvas) {
        for (HashMap.Entry<Integer, WidgetContainer> entry : canvas.entrySet()) {

            if (entry.getValue().getWidgets() != null)
                for (int i = 0; i < entry.getValue().getWidgets().size(); i++) {
                    entry.getValue().getWidgets().get(i).clearTranslatableFields();
                }
        }
    }

    /**
     * Setting mode to 0 also lifts the lock that `setMode` keeps on modes 2 and 3.
     */
    public void reset() {
        captureData = null;
        mode = 0;
    }

    /**
     * Replaces the list with components in the JSON object's key order, which is not sorted as
     * canvas keys are. A failing entry is logged and dropped. `hasTooltip` is only ever set to
     * true here, never cleared.
     */
    public final void parseComponents(JSONObject jsonObject) {
        components = new ArrayList<>();

        JSONObject componentsList = jsonObject.optJSONObject("components");
        if (null != componentsList && componentsList.length() != 0) {

            Iterator<String> iterator = componentsList.keys();

            while (iterator.hasNext()) {

                String key = iterator.next();

                try {
                    Component component = new Component(componentsList.getJSONObject(key));
                    if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                        this.hasTooltip = true;
                    }

                    components.add(component);
                } catch (Exception e) {
                    WalkMeLog.error("Can't add component object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds the map, leaving it empty when `canvas` is missing or empty. A key that is not an
     * int fails at `Integer.valueOf` after its container is built, so that entry is logged and
     * dropped.
     */
    public final void parseCanvas(JSONObject jsonObject) {
        canvas = new HashMap<>();

        JSONObject canvasList = jsonObject.optJSONObject("canvas");
        if (null == canvasList || canvasList.length() == 0) {
            return;
        }

        ArrayList<String> indexArray = new ArrayList<>();
        Iterator<String> iterator = canvasList.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key != null)
                indexArray.add(key);
        }

        // Keys are sorted with ViewUtils2.getNumericStringComparator before the containers are built, so they
        // are created in that order. The HashMap itself does not keep that order.
        Collections.sort(indexArray, ViewUtils2.getNumericStringComparator());

        for (String key : indexArray) {

            try {
                WidgetContainer container = new WidgetContainer(canvasList.getJSONObject(key), getPromotionId(), key);

                canvas.put(Integer.valueOf(key), container); // all id converted to int from String

            } catch (Exception e) {
                WalkMeLog.error("Can't add canvas object from JSON - " + e.getMessage());
            }
        }
    }

    /**
     * Converts the legacy `widgets` plus `style` format into components and canvas. When the style
     * is clickable, a backcover component takes canvas 0 and the promotion moves to canvas 1.
     * Example: clickable style with a first widget of type "mask" gives {0: mask-style container,
     * 1: all widgets}; a non-clickable style gives {0: all widgets}.
     */
    public final void parseLegacyWidgets(JSONObject promotionJsonObj) {

        try {
            this.components = new ArrayList<>();
            this.canvas = new HashMap<>();
            JSONObject styleObj = promotionJsonObj.optJSONObject("style");
            WidgetContainer backcover = null;
            List<ElementData> widgetArray = new ArrayList<>();
            JSONObject widgetsListObj = promotionJsonObj.optJSONObject("widgets");

            if (null != widgetsListObj && widgetsListObj.length() != 0) {

                ArrayList<String> indexArray = new ArrayList<>();
                Iterator<String> iterator = widgetsListObj.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key != null)
                        indexArray.add(key);
                }

                // Sorting with the numeric comparator decides which widget is first, and so which
                // one is checked as the mask below.
                Collections.sort(indexArray, ViewUtils2.getNumericStringComparator());

                for (String key : indexArray) {
                    try {

                        ElementData element = ElementFactory.createElement(widgetsListObj.getJSONObject(key), getPromotionId());
                        widgetArray.add(element);


                    } catch (Exception e) {
                        WalkMeLog.error("Can't add widget object from JSON - " + e.getMessage());
                    }
                }
            }

            // The mask widget is only inspected here; it stays in `widgetArray` and is also placed
            // in the promotion container.
            ElementData mask = widgetArray.isEmpty() ? null : widgetArray.get(0);
            WidgetStyle newStyle = ViewStyleParser.parseStyle(styleObj);
            if (newStyle.isClickable()) {
                int backcoverIndex = 0;
                long mask_id = 0;
                Component.ComponentType backcoverType = Component.ComponentType.COMPONENT_TYPE_BACKCOVER;
                JSONObject backcoverStyle = new JSONObject();
                if (mask != null && mask.getType().equals("mask")) {
                    // `elementId` was already read from the JSON before this method is called from
                    // the constructor.
                    mask_id = elementId;
                    backcoverType = Component.ComponentType.COMPONENT_TYPE_MASK;
                    backcoverStyle = mask.getStyle();
                }
                backcover = new WidgetContainer(backcoverStyle, null, 0);
                Component backcoverComponent = new Component(mask_id, backcoverType, backcoverIndex, false);
                components.add(backcoverComponent);
                canvas.put(backcoverIndex, backcover);
            }
            // With no backcover the promotion canvas is 0; with one it is 1, right after the
            // backcover at 0.
            int promotionCanvasId = backcover == null ? 0 : 1;
            Component promotionComponent = new Component(elementId, Component.ComponentType.COMPONENT_TYPE_PROMOTION, promotionCanvasId, false);

            WidgetContainer promotionWidgetContainer = new WidgetContainer(styleObj, widgetArray, 0);
            components.add(promotionComponent);
            canvas.put(promotionCanvasId, promotionWidgetContainer);
            // `backcoverCta` is set only on this legacy path; steps parsed from version 1 or later
            // leave it null.
            this.backcoverCta = promotionJsonObj.optString("backcover_cta");

        } catch (Exception e) {
            // An exception partway through leaves `components` and `canvas` holding whatever was
            // added before it.
            WalkMeLog.error("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    /**
     * Keeps every key even when its target is unusable. Example: `{"yes":4,"no":-1}` gives {yes=4,
     * no=null}; a non-int value also maps to null through `optInt`'s -1 default.
     */
    public final void parseNextStepMap(JSONObject jsonResponse) {
        try {
            JSONObject mapJson = jsonResponse.optJSONObject("next_step_map");
            if (mapJson != null) {
                if (nextStepMap == null) {
                    nextStepMap = new HashMap<>();
                }

                Iterator<String> keys = mapJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int value = mapJson.optInt(key, -1);

                    nextStepMap.put(key, value != -1 ? value : null);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    public HashMap<Integer, WidgetContainer> getCanvas() {
        return canvas;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * Resolves the connected campaign on first use and caches the result. A null result is not
     * cached, so the next call tries to resolve again.
     */
    public PromotionRouter.RouteTarget getTrigger2()
    {
        if (trigger == null && connectedCampaign != null) {
            this.trigger = PromotionRouter.resolve(connectedCampaign);
        }
        return trigger;
    }

    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    public String getSegmentDisplayName() {
        return segmentDisplayName;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Creates a config from empty JSON when none exists, so enabling automation always leaves
     * `automation` non-null unless `TapConfig` throws.
     */
    public void setAutomationEnabled(boolean enabled) {
        try {
            if (automation == null)
                this.automation = new TapConfig(new JSONObject());
            this.automation.setEnabled(enabled);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage() + "");
        }
    }

    /**
     * Does nothing when there is no config; unlike enabling, pausing never creates one.
     */
    public void setAutomationPaused(boolean paused) {
        try {
            if (this.automation != null)
                this.automation.setPending(paused);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage() + "");
        }
    }

    /**
     * Needs both the step's own enabled flag and the global `SdkListeners` switch.
     */
    public boolean hasAutomation() {
        return (this.automation != null && automation.isEnabled()) && SdkListeners.isAutomationEnabled();
    }

    /**
     * Returns false whenever `hasAutomation` is false, even if the config is marked pending.
     */
    public boolean isAutomationPaused() {
        if(!hasAutomation())
        {
            return false;
        }
        return (this.automation != null && automation.isPending());
    }

    public boolean isTapEffectEnabled() {
        if(!hasAutomation())
        {
            return false;
        }
        return (this.automation != null && automation.isTapEffect());
    }


    /**
     * Reports the stored delay even when automation is disabled; gives 0 only when there is no
     * config.
     */
    public int getAutomationDelay() {
        return this.automation != null ? automation.getDelay() : 0;
    }

    public AnimationConfig getAnimation() {
        return this.animation;
    }

    public String getFilterId() {
        return filterId;
    }

    /**
     * Prefers `segmentDisplayName`. Otherwise it returns the first non-empty text widget of a
     * tooltip or promotion canvas, searched in component order as `findTextWidget` does. Returns
     * "" when nothing matches or an exception is logged.
     */
    public String getDisplayText() {
        try {
            if (!TextUtils.isEmpty(getSegmentDisplayName()))
                return getSegmentDisplayName();

            for (Component component : getComponents()) {
                if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                    int canvasId = component.getCanvasId();
                    WidgetContainer widgetContainer = getCanvas().get(canvasId);
                    if (widgetContainer != null) {
                        List<ElementData> widgets = widgetContainer.getWidgets();
                        if (widgets != null) {
                            for (ElementData widget : widgets) {
                                if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                                    return widget.getText();
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage() + "");
        }
        return "";
    }

    /**
     * Takes the first promotion or tooltip component whose canvas exists, without checking
     * visibility. The result may still be null if that container has no widget list.
     */
    public List<ElementData> getPrimaryWidgets() {
        for (Component component : getComponents()) {
            WidgetContainer widgetContainer = canvas.get(component.getCanvasId());
            if (widgetContainer != null && (component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION || component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP)) {
                return widgetContainer.getWidgets();
            }
        }
        return null;
    }

    /**
     * Unlike `getPrimaryWidgets`, only visible promotion or tooltip components count. Returns null
     * when none qualifies or its canvas id has no entry.
     */
    public JSONObject getPrimaryCanvasJson() {
        int targetCanvasId = -1;
        for (Component component : components) {
            if (component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION || component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                if (component.isVisible()) {
                    targetCanvasId = component.getCanvasId();
                    break;
                }
            }
        }

        WidgetContainer topHatContainer = canvas.get(targetCanvasId);

        if (targetCanvasId != -1 && topHatContainer != null)
            return topHatContainer.getStyle();

        return null;
    }

    /**
     * Returns null for an empty map and also when no entry has the key `elementId`.
     */
    public StepElement getElement() {
        if (!elements.isEmpty()) return elements.get(elementId);
        return null;
    }

    public int getStepType() {
        return stepType;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    public String getValidation() {
        return validation;
    }

    public String getGroupId() {
        return groupId;
    }

    public Integer getNextStepId() {
        return nextStepId;
    }

    /**
     * Null-safe because the field is a boxed `Integer`; any value of -1 or below means no start
     * point.
     */
    public boolean hasStartPoint() {
        return startPointSegmentId != null && startPointSegmentId > -1;
    }

    public void setStepType(int newStepType) {
        this.stepType = newStepType;
    }

    public JSONObject getActionData() {
        return actionData;
    }

    public JSONArray getStepActions() {
        return stepActions;
    }

    public boolean isStepTypeThree() {
        return stepType == 3;
    }

    public boolean hasTooltipFlag() {
        return hasTooltip;
    }

    public boolean isStepTypeTwo() {
        return stepType == 2;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public boolean isStepTypeZeroOrOne() {
        return stepType == 0 || stepType == 1;
    }

    public boolean isStepTypeFour() {
        return stepType == 4;
    }

    public boolean isStepTypeFive() {
        return stepType == 5;
    }

    public boolean isStepTypeSix(){
        return  stepType == 6;
    }

    public Integer getStepUuid() {
        return stepUuid;
    }
    /**
     * Both `getDisplayText` and the copy constructor depend on this search order: components in
     * list order, then widgets in container order.
     */
    public final ElementData findTextWidget() {
        // First non-empty text widget of a tooltip or promotion canvas
        for (Component component : getComponents()) {
            if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                int canvasId = component.getCanvasId();
                WidgetContainer widgetContainer = getCanvas().get(canvasId);
                if (widgetContainer != null) {
                    List<ElementData> widgets = widgetContainer.getWidgets();
                    if (widgets != null) {
                        for (ElementData widget : widgets) {
                            if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                                return widget;
                            }
                        }
                    }
                }
            }
        }
        return null;

    }
    /**
     * Starts from the superclass JSON and adds this step's fields. `type`, `showEdit` and
     * `promotion_id` are always written as 0, false and 0. Any exception is logged and the fields
     * added so far are returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject walkthroughStepJson = new JSONObject();
        try {
            walkthroughStepJson = super.toJson();
            if (!TextUtils.isEmpty(viewId))
                walkthroughStepJson.put("view_id", Integer.valueOf(viewId));
            if (this.elements != null) {
                StepElement element = this.elements.get(this.elementId);
                if (element != null)
                    walkthroughStepJson.put("elementid", element.getId());

            }
            walkthroughStepJson.put("type", 0);
            walkthroughStepJson.put("showEdit", false);
            WidgetContainer widgetContainerWithSize = null;
            // Picks the last container in the map's iteration order whose style has both a
            // non-empty width and height; if none has both, no size is written.
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {

                for (HashMap.Entry<Integer, WidgetContainer> entry : canvas.entrySet()) {
                    if (entry.getValue().getStyle() != null && (!(TextUtils.isEmpty(entry.getValue().getStyle().optString("width"))) && !(TextUtils.isEmpty(entry.getValue().getStyle().optString("height"))))) {
                        widgetContainerWithSize = entry.getValue();
                    }
                }
            }

            if (widgetContainerWithSize != null) {
                walkthroughStepJson.put("width", widgetContainerWithSize.getStyle().optString("width"));
                walkthroughStepJson.put("height", widgetContainerWithSize.getStyle().optString("height"));
            }

            walkthroughStepJson.put("promotion_id", 0);

            walkthroughStepJson.put("stepType", this.stepType);
            walkthroughStepJson.put("is_highlight", highlight);
            if (filterView != null)
                walkthroughStepJson.put("filter_view", filterView);
            if (filterId != null)
                walkthroughStepJson.put("filter_id", filterId);

            if (segmentDisplayName != null)
                walkthroughStepJson.put("segmentDisplayName", segmentDisplayName);
            if (this.elements != null && this.elements.get(this.elementId) != null)
                walkthroughStepJson.put("elements", new JSONObject().put(elements.get(elementId).getId(), elements.get(elementId).toJson()));

            if (stepActions != null)
                walkthroughStepJson.put("step_actions", stepActions);

            if (actionData != null)
                walkthroughStepJson.put("action_data", actionData);


            // Components are keyed by list index ("0", "1", …), not by the keys they were read
            // under.
            if (this.components != null && !components.isEmpty()) {
                JSONObject components = new JSONObject();
                for (int i = 0; i < this.components.size(); i++) {
                    components.put(String.valueOf(i), this.components.get(i).toJson());
                }
                walkthroughStepJson.put("components", components);
            }
            if (this.canvas != null) {
                JSONObject canvas = new JSONObject();
                for (HashMap.Entry<Integer, WidgetContainer> entry : this.canvas.entrySet()) {
                    WidgetContainer container = entry.getValue();
                    canvas.put(String.valueOf(entry.getKey()), container.toJson());
                }
                walkthroughStepJson.put("canvas", canvas);
            }

            if (this.captureData != null) {
                walkthroughStepJson.put("capture_data", this.captureData.toJson());
            }
            if (this.automation != null)
                walkthroughStepJson.put("automation", this.automation.toJson());

            // org.json's `put` with a null value removes the key, so a null `stepUuid` leaves
            // `step_uuid` out.
            walkthroughStepJson.put("step_uuid", stepUuid);


            // A single next step id wins over the map; the map is written only when `nextStepId`
            // is null.
            if (nextStepId != null) {
                walkthroughStepJson.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) {
                JSONObject mapJson = new JSONObject();

                for (Map.Entry<String, Integer> entry : nextStepMap.entrySet()) {
                    // Null targets are dropped by `put`. Example: {yes=4, no=null} is written as
                    // `{"yes":4}`.
                    mapJson.put(entry.getKey(), entry.getValue());
                }
                walkthroughStepJson.put("next_step_map", mapJson);
            }
            if (this.connectedCampaign != null) {
                walkthroughStepJson.put("connected_campaign", this.connectedCampaign);
            }

            if (this.stepDisplayText != null) {
                walkthroughStepJson.put("stepDisplayText", stepDisplayText);
            }
            if (this.connectedCls != null) {
                walkthroughStepJson.put("connectedCls", connectedCls);
            }
            // The default start point value of -1 and any lower value are not written, matching
            // `hasStartPoint`.
            if (startPointSegmentId > -1) {
                walkthroughStepJson.put("startPointSegmentId", startPointSegmentId);
            }
            if (startPointRepresentativeString != null) {
                walkthroughStepJson.put("startPointRepresentativeString", startPointRepresentativeString);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage() + "");
        }
        return walkthroughStepJson;
    }
}
