/*
 * Holds one shared map from translation keys to strings. loadTranslations fills the map from a
 * JSON object. translateField reads the "key" string of a named nested object and looks it up. For
 * example, {"title":{"key":"k1"}} with name "title" returns the string stored for "k1", or null.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TextResolver {

	public static volatile TextResolver instance;

	public static TextResolver getInstance() {
		if (instance == null) {
			instance = new TextResolver();
		}
		return instance;
	}

	/**
	 * A raw map; loadTranslations stores only Strings in it, which translateKey relies on when it
	 * casts.
	 */
	public Map translations = new HashMap<>();

	public static void resetInstance(){
		// Replaces the singleton, so every loaded translation is dropped and the map starts empty.
		instance = null;
		getInstance();
	}

	public final String translateKey(String key) {
		// Returns null for an empty key, an empty map or a missing key.
		if (!TextUtils.isEmpty(key) && !translations.isEmpty() && translations.containsKey(key)) {
			return (String) translations.get(key);
		} else {
			return null;
		}
	}

	public String translateField(JSONObject obj, String name) {
		try {
			if(obj != null) {
				JSONObject field = obj.optJSONObject(name);
				if(field != null) {
					return translateKey(field.optString("key"));
				}
			}
		} catch(Exception e){
			WalkMeLog.error("failed to translate" + e.getMessage());
		}
		return null;
	}


	public void loadTranslations(JSONObject translations) {
		try {
			Iterator<String> keys = translations.keys();
			for (Iterator<String> it = keys; it.hasNext();){
				String key = it.next();
				// optString turns a non-string value into its text; existing keys are overwritten
				// and the map is never cleared here.
				String value = translations.optString(key);
				this.translations.put(key, value);
			}
		} catch(Exception e){
			WalkMeLog.error("Failed to create Language Map" + e.getMessage());
		}
	}
}
