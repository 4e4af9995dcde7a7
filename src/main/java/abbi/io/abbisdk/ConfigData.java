/*
 * Wraps the fetched configuration JSON and reads or writes its "promotions", "app.elements" and
 * "user.SESSION_CNT" sections. Each accessor catches its own exceptions and logs them. Instead of
 * throwing, it falls back to an empty list, an empty object or null.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ConfigData {

    public final JSONObject json;
    public String cachedSessionCount;

    public ConfigData(JSONObject json) {
        this.json = json;
    }

    /**
     * Collects the interaction arguments from the "filter.expression" of every promotion into one
     * list; promotions without a filter add nothing.
     */
    public List getFilterExpressions() {
        List tokens = new ArrayList<>();
        try {
            JSONObject promotionsObject = json.getJSONObject("promotions");
            Iterator<String> keys = promotionsObject.keys();
            while (keys.hasNext()) {
                String promotionID = keys.next();
                JSONObject promotion = promotionsObject.optJSONObject(promotionID);

                // A promotion value that is not a JSON object gives null here. The exception that
                // follows ends the loop, and the tokens collected before it are still returned.
                JSONObject filter = promotion.optJSONObject("filter");
                if (filter != null) {
                    String expression = filter.optString("expression");
                    tokens.addAll(ViewHelper.extractInteractionArgs(expression));
                }
            }

        } catch (Exception e) {
            WalkMeLog.error("getPromotionDataById() Exception error: %s", e.getMessage());
        }

        return tokens;
    }

    /**
     * A missing promotions section or id yields a new empty JSONObject rather than null.
     */
    public JSONObject getPromotionData(String id) {
        JSONObject promotionData = new JSONObject();
        try {
            promotionData = json.getJSONObject("promotions").getJSONObject(id);
        } catch (Exception e) {
            WalkMeLog.error("getPromotionDataById() Exception error: %s", e.getMessage());
        }
        return promotionData;
    }

    public void setPromotionData(String id, JSONObject data) {
        try {
            // Adds or replaces the entry in the live promotions object. With no promotions section
            // the call fails and is only logged.
            json.optJSONObject("promotions").put(id, data);
        } catch (Exception e) {
            WalkMeLog.error("failed to set Promotion Data By Id " + e.getMessage());
        }
    }

    public JSONObject getElements() {
        try {
            if (json.getJSONObject("app").optJSONObject("elements") != null) {
                return json.getJSONObject("app").optJSONObject("elements");
            }
        } catch (Exception e) {
            WalkMeLog.error("getElements() Exception error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * The first successful read is cached. A failed read returns null and caches nothing, so the
     * next call tries again.
     */
    public String getSessionCount() {
        if (cachedSessionCount != null) {
            return cachedSessionCount;
        }
        try {
            return cachedSessionCount = json.getJSONObject("user").getString("SESSION_CNT");
        } catch (Exception e) {
            WalkMeLog.error("getSessionCNT() Exception error: %s", e.getMessage());
        }
        return null;
    }


    @Override
    public String toString() {
        return json.toString();
    }
}
