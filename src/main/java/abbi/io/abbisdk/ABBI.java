package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * SDK initialization
 */
public class ABBI {

    /**
     * Receives the result of an action started from a campaign button; handed to the app together
     * with that button's actions.
     */
    public interface WMCampaignActionListener {
        /**
         * @param data - result of the completed action
         */
        void onActionCompleted(Object data);
    }

    /**
     * Callback for SDK in-app campaign events
     */
    public interface WMCampaignInfoListener {
        /**
         * @param info - information about the campaign
         * @param button - button id named inside the campaign
         * @param buttonActions - actions attached to the button
         * @param actionListener - callback with data after the action completed
         */
        void onCampaignAction(WMCampaignInfo info, String button, String[] buttonActions, WMCampaignActionListener actionListener);

        /**
         * @param info - information about the campaign
         */
        void onCampaignDismissed(WMCampaignInfo info);

        /**
         * @param info - information about the campaign
         */
        void onCampaignPresented(WMCampaignInfo info);
    }

    /**
     * Clear private attributes stored
     */
    public static void clearPrivateUserAttributes() {
        SdkCore.clearPrivateAttributes();
    }

    /**
     * Dismiss the current campaign
     */
    public static void dismissCampaign() {
        SdkCore.dismissCampaign();
    }

    /**
     * @return the Application the SDK runs in, or null if none is set
     */
    public static Application getApp() {
        return SdkCore.getApplicationOrNull();
    }

    /**
     * Restart the SDK
     */
    public static void restart() {
        SdkCore.restartSdk(true);
    }

    /**
     * Track a final action resulting in an event of interest being sent.
     *
     * @param goalName   the name of the event added as part of a new goal
     * @param eventProps the complete list of properties for the event
     */
    public static void sendGoal(String goalName, Map eventProps) {
        // Goals sent through this entry point are tagged with the "API" source.
        SdkCore.sendGoal(goalName, eventProps, "API");
    }

    /**
     * Set the Application from the given context, unless one is already set
     */
    public static synchronized void setApp(Context context) {
        // Only the first Application set is kept; later calls with another context are ignored
        // until the core clears it.
        if (SdkCore.getApplicationOrNull() == null) {
            SdkCore.setApplication(context);
        }
    }

    /**
     * Set a listener for campaign actions
     * @param listener - callback interface to receive WMCampaignInfo objects
     */
    public static void setCampaignInfoListener(WMCampaignInfoListener listener) {
        SdkCore.setCampaignInfoListener(listener);
    }

    /**
     * Set a list of filters for the events sent by the SDK.
     *
     * @param prefixList - the event filters
     */
    public static void setEventsFilter(List<String> prefixList) {
        SdkCore.setEventFilters(prefixList);
    }

    /**
     * Set a command flag.
     *
     * @param flag - command flags
     */
    public static void setFlag(int flag) {
        SdkCore.applyCommand(flag);
    }

    /**
     * Set the language used by the SDK
     */
    public static void setLanguage(String lang) {
        SdkCore.setLanguage(lang);
    }

    /**
     * Set a private user attribute
     *
     * @param key   - attribute key (to search by)
     * @param value - attribute value
     */
    public static void setPrivateUserAttribute(String key, Object value) {
        SdkCore.setPrivateAttribute(key, value);
    }

    /**
     * Set a list of private user attributes
     *
     * @param attributes - Map list of attributes
     */
    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        SdkCore.setPrivateAttributes(attributes);
    }

    /**
     * Set the id of the current screen
     *
     * @param screenID - name of the screen
     */
    public static void setScreenID(String screenID) {
        SdkCore.setScreenId(screenID);
    }

    /**
     * Set a user attribute for targeting in the SDK
     *
     * @param key   - attribute key (to search by)
     * @param value - attribute value
     */
    public static void setUserAttribute(String key, Object value) {
        SdkCore.setUserAttribute(key, value);
    }

    /**
     * Set a list of user attributes for targeting in the SDK
     *
     * @param attributes - Map of user attributes
     */
    public static void setUserAttributes(Map<String, Object> attributes) {
        SdkCore.setUserAttributes(attributes);
    }

    /**
     * Call when the user logs in and send a unique id
     *
     * @param uid - the user id
     */
    public static void setUserId(String uid) {
        SdkCore.setUserId(uid);
    }

    /**
     * Registers the listener that receives analytics callbacks from the SDK core.
     */
    public static void setWMAnalyticsListener(WMListeners.WMAnalyticsListener listener) {
        SdkCore.setAnalyticsListener(listener);
    }

    /**
     * Start the SDK with the given options
     *
     * @param startOptions - @link WMStartOptions with appKey and appSecret
     */
    public static void start(WMStartOptions startOptions) {
        SdkCore.startWithOptions(startOptions);
    }

    /**
     * The flag value is applied as a command before the SDK starts, so the start sees the
     * application type.
     */
    public static void start(String appKey, String appSecret, ABBIFlags flags, Application application) {
        SdkCore.applyCommand(flags.getValue());
        SdkCore.startSdk(appKey, appSecret, application);
    }

    /**
     * Start the SDK with the main activity
     *
     * @param appKey - string key of the app
     * @param appSecret - secret of the app
     * @param activity - main start activity
     */
    public static void start(String appKey, String appSecret, Activity activity) {
        SdkCore.startWithActivity(appKey, appSecret, activity);
    }

    public static void start(String appKey, String appSecret, Application application) {
        SdkCore.startSdk(appKey, appSecret, application);
    }

    public static void start(String appKey, String appSecret, String serverUrl, Application application) {
        SdkCore.startWithSelfHostedUrl(appKey, appSecret, serverUrl, application);
    }


    /**
     * Stops the SDK
     */
    public static void stop() {
        SdkCore.stopSdk();
    }

    /**
     * Attempts to trigger a campaign by key.
     *
     * @param key - the key of the promotion campaign
     */
    public static void trigger(String key) {
        SdkCore.triggerCampaignByKey(key);
    }

    /**
     * Attempts to trigger a campaign by key with a value.
     *
     * @param key - the key of the promotion campaign
     * @param value - value passed along with the trigger
     */
    public static void trigger(String key, String value) {
        // Unlike the single-argument trigger, this goes through a call that skips triggering when
        // the SDK is stopped.
        SdkCore.triggerCampaignUnlessStopped(key, value);
    }

}
