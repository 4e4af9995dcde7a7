/*
 * Keeps user attributes in three maps. attributes is written to the store under
 * PUBLIC_ATTRIBUTE_SCOPE and reloaded from there on construction; pendingAttributes holds values
 * until attachPendingToJson sends and clears them; sessionAttributes is kept in memory only. put
 * and putAll write the first two maps and the store. get reads dotted keys from a preference
 * namespace, and plain keys from attributes and then from SP_PACKAGE_NAME preferences.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAttributes {
    
    public static String PUBLIC_ATTRIBUTE_SCOPE = "SP_PUBLIC_ATTRIBUTE";
    public static String SP_PACKAGE_NAME        = "com.walkme.sp";
    
    public final Map<String, Object> attributes = new HashMap<>();
    public final Map<String, Object> pendingAttributes = new HashMap<>();
    public final Map<String, Object> sessionAttributes = new HashMap<>();
    
    public UserAttributes() {
        
        //load cached public attributes
        Map<String, Object> publicAttributesMap = (Map<String, Object>) AbbiPreferenceStore.getInstance().getJsonMap(PUBLIC_ATTRIBUTE_SCOPE);
        // Cached values are loaded into attributes only, not into pending, so they are not queued
        // again.
        if (publicAttributesMap != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("List of public user attributes:\n");
            for (String key :publicAttributesMap.keySet()) {
                sb.append("Key: "+key+" ; Value: "+publicAttributesMap.get(key)+"\n");
                attributes.put(key,publicAttributesMap.get(key));
            }
            WalkMeLog.info(sb.toString());
        }
    }
    
    public Object get(String key) {
        
        try {
            int dotPosition = key.indexOf(".");
            // The key is split at its first dot: "a.b.c" reads name "b.c" from namespace "a", and
            // attributes is not consulted for it.
            if (!TextUtils.isEmpty(key) && dotPosition != -1) {
                String namespace = key.substring(0, dotPosition);
                int dotPositionEnd = dotPosition + 1;
                String name = key.substring(dotPositionEnd);
                
                return AbbiPreferenceStore.getInstance().getPrefValue(namespace, name);
            }
        }catch (Exception ex){
            WalkMeLog.error("failed to handle with user's attribute"+ ex.getMessage());
            
        }
        
        if (attributes.containsKey(key)) {
            return attributes.get(key);
        }else {
            //get value from sp_preferences
            return AbbiPreferenceStore.getInstance().getPrefValue(SP_PACKAGE_NAME, key);
            
        }
    }
    
    public Map<String, Object> getSessionAttributes() {
        return sessionAttributes;
    }
    
    public JSONObject attachPendingToJson(final JSONObject _in) {
        JSONObject copy = null;
        try {
            if (!pendingAttributes.isEmpty()) {
                // The input is copied through its string form, so _in is left unchanged. With
                // nothing pending, the method returns null.
                copy = new JSONObject(_in.toString());
                copy.put("__attributes__", new JSONObject(pendingAttributes));
                // Pending values are cleared once attached, so each put is sent at most once.
                pendingAttributes.clear();
                copy.put("type", "users");
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to add to JSON " + ex.getMessage());
        }
        return copy;
    }

    public void put(String key, Object value) {
        attributes.put(key, value);
        pendingAttributes.put(key, value);
        // Stored under PUBLIC_ATTRIBUTE_SCOPE, the scope the constructor reloads from.
        AbbiPreferenceStore.getInstance().setValue(PUBLIC_ATTRIBUTE_SCOPE, key, value);
    }

    public void putAll(Map<String, Object> map) {
        attributes.putAll(map);
        pendingAttributes.putAll(map);
        for (String key: map.keySet()) {
            AbbiPreferenceStore.getInstance().setValue(PUBLIC_ATTRIBUTE_SCOPE, key, map.get(key));
        }
    }
    
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * All of the app's values for targeting: the public attributes and the private ones, a private
     * value over a public one of the same key.
     */
    public Map<String, Object> getAppValues() {
        Map<String, Object> values = new HashMap<>(attributes);
        values.putAll(sessionAttributes);
        return values;
    }

    public void putSessionOnly(String key, Object value) {
        // Only sessionAttributes changes, so the value is neither queued by attachPendingToJson
        // nor written to the store.
        sessionAttributes.put(key, value);
    }

    public boolean isPendingEmpty() {
        return pendingAttributes.isEmpty();
    }
}
