/*
 * Stores strings in shared preferences under the SDK package, encrypting on save and decrypting on
 * load through a SecureCipher held by a lazily created singleton. The cipher is built only if the
 * constructor finds a context, first the current activity and then the application context.
 * Because the instance is cached, a missing context at first use leaves storage null for good.
 * After that, save writes null and loadString returns null. All methods catch and log exceptions
 * instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

public class SecuredStorage {
    public SecureCipher storage;

    public static SecuredStorage instance = null;
    public SecuredStorage() {
        if(getContext() != null) {
            storage = new SecureCipher(getContext());
        }

    }

    public synchronized static SecuredStorage getInstance() {
        if(instance == null) {
            instance = new SecuredStorage();
        }

        return instance;
    }

    public final Context getContext() {
        Context ctx = null;

        ctx = SdkController.getInstance().getCurrentActivity();

        if(ctx == null) {
            final Application app = ABBI.getApp();
            if(app != null) {
                ctx = app.getApplicationContext();
            }
        }

        return ctx;
    }
    public void remove(final String name) {
        try {
            AbbiPreferenceStore.getInstance().clearSharedValue(AbbiPreferenceStore.SDK_PACKAGE, name);
        } catch(Exception ex) {
            WalkMeLog.error("delete secured string " +name +  ex.getLocalizedMessage());
        }
    }

    /**
     * secures data and saves to shared preference
     */
    public void save(final String name, final String data) {
        try {
            AppConfig config = SdkController.getInstance().getAppData();
            // When app data disables caching, PROMOTION_DATA and TRANSLATION_DATA are silently not
            // written. Other names are saved as usual.
            if (config!= null && config.isPromoCachingDisabled() &&
                    (name.equals("PROMOTION_DATA") || name.equals("TRANSLATION_DATA"))) {
                return;
            } else {
                AbbiPreferenceStore.getInstance()
                        .setSharedValue(AbbiPreferenceStore.SDK_PACKAGE, name, storage == null ? null : storage.encrypt(data));
            }
        } catch(Exception ex) {
            WalkMeLog.error("save secured string " + name + ex.getLocalizedMessage());
        }
    }
    public JSONObject loadJson(String name) {
        JSONObject res = null;

        try {
            AppConfig config = SdkController.getInstance().getAppData();
            // Mirrors save: while caching is disabled, these two names read as null even if a
            // value is stored.
            if (config!= null && config.isPromoCachingDisabled() &&
                    (name.equals("PROMOTION_DATA") || name.equals("TRANSLATION_DATA")))
                return null;

            String str = loadString(name);
            // A missing value, or one that fails to decrypt, gives null. Malformed JSON is caught
            // below and also gives null.
            if(str != null) {
                res = new JSONObject(str);
            }

        } catch(Exception ex) {
            WalkMeLog.error("getJsonFromFile " +ex.getMessage());
        }

        return res;
    }


    /**
     * loads string from shared preference & decrypts it
     */
    public final String loadString(String name) {
        String resString = null;
        try {
            // A stored value of another type makes the cast throw, and the catch turns that into a
            // null result.
            String stored = (String)AbbiPreferenceStore.getInstance().getSharedValue(AbbiPreferenceStore.SDK_PACKAGE, name);
            if (storage!= null) {
                resString = storage.decrypt(stored);
            }
        } catch(Exception ex) {
            WalkMeLog.error("get secured string " +name +  " " +ex.getLocalizedMessage());
        }

        return resString;
    }
}
