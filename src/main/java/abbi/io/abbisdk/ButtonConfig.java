/*
 * Holds the settings of a configurable button read from a JSON object and exposes them through
 * plain getters.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ButtonConfig{
    public String direction = "left";
    public String url;
    public int size;
    public int paddingLeft;
    public int paddingRight;
    public String accessibilityLabel;

    /**
     * Missing keys take the org.json defaults: direction "left", empty strings for url and label,
     * and 0 for the numbers. A null json throws at the first read, which is caught and logged,
     * leaving direction "left", url and label null, and the numbers 0.
     */
    public ButtonConfig(JSONObject json){
        try {
            direction = json.optString("direction", "left");
            url = json.optString("url");
            size = json.optInt("size");
            paddingLeft = json.optInt("padding-left");
            paddingRight = json.optInt("padding-right");
            accessibilityLabel = json.optString("accessibilityLabel");
        }
        catch (Exception ex){
            WalkMeLog.error("" + ex.getMessage());
        }
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    public String getDirection() {
        return direction;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }
}
