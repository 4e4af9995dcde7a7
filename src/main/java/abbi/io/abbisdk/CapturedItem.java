package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A campaign label: one entry of the "campaignLabels" object, stored under its key.
 */
public class CapturedItem {
    private final String key;
    private final JSONObject json;

    public CapturedItem(String key, JSONObject json) {
        this.key = key;
        this.json = json;
    }

    public String getId() {
        return key;
    }

    public String getName() {
        // optString gives "" for a missing name or color, never null.
        return json.optString("name");
    }

    public String getColor() {
        return json.optString("color");
    }

    public String getLabelId() {
        // Falls back to the map key when the entry has no "id".
        return json.optString("id", key);
    }
}
