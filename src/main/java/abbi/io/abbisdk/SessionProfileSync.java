package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the values of the given keys from the host app's default preferences file and passes those
 * it finds as one result; when none is found it completes with no result.
 */
public class SessionProfileSync extends PollingTask {

    /**
     * keys and callback go to PollingTask; onReady reads keys from there.
     */
    public SessionProfileSync(String[] keys, ResultCallback callback) {
        super(keys, callback);
    }

    @Override
    public boolean isReady() {
        // Polling waits on this, since onReady uses the application without a null check.
        return ABBI.getApp() != null;
    }

    @Override
    public void onReady() {
        try {
            Application app = ABBI.getApp();
            // "<package>_preferences" is the file that
            // PreferenceManager.getDefaultSharedPreferences opens, so this reads the host app's
            // default preferences.
            SharedPreferences hostPrefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            Map<String, ?> values = hostPrefs.getAll();
            JSONObject result = new JSONObject();
            for (String key : keys) {
                // Keys that are absent or mapped to null are left out of the result.
                if (values.get(key) != null) {
                    result.put(key, values.get(key));
                }
            }
            if (result.length() > 0) {
                onResult(result);
            } else {
                onComplete();
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            // Any failure ends the task the same way as finding no key.
            onComplete();
        }
    }
}
