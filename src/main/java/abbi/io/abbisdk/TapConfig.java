/*
 * Holds tap settings read from JSON, with setters for the enabled and pending flags and a toJson
 * that writes the three configured fields back out.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class TapConfig {

    public boolean enabled;
    public boolean pending;
    public boolean tapEffect;
    public int delay;

    public TapConfig(JSONObject config) {
        try {
            enabled = config.optBoolean("enabled");
            // A missing "delay" defaults to 400, while missing booleans default to false.
            delay = config.optInt("delay", 400);
            tapEffect = config.optBoolean("tap_effect");
            // Pending always starts false and is not written by toJson, so it lives only in
            // memory.
            pending = false;
        }
        catch(Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isTapEffect() {
        return tapEffect;
    }

    /**
     * Uses the same keys the constructor reads, so the output can rebuild an equal configuration
     * apart from pending.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("enabled", enabled);
            result.put("delay", delay);
            result.put("tap_effect", tapEffect);
        }
        catch(Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }

        return result;
    }
}
