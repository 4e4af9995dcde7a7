/*
 * Holds one promotion action's action, type and cta strings read from JSON, and writes them back
 * under the same keys.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class PromotionAction {
    public String action;
    public String type;
    public String cta;

    /**
     * optString gives "" for a missing key. A null json throws inside the try, is logged, and
     * leaves all three fields null.
     */
    public PromotionAction(JSONObject json)
    {
        try {
            action = json.optString("action");
            type = json.optString("type");
            cta = json.optString("cta");
        } catch(Exception e) {
            WalkMeLog.error("WMPromotionsActionsObject " + e.getMessage());
        }
    }

    public String getAction(){
        return action;
    }
    public String getCta(){
        return cta;
    }
    public String getType(){
        return type;
    }
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("type", type);
            json.put("cta", cta);
        } catch (Exception e) {
            WalkMeLog.error("Exception: " + e.getMessage());
        }
        return json;
    }

}
