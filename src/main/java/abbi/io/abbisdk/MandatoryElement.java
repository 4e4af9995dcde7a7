package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A survey item: a widget group the user must answer when "mandatory" is set.
 */
public class MandatoryElement extends WidgetGroup {

    public boolean mandatory;

    public MandatoryElement(JSONObject json, String sourceId) {
        super(json, sourceId);
        // false when the key is missing.
        mandatory = json.optBoolean("mandatory");
    }

    @Override
    public JSONObject toJson() {
        // Builds on the parent's JSON, so every ElementData and WidgetGroup key is kept.
        JSONObject json = super.toJson();
        try {
            json.put("mandatory", mandatory);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return json;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
