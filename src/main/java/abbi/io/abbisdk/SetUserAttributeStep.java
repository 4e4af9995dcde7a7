/*
 * Runs a promotion step by copying key/value pairs from its set_user_attribute actions into the
 * session-only promotion store. It then reports the outcome once through the callback and never
 * asks for a retry.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * a step which sets user attributes
 */
public class SetUserAttributeStep implements ItemBinder{

    @Override
    public int getRetryCount(){ return 0;}

    @Override
    public void bindItem(PromotionStep currentItem,    final ActionStepRunner.StepCallback callback) {
        try {
            JSONArray actions = currentItem.getStepActions();
            if (actions != null) {
                for (int i = 0; i < actions.length(); i++) {
                    final JSONObject step = actions.getJSONObject(i);
                    switch (step.optString("type")) {
                        case "set_user_attribute":
                            JSONObject attributes = step.optJSONObject("attributes");
                            // An action without an attributes object makes attributes null, so
                            // this line throws. Attributes already copied from earlier actions
                            // stay set.
                            Iterator<String> it = attributes.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                // optString stores each value as a string; for example, 5 becomes
                                // "5".
                                SessionData.getInstance().getPromotions().putSessionOnly(key, attributes.optString(key));
                            }
                    }
                }
            }

            callback.onResult(null);


        } catch (Exception ex){
            WalkMeLog.error("DataStep exception: " + ex.getMessage());
            // Failures report onFinished(false) instead of onResult.
            if (callback != null) {
                callback.onFinished(false);
            }
        }
    }

    @Override
    public int getRetryDelayMs(){ return 0;}
}
