/*
 * Mutable per-element record pairing an ElementInfo2 with selection, completion, skip, lock and
 * trigger flags plus a numeric state. updateState merges a new state reading and visibility, and
 * markTriggered with consumeRecentTrigger forms a one-second trigger window.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ElementState {
    public ElementInfo2 element;
    public boolean locked = false;
    /**
     * Stays -1 until markTriggered runs, which keeps consumeRecentTrigger's time test false before
     * any trigger.
     */
    public long lastTriggerTime = -1;
    public boolean selected = false;
    public boolean completed = false;
    public boolean skipped = false;
    public boolean triggered = false;
    public boolean visible = false;
    public int state;

    public ElementState(ElementInfo2 element, boolean visible, int state) {
        try {
            this.element = element;
            this.visible = visible;
            this.state = state;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public ElementInfo getDetails() {
        return this.element.getData();
    }

    /**
     * Opposite readings 0 and 1, in either order, collapse the stored state to 2; equal readings
     * leave it, and once it is 2 it stays 2 because neither test then matches. A currentState of 1
     * keeps the old visibility. element must be non-null, since fillMissingFields is called on it.
     */
    public void updateState(int currentState, JSONObject context, boolean visible) {
        if ((currentState == 0 && this.state == 1) || (currentState == 1 && this.state == 0)) {
            this.state = 2;
        }
        if (currentState != 1) {
            this.visible = visible;
        }
        this.element.fillMissingFields(context);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ElementInfo2 getElement() {
        return this.element;
    }

    public void setCompleted(boolean isCompleted) {
        this.completed = isCompleted;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The flag is cleared but lastTriggerTime is kept, so a second call within 1000 ms of
     * markTriggered still returns true; a call made 1500 ms after it returns false.
     */
    public boolean consumeRecentTrigger() {
        boolean recentTrigger = this.triggered || System.currentTimeMillis() - this.lastTriggerTime < 1000;
        this.triggered = false;
        return recentTrigger;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isUsable() {
        return this.element.getData() != null && this.element.getData().isWebElement();
    }

    public void markTriggered() {
        this.triggered = true;
        this.lastTriggerTime = System.currentTimeMillis();
    }

    public boolean isSkipped() {
        return this.skipped;
    }

    public boolean isLocked() {
        return this.locked;
    }
}
