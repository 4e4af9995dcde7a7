/*
 * Pairs a captured element with an optional id, name and set of screen rules, and converts the
 * pair to and from JSON. In the JSON form the element is stored as a string of JSON under "data"
 * and the rules as an object under "fe_flags".
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class ElementInfo2 {

    public String name;
    public String id;
    public ElementInfo data;
    public ScreenRuleSet flags;

    public ElementInfo2() {}

    public ElementInfo2(ElementInfo data, ScreenRuleSet flags) {
        this.data = data;
        this.flags = flags;
    }

    /**
     * Copy constructor: the element and rules are rebuilt through their own copy constructors,
     * while the id and name strings are shared.
     */
    public ElementInfo2(ElementInfo2 other) {
        data = new ElementInfo(other.getData());
        name = other.getName();
        id = other.getId();
        flags = other.getFlags() != null ? new ScreenRuleSet(other.getFlags()) : null;
    }

    public ElementInfo2(final JSONObject data) {
        try {
            final String elementJson = data.optString("data");
            final JSONObject flagsJson = data.optJSONObject("fe_flags");
            name = data.optString("name");
            id = data.optString("id");
            // "data" holds a JSON string that is parsed a second time; a missing or empty value
            // leaves data null.
            this.data = elementJson != null && !TextUtils.isEmpty(elementJson) ? new ElementInfo(new JSONObject(elementJson)) : null;
            this.flags = flagsJson != null ? new ScreenRuleSet(flagsJson) : null;
            // The web part of the rules is pushed into the element so it can use it without a
            // reference to this wrapper.
            if(this.data != null && this.flags != null && flags.getWeb() != null) {
                this.data.setWebFlags(this.flags.getWeb());
            }
        } catch (Exception e) {
            // A parse failure leaves the fields set before it in place and the rest null.
            WalkMeLog.error(e.getMessage());
        }
    }

    public ElementInfo getData() {
        return data;
    }

    public void setData(ElementInfo data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void fillMissingFields(final JSONObject rule) {
        // Only empty or null fields are filled from the rule, so values already present win.
        if(TextUtils.isEmpty(id)) id = rule.optString("id");
        if(TextUtils.isEmpty(name)) name = rule.optString("name");
    }
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ScreenRuleSet getFlags() {
        return flags;
    }

    public JSONObject toJson() {
        final JSONObject result = new JSONObject();
        try {
            result.put("id", id);
            result.put("name", name);
            // data is written as a string, the same form the JSON constructor parses back.
            if(data != null && data.toJson() != null) result.put("data", data.toJson().toString());
            if(flags != null) result.put("fe_flags", flags.toJson());
        } catch (Exception ignored) {}
        return result;
    }

}
