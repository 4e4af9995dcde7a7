/*
 * A mutable pair that round-trips through JSON: toJson writes both fields, and fromJson reads them
 * back, with a missing key giving null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A promotion's stored state ("abbi://maybe", ...) and the time (ms) it was set or falls due.
 */
public class TimedState {
    public String state;
    public Long time;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            // org.json removes the key when it is put with null, so a null state or time is left
            // out of the output.
            json.put("time", time);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return json;
    }

    public void fromJson(JSONObject json) {
        state = json.has("state") ? json.optString("state") : null;
        // The has() check keeps time null when the key is absent, since optLong alone would give
        // 0.
        time = json.has("time") ? json.optLong("time") : null;
    }
}
