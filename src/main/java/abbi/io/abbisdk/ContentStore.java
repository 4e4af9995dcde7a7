/*
 * Stores each fetched content in its own private preferences file, named "WalkMeSDK_" plus its id,
 * under "content" and "version" keys. A separate manager file maps each id to the version last
 * fetched. saveContents compares these versions with the incoming configs so that only changed
 * content is fetched, and getContent reads the stored text back, or null.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ContentStore {

    public static String getContent(Context context, String id) {
        return context.getSharedPreferences("WalkMeSDK_"+id, Context.MODE_PRIVATE).getString("content", null);
    }

    public static void saveContents(Context context, JSONObject configs) {
        try {
            SharedPreferences manager = context.getSharedPreferences("WalkMeSDK_Manager", Context.MODE_PRIVATE);
            SharedPreferences.Editor managerEditor = manager.edit();
            Map<String, ?> saved = manager.getAll();

            if (configs != null) {
                Iterator<String> iterator = configs.keys();
                while (iterator.hasNext()) {
                    final String ID = iterator.next();
                    Integer savedVersion = (Integer) saved.get(ID);
                    ConfigFetcher fetched = new ConfigFetcher(configs.getJSONObject(ID));
                    String fetchedContent = context.getSharedPreferences("WalkMeSDK_" + ID, Context.MODE_PRIVATE).getString("content", null);
                    // Fetching is skipped only when the manager's version, the per-id version and
                    // the incoming version all match and content exists. For example, manager 3,
                    // stored 3 and incoming 4 fetches again.
                    if (savedVersion != null && savedVersion == fetched.getVersion() && fetchedContent != null
                            && context.getSharedPreferences("WalkMeSDK_" + ID, Context.MODE_PRIVATE).getInt("version", -1) == fetched.getVersion()) {
                        continue;
                    }
                    fetched.fetch(context.getSharedPreferences("WalkMeSDK_" + ID, Context.MODE_PRIVATE));
                    managerEditor.putInt(ID, fetched.getVersion());
                }
            }
            // The manager versions are written once, after the loop. An exception inside the loop
            // skips this step, so no version from this call is recorded.
            managerEditor.apply();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
