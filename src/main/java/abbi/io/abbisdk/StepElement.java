package abbi.io.abbisdk;

import android.content.res.Configuration;
import android.text.TextUtils;

import org.json.JSONObject;

public class StepElement extends ElementInfo2 {

    public String label;
    public String type;
    public String action;
    public String cta;
    public String capturePosition;
    public int ctaId;
    public boolean hybrid;
    public boolean inputAutoFocus;
    /**
     * The input-step triggers default to true. They are replaced only when the JSON has a
     * non-empty next_step_trigger object.
     */
    public boolean keyboardClosedTrigger = true;
    public boolean focusLostTrigger = true;
    public boolean keyboardEnterTrigger = true;
    public boolean skippable;
    public boolean dismissOnAnyTap = false;
    public boolean ignoreScreen;
    /**
     * Holds 100 minus the JSON swipe_sensitivity: JSON 30 gives 70, and a missing value gives 50.
     */
    public int swipeSensitivity;
    public String swipeDirection = "any_side";
    public String uuid;
    public int screenWidth;
    public int screenHeight;
    public String wrapperStatus;
    public Object placement;
    public Object offset;

    /**
     * Copies field by field. screenWidth, screenHeight, wrapperStatus, placement and offset are
     * not copied and keep their defaults of 0 and null.
     */
    public StepElement(StepElement model) {
        super(model);
        this.label = model.getLabel();
        this.type = model.getType();
        this.action = model.getAction();
        this.cta = model.getCta();
        this.capturePosition = model.getCapturePosition();
        this.ctaId = model.getCtaId();
        this.hybrid = model.isHybrid();
        this.inputAutoFocus = model.isInputAutoFocus();
        this.skippable = model.isSkippable();
        this.dismissOnAnyTap = model.isDismissOnAnyTap();
        this.uuid = model.uuid;

        this.ignoreScreen = model.isIgnoreScreen();

        this.keyboardClosedTrigger = model.isKeyboardClosedTrigger();
        this.focusLostTrigger = model.isFocusLostTrigger();
        this.keyboardEnterTrigger = model.isKeyboardEnterTrigger();

        this.swipeDirection = model.getSwipeDirection();
        this.swipeSensitivity = model.getSwipeSensitivity();

        // Runs after the copy, so a source with an empty cta also gets the default.
        if (TextUtils.isEmpty(this.cta))
            this.cta = "abbi://wt/step";
    }

    public StepElement(JSONObject entity, String localPromoId) {
        // The parent reads its shared element fields first. If parsing fails below, the failure is
        // logged and the fields after it keep their defaults.
        super(entity);
        try {
            this.label = entity.optString("label");
            this.type = entity.optString("type");
            this.action = entity.optString("action");
            this.cta = entity.optString("cta");
            if (TextUtils.isEmpty(this.cta))
                this.cta = "abbi://wt/step";
            this.capturePosition = entity.optString("capture_position");
            this.ctaId = entity.optInt("cta_id");
            this.hybrid = entity.optBoolean("is_hybrid");
            // Unlike the other flags, input_auto_focus defaults to true when absent.
            this.inputAutoFocus = entity.optBoolean("input_auto_focus", true);
            this.skippable = entity.optBoolean("skippable", false);

            this.dismissOnAnyTap = entity.optBoolean("dismiss_on_any_tap", false);
            this.ignoreScreen = entity.optBoolean("ignore_screen", false);

            this.swipeSensitivity = 100 - entity.optInt("swipe_sensitivity", 50);
            this.swipeDirection = entity.optString("swipe_direction", "any_side");

            this.uuid = entity.optString("uuid");
            this.screenWidth = entity.optInt("screen_width");
            this.screenHeight = entity.optInt("screen_height");
            // wrapper_status stays null, not empty, when absent. placement and offset keep
            // whatever JSON type they hold.
            this.wrapperStatus = entity.optString("wrapper_status", null);
            this.placement = entity.opt("placement");
            this.offset = entity.opt("offset");

            JSONObject trigger = entity.optJSONObject("next_step_trigger");
            // An empty trigger object counts as absent, so all three triggers stay true.
            if (trigger != null && trigger.length() != 0) {
                this.keyboardClosedTrigger = trigger.optBoolean("keyboard_closed", true);
                this.focusLostTrigger = trigger.optBoolean("focus_lost", true);
                this.keyboardEnterTrigger = trigger.optBoolean("keyboard_enter_clicked", true);
            }

        } catch (Exception e) {
            WalkMeLog.error("Couldn't parse element object: " + e.toString());
        }

        // Runs even after a parse failure, so the element always takes the id passed in.
        setId(localPromoId);
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    @Override
    public JSONObject toJson() {
        JSONObject entity = new JSONObject();

        try {

            // Starts from the parent's JSON and adds this class's keys to it. Any failure is
            // logged, and whatever was written so far is returned.
            entity = super.toJson();
            // data is written as a JSON string rather than a nested object, and it is left out
            // when there is no data, because org.json drops keys put with null.
            entity.put("data", getData() == null ? null : getData().toJson().toString());
            entity.put("label", this.getLabel());
            entity.put("type", this.getType());
            entity.put("action", this.getAction());

            if (isSwipeStep()) {
                entity.put("swipe_direction", this.swipeDirection);
                // Reverses the stored inversion and writes the result as a string, so a field
                // value of 70 is written as "30".
                entity.put("swipe_sensitivity", Integer.toString(100 - this.swipeSensitivity));
            }

            if (isInputStep()) {
                JSONObject trigger = new JSONObject();
                trigger.put("keyboard_closed", this.keyboardClosedTrigger);
                trigger.put("focus_lost", this.focusLostTrigger);
                trigger.put("keyboard_enter_clicked", this.keyboardEnterTrigger);
                entity.put("next_step_trigger", trigger);

            }

            if (this.uuid != null) {
                entity.put("uuid", this.uuid);
            }


            entity.put("cta", this.getCta());
            entity.put("capture_position", this.getCapturePosition());
            entity.put("cta_id", this.getCtaId());
            entity.put("elementid", this.getId());

            entity.put("is_hybrid", this.isHybrid());
            entity.put("input_auto_focus", this.isInputAutoFocus());
            entity.put("skippable", this.isSkippable());
            entity.put("dismiss_on_any_tap", this.isDismissOnAnyTap());
            entity.put("screen_width", screenWidth);
            entity.put("screen_height", screenHeight);
            // Null wrapperStatus, placement or offset leave their keys out of the result.
            entity.put("wrapper_status", wrapperStatus);
            entity.put("placement", placement);
            entity.put("offset", offset);


        } catch (Exception ex) {

            WalkMeLog.error(ex.getMessage());
        }
        return entity;
    }

    public boolean isFocusLostTrigger() {
        return focusLostTrigger;
    }

    public String getAction() {
        return action;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public String getCta() {
        return cta;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    public String getLabel() {
        return label;
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public String getSwipeDirection() {
        return swipeDirection;
    }

    public String getType() {
        return type;
    }

    public boolean isDismissOnAnyTap() {
        return dismissOnAnyTap;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    /**
     * Only the actions "input" and "swipe" add extra keys in toJson.
     */
    public boolean isInputStep() {
        return action != null && this.action.equals("input");
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isSwipeStep() {
        return action != null && this.action.equals("swipe");
    }

    public boolean isKeyboardClosedTrigger() {
        return keyboardClosedTrigger;
    }

    public boolean isKeyboardEnterTrigger() {
        return keyboardEnterTrigger;
    }

    /**
     * Both sizes must be positive. They stay 0 when the JSON does not carry them.
     */
    public boolean hasScreenSize() {
        return screenWidth > 0 && screenHeight > 0;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void applyScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /** The orientation of the captured screen, one of the Configuration.ORIENTATION_ values. */
    public int getOrientation() {
        // Equal sides count as portrait; for example, 1080 by 1080 gives portrait.
        return screenWidth > screenHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public String getWrapperStatus() {
        return wrapperStatus;
    }

    public void setWrapperStatus(String wrapperStatus) {
        this.wrapperStatus = wrapperStatus;
    }

    public Object getPlacement() {
        return placement;
    }

    public void setPlacement(Object placement) {
        this.placement = placement;
    }

    public Object getOffset() {
        return offset;
    }

    public void setOffset(Object offset) {
        this.offset = offset;
    }
}
