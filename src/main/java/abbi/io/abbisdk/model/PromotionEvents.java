/*
 * Holds per-promotion event settings: trigger type, step type, skippable flag, interval and count
 * limits, key, label and subtitle. Setters fill it in, and the query methods classify the trigger;
 * isStartType, for instance, groups four trigger kinds together. resolveStepValue turns the step
 * type into its integer, and the skippable flag overrides it.
 */
package abbi.io.abbisdk.model;

public class PromotionEvents {

    public int minInterval = 0;
    public boolean skippable = false;
    public int maxCount = 0;
    public String key;
    public TriggerType trigger = TriggerType.DEFAULT;
    public StepType stepType = StepType.DEFAULT;
    public String label = "";
    public String subtitle;

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public void setStepType(StepType stepType) {
        this.stepType = stepType;
    }

    public void setTrigger(TriggerType trigger) {
        this.trigger = trigger;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /**
     * Side effect: when skippable, stepType is overwritten with SKIPPABLE and stays that way even
     * if skippable is cleared later. Example: GROUP_STEP (1) with skippable true returns 2 and
     * leaves stepType as SKIPPABLE.
     */
    public int resolveStepValue() {
        if (isSkippable()) {
            stepType = StepType.SKIPPABLE;
        }

        return stepType.getValue();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public void setSubtitle(String aSubtitle) {
        subtitle = aSubtitle;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String getKey() {
        return key;
    }

    public TriggerType getTrigger() {
        return trigger;
    }

    /**
     * A null trigger reports auto, the same string as TriggerType.DEFAULT, so the two cannot be
     * told apart by name.
     */
    public String getTriggerName() {
        if (trigger == null) {
            return "auto";
        }
        return trigger.getValue();
    }

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isTriggerApi() {
        return trigger == TriggerType.TRIGGER_API;
    }

    public boolean isConnectedCampaign() {
        return trigger == TriggerType.CONNECT_TO_CAMPAIGN;
    }

    /**
     * True for SAFE_START, LINKED_PROMOTION, CONNECT_TO_CAMPAIGN and LAUNCHER. DEFAULT,
     * TRIGGER_API, STATIC and null give false.
     */
    public boolean isStartType() {
        return trigger == TriggerType.SAFE_START || trigger == TriggerType.LINKED_PROMOTION ||
                trigger == TriggerType.CONNECT_TO_CAMPAIGN || trigger == TriggerType.LAUNCHER;
    }

    /**
     * Each constant carries the lowercase string that getTriggerName reports.
     */
    public enum TriggerType {
        DEFAULT("auto"),
        LINKED_PROMOTION("linked"),
        TRIGGER_API("trigger_API"),
        LAUNCHER("launcher"),
        STATIC("static"),
        SAFE_START("safe_start"),
        CONNECT_TO_CAMPAIGN("connected");

        TriggerType(String value) {
            this.value = value;
        }

        public final String value;

        public String getValue() {
            return value;
        }
    }


    public enum StepType {
        DEFAULT(0),
        GROUP_STEP(1),
        SKIPPABLE(2),
        RELEVANT(3),
        SELECTED_STEP(4),
        AUTOMATE_STEP(5);

        StepType(int value) {
            this.value = value;
        }

        public final int value;

        public int getValue() {
            return value;
        }

    }
}
