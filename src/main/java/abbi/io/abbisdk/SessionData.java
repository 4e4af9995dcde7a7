/*
 * Gathers device, app, user and session facts into a lazily created singleton and serialises them
 * with toJson. Construction registers for configuration-change broadcasts and runs initialize to
 * stamp the session start and sample locale, network, biometrics, notifications, timezone,
 * orientation, permissions and accessibility. It then reads persisted ids from
 * AbbiPreferenceStore. initialize returns early when there is no Application, leaving those fields
 * at their defaults. Most facts are kept as strings such as "true", "approved" or "unknown" in
 * public mutable fields, so setters and direct writes share one state.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionData implements EventBroadcaster.EventListener {

    /**
     * Guards only the creation step in getInstance; reads and writes of the fields are not
     * synchronised by it.
     */
    public static final Object lock = new Object();
    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed object
     * to other threads.
     */
    public static volatile SessionData instance = null;

    public String userId;
    public String appUserId;
    public String appSessionId;
    public String language;
    public String deviceModel;
    public String osVersion = "-1";
    public String appVersion = "NO VERSION";
    public String appName;
    public String bundleId;
    public String orientation;
    public String locale;
    public String sdkVersion = "-1";
    public String sessionId;
    public String sessionCount;
    public String networkType = "NA";
    public String isNewUser = "false";
    public String userToken;
    public String pushEnabled = "false";
    public String simulatedPromotions;
    /**
     * Replaced with a fresh UserAttributes when setAppUserId switches to a different user.
     */
    public UserAttributes promotions = new UserAttributes();
    public String timezone = "-1";
    public String cameraEnabled = "false";
    public String contactsEnabled = "false";
    public String locationEnabled = "false";
    public String installationId = "-1";
    public long userCreationTime;
    public String sdkOrg = "";
    public String accessibilityState = "unknown";
    public String biometricState = "not_supported";

    /**
     * Accumulated by addPausedTime and subtracted directly from the seconds value computed in
     * getSessionDuration.
     */
    public long pausedTime = 0;
    public AppConfig configuration;
    /**
     * Epoch milliseconds set by initialize. It stays 0 when initialize returned early, and then
     * getSessionDuration reports 0.
     */
    public long sessionStartTime;
    /**
     * Epoch milliseconds of the last setConfiguration call, read by getSecondsSinceConfiguration.
     * 0 means no configuration has been set yet.
     */
    public long configurationTime;
    public int durationAtViewChange;

    public SessionData() {
        try {
            // Registers for configuration changes so onBroadcastEvent can refresh orientation for
            // the life of this instance.
            EventBroadcaster.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
            // Must run before the new-user block below, because that block stores sessionStartTime
            // as the user creation time; if initialize returned early, 0 is stored.
            initialize();
            appUserId = AbbiPreferenceStore.getInstance().getStoredUserId();
            final Application app = ABBI.getApp();
            final Context c;
            if (app != null) {
                c = app.getApplicationContext();
            } else {
                // Without an Application, the current activity is the fallback context; it may be
                // null, which skips the app version, bundle id and name lookups.
                c = SdkController.getInstance().getCurrentActivity();
            }

            userId = AbbiPreferenceStore.getInstance().getDeviceId();
            // A simulated device id from power mode overrides the stored device id as userId.
            String simulateDeviceId = getSimulateDeviceId();
            if (simulateDeviceId != null) {
                userId = simulateDeviceId;
            }
            appSessionId = UUID.randomUUID().toString();
            // Every construction, including each resetInstance, increments the persisted session
            // counters.
            AbbiPreferenceStore.getInstance().incrementSessionCounters();
            // A missing installation_id marks the first run: the user is flagged new and a random
            // installation id is stored with the creation time.
            if (AbbiPreferenceStore.getInstance().getUserValue("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "installation_id", (Object) UUID.randomUUID().toString());
                AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "user_creation_ts", sessionStartTime);
            }
            // The value is read back from the store rather than taken from the generated UUID, so
            // the persisted id is the one reported; "-1" stays if nothing can be read.
            String storedInstallationId = (String) AbbiPreferenceStore.getInstance().getUserValue("WalkMeUser", "installation_id");
            if (storedInstallationId != null) {
                installationId = storedInstallationId;
            }
            Object ts = AbbiPreferenceStore.getInstance().getUserValue("WalkMeUser", "user_creation_ts");
            userCreationTime = 0;
            // Only a stored Long is accepted; any other type or a missing value leaves the
            // creation time at 0.
            if (ts instanceof Long) {
                userCreationTime = (long) ts;
            }

            sdkVersion = "2.12.6";
            deviceModel = android.os.Build.MODEL;
            osVersion = android.os.Build.VERSION.RELEASE;
            if (c != null) {
                try {
                    appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    appVersion = "NO VERSION";
                }
            }

            // Besides returning the encoded simulate payload, loadSimulateMode also applies an SDK
            // command when power-mode data is present.
            simulatedPromotions = loadSimulateMode();
            if (c != null) {
                bundleId = c.getPackageName();
                appName = readAppName(c);
            }
            language = (String) AbbiPreferenceStore.getInstance().getUserValue("WalkMeUser", "language");
        } catch (Exception e) {
            // Any exception ends construction early but still yields an instance, with later
            // fields left at their initial defaults.
            WalkMeLog.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    /**
     * Drops the current instance and builds a new one at once, which creates a new session id, app
     * session id and start time and bumps the session counters again.
     */
    public static void resetInstance() {
        instance = null;
        SessionData.getInstance();
    }

    /**
     * Unlike resetInstance, the replacement is created lazily on the next getInstance call.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Uses the string resource when labelRes is set, otherwise the non-localised label. If that
     * label is null, the exception is swallowed and null is returned.
     */
    public static String readAppName(Context context) {
        String name = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            name = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception ignore) {
        }
        return name;
    }

    public static SessionData getInstance() {
        // Double lock for thread safety.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SessionData();
                }
            }
        }
        return instance;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns null when power mode has no simulated device id or the store lookup throws.
     */
    public String getSimulateDeviceId() {
        String simulateDeviceId = null;
        try {
            simulateDeviceId = AbbiPreferenceStore.getInstance().getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return simulateDeviceId;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Requires an Application with a context; without one, no field is touched and
     * sessionStartTime and sessionId keep their earlier values.
     */
    public void initialize() {
        final Application app = ABBI.getApp();
        if (app == null) {
            return;
        }
        final Context c = app.getApplicationContext();
        if (c == null) {
            return;
        }
        sessionStartTime = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();
        durationAtViewChange = 0;
        locale = Locale.getDefault().toString();
        // Network, biometric and notification checks only overwrite their fields when the needed
        // permission or platform support is present; otherwise the field defaults remain.
        checkNetworkPermission(c);
        checkBiometricPermission(c);
        pushEnabled = getNotificationState(c);
        timezone = TimeZone.getDefault().getID();
        updateOrientation();
        updatePermissionStates(c);
        updateAccessibilityState(c);
    }

    /**
     * True only when a configuration has been set and it reports a track-activity callback.
     */
    public boolean hasActiveSession() {
        return configuration != null && configuration.hasTrackActivityCallback();
    }

    /**
     * Builds the reporting payload from the current field values; session_duration and
     * user_creation_ts are sent as strings, while client_ts is a numeric UTC epoch in
     * milliseconds. If a put throws, the error is logged and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("uid", userId);
            result.put("system_name", "Android");
            result.put("osid", osVersion);
            result.put("did", deviceModel);
            result.put("appvid", appVersion);
            result.put("appn", appName);
            result.put("dorien", orientation);
            result.put("locale", locale);
            result.put("sdk_ver", sdkVersion);
            result.put("session_id", sessionId);
            result.put("app_session_id", appSessionId);
            result.put("is_new_user", isNewUser);
            result.put("is_push_enabled", pushEnabled);
            result.put("user_creation_ts", userCreationTime + "");
            result.put("api_ver", SdkConstants.API_VERSION);
            result.put("session_duration", String.valueOf(getSessionDuration()));
            result.put("network", networkType);
            result.put("timezone", timezone);
            result.put("bundle_id", bundleId);
            result.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
            result.put("is_camera_enabled", cameraEnabled);
            result.put("is_contacts_enabled", contactsEnabled);
            result.put("is_location_enabled", locationEnabled);
            result.put("installation_id", installationId);
            result.put("wmSDKOrg", sdkOrg);
            result.put("is_biometric_enabled", biometricState);
            if (!TextUtils.isEmpty(language)) {
                result.put("language", language);
            }
            // app_user_id is sent only when set, non-empty and not prefixed "default_"; for
            // example "default_42" is left out, while "42" is sent.
            if (appUserId != null & !TextUtils.isEmpty(appUserId) && !appUserId.startsWith("default_")) {
                result.put("app_user_id", appUserId);
            }
        } catch (Exception e) {
            WalkMeLog.debug("parsing error. message: %s", e.getMessage());
        }
        return result;
    }

    public void updateOrientation() {
        Application app = ABBI.getApp();
        if (app == null) {
            return;
        }
        final Context c = app.getApplicationContext();
        final String ort;
        if (c != null) {
            final int orientation = c.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, is stored as "LSL".
            ort = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "PRT_REG" : "LSL";
            this.orientation = ort;
        }
    }

    /**
     * Yields "true" or "false" on KitKat and above. Older platforms and lookup failures yield
     * "unknown".
     */
    public String getNotificationState(Context context) {
        String value = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                boolean areNotificationsEnabled = NotificationManagerCompat.from(context.getApplicationContext()).areNotificationsEnabled();
                value = areNotificationsEnabled ? "true" : "false";
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to check if notifications enabled or disabled " + e.getMessage());
        }
        if (value == null) {
            value = "unknown";
        }
        return value;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Re-reads the accessibility state on every call when an application context exists; otherwise
     * it returns the last known value.
     */
    public String getAccessibilityState() {
        Application app = ABBI.getApp();
        if (app != null) {
            Context c = app.getApplicationContext();
            if (c != null) {
                updateAccessibilityState(c);
            }
        }
        return accessibilityState;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getBiometricState() {
        return biometricState;
    }

    /**
     * Only TalkBack or Select to Speak services count as enabled; other enabled services give
     * "disabled". Any failure, such as a missing manager, gives "unknown".
     */
    public void updateAccessibilityState(Context context) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> services = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            boolean isAccessibilityEnabled = false;
            for (AccessibilityServiceInfo service : services) {
                if (service.getId().contains("TalkBackService")||service.getId().contains("SelectToSpeakService")) {
                    isAccessibilityEnabled = true;
                    break;
                }
            }
            accessibilityState = isAccessibilityEnabled ? "enabled" : "disabled";
        } catch (Exception e) {
            WalkMeLog.error("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Turns comma-separated id lists into a Base64 (NO_WRAP) JSON object with action_ids from the
     * goals, promotion_ids from the promotions, and mode "simulate". Example: "12,34" and "" give
     * promotion_ids [12,34] and empty action_ids before encoding. A non-numeric or space-padded id
     * such as " 34" makes Long.valueOf throw, and the method returns null.
     */
    public String buildSimulateJson(String simulateModePromotions, String simulatedGoals) {
        try {
            JSONObject payload = new JSONObject();
            JSONArray promotionsIdArray = new JSONArray();
            if (!TextUtils.isEmpty(simulateModePromotions)) {
                String[] splitIds = simulateModePromotions.split(",");
                Long[] ids = new Long[splitIds.length];
                for (int i = 0; i < splitIds.length; i++) {
                    ids[i] = Long.valueOf(splitIds[i]);
                    promotionsIdArray.put(ids[i]);
                }
            }
            JSONArray goalsIdArray = new JSONArray();
            if (!TextUtils.isEmpty(simulatedGoals)) {
                String[] splitIds = simulatedGoals.split(",");
                Long[] goalsIds = new Long[splitIds.length];
                for (int i = 0; i < splitIds.length; i++) {
                    goalsIds[i] = Long.valueOf(splitIds[i]);
                    goalsIdArray.put(goalsIds[i]);
                }
            }
            payload.put("action_ids", goalsIdArray);
            payload.put("promotion_ids", promotionsIdArray);
            payload.put("mode", "simulate");
            String simulatePromotions = payload.toString();
            try {
                // If UTF-8 encoding is unavailable, the plain JSON string is returned unencoded.
                simulatePromotions = Base64.encodeToString(simulatePromotions.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                WalkMeLog.printException(e);
            }
            return simulatePromotions;
        } catch (Exception e) {
            WalkMeLog.debug("parsing error. message: %s", e.getMessage());
        }
        return null;
    }

    public void setDurationAtViewChange(int duration) {
        this.durationAtViewChange = duration;
    }

    public int getDurationAtViewChange() {
        return durationAtViewChange;
    }

    public void addPausedTime(long pausedTime) {
        this.pausedTime += pausedTime;
    }

    /**
     * Seconds since the session start minus accumulated paused time. Example: a start 90,000 ms
     * ago with no pauses gives 90.0.
     */
    public double getSessionDuration() {
        if (sessionStartTime > 0) {
            return ((System.currentTimeMillis() - sessionStartTime) /1000.0)-pausedTime;
        }
        return 0;
    }

    /**
     * Records when the configuration arrived so getSecondsSinceConfiguration can measure from it.
     */
    public void setConfiguration(AppConfig configuration) {
        configurationTime = System.currentTimeMillis();
        this.configuration = configuration;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getLocale() {
        return locale;
    }

    public UserAttributes getPromotions() {
        return promotions;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    public void setUserToken(String token) {
        userToken = token;
    }

    @Override
    public void onBroadcastEvent(String key, Bundle bundle) {
        try {
            WalkMeLog.debug("onBroadcastEvent() called with key: %s", key);
            // Only the configuration-changed key is handled; any other key is logged and ignored.
            switch (key) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    updateOrientation();
                    break;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public String isPushEnabled() {
        return pushEnabled;
    }

    public String getNetworkType() {
        return networkType;
    }

    public AppConfig getConfiguration() {
        return configuration;
    }

    /**
     * Maps the stored code to a readable value; a null orientation reports "landscape".
     */
    public String getOrientation() {
        return orientation != null && orientation.equals("PRT_REG") ? "portrait" : "landscape";
    }

    /**
     * Granted gives "approved" and denied gives "not_approved"; an exception or any other result
     * code leaves "unknown".
     */
    public String getPermissionState(final Context context, String permission) {
        String result = "unknown";
        try {
            final int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                result = "approved";
            } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                result = "not_approved";
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    public String isCameraEnabled() {
        return cameraEnabled;
    }

    public String isContactsEnabled() {
        return contactsEnabled;
    }

    public String isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Power mode is active when either the promotions or the goals key is stored; a missing key is
     * passed as an empty list. The command is applied only when the payload was built, and null is
     * returned when no key is stored or building fails.
     */
    public String loadSimulateMode() {
        String simulateModePromotions = null;
        String simulatedGoals = null;
        Object temp = AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        if (temp != null) {
            simulateModePromotions = temp.toString();
        }
        temp = AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        if (temp != null) {
            simulatedGoals = temp.toString();
        }
        if (simulateModePromotions != null || simulatedGoals != null) {
            String simulate = buildSimulateJson(simulateModePromotions == null ? "" : simulateModePromotions, simulatedGoals == null ? "" : simulatedGoals);
            if (simulate != null) {
                WalkMeLog.info("====================== SIMULATE  MODE power mode ====================");
                // apply the simulate-mode SDK command
                SdkCore.applyCommand(1739);
                return simulate;
            }
        }
        return null;
    }

    public String getSimulatedPromotions() {
        return simulatedPromotions;
    }

    public void setSessionCount(String sessionCount) {
        try {
            this.sessionCount = sessionCount;
            WalkMeLog.info("Current session count: " + this.sessionCount + ", Current session ID: " + sessionId);
        } catch (Exception ex) {
            WalkMeLog.error("failed to set Session counter " + ex.getMessage());
        }
    }

    /**
     * Returns 0 until setConfiguration has been called.
     */
    public double getSecondsSinceConfiguration() {
        if (this.configurationTime > 0) {
            return (System.currentTimeMillis() - configurationTime) / 1000.0;
        }
        return 0;
    }

    /**
     * Without the fingerprint or biometric permission, biometricState keeps its "not_supported"
     * default.
     */
    public void checkBiometricPermission(Context context) {
        if (ViewHelper.hasPermission(context, Manifest.permission.USE_FINGERPRINT) || ViewHelper.hasPermission(context, Manifest.permission.USE_BIOMETRIC)) {
            updateBiometricState(context);
        }
    }

    /**
     * Ignored while a simulated device id is set, or when the id is empty or unchanged. Otherwise
     * the app user becomes the userId, is persisted and flagged new, the installation id is
     * re-stored, the current time is stored as user_creation_ts, and promotions start empty.
     */
    public void setAppUserId(String appUserId) {
        String currentSimulateId = getSimulateDeviceId();
        if (TextUtils.isEmpty(currentSimulateId)) {
            if (!TextUtils.isEmpty(appUserId) && !appUserId.equals(this.appUserId)) {
                this.appUserId = appUserId;
                this.userId = appUserId;
                AbbiPreferenceStore.getInstance().setUserId(appUserId);
                isNewUser = "true";
                AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "installation_id", (Object) installationId);
                AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "user_creation_ts", System.currentTimeMillis());
                promotions = new UserAttributes();
            }
        }
    }

    /**
     * Uses FingerprintManager on API 23 and above: enrolled fingerprints give "enabled", and
     * hardware without enrolments gives "disabled". No hardware, no manager or an older platform
     * leaves the previous value.
     */
    public void updateBiometricState(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        biometricState = "enabled";
                    } else if (fingerprintManager.isHardwareDetected()) {
                        biometricState = "disabled";
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to check fingerprint state " + e.getMessage());
        }
    }


    public void setSdkOrg(String org) {
        this.sdkOrg = org;
    }


    public void checkNetworkPermission(Context context) {
        if (ViewHelper.hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            updateNetworkState(context);
        }
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Wi-Fi gives "WIFI", mobile gives "3G", and no active network gives "OFFLINE". Other
     * connection types return early and keep the previous value, while an exception resets the
     * value to "NA".
     */
    public void updateNetworkState(Context context) {
        String type = null;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null) {
                NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
                if (null != networkInfo) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        type = "WIFI";
                    else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        type = "3G";
                    else
                        return;
                } else {
                    type = "OFFLINE";
                }
                this.networkType = type;
            }
        } catch (Exception e) {
            networkType = "NA";
            WalkMeLog.error("Failed to Update Network State");
        }
    }

    /**
     * Each permission is checked separately, so one failing lookup gives "unknown" for that
     * permission only.
     */
    public void updatePermissionStates(Context c) {
        this.cameraEnabled = getPermissionState(c, Manifest.permission.CAMERA);
        this.contactsEnabled = getPermissionState(c, Manifest.permission.READ_CONTACTS);
        this.locationEnabled = getPermissionState(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

}
