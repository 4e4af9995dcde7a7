/*
 * Process-wide static store for SDK settings: app credentials, debug and automation flags, a
 * session timeout, and two listener callbacks. Setters and getters read and write the static
 * fields directly. The Base64 credential string is built lazily from the id and key and cached
 * until setCredentials clears it.
 */
package abbi.io.abbisdk;

import android.util.Base64;

public class SdkListeners {
    /**
     * Both start as "-1" until setCredentials replaces them.
     */
    public static String appId = "-1";
    public static String appKey = "-1";
    /**
     * Null until the first getEncodedCredentials call. Reset to null by setCredentials.
     */
    public static String encodedCredentials;
    public static boolean debugMode = false;
    public static boolean automationEnabled = true;
    public static long sessionTimeout = 1800L;
    public static ABBI.WMCampaignInfoListener campaignInfoListener;
    public static WMListeners.WMAnalyticsListener analyticsListener;

    /**
     * Joins the id and key with a semicolon and Base64-encodes the UTF-8 bytes without line
     * wrapping. Example: id "a" and key "b" encode the text "a;b". If encoding throws, the cache
     * stays null, null is returned, and the next call tries again.
     */
    public static String getEncodedCredentials() {
        if (encodedCredentials == null) {
            try {
                String credInput = SdkListeners.getAppId() + ";" + SdkListeners.getAppKey();
                encodedCredentials = Base64.encodeToString(credInput.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception ex) {
                WalkMeLog.error(ex.getMessage());
            }
        }

        return encodedCredentials;
    }

    public static void setSessionTimeout(long sessionTimeoutValue) {
        // Stored as given, with no range check.
        sessionTimeout = sessionTimeoutValue;
    }

    public static void setCampaignInfoListener(ABBI.WMCampaignInfoListener infoListener) {
        campaignInfoListener = infoListener;
    }

    public static void setAnalyticsListener(WMListeners.WMAnalyticsListener listener) {
        analyticsListener = listener;
    }

    public static void setCredentials(String _appId, String _appKey) {
        appId = _appId;
        appKey = _appKey;

        // Clearing the cache forces the next getEncodedCredentials call to encode the new id and
        // key.
        encodedCredentials = null;
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void setAutomationEnabled(boolean enable) {
        automationEnabled = enable;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isAutomationEnabled() {
        return automationEnabled;
    }

    public static long getSessionTimeout() {
        return sessionTimeout;
    }

    public static WMListeners.WMAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public static ABBI.WMCampaignInfoListener getCampaignInfoListener() {
        return campaignInfoListener;
    }

}
