/*
 * Holds an app's settings, read once at construction from a JSON definition. Most values come from
 * its nested __ctx__ app object. parseApp calls the parse steps in a fixed order, and each step
 * reads its own sub-object and writes public fields. Most steps catch and log or swallow their own
 * failures, so one bad section does not stop the rest. Some steps also act on SdkController or
 * SdkListeners, so building an instance can install an exception handler, register filtered event
 * ids or turn on debug mode.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends JSONObject {


    /**
     * Raw definition. parseLanguages and the enabled flag read its top level; the other parsers
     * read inside __ctx__.
     */
    public final JSONObject source;
    public boolean accessibilityEnabled = false;
    public boolean accessibilityFocusRequested = false;
    public boolean promoCachingDisabled = false;
    public boolean customBalloonEnabled = false;
    public boolean accountApprovalEnabled = false;
    public boolean multiLanguageEnabled = false;
    /**
     * Both of these stay true unless runtime_config overrides them.
     */
    public boolean swtFootprintUpdate = true;
    public boolean ctaStorageEnabled = true;
    /**
     * Stays false unless runtime_config contains an events object.
     */
    public boolean eventsEnabled = false;
    public JSONObject languageNames;
    public JSONObject locales;

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    public boolean isMultiLanguageEnabled() {
        return multiLanguageEnabled;
    }

    public boolean isPromoCachingDisabled() {
        return promoCachingDisabled;
    }

    /**
     * The collections are created before parsing so getters return empty, non-null values when the
     * definition lacks them. A present __ctx__ can still replace caps, actions and elements with
     * null if their keys are absent.
     */
    public AppConfig(JSONObject config) {
        super();

        caps = new JSONObject();
        actions = new JSONArray();
        attributes = new ArrayList<ElementGetter>();
        ignoredViews = new ArrayList<ElementInfo>();
        elements = new JSONObject();

        source = config;
        parseApp();
    }

    /**
     * Reads the top-level languages object and depends on multiLanguageEnabled. It must therefore
     * run after parseAccountSettings, which parseApp guarantees.
     */
    public final void parseLanguages() {
        try {

            if (source == null || !multiLanguageEnabled)
                return;

            JSONObject languagesJson = source.optJSONObject("languages");
            if (languagesJson != null) {
                languageNames = languagesJson.optJSONObject("lang_name");
                locales = languagesJson.optJSONObject("locales");
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to parse MultiLangData" + e.getMessage());
        }

    }

    /**
     * Scans actions for an entry named track_activity_callback and stops at the first match. A
     * non-object entry throws, is logged, and leaves whatever was found before it.
     */
    public boolean hasTrackActivityCallback() {
        boolean result = false;
        try {

            if (this.actions != null && this.actions.length() > 0) {
                for (int i = 0; i < this.actions.length(); i++) {
                    JSONObject action = this.actions.getJSONObject(i);
                    String actionName = action.optString("name");
                    if (!TextUtils.isEmpty(actionName)) {
                        if (actionName.equals("track_activity_callback")) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            WalkMeLog.error(exc.getMessage());
        }
        return result;
    }

    /**
     * Type 11 turns on debug mode; the default type 10 and every other value change nothing.
     */
    public final void applyTypeFlags(int type) {

        switch (type) {
            case 11:
                SdkListeners.setDebugMode(true);
                break;


        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Both flags stay false when the accessibility object or its keys are missing.
     */
    public final void parseAccessibility(JSONObject config) {
        try {

            JSONObject accessibility = config.optJSONObject("accessibility");
            if (accessibility != null) {
                accessibilityEnabled = accessibility.optBoolean("enabled", false);
                accessibilityFocusRequested = accessibility.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            WalkMeLog.error("parseAccessibility failed");
        }

    }

    public boolean isUpdateSwtFootprint() {
        return swtFootprintUpdate;
    }

    public JSONArray getActions() {
        return actions;
    }

    /**
     * Missing keys read as false through optBoolean.
     */
    public final void parseAccountSettings(JSONObject config) {
        try {

            JSONObject accountSettings = config.optJSONObject("account_settings");
            if (accountSettings != null) {
                accountApprovalEnabled = accountSettings.optBoolean("account_approval_enabled");
                multiLanguageEnabled = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            WalkMeLog.error("parseMaybeFrequency failed " + e.getMessage());
        }

    }

    public ArrayList<ElementGetter> getAttributes() {
        return attributes;
    }

    /**
     * Builds a new list and swaps it in only after every entry parses. A missing array or a bad
     * entry throws, and the empty list from the constructor stays in place.
     */
    public final void parseAttributes(JSONObject config) {

        try {
            ArrayList<ElementGetter> attributesList = new ArrayList<ElementGetter>();
            JSONArray attributesJson = config.optJSONArray("attributes");

            for (int i = 0; i < attributesJson.length(); i++) {

                JSONObject attributeJson = attributesJson.getJSONObject(i);
                attributesList.add(new ElementGetter(attributeJson));

            }
            attributes = attributesList;

        } catch (Exception exc) {
        }

    }

    public JSONObject getCaps() {
        return caps;
    }

    /**
     * Each entry is itself a JSON string that is parsed into an object; empty strings are skipped.
     * Entries are appended, so a failure midway keeps the ones already added.
     */
    public final void parseIgnoredViews(JSONObject config) {
        try {
            JSONObject captureConfig = config.optJSONObject("capture_config");
            if (captureConfig != null) {
                JSONArray ignoredViewsJson = captureConfig.optJSONArray("ignored_views");
                if (ignoredViewsJson != null) {
                    for (int i = 0; i < ignoredViewsJson.length(); i++) {
                        String viewDetailsJson = ignoredViewsJson.getString(i);
                        if (!TextUtils.isEmpty(viewDetailsJson)) {
                            JSONObject ignoredView = new JSONObject(viewDetailsJson);
                            ignoredViews.add(new ElementInfo(ignoredView));
                        }
                    }
                }
            }
        } catch (Exception exc) { }
    }

    public JSONObject getElements() {
        return elements;
    }

    public final void parseCustomBalloon(JSONObject config) {
        try {

            JSONObject customBalloonJson = config.optJSONObject("custom_balloon");
            if (customBalloonJson != null) {
                customBalloonEnabled = customBalloonJson.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            WalkMeLog.error("parseCustomBalloon failed");
        }

    }

    public ScreenRuleSet getFeFlags() {
        return feFlags;
    }

    /**
     * Called from parseRuntimeConfig with the runtime_config object. Event names reach
     * SdkController only when the array is non-empty.
     */
    public final void parseFilteredEvents(JSONObject config) {
        List<String> filteredEvents = new ArrayList<>();
        try {
            JSONArray ignoredSdkEvents = config.optJSONArray("filtered_sdk_events");
            if (ignoredSdkEvents != null && ignoredSdkEvents.length() > 0) {
                for (int i = 0; i < ignoredSdkEvents.length(); i++) {
                    filteredEvents.add(ignoredSdkEvents.getString(i));
                }
                SdkController.getInstance().addPromotionIds(filteredEvents);
            }
        } catch (Exception e) {
            WalkMeLog.error("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    /**
     * The fe_flags object is passed to ScreenRuleSet even when it is missing; a failure leaves
     * feFlags null.
     */
    public final void parseFeFlags(JSONObject config) {
        try {
            JSONObject feFlagsJson = config.optJSONObject("fe_flags");
            feFlags = new ScreenRuleSet(feFlagsJson);
        } catch (Exception exc) {
        }

    }

    public ArrayList<ElementInfo> getIgnoredViews() {
        return ignoredViews;
    }

    /**
     * Any type other than random, including a missing one, also reads interval, which is 0 when
     * absent. A random type leaves the interval unchanged.
     */
    public final void parseMaybeFrequency(JSONObject config) {
        try {

            JSONObject maybeFrequency = config.optJSONObject("maybe_frequency");
            if (maybeFrequency != null) {
                maybeFrequencyType = maybeFrequency.optString("type");
                if (!maybeFrequencyType.equals("random"))
                    maybeFrequencyInterval = maybeFrequency.optInt("interval");
            }
        } catch (Exception e) {
            WalkMeLog.error("parseMaybeFrequency failed " + e.getMessage());
        }

    }

    /**
     * Without offline_mode the limits default to 5 days, 1000 files and 10 records. With it, each
     * missing key becomes 0 rather than the default.
     */
    public final void parseOfflineMode(JSONObject config) {
        JSONObject offlineMode = config.optJSONObject("offline_mode");

        if (offlineMode == null) {
            offlineNumDays = 5;
            offlineNumFiles = 1000;
            offlineNumRecords = 10;

        } else {
            offlineNumDays = offlineMode.optInt("num_of_days");
            offlineNumFiles = offlineMode.optInt("num_of_files");
            offlineNumRecords = offlineMode.optInt("num_of_records");

        }


    }

    public boolean isAccountApprovalEnabled() {
        return accountApprovalEnabled;
    }

    /**
     * The interval arrives in seconds and is stored in milliseconds, so 3 becomes 3000; a missing,
     * zero or negative value falls back to 5000. Without power_mode, all three fields keep their
     * initial values.
     */
    public final void parsePowerMode(JSONObject config) {
        JSONObject powerMode = config.optJSONObject("power_mode");

        if (powerMode != null) {
            int powerModeApiInterval = powerMode.optInt("interval", -1);
            if (powerModeApiInterval > 0) {
                powerModeInterval = powerModeApiInterval * 1000;
            } else
                powerModeInterval = 5000;
            tapCount = powerMode.optInt("num_of_taps", 5);
            passwordVersion = powerMode.optString("password_version", "1");
        }
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    /**
     * fetch_interval defaults to 1800. Without runtime_config nothing here runs, so no exception
     * handler is installed and no events are filtered.
     */
    public final void parseRuntimeConfig(JSONObject config) {
        try {
            JSONObject runtimeConfig = config.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                fetchInterval = runtimeConfig.optLong("fetch_interval", 1800L);
                ctaStorageEnabled = runtimeConfig.optBoolean("cta_manager_storage_enabled", true);
                swtFootprintUpdate = runtimeConfig.optBoolean("update_swt_footprint_on_first_ui_step", true);
                JSONObject events = runtimeConfig.optJSONObject("events");
                if (events != null) {
                    // enabled defaults to true once the events object exists.
                    eventsEnabled = events.optBoolean("enabled", true);
                }
                JSONObject errorHandling = runtimeConfig.optJSONObject("error_handling");
                // An absent error_handling block also installs the handler; only an explicit
                // enabled false skips it.
                if (errorHandling == null || errorHandling.optBoolean("enabled", true)) {
                    SdkController.getInstance().installExceptionHandler();
                }
                parseFilteredEvents(runtimeConfig);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public boolean isAccessibilityFocusRequested() {
        return accessibilityFocusRequested;
    }

    public boolean isCustomBalloonEnabled() {
        return customBalloonEnabled;
    }

    public int getOfflineNumRecords() {
        return offlineNumRecords;
    }

    public int getOfflineNumDays() {
        return offlineNumDays;
    }

    public int getOfflineNumFiles() {
        return offlineNumFiles;
    }

    public int getMaybeFrequencyInterval() {
        return maybeFrequencyInterval;
    }

    public String getMaybeFrequencyType() {
        return maybeFrequencyType;
    }

    /**
     * These initializers are declared after the constructor but still run before its body, so
     * parseApp starts from these defaults.
     */
    public ScreenRuleSet feFlags = null;
    public boolean enabled;
    public String maybeFrequencyType;
    public int maybeFrequencyInterval;
    public int offlineNumRecords;
    public int offlineNumDays;
    public int offlineNumFiles;
    public int powerModeInterval = 5000;
    public int tapCount = 5;
    public String passwordVersion = "1";
    public JSONObject caps;
    public JSONArray actions;
    public JSONObject ctx;
    public ArrayList<ElementGetter> attributes;
    public ArrayList<ElementInfo> ignoredViews;
    public JSONObject elements;
    public long fetchInterval = 1800L;
    public String screenshotMode = "off";

    public JSONObject getLocales() {
        return locales;
    }

    public JSONObject getLanguageNames() {
        return languageNames;
    }


    public int getPowerModeInterval() {
        return powerModeInterval;
    }

    public int getTapCount() {
        return tapCount;
    }

    public String getPasswordVersion() {
        return passwordVersion;
    }

    public String getScreenshotMode() {
        return screenshotMode;
    }

    public final void parseApp() {
        try {
            // A null source leaves ctx null and takes the default-caps branch below.
            ctx = source != null ? source.optJSONObject("__ctx__") : null;

            int appType = 10;

            if (ctx != null) {
                caps = ctx.optJSONObject("caps");

                JSONObject app = ctx.optJSONObject("app");
                if (app != null) {
                    actions = app.optJSONArray("actions");
                    elements = app.optJSONObject("elements");

                    appType = app.optInt("type", 10);

                    // parseAccountSettings runs here, before parseLanguages below, so
                    // multiLanguageEnabled is already set when languages are read.
                    parseAttributes(app);
                    parseIgnoredViews(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    parseCustomBalloon(app);
                    parseMaybeFrequency(app);
                    parseAccountSettings(app);
                    parseFeFlags(app);
                    app.optJSONObject("monitoring");
                    app.optBoolean("capture_swt");
                    screenshotMode = app.optString("screenshotMode", "off");
                    promoCachingDisabled = app.optBoolean("disable_promo_caching", false);
                }


            } else {
                // Only this branch fills caps with defaults; a context whose caps key is absent
                // leaves caps null instead.
                caps.put("imps_delta", 30000);
                caps.put("max_session_imps", 10);
            }


            // Read from the top level of the definition, not from the app object; false when the
            // definition is null.
            this.enabled = (source != null) && source.optBoolean("enabled", false);

            parseLanguages();
            applyTypeFlags(appType);
        } catch (Exception exc) {
            // A failure anywhere above skips the remaining steps, including parseLanguages and
            // applyTypeFlags.
            WalkMeLog.error("=== ERR Failed parse app def model");
        }
    }


    public boolean isCtaStorageEnabled() {
        return ctaStorageEnabled;
    }
}
