/*
 * Captures a WalkthroughPromotion's name, trigger event, current step, step list and class,
 * together with three caller-supplied flags for editing, activity and persistence, and exposes
 * them through getters.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionStep;

import java.util.List;

/**
 * Copies the fields of a WalkthroughPromotion at construction; later changes to the promotion are not
 * reflected, except through the shared elements list, which is referenced rather than copied.
 */
public class PromotionSnapshot {
    public int count;
    public boolean editable;
    public PromotionStep element;
    public List<PromotionStep> elements;
    public String eventLabel;
    public PromotionEvents.TriggerType eventType;
    public int index;
    public String name;
    /**
     * Holds the promotion's countEditedSteps result.
     */
    public int rank;
    public PromotionClass type;
    public boolean persistent;
    public boolean active;

    /**
     * promotion must be non-null and must return non-null events data, which is read twice, once
     * for the trigger and once for the label. index is the current step's id and count is the
     * total step count.
     */
    public PromotionSnapshot(WalkthroughPromotion promotion, boolean allowEdit, boolean isActive, boolean isPersistent) {
        this.name = promotion.getName();
        this.eventType = promotion.getPromotionEventsData().getTrigger();
        this.eventLabel = promotion.getPromotionEventsData().getLabel();
        this.element = promotion.getCurrentStep();
        this.index = promotion.getCurrentStepId();
        this.count = promotion.getStepCount();
        this.elements = promotion.getSteps();
        this.rank = promotion.countEditedSteps();
        this.editable = allowEdit;
        this.active = isActive;
        this.persistent = isPersistent;
        this.type = promotion.getCls();
    }

    public PromotionClass getType() {
        return this.type;
    }

    public PromotionStep getElement() {
        return this.element;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public int getRank() {
        return this.rank;
    }

    public int getCount() {
        return this.count;
    }

    public List<PromotionStep> getElements() {
        return this.elements;
    }

    public PromotionEvents.TriggerType getEventType() {
        return this.eventType;
    }

    public String getEventLabel() {
        return this.eventLabel;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    /**
     * A snapshot taken on a refresh redraws the progress tracker from a cleared state.
     */
    public boolean needsReset() {
        // Returns the same persistent flag as isPersistent, so the two always agree.
        return this.persistent;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public boolean isActive() {
        return this.active;
    }
}
