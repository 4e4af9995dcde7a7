/*
 * Holds the on and off color strings read from JSON; missing keys give empty strings, and a null
 * object leaves both null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ToggleColors {
    public String onColor;
    public String offColor;
    public ToggleColors(JSONObject json) {
        if(json != null) {
            this.onColor = json.optString("on-color");
            this.offColor = json.optString("off-color");
        }
    }

    public String getOffColor() {
        return offColor;
    }

    public String getOnColor() {
        return onColor;
    }
}
