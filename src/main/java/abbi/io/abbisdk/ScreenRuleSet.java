/*
 * Describes how a screen is matched: a flag to ignore the screen, plus optional web and native
 * element-matching rules, each read from and written to JSON under the same keys. NativeMatchRule
 * keeps every field nullable so an unset value can be told apart from false. Its getters fall back
 * to false, an empty regex or defaultFeMethod, and merge and mergeFrom fill one rule's unset
 * values from another. WebMatchRule stores plain booleans, and when read from JSON it ignores ids
 * by default.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ScreenRuleSet {
    public boolean ignoreScreen;
    public WebMatchRule web;
    public NativeMatchRule nativeRule;

    /**
     * Static and shared. getFeMethod returns it for any native rule without its own fe_method, so
     * changing it affects all such rules at once.
     */
    public static int defaultFeMethod = 2;

    public ScreenRuleSet() {
        ignoreScreen = false;
        web = null;
        // The default native rule sets every field explicitly, feMethod 2 included, so it does not
        // follow later changes to defaultFeMethod.
        nativeRule = new NativeMatchRule(false, null, false, false, false, 2);
    }

    public ScreenRuleSet(ScreenRuleSet route) {
        this.ignoreScreen = route.isIgnoreScreen();
        // Deep copy: the nested rules are rebuilt rather than shared, and a null web or native
        // rule stays null.
        this.web = route.getWeb() != null ? new WebMatchRule(route.getWeb()) : null;
        this.nativeRule = route.getNative() != null ? new NativeMatchRule(route.getNative()) : null;
    }

    public ScreenRuleSet(JSONObject object) {
        // A missing ignore_screen reads as false. A missing web or native object leaves that rule
        // null, unlike the no-argument constructor, which always builds a native rule.
        ignoreScreen = object.optBoolean("ignore_screen");
        web = object.optJSONObject("web") != null ? new WebMatchRule(object.optJSONObject("web")) : null;
        nativeRule = object.optJSONObject("native") != null ? new NativeMatchRule(object.optJSONObject("native")) : null;
    }

    public NativeMatchRule getNative() {
        return nativeRule;
    }

    public WebMatchRule getWeb() {
        return web;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("ignore_screen", ignoreScreen);
            if (web != null) object.put("web", web.toJson());
            if (nativeRule != null) object.put("native", nativeRule.toJson());
        } catch (Exception e) {
            WalkMeLog.error("Exception: " + e.getMessage());
        }

        return object;
    }

    public static class NativeMatchRule {

        public Boolean ignoreText, ignoreId, ignoreClassName;
        public Integer feMethod;
        public String textMatchRegex;
        public Boolean matchAccessibilityId;

        public int getFeMethod() {
            return feMethod != null ? feMethod : defaultFeMethod;
        }

        public NativeMatchRule(NativeMatchRule route) {
            // The copy goes through the getters, so unset fields become false, an empty regex or
            // defaultFeMethod. The copy can no longer be filled by mergeFrom.
            this(route.isIgnoreText(), route.getTextMatchRegex(), route.isIgnoreId(), route.isMatchAccessibilityId(), route.isIgnoreClassName(), route.getFeMethod());
        }

        public NativeMatchRule(Boolean ignoreText, String match, Boolean ignoreId, Boolean matchId, Boolean ignoreClassName, Integer fe_method) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = match;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = fe_method;
        }

        public static NativeMatchRule merge(NativeMatchRule first, NativeMatchRule second) {
            // When either side is null the other is returned as is; when both are null, the result
            // is null.
            if (first == null) {
                return second;
            }

            if (second == null) {
                return first;
            }

            // second wins: its set values are kept and its unset ones are taken from first. second
            // is modified in place and returned, so anyone else holding it sees the merged values.
            second.mergeFrom(first);
            return second;
        }

        public NativeMatchRule(JSONObject object) {
            // Only keys present in the JSON become non-null; {"ignore_id":true} gives ignoreId
            // true and leaves every other field unset for a later mergeFrom. A present value that
            // is not a boolean reads as false, and a non-number fe_method reads as 0.
            this(
                    object.has("ignore_text") ? object.optBoolean("ignore_text") : null,
                    object.has("text_match_regex") ? object.optString("text_match_regex") : null,
                    object.has("ignore_id") ? object.optBoolean("ignore_id") : null,
                    object.has("match_accessibility_id") ? object.optBoolean("match_accessibility_id") : null,
                    object.has("ignore_class_name") ? object.optBoolean("ignore_class_name") : null,
                    object.has("fe_method") ? object.optInt("fe_method") : null
            );
        }

        // Fills every unset value from the given rule
        public final void mergeFrom(NativeMatchRule route) {
            // Values come through the other rule's getters, so after this call no field is null: a
            // value unset on both sides becomes false, an empty regex or defaultFeMethod.
            if (ignoreText == null) {
                ignoreText = route.isIgnoreText();
            }

            if (textMatchRegex == null) {
                textMatchRegex = route.getTextMatchRegex();
            }

            if (ignoreId == null) {
                ignoreId = route.isIgnoreId();
            }

            if (matchAccessibilityId == null) {
                matchAccessibilityId = route.isMatchAccessibilityId();
            }

            if (ignoreClassName == null) {
                ignoreClassName = route.isIgnoreClassName();
            }

            if (feMethod == null) {
                feMethod = route.getFeMethod();
            }
        }


        public void setIgnoreText(Boolean ignoreText) {
            this.ignoreText = ignoreText;
        }

        public String getTextMatchRegex() {
            // An unset regex reads as the empty string, never null.
            return (textMatchRegex != null) ? textMatchRegex : "";
        }

        public boolean isIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName : false;
        }

        public boolean isIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean isIgnoreText() {
            return ignoreText != null ? ignoreText : false;
        }

        public boolean isMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                // org.json removes a key when put with null, so unset fields are left out. Reading
                // this JSON back gives the same fields unset.
                object.put("ignore_text", ignoreText);
                object.put("text_match_regex", textMatchRegex);
                object.put("ignore_id", this.ignoreId);
                object.put("match_accessibility_id", matchAccessibilityId);
                object.put("ignore_class_name", ignoreClassName);
                object.put("fe_method", feMethod);
            } catch (Exception e) {
                WalkMeLog.error("Exception: " + e.getMessage());
            }

            return object;
        }
    }

    public static class WebMatchRule {

        public boolean isIgnoreTextFlag, identifyByText, ignoreId;

        public WebMatchRule(WebMatchRule route) {
            this(route.isIgnoreText(), route.isIdentifyByText(), route.isIgnoreId());
        }

        public WebMatchRule(JSONObject object) {
            // A missing IsIgnoreId defaults to true, while the other two flags default to false.
            this(object.optBoolean("IsIgnoreText"), object.optBoolean("IsIdentifyByText"), object.optBoolean("IsIgnoreId", true));
        }

        public WebMatchRule(boolean isIgnoreTextFlag, boolean identifyByText, boolean ignoreId) {

            this.isIgnoreTextFlag = isIgnoreTextFlag;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }


        public boolean isIgnoreId() {
            return ignoreId;
        }


        public boolean isIgnoreText() {
            return isIgnoreTextFlag;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("IsIgnoreText", isIgnoreTextFlag);
                object.put("IsIdentifyByText", identifyByText);
                object.put("IsIgnoreId", this.ignoreId);
            } catch (Exception e) {
                WalkMeLog.error("Exception: " + e.getMessage());
            }

            return object;
        }
    }
}
