/*
 * Keeps the SDK's saved state in Android SharedPreferences: one preference file per user id, plus
 * a default file shared by all users, where a section name maps to a JSON object string. Promotion
 * maps are stored one level deeper, as JSON strings inside that section object. getInstance builds
 * a single store. Its constructor copies the old files when the default file is empty, picks the
 * current user id, derives the device id and loads the promotion, impression and session-counter
 * maps for that user. Those maps are the in-memory copies and each change is written back through
 * saveMapAsync, while single keys go through setJsonValue, and both lock on the store.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Getters hand out the live maps rather than copies, so callers share the same objects that the
 * saves write out.
 */
public class AbbiPreferenceStore {
    /**
     * Guards only the creation step in getInstance; reads and writes of stored data lock on the
     * instance instead.
     */
    public final static Object LOCK = new Object();

    /**
     * A Reference to the Singleton instance of the the AbbiPreferenceStore.
     */
    public static volatile AbbiPreferenceStore instance;
    /**
     * Handle to the default file, assigned on each constructor run; it stays null when
     * ABBI.getApp() returned null, and the methods that test it then skip their work.
     */
    public static SharedPreferences prefs;

    /**
     * Used both as preference file names and as section keys inside a file's JSON; APP_PACKAGE
     * also prefixes the cache file names copied by copyOldPrefs.
     */
    public static String APP_PACKAGE = "io.abbi.app";
    public static String SDK_PACKAGE = "io.abbi.abbisdk";
    public static String DEFAULT_PREFS_NAME = "io.abbi.abbisdk.default";

    /**
     * Promotion states keyed by promotion id, loaded from the ABBI_SDK_PROMOS section and saved in
     * full after each change.
     */
    public Map<String, TimedState> promotions;
    /**
     * Impression counts per promotion id; getImpressionCount treats a missing id as zero.
     */
    public Map<String, Integer> impressions;
    /**
     * Sessions since a promotion's last impression: recordImpression sets an id to 0 and
     * incrementSessionCounters adds one to every id present.
     */
    public Map<String, Integer> sessionCounters;
    /**
     * Comes from the stored userId, else the stored deviceId, else the platform ANDROID_ID; see
     * updateDeviceId.
     */
    public String deviceId;

    /**
     * Names the preference file that setValue, getUserValue and the map saves use; a simulated
     * device id takes its place in ensureUserId.
     */
    public String currentUserId;

    /**
     * Returns the singleton instance of the AbbiPreferenceStore
     * If instance is null create instance and then return it
     *
     * @return - returns the singleton instance of the AbbiPreferenceStore
     */
    public static AbbiPreferenceStore getInstance() {
        // Double-checked locking: the volatile read skips the lock once the store exists, and the
        // second read under LOCK stops two threads that both saw null from each building one.
        AbbiPreferenceStore prefs = instance;
        if (prefs == null) {
            synchronized (LOCK) {
                prefs = instance;
                if (prefs == null) {
                    instance = prefs = new AbbiPreferenceStore();
                }
            }
        }
        return prefs;
    }

    /**
     * Order matters: the copy must run before ensureUserId so a copied uuid is found, and the id
     * must be set before the loads, which read from the current user's file.
     */
    public AbbiPreferenceStore() {

        Application app = ABBI.getApp();
        if (app != null) {
            prefs = app.getSharedPreferences(DEFAULT_PREFS_NAME, MODE_PRIVATE);
        }

        promotions = new HashMap<>();
        impressions = new HashMap<>();
        sessionCounters = new HashMap<>();

        copyOldPrefs();
        ensureUserId();
        updateDeviceId();
        loadPromotions();
        loadImpressions();
        loadSessionCounters();
    }

    /**
     * Clean old simulate shared preferences data
     */
    public void clearSimulateData() {
        // The simulated device id sits in the WalkMeUser section of the default file; when set it
        // also names the preference file holding the simulated user's data.
        String simulateSpName = getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");

        if(!TextUtils.isEmpty(simulateSpName)) {
            try {
                Application app = ABBI.getApp();
                if (app != null) {
                    SharedPreferences simulatePrefs = app.getSharedPreferences(getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), MODE_PRIVATE);
                    SharedPreferences.Editor editor = simulatePrefs.edit();
                    // Wipes every entry of that file; ensureUserId then picks the current user id
                    // again from the default file, which this clear does not touch.
                    editor.clear();
                    editor.apply();
                    ensureUserId();
                }
            } catch (Exception e) {
                WalkMeLog.error("failed to clean simulate sp " + e.getMessage());
            }
        }
    }

    /**
     * Runs only when the default file holds nothing, so the copy happens once: the uuid written
     * below makes the file non-empty for later starts.
     */
    public final void copyOldPrefs() {

        try {
            if (prefs != null && prefs.getAll().isEmpty()) {

                //copy the old sp data

                Application app = ABBI.getApp();
                if (app != null) {
                    // An APP_USER_ID from the old WalkMeUser file becomes the current user id, so
                    // copied data lands in that user's file.
                    SharedPreferences oldUserPrefs = app.getSharedPreferences("WalkMeUser", MODE_PRIVATE);
                    currentUserId = oldUserPrefs.getString("APP_USER_ID", "");
                }

                //reserve user id in storage
                SharedPreferences.Editor editor = prefs.edit();

                // With no old id, a generated id of default_ followed by a random UUID is stored
                // as both uuid and deviceId; an old id is stored only as uuid.
                if (TextUtils.isEmpty(currentUserId)) {
                    currentUserId = "default_" + UUID.randomUUID().toString();
                    editor.putString("deviceId", currentUserId);
                }

                editor.putString("uuid", currentUserId);

                // Commit the edits!
                editor.apply();

                //copy all data from all sp with known names
                ArrayList sharedPrefNames = new ArrayList(Arrays.asList(SDK_PACKAGE, "WalkMeUser",
                        UserAttributes.PUBLIC_ATTRIBUTE_SCOPE,
                        APP_PACKAGE, "APP_URL_REDIRECT_GDPR",
                        "ABBI_SDK_PROMOS_SEEN_TIMESTAMP", CtaTracker.CTA_MANAGER_KEY,
                        "OFFLINE_MODE_SP_NAME", APP_PACKAGE + ".fonts.cache",
                        APP_PACKAGE + ".assets.cache", GoalsManager.storageKey));

                // Keys of the WalkMeUser file that go to the default file rather than to the
                // user's file.
                ArrayList simulateKeys = new ArrayList(Arrays.asList("POWER_MODE_SIMULATE_PROMOTIONS",
                        "POWER_MODE_SIMULATE_GOALS_IDS",
                        "POWER_MODE_SIMULATE_GOALS_NAMES",
                        "POWER_MODE_SIMULATE_DEVICE_ID", "debug_from_pm",
                        "POWER_MODE_USERNAME"));

                // Likewise, these keys of the SDK_PACKAGE file go to the default file.
                ArrayList appKeys = new ArrayList(Arrays.asList("APP_DEF", "PROMOTION_DATA",
                        "POWER_MODE_TOKEN"));


                // Each source file's keys go into a JSON section named after that file, so key K
                // of file F becomes entry K of section F in the target file.
                for (String userName : (ArrayList<String>) sharedPrefNames) {
                    Map<String, ?> allData = getAllPrefs(userName);

                    if (allData != null && !allData.isEmpty())
                        for (String data : allData.keySet()) {
                            // Example: POWER_MODE_USERNAME from WalkMeUser goes to the default
                            // file's WalkMeUser section, while APP_USER_ID from the same file goes
                            // to the current user's WalkMeUser section.
                            if ((userName.equals("WalkMeUser") && simulateKeys.contains(data)) || (userName.equals(SDK_PACKAGE) && appKeys.contains(data))) {
                                setSharedValue(userName, data, allData.get(data));
                            } else {
                                setValue(userName, data, allData.get(data));
                            }
                        }
                }
            }
        } catch (Exception e) {
            // A failure stops the copy where it is; the uuid is already written, so the empty-file
            // check keeps it from running again.
            WalkMeLog.error("failed to copy old sp to new sp " + e.getMessage());
        }
    }

    /**
     * Method set application status
     */
    public void setAppInBackground(boolean inBackground) {
        try {
            // Stored in the current user's SDK_PACKAGE section, not in the default file.
            setValue(SDK_PACKAGE, "APP_IN_BACKGROUND", inBackground);
        } catch (Exception ex) {
            WalkMeLog.error("Failed to write data to shared preferences");
        }
    }

    /**
     * Return power mode simulate GOAL NAMES
     *
     * @return - return HashMap of <Long, String> as saved in power mode simulate goal names local prefs
     */
    public HashMap<Long, String> getGoalNames() {
        try {
            HashMap<Long, String> goalNames = new HashMap<>();
            // Goal names are a JSON string under POWER_MODE_SIMULATE_GOALS_NAMES in the default
            // file's SDK_PACKAGE section, so they are parsed a second time below.
            JSONObject jsonObj = readJsonObject(DEFAULT_PREFS_NAME, SDK_PACKAGE);
            JSONObject jsonPowerModeSimulateGoalNames = null;
            String goalNamesStr = jsonObj != null ? jsonObj.optString("POWER_MODE_SIMULATE_GOALS_NAMES", "") : "";
            if (!TextUtils.isEmpty(goalNamesStr)) {
                jsonPowerModeSimulateGoalNames = new JSONObject(goalNamesStr);
            }

            if (jsonPowerModeSimulateGoalNames != null) {

                for (Iterator<String> iter = jsonPowerModeSimulateGoalNames.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Keys must be numeric: {"12":"Signup"} gives 12L mapped to Signup, while a
                    // non-numeric key throws in Long.valueOf and the whole call returns null;
                    // non-string values are skipped.
                    if (jsonPowerModeSimulateGoalNames.opt(key) instanceof String) {
                        goalNames.put(Long.valueOf(key), (String) jsonPowerModeSimulateGoalNames.opt(key));
                    }
                }
            }
            return goalNames;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            return null;
        }
    }

    /**
     * Clear power mode simulate GOAL NAMES from local prefs
     */
    public void clearGoalNames() {
        try {
            // JSONObject.put with a null value removes the key, so this drops the entry from the
            // section.
            clearSharedValue(SDK_PACKAGE, "POWER_MODE_SIMULATE_GOALS_NAMES");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Set promotions status map
     */
    public void updatePromotion(String promotionId, String promoStatus) {
        TimedState promoState = new TimedState();
        promoState.setState(promoStatus);
        // A maybe answer stores the expiry from PeriodUtils.computeExpiry as its time, and other
        // states store the current time in milliseconds; a null status throws NullPointerException
        // to the caller.
        if (promoStatus.equals("abbi://maybe")) {
            promoState.setTime(PeriodUtils.computeExpiry());
        } else {
            promoState.setTime(new Date().getTime());
        }

        // The in-memory map changes at once, and storage follows when the queued save runs; that
        // save writes every promotion in the map, not only this one.
        promotions.put(promotionId, promoState);
        WalkMeLog.debug("Shared Preferences key updated " + "promotionId: " + promotionId + " promoStatus : " + promoState);
        saveMapAsync(this.currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOS", promotions);
    }

    public void setUserId(String userId) {

        // Acts only when no simulated device id is set and the new id is non-empty and differs
        // from the current one.
        try {
            if(prefs != null) {
                if(TextUtils.isEmpty(getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                    if (!TextUtils.isEmpty(userId) && !userId.equals(this.currentUserId)) {

                        WalkMeLog.debug("set new user id " + userId);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The previous stored userId picks the path: a first login keeps this
                        // instance, and a switch between real users rebuilds the SDK.
                        String oldUser = prefs.getString("userId", "");
                        editor.putString("userId", userId);
                        editor.apply();

                        if (TextUtils.isEmpty(oldUser)) {

                            Application app = ABBI.getApp();
                            if (app != null) {
                                // First login: string entries of the current file, such as a
                                // default_ id's file, are copied into the new user's file before
                                // this instance switches to it.
                                SharedPreferences oldUserPrefs = app.getSharedPreferences(this.currentUserId, MODE_PRIVATE);
                                SharedPreferences newUserPrefs = app.getSharedPreferences(userId, MODE_PRIVATE);

                                copyPrefs(oldUserPrefs, newUserPrefs);
                            }
                            this.currentUserId = userId;
                        } else {
                            // Clearing instance makes the next getInstance build a fresh store,
                            // whose ensureUserId reads the userId written above.
                            instance = null;
                            SdkCore.restartSdk(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Copies only String values, which covers every section this class writes, since each is a
     * JSON string; other value types are left behind. apply updates memory at once and disk later.
     */
    public final void copyPrefs(SharedPreferences oldPrefs, SharedPreferences newPrefs) {
        SharedPreferences.Editor editor = newPrefs.edit();

        for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                String newValue = (String) entry.getValue();
                String key = entry.getKey();

                editor.putString(key, newValue);
            }
        }
        editor.apply();
    }

    public String getStoredUserId() {
        // Returns an empty string when no user was set, and null only when no default file handle
        // was obtained.
        if (prefs != null) {
            return prefs.getString("userId", "");
        }

        return null;
    }

    /**
     * Return promotions status map
     */
    public Map<String, TimedState> getPromotions() {
        // Returns the live map; edits made through it reach storage with the next full save of the
        // map.
        return promotions;
    }


    /**
     * Retrieve the base shared preference prefs, it retrieves the default prefs set (io.abbi.abbisdk.default)
     */
    public Object getSharedValue(String sharedPrefName, String key) {
        return getValue(DEFAULT_PREFS_NAME, sharedPrefName, key);
    }

    /**
     * Retrieve the shared preference of the current user, it retrieves the user defined prefs set
     */
    public Object getUserValue(String sharedPrefName, String key) {
        return getValue(currentUserId, sharedPrefName, key);
    }

    public void setValue(String sharedPrefName, String key, Object value) {
        // Writes into the current user's file under the section named sharedPrefName.
        setJsonValue(this.currentUserId, sharedPrefName, key, value);
    }

    public void setSharedValue(String sharedPrefName, String key, Object value) {
        // Same as setValue, but into the default file shared by all users.
        setJsonValue(DEFAULT_PREFS_NAME, sharedPrefName, key, value);
    }

    public void clearSharedValue(String sharedPrefName, String key) {
        try {
            setSharedValue(sharedPrefName, key, null);
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to remove String : %s : %s , %s ", sharedPrefName, key, ex.getMessage()));
        }
    }

    /**
     * Read-modify-write of one key inside a store's JSON, on the calling thread. Synchronized, so that
     * two threads writing keys of one store keep both; saveMapAsync takes the same lock.
     */
    public final synchronized void setJsonValue(String userId, String spName, String key, Object value) {
        try {
            JSONObject spData;
            // readJsonObject returns null only for a null userId or an absent section; a section
            // that fails to parse comes back empty, so this write replaces it with just this key.
            if (null != readJsonObject(userId, spName)) {
                spData = readJsonObject(userId, spName);
            } else {
                spData = new JSONObject();
            }

            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(userId, MODE_PRIVATE);

                if (null != spData) {
                    // With a null value JSONObject.put removes the key instead of storing null,
                    // e.g. {"a":1} with key a and null becomes {}.
                    spData.put(key, value);
                    prefs.edit().putString(spName, spData.toString()).apply();
                }

            }
        } catch (Exception ex) {
            WalkMeLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, value, ex.getMessage());
        }
    }

    public final void updateDeviceId() {
        try {
            if (prefs != null)
                if (prefs.contains("userId")) {
                    // A real user id comes first, then the id generated on first run, then the
                    // platform ANDROID_ID, which is not saved.
                    deviceId = prefs.getString("userId", "");
                } else if (prefs.contains("deviceId")) {
                    deviceId = prefs.getString("deviceId", "");
                } else {
                    Application app = ABBI.getApp();
                    if (app == null) return;
                    deviceId = Settings.Secure.getString(app.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
        } catch (Exception e) {
            WalkMeLog.error("failed to update device id " + e.getMessage());
        }

    }

    /**
     * Method remove a key from SharedPreferences
     */
    public void removePreference(String spCategory, String key) {
        String spName = null;
        try {
            // A null category targets the current user's file; either way a whole top-level entry
            // is removed, which for a section name means every key in it.
            if (spCategory == null) {
                spName = currentUserId;
            } else {
                spName = spCategory;
            }
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences settings = app.getSharedPreferences(spName, MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.remove(key);
                prefsEditor.apply();
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    /**
     * Reads a raw top-level value of a file, not a key inside a JSON section; getAll returns it
     * whatever its stored type, and an absent key gives null.
     */
    public Object getPrefValue(String userId, String key) {
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(userId, MODE_PRIVATE);

                if (!prefs.contains(key))
                    return null;

                Map<String, ?> jsonObj = prefs.getAll();
                return jsonObj.get(key);
            } else {
                return null;
            }
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to get object : %s : %s , %s ", userId, key, ex.getMessage()));
        }

        return null;
    }

    public final Object getValue(String userId, String spName, String key) {
        try {
            JSONObject jsonObj = readJsonObject(userId, spName);
            String string = jsonObj != null ? jsonObj.optString(key) : null;
            // optString gives an empty string for a missing key, so missing and empty values both
            // return null, while other values keep their JSON type, e.g. Integer 3 rather than
            // "3".
            return !TextUtils.isEmpty(string) ? jsonObj.opt(key) : null;
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to get object : %s : %s , %s ", spName, key, ex.getMessage()));
        }

        return null;
    }

    /**
     * Method reads the HashMap of promotions from the memory and returns a value based on specific promoId.
     */
    public String getPromotionStatus(String promotionId) {
        if (promotions.containsKey(promotionId)) {
            // Null for unknown ids; an entry made by markPromotionTime carries only a time, so its
            // state is whatever a new TimedState holds.
            return promotions.get(promotionId).getState();
        }
        return null;
    }

    /**
     * Records an impression of a promotion, marks its time and resets its session counter.
     */
    public void recordImpression(String promotionId) {
        // Example: a count of 2 becomes 3, the promotion's time is set to now and its session
        // counter returns to 0, with three saves queued in that order.
        int currentImpression = getImpressionCount(promotionId);
        impressions.put(promotionId, currentImpression + 1);
        saveMapAsync(this.currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);
        markPromotionTime(promotionId);
        resetSessionCounter(promotionId);
    }


    public void decrementImpression(String promotionDivId) {
        int currentImpression = getImpressionCount(promotionDivId);

        // Floors at zero: 1 becomes 0 and 0 stays 0; an unknown id is stored with 0.
        currentImpression = currentImpression > 0 ? --currentImpression : 0;

        impressions.put(promotionDivId, currentImpression);
        saveMapAsync(this.currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);
    }

    public int getImpressionCount(String promoId) {
        if (impressions.containsKey(promoId)) {
            return impressions.get(promoId);
        } else {
            return 0;
        }
    }

    public Map<String, Integer> getSessionCounters() {
        return this.sessionCounters;
    }


    /**
     * Method update sessions counters for active promotions
     */
    public void incrementSessionCounters() {
        // Replacing the values of keys already present is not a structural change, so updating the
        // map while walking its key set does not throw; ids never reset are absent and not
        // counted.
        for (String promoId : sessionCounters.keySet()) {

            Integer currentCounterValue = sessionCounters.get(promoId);
            // A null value counts as 0, so it becomes 1.
            if (currentCounterValue == null) {
                currentCounterValue = 0;
            }

            sessionCounters.put(promoId, ++currentCounterValue);
        }
        saveMapAsync(this.currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public final void resetSessionCounter(String promoId) {
        // Also adds an unseen id to the map, which is what starts its counting in
        // incrementSessionCounters.
        sessionCounters.put(promoId, 0);
        saveMapAsync(currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public final void ensureUserId() {
        if (prefs != null) {
            // Order of choice: a simulated device id, a stored userId, the stored uuid, and
            // otherwise a new default_ id saved as both uuid and deviceId; with prefs null the id
            // is left unchanged.
            if (!TextUtils.isEmpty(getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                this.currentUserId = getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            } else if (prefs.contains("userId")) {
                this.currentUserId = prefs.getString("userId", "");
            } else if (prefs.contains("uuid")) {
                this.currentUserId = prefs.getString("uuid", "");
            } else {

                SharedPreferences.Editor editor = prefs.edit();

                this.currentUserId = "default_" + UUID.randomUUID().toString();
                editor.putString("uuid", this.currentUserId);
                editor.putString("deviceId", this.currentUserId);

                // Commit the edits!
                editor.apply();
            }
        }
    }

    public final JSONObject readJsonObject(String userId, String spName) {
        // Null for a null userId or an absent section; if the app is unavailable, the value is not
        // a string or it fails to parse, an empty object is returned instead.
        if (userId == null) return null;

        JSONObject jsonObj = new JSONObject();

        try {
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(userId, MODE_PRIVATE);

                if (!prefs.contains(spName))
                    return null;

                Map<String, ?> spData = prefs.getAll();
                Object spDataObj = spData.get(spName);

                if (spDataObj instanceof String) {
                    jsonObj = new JSONObject((String) spDataObj);
                } else
                    jsonObj = new JSONObject();
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }

        return jsonObj;
    }

    public final String getString(String userId, String spName, String key) {

        try {
            JSONObject jsonObj = readJsonObject(userId, spName);
            // Like getValue but returns the text form: a stored 5 comes back as "5", and empty or
            // missing values as null.
            String strValue = jsonObj != null ? jsonObj.optString(key) : null;
            return !TextUtils.isEmpty(strValue) ? jsonObj.optString(key) : null;
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to get String : %s : %s , %s ", userId, key, ex.getMessage()));
        }
        return null;
    }

    public String getSharedString(String spName, String key) {
        // Reads from the default file shared by all users.
        return getString(DEFAULT_PREFS_NAME, spName, key);
    }

    public String getUserString(String spName, String key) {
        // Reads from the current user's file.
        return getString(currentUserId, spName, key);
    }

    /**
     * Returns every raw entry of one file, or null if the app is unavailable or the read throws;
     * the copy in copyOldPrefs reads the old files this way.
     */
    public final Map<String, ?> getAllPrefs(String userId) {

        Application app = null;
        Map<String, ?> allPrefs = null;
        try {
            app = ABBI.getApp();

            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(userId, MODE_PRIVATE);
                allPrefs = prefs != null ? prefs.getAll() : null;
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
        return allPrefs;
    }

    public Map<String, ?> getJsonMap(String spName) {
        try {
            Map<String, Object> map = new HashMap<>();

            // Turns the top-level keys of a section in the current user's file into a map, keeping
            // each value's JSON type; nested sections stay strings, and an absent section gives
            // null.
            JSONObject jsonObj = readJsonObject(currentUserId, spName);

            if (jsonObj == null) return null;

            for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = jsonObj.opt(key);

                map.put(key, value);
            }

            return map;
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
        return null;
    }

    public Map<String, String> loadGroupPromotions() {
        Map<String, String> map = new HashMap<>();

        try {
            // Reads the mapping written by saveGroupPromotions; non-string values are skipped and
            // a missing section yields an empty map.
            JSONObject jsonObj = loadJsonSection("ABBI_SDK_PROMOTION_FOR_GROUP");

            if (jsonObj != null) {

                for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (jsonObj.opt(key) instanceof String) {
                        map.put(key, jsonObj.optString(key));
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
        return map;
    }

    public void saveGroupPromotions(Map<String, String> groupPromotions) {
        try {
            // Write errors happen on the background task and are logged there, not by this catch.
            saveMapAsync(this.currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOTION_FOR_GROUP", groupPromotions);
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    public void saveMapAsync(String userId, String spName, String key, Map objectToWrite) {
        // Merges a map into one section of a file on a background task; the map is read when the
        // task runs, so changes made before then are included.
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // Takes the same lock as setJsonValue, so a key write and a section save to one
                // file cannot undo each other's read-modify-write.
                synchronized (AbbiPreferenceStore.this) {
                try {
                    JSONObject spData;
                    if (null != readJsonObject(userId,spName)) {
                        spData = readJsonObject(userId, spName);
                    } else {
                        spData = new JSONObject();
                    }

                    // Starts from the section already stored, so entries missing from the map are
                    // kept rather than deleted; an unreadable section starts empty.
                    JSONObject promoData = new JSONObject();
                    try {
                        if (null != spData && null != spData.opt(key))
                            promoData = new JSONObject(spData.opt(key).toString());
                    } catch (Exception ex) {
                        WalkMeLog.error("failed to create json " + ex.getMessage());
                    }

                    Application app = ABBI.getApp();
                    if (app != null) {
                        SharedPreferences prefs = app.getSharedPreferences(userId, MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();

                        if (null != objectToWrite) {

                            // Promotion states are stored as JSON strings, which is why
                            // loadPromotions accepts only String entries; other maps keep their
                            // values, so counts stay Integer for loadImpressions.
                            if (key.equals("ABBI_SDK_PROMOS")) {
                                for (Object promotion : objectToWrite.keySet()) {

                                    if (objectToWrite.get(promotion) instanceof TimedState) {
                                        promoData.put(promotion.toString(), ((TimedState) objectToWrite.get(promotion)).toJson().toString());
                                    }
                                }
                            } else {
                                for (Object promotion : objectToWrite.keySet()) {
                                    promoData.put(promotion.toString(), objectToWrite.get(promotion));
                                }
                            }

                            // save all fields in sp data
                            if (null != spData) {
                                // The section is saved as a string inside the spName object,
                                // itself a string, e.g. SDK_PACKAGE maps to an object whose
                                // ABBI_SDK_PROMOTIONS_IMPRESSION entry is the text {"p1":2}.
                                spData.put(key, promoData.toString());
                                prefsEditor.putString(spName, spData.toString());
                            }
                        } else {
                            if (null != spData) {
                                // A null map removes the whole section, since JSONObject.put with
                                // null deletes the key.
                                spData.put(key, null);
                                prefsEditor.putString(spName, spData.toString());
                            }
                        }

                        prefsEditor.apply();

                    }
                } catch (Exception ex) {
                    WalkMeLog.error(" key: " + key + " spKey: " + spName
                            + " objectToWrite: " + objectToWrite + ex.getMessage());
                }
                }
            }
        });
    }

    public final void markPromotionTime(String promoId) {
        // Replaces the whole entry with a state holding only the current time, so a state set
        // earlier for the id is not carried over.
        TimedState promoState = new TimedState();
        promoState.setTime(new Date().getTime());

        promotions.put(promoId, promoState);

        saveMapAsync(currentUserId, SDK_PACKAGE, "ABBI_SDK_PROMOS", promotions);
    }

    public final JSONObject loadJsonSection(String section) {
        try {
            JSONObject sdkData = readJsonObject(currentUserId, SDK_PACKAGE);
            // Sections are JSON strings in the current user's SDK_PACKAGE object; missing, empty
            // or unparseable ones give null.
            String sectionStr = sdkData != null ? sdkData.optString(section, "") : "";
            if (TextUtils.isEmpty(sectionStr)) {
                return null;
            }
            return new JSONObject(sectionStr);
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to load data from shared preferences : %s", ex.getMessage()));
            return null;
        }
    }

    public final void loadPromotions() {
        try {
            JSONObject jsonObj = loadJsonSection("ABBI_SDK_PROMOS");

            if (jsonObj != null) {

                for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                    String promotionId = iter.next();

                    // Each value is a JSON string written by saveMapAsync and is parsed here into
                    // a TimedState; other value types are ignored.
                    if (jsonObj.opt(promotionId) instanceof String) {

                        JSONObject promotionData = new JSONObject(jsonObj.opt(promotionId).toString());

                        TimedState promoStatus = new TimedState();
                        promoStatus.fromJson(promotionData);
                        promotions.put(promotionId, promoStatus);
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to load data from shared preferences : %s", ex.getMessage()));
        }
    }

    public final void loadImpressions() {
        try {
            JSONObject jsonObj = loadJsonSection("ABBI_SDK_PROMOTIONS_IMPRESSION");

            if (jsonObj != null) {
                for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                    String promotionId = iter.next();

                    // org.json parses whole numbers that fit in an int as Integer, so only those
                    // counts load; any other value type is skipped.
                    if (jsonObj.opt(promotionId) instanceof Integer) {
                        Integer impressionCount = (Integer) jsonObj.opt(promotionId);
                        impressions.put(promotionId, impressionCount);
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to load data from shared preferences : %s", ex.getMessage()));
        }
    }

    public final void loadSessionCounters() {

        try {
            JSONObject jsonObj = loadJsonSection("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");

            if (jsonObj != null) {
                for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                    String promotionId = iter.next();

                    // Same Integer-only rule as loadImpressions, so an unreadable counter simply
                    // leaves that id out of the map.
                    if (jsonObj.opt(promotionId) instanceof Integer) {
                        Integer sessionCount = (Integer) jsonObj.opt(promotionId);
                        this.sessionCounters.put(promotionId, sessionCount);
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error(String.format("Failed to load data from shared preferences : %s", ex.getMessage()));
        }
    }

}
