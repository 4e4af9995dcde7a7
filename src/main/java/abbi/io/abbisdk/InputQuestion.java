/*
 * Holds one survey input question parsed from JSON and writes its settings back out on top of the
 * fields its parent class serialises.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A survey input element; value is set at runtime and is not written by toJson.
 */
public class InputQuestion extends MandatoryElement {
    public String inputType;
    public String placeholder;
    public int minOptions;
    public int maxOptions;
    public Object value;
    public String ratingType;

    public InputQuestion(JSONObject data, String id) {
        super(data, id);
        // Absent string keys become empty strings and absent counts become 0, so a question
        // without limits has minOptions and maxOptions of 0.
        inputType = data.optString("inputType");
        placeholder = data.optString("placeholder");
        minOptions = data.optInt("minOptions");
        maxOptions = data.optInt("maxOptions");
        ratingType = data.optString("ratingType");
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("inputType", inputType);
            json.put("placeholder", placeholder);
            json.put("minOptions", minOptions);
            json.put("maxOptions", maxOptions);
            json.put("ratingType", ratingType);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return json;
    }

    public String getInputType() {
        return inputType;
    }

    public int getMaxOptions() {
        return maxOptions;
    }

    public int getMinOptions() {
        return minOptions;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getRatingType() {
        return ratingType;
    }

    public Object getValue() {
        return value;
    }
}
