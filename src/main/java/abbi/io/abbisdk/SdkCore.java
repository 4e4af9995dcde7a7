/*
 * Static entry point that starts, configures, restarts and stops the SDK. Start options are
 * applied first. startSdk then queues a task that reads managed app restrictions, creates the
 * single SdkCore instance and fetches the app definition. processResponse turns that JSON into an
 * AppConfig, starts SdkController, optionally sends pending user attributes, and finally
 * initialises and caches the data; a failed fetch falls back to the cached copy. Most public calls
 * are queued through BackgroundExecutor.executeSerial and gated by the static stopped flag. A
 * campaign triggered before promotion data exists is parked in the pending fields and replayed on
 * the DATA_FETCHED broadcast.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import abbi.io.abbisdk.jsbridge.WebBridge;
import abbi.io.abbisdk.model.PromotionEvents;

/**
 * Each instance registers itself for DATA_FETCHED broadcasts in its constructor. The static fields
 * below hold the state shared by all the static methods.
 */
public class SdkCore implements EventBroadcaster.EventListener {
    public static SdkCore instance;
    /**
     * This field is volatile so getApplicationOrNull can read it without locking; lock guards only
     * the one-time reflective lookup.
     */
    public static volatile Application application;
    public static final Object lock = new Object();
    /**
     * Created on the first startSdk call and reused afterwards. It is unregistered and set back to
     * null when a fetched config is disabled, so the next start builds a new one.
     */
    public static ActivityLifecycleDelegate lifecycleCallbacks = null;

    /**
     * Set to true by stopSdk and cleared after a successful start. Most public entry points return
     * early while it is true.
     */
    public static boolean stopped = false;
    /**
     * Filled by triggerCampaign when promotion data is not yet loaded, and consumed and cleared by
     * onBroadcastEvent.
     */
    public static String pendingCampaignKey;
    public static String pendingDeepLink;

    /**
     * Besides storing the credentials, this constructor assigns the shared static application
     * field. It also subscribes to DATA_FETCHED so that a parked campaign can be replayed once
     * data arrives.
     */
    public SdkCore(String appKey, String appSecret, Application ctx) {
        this.application = ctx;
        Log.i(ABBI.class.getName(), "ABBI_SDK | Started with SDK"
                + " (v" + SessionData.getInstance().getSdkVersion() + ")"
                + " with app " + SessionData.getInstance().getAppName() + " (v" + SessionData.getInstance().getAppVersion() + ")"
                + " with app key " + appKey);

        SdkListeners.setCredentials(appKey, appSecret);
        EventBroadcaster.getInstance().register(this, "walkme.sdk.DATA_FETCHED");
    }

    /**
     * Runs on the calling thread and does nothing while stopped. Ids 0 and 1111 select a server
     * environment, 1578 turns on debug mode, 1739 enables WalkMeLog, and 8888 resets the tracker;
     * any other id is ignored.
     */
    public static void applyCommand(int commandId) {
        if (stopped) {
            return;
        }
        switch (commandId) {
            case 0:
                ServerClient.setEnvironment("QA");
                break;
            case 1111:
                ServerClient.setEnvironment("STAGING");
                break;
            case 1578:
                SdkListeners.setDebugMode(true);
                break;
            case 1739:
                WalkMeLog.enabled = true;
                WalkMeLog.info("ABBI_SDK | Logs enabled");
                break;
            case 8888:
                SdkController.getInstance().resetTracker();
                break;
        }
    }

    /**
     * Each option is applied only when it is set. URL and proxy settings are made synchronously
     * here, before startSdk queues its fetch. If neither an Application nor an Activity is
     * supplied, the options are applied but the SDK is not started.
     */
    public static void startWithOptions(WMStartOptions startOptions) {
        if (startOptions.getApplicationType() != null) {
            applyCommand(startOptions.getApplicationType().getValue());
        }
        if (startOptions.getCampaignInfoListener() != null) {
            setCampaignInfoListener(startOptions.getCampaignInfoListener());
        }
        if (startOptions.getAnalyticsListener() != null) {
            setAnalyticsListener(startOptions.getAnalyticsListener());
        }
        if (startOptions.getEventFilters() != null) {
            setEventFilters(startOptions.getEventFilters());
        }
        if (startOptions.getSelfHostedURL() != null) {
            // The trust-all manager is installed only when the self-signed flag is on, and before
            // the self-hosted URL is set.
            if (startOptions.shouldAcceptSelfSignedCertificate()) {
                TrustAllManager.installTrustAll();
            }
            ServerClient.setSelfHostedUrl(startOptions.getSelfHostedURL());
        }
        if (startOptions.getProxyGatewayURL() != null) {
            // Analytics mode routes the URL only to the stats proxy; any other mode sets the
            // general proxy gateway.
            if (startOptions.getProxyGatewayMode() == WMProxyOptionMode.WM_PROXY_OPTION_MODE_ANALYTICS) {
                ServerClient.setStatsProxyUrl(startOptions.getProxyGatewayURL());
            } else {
                ServerClient.setProxyGatewayUrl(startOptions.getProxyGatewayURL());
            }
        }
        if (startOptions.getAutomationEnabled() != null) {
            SdkListeners.setAutomationEnabled(startOptions.getAutomationEnabled());
        }
        if (startOptions.isPowerModeEnabled() != null) {
            SdkController.getInstance().setEnabled(startOptions.isPowerModeEnabled());
        }
        if (startOptions.getSessionTimeout() != null) {
            SdkListeners.setSessionTimeout(startOptions.getSessionTimeout().longValue());
        }
        if (!TextUtils.isEmpty(startOptions.getLanguage())) {
            SdkCore.setLanguage(startOptions.getLanguage());
        }
        if (!TextUtils.isEmpty(startOptions.getUserId())) {
            SdkCore.setUserId(startOptions.getUserId());
        }
        if (startOptions.getApp() != null) {
            SdkCore.startSdk(startOptions.getAppKey(), startOptions.getAppSecret(), startOptions.getApp());
        } else if(startOptions.getActivity() != null) {
            SdkCore.startWithActivity(startOptions.getAppKey(), startOptions.getAppSecret(), startOptions.getActivity());
        }
    }

    /**
     * The activity is recorded as current before the start so SdkController already has it when
     * the config arrives. A null activity throws here.
     */
    public static void startWithActivity(String appKey, String appSecret, Activity activity) {
        SdkController.getInstance().setCurrentActivity(activity);
        SdkCore.startSdk(appKey, appSecret, activity.getApplication());
    }

    public static void startWithSelfHostedUrl(String appKey, String appSecret, String selfHostedUrl, Application app) {
        ServerClient.setSelfHostedUrl(selfHostedUrl);
        startSdk(appKey, appSecret, app);
    }

    public static void startSdk(final String appKey, final String appSecret, final Application app) {

        // The lifecycle delegate is created synchronously on the first call. The rest of the start
        // runs as a queued task.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ActivityLifecycleDelegate(app);
        }

        BackgroundExecutor.executeSerial(new Runnable() {
            @TargetApi(21)
            @Override
            public void run() {

                // RestrictionsManager exists only from API 21. If the managed key wmSDKDisabled is
                // true, the whole start is abandoned. A non-empty wmSDKOrg is copied into both a
                // user attribute and the session data. Any failure while reading restrictions is
                // logged, and the start continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        final RestrictionsManager r = (RestrictionsManager) app.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);

                        Bundle restrictions = r.getApplicationRestrictions();
                        boolean disabled = restrictions.getBoolean("wmSDKDisabled", false);
                        if (disabled) {
                            return;
                        }
                        String wmOrg = restrictions.getString("wmSDKOrg", null);
                        if (!TextUtils.isEmpty(wmOrg)) {
                            SdkCore.setUserAttribute("wmSDKOrg", wmOrg);
                            SessionData.getInstance().setSdkOrg(wmOrg);
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }

                // The start happens only when no instance exists or after stopSdk, so a repeat
                // call on a running SDK does nothing. An empty key or secret aborts the start with
                // a log entry.
                if (getInstance() == null || isStopped()) {
                    if (appKey.isEmpty() || appSecret.isEmpty()) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
                        return;
                    }

                    instance = setInstance(new SdkCore(appKey, appSecret, app));
                    startDataFetch();
                    // stopped is cleared only after the new instance exists and the fetch has been
                    // requested.
                    stopped = setStopped(false);
                }
            }
        });
    }

    /**
     *  SDK public interface methods
     */
    public static void triggerCampaign(final String key, final String deepLink) {
        // Runs as a queued task. Without promotion data, the key and deep link overwrite any
        // earlier pending pair and the method returns; onBroadcastEvent replays them after
        // DATA_FETCHED.
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                WalkMeLog.info("ABBI_SDK | Triggered campaign with key: " + key);
                try {
                    if (!PromotionManager2.getInstance().hasPromoData()) {
                        WalkMeLog.debug("Downloading Promotions, Can't show promotion yet");
                        setPendingCampaignKey(key);
                        setPendingDeepLink(deepLink);
                        return;
                    }

                    // Proceeds only with a non-empty key, and only when the state manager is idle
                    // or in native state. Otherwise it logs the empty-trigger error.
                    if (!TextUtils.isEmpty(key) && (!SdkStateManager.getInstance().isNotIdleState() || SdkStateManager.getInstance().isNativeState())) {
                        if (PromotionManager2.getInstance().getPromoList(key).isEmpty()) {
                            WalkMeLog.error("ABBI_SDK | Error | Can't show campaign with key " + key + " because key does not exist");
                        } else {
                            List<String> cmpList = PromotionManager2.getInstance().getPromoList(key);
                            if (!cmpList.isEmpty()) {
                                if (!TextUtils.isEmpty(deepLink)) {
                                    WalkMeLog.info("Campaign %s triggered with key %s with deep link %s", cmpList.get(0), key, deepLink);
                                    CampaignPresenter.handlePendingPromotion("abbi://safestart/" + ViewHelper.base64Encode(new JSONObject()
                                                    .put("promotion_id", cmpList.get(0))
                                                    .put("url", deepLink).toString()),
                                            PromotionEvents.TriggerType.TRIGGER_API,
                                            "",
                                            "");
                                }else{
                                    WalkMeLog.info("Campaign %s triggered with key %s", cmpList.get(0), key);
                                    PromotionManager3.getInstance().setCampaignContext(cmpList.get(0), PromotionEvents.TriggerType.TRIGGER_API, "", "", null);
                                }
                            }
                        }
                    } else {
                        WalkMeLog.error("ABBI_SDK | Error | Can't show campaign with empty trigger");
                    }
                } catch (Exception e) {
                    WalkMeLog.info("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + key);
                }
            }
        });
    }

    /**
     * The goal is dropped without a log entry if the SDK is stopped when the task runs. A null or
     * empty name is logged as an error. Null params become an empty map, and a non-null raw Map is
     * cast unchecked to String keys.
     */
    public static void sendGoal(final String name, final Map params, final String source) {

        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (!isStopped()) {
                    if ((name == null) || (name.isEmpty())) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty goal");
                        WalkMeLog.info("ABBI_SDK | Error | Can't send empty goal");
                    } else {
                        WalkMeLog.info("ABBI_SDK | Send goal with name: " + name);
                        GoalsManager.getInstance().recordEvent(name, (params == null) ? new HashMap<String, Object>() : (Map<String, Object>) params, source);
                    }
                }
            }
        });
    }

    public static void setUserId(final String userId) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                WalkMeLog.info("ABBI_SDK | User ID was set to: " + userId);
                SessionData.getInstance().setAppUserId(userId);
            }
        });
    }

    /**
     * @param id - screen id.
     */
    public static void setScreenId(final String id) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (!isStopped()) {
                    // Parentheses become square brackets, so "Home(v2)" is recorded as "Home[v2]".
                    // Null passes through unchanged.
                    String screenId = (id == null ? null : id.replace("(", "[").replace(")", "]"));
                    WalkMeLog.info("ABBI_SDK | setScreenID : " + screenId);
                    AnalyticsManager.getInstance().setCurrentView(screenId);
                }
            }
        });
    }

    public static void setLanguage(final String language) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {

                if (!isStopped()) {
                    WalkMeLog.info("ABBI_SDK | setLanguage : " + language);

                    String lng = SessionData.getInstance().getLanguage();
                    // Returns early when both the new and current values are empty, such as null
                    // and "", or when they are equal, such as "en" and "en". Otherwise the value
                    // is stored in the session and in preferences, and restartSdk(false) reloads
                    // content without the 30-second guard.
                    if ((TextUtils.isEmpty(language) && TextUtils.isEmpty(lng)) || (lng != null && lng.equals(language))) {
                        WalkMeLog.debug("setLanguage was called with the same language " + language);
                        return;
                    }

                    SessionData.getInstance().setLanguage(language);
                    AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "language", language);
                    restartSdk(false);
                }

            }
        });
    }


    //set private user attribute
    public static void setPrivateAttribute(final String key, final Object value) {
        // Writes to the session attributes map, which is separate from the user attributes that
        // setUserAttribute puts on the promotions object.
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                SessionData.getInstance().getPromotions().getSessionAttributes().put(key, value);
            }
        });
    }

    //set private user attributes
    public static void setPrivateAttributes(Map<String, Object> userAttributes) {
        // Each entry is queued as its own task. A null map throws here, and the exception is
        // caught and logged, so nothing is queued.
        try {
            for (String key : userAttributes.keySet()) {
                setPrivateAttribute(key, userAttributes.get(key));
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to setPrivateUserAttributes  , err " + e.getLocalizedMessage());
        }
    }

    //clear private user attributes
    public static void clearPrivateAttributes() {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionData.getInstance().getPromotions().getSessionAttributes().clear();
                } catch (Exception e) {
                    WalkMeLog.error("Can't clearPrivateAttributes, err " + e.getLocalizedMessage());
                }

            }
        });
    }

    public static void setUserAttributes(final Map<String, Object> attributes) {

        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                WalkMeLog.info("ABBI_SDK | User attributes were set\nAttributes = " + (attributes == null ? "null" : attributes.toString()));
                // A null map is only logged. Otherwise putAll merges the entries into the existing
                // user attributes, replacing values for keys that already exist.
                if (attributes != null) {
                    SessionData.getInstance().getPromotions().putAll(attributes);
                }
            }
        });
    }

    public static void setUserAttribute(final String key, final Object value) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                WalkMeLog.info("ABBI_SDK | User attribute was set\nKey = " + key + "\nValue = " + (value != null ? value.toString() : "null"));
                SessionData.getInstance().getPromotions().put(key, value);
            }
        });
    }

    public static void setCampaignInfoListener(final ABBI.WMCampaignInfoListener delegate) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {

                // The stopped check happens when the task runs, not when it is queued.
                if (isStopped()) return;

                WalkMeLog.info("ABBI_SDK | Campaign info delegate was set");
                SdkListeners.setCampaignInfoListener(delegate);
            }
        });
    }

    public static void setAnalyticsListener(final WMListeners.WMAnalyticsListener eventListener) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) return;

                WalkMeLog.info("ABBI_SDK | Analytics Listener was set");
                SdkListeners.setAnalyticsListener(eventListener);
                // The listener is stored both in SdkListeners and directly on AnalyticsManager.
                AnalyticsManager.getInstance().analyticsListener = eventListener;
            }
        });
    }

    public static void setEventFilters(final List<String> eventFilters) {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) return;

                WalkMeLog.info("ABBI_SDK | setEventsFilter : " + String.valueOf(eventFilters));
                // The filters are forwarded as promotion ids. processResponse later checks this
                // list for "users" to decide whether to send the users event.
                SdkController.getInstance().addPromotionIds(eventFilters);
            }
        });
    }

    /**
     * Runs on the calling thread and broadcasts the stop-campaign event with no data.
     */
    public static void dismissCampaign() {
        if (stopped) return;
        WalkMeLog.info("ABBI_SDK | dismissCampaign");
        EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_STOP_CAMPAIGN", null);
    }

    static public void restartSdk(final boolean isFromConfig) {
        // Ignored when stopped or never started. A true isFromConfig refuses the restart within 30
        // seconds of configuration; setLanguage passes false.
        if (stopped) return;
        if (instance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
            return;
        }
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {

                try {
                    if ((SessionData.getInstance().getSecondsSinceConfiguration() < 30) && isFromConfig) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 30 seconds from app start");
                        return;
                    }

                    // Refused while the state manager is not idle, unless it is in native state.
                    if (SdkStateManager.getInstance().isNotIdleState() && !SdkStateManager.getInstance().isNativeState()) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
                    } else {
                        Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");

                        // Running state is torn down first: the campaign, sampling, overlay and
                        // tracker. Then the singletons, session, analytics, goals, promotion data
                        // and state are reset. The refetch comes only after all the resets, so the
                        // new definition fills fresh instances.
                        PromotionManager3.getInstance().stopCurrentCampaign();
                        ImpressionTracker.getInstance().stopSampling();
                        SdkController.getInstance().flushOverlay();
                        SdkController.getInstance().resetTracker();
                        TextResolver.resetInstance();
                        SessionData.resetInstance();
                        AnalyticsManager.resetInstance();
                        GoalsManager.reset();
                        PromotionManager2.getInstance().resetPromoData();
                        SdkStateManager.getInstance().reset();
                        if (SdkListeners.isDebugMode()) {
                            WebBridge.getInstance().reset();
                        }
                        ElementStateManager.recreate();
                        SdkController.getInstance().setActivity(null);
                        startDataFetch();
                        ImpressionTracker.getInstance().replaceCapping();

                    }
                } catch (Exception e) {
                    WalkMeLog.error("failed to restart abbi " + e.getMessage());
                }
            }
        });
    }

    /**
     * Checks stopped on the calling thread and triggers with no deep link. triggerCampaign itself
     * does not check stopped.
     */
    public static void triggerCampaignByKey(String key) {
        if (stopped) return;

        triggerCampaign(key, null);
    }

    public static void triggerCampaignUnlessStopped(final String key, final String url) {
        if (!stopped) {
            triggerCampaign(key, url);
        }

    }

    /**
     * Runs synchronously. It refuses when never started, within 30 seconds of configuration, or
     * when the state manager is not idle, with no native-state exception unlike restart. instance
     * is kept, so a later startSdk restarts because isStopped returns true.
     */
    public static void stopSdk() {
        if (instance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }

        if (SessionData.getInstance().getSecondsSinceConfiguration() < 30) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | stop SDK is possible only after 30 seconds from app start");
            return;
        }

        try {
            if (SdkStateManager.getInstance().isNotIdleState()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop SDK when power mode is on");
            } else {

                Log.i(ABBI.class.getName(), "ABBI_SDK | Stopping SDK");
                AnalyticsManager.getInstance().onSessionStopped();
                PromotionManager3.getInstance().destroyAllCampaigns();
                SessionData.clearInstance();
                SdkStateManager.getInstance().reset();
                ElementStateManager.destroy();
                ImpressionTracker.getInstance().replaceCapping();
                SdkController.getInstance().reset();

                if (lifecycleCallbacks != null) {
                    lifecycleCallbacks.setDelegate(null);
                }
                stopped = setStopped(true);
                WalkMeLog.enabled = false;
            }

        } catch (Exception e) {
            WalkMeLog.error("ABBI_SDK | Failed to stop SDK " + e.getMessage());
        }
    }

    /**
     * Returns the new value so call sites can write stopped = setStopped(...).
     */
    public static boolean setStopped(boolean isStopped) {
        stopped = isStopped;
        return stopped;
    }

    public static boolean isStopped() {
        return stopped;
    }

    /**
     * Events other than DATA_FETCHED are ignored. The pending values are captured by
     * triggerCampaign before the fields are cleared. If promotion data is still missing when the
     * queued task runs, the pair is parked again.
     */
    @Override
    public void onBroadcastEvent(String event, Bundle data) {
        try {
            if (event.equals("walkme.sdk.DATA_FETCHED")) {
                if (pendingCampaignKey != null) {
                    triggerCampaign(pendingCampaignKey, pendingDeepLink);
                    pendingCampaignKey = null;
                    pendingDeepLink = null;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("error handle broadcast Event " + e);
        }
    }

    public static void startDataFetch() {
        fetchAppDefinition();
    }

    public static void fetchAppDefinition() {
        try {
            // On success the response is processed as online data. An error with no JSON body
            // falls back to the cached definition. An error that carries a body is only logged.
            AnalyticsManager.getInstance().fetchAppConfig(new ResponseCallback() {
                @Override
                public void onResponse(JSONObject json, Map<String, List<String>> headers) {
                    processResponse(json, headers, false);
                }

                @Override
                public void onError(JSONObject json, Error error) {
                    WalkMeLog.error("Offline mode, loading app data from file");
                    if (json == null) {
                        restoreFromCache();
                    }
                }

            });
        } catch (Exception e) {
            WalkMeLog.error("Failed. error: %s", e.getMessage());
        }
    }

    public static void restoreFromCache() {
        loadCachedAppDefinition();
    }

    /**
     * Reads the "APP_DEF" entry that applyAppData writes. Read failures are logged, and with
     * nothing cached no processing happens.
     */
    public static void loadCachedAppDefinition() {
        JSONObject json = null;

        try {
            json = SecuredStorage.getInstance().loadJson("APP_DEF");
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
        if (json != null) {
            processResponse(json, null, true);
        }
    }

    public static void handleAppDefinition(JSONObject json, Map headers, boolean isOfflineMode) {
        processResponse(json, headers, isOfflineMode);
    }

    public static void processResponse(final JSONObject json, Map<String, List<String>> headers, final boolean isOfflineMode) {
        try {
            // The session configuration is replaced before any other step, so later steps and
            // callbacks see the new AppConfig.
            final AppConfig config = new AppConfig(json);
            SessionData.getInstance().setConfiguration(config);

            try {
                Application application = getApplicationOrNull();
                if (application != null) {
                    // Resources come from __ctx__.resources. If __ctx__ is missing, getJSONObject
                    // throws; the exception is logged and processing continues.
                    ContentStore.saveContents(application, json.getJSONObject("__ctx__").optJSONObject("resources"));
                }
            } catch (Exception e) {
                WalkMeLog.printException(e);
                WalkMeLog.error("Failed to parse resources: %s", e.getMessage());
            }

            try {
                // Logging is turned on when the x-abbi-debug header has any value, or when the
                // stored debug_from_pm flag is true. Cached loads pass null headers.
                String enableLog = HeaderUtils.getFirstValue(headers, "x-abbi-debug") ;
                if (enableLog != null) {
                    applyCommand(1739);
                }
                Boolean debugFromPm = (Boolean)AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "debug_from_pm");
                if (debugFromPm != null && debugFromPm.booleanValue()) {
                    applyCommand(1739);
                }
            } catch (Exception e) {
                WalkMeLog.printException(e);
                WalkMeLog.error("Failed to parse resources: %s", e.getMessage());
            }

            // When the config is enabled, SdkController becomes the lifecycle delegate and is
            // started, provided an Application can be found.
            if (config.isEnabled()) {
                Application application = getApplicationOrNull();
                if (application != null) {
                    if (lifecycleCallbacks != null) {
                        lifecycleCallbacks.setDelegate(SdkController.getInstance());
                    }
                    SdkController.getInstance().start(application);
                }
                WalkMeLog.info("SDK is enabled. Start gathering data..");
                // When user attributes are pending and "users" is not among the promotion ids, the
                // users event is sent first, and app data is applied after either its response or
                // its error. Otherwise the app data is applied at once.
                if (!SessionData.getInstance().getPromotions().isPendingEmpty() &&
                        !SdkController.getInstance().getPromotionIds().contains("users")) {
                    AnalyticsManager.getInstance().sendUsersEvent(new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject response, Map<String, List<String>> responseHeaders) {
                            applyAppData(config, isOfflineMode, json);
                        }

                        @Override
                        public void onError(JSONObject response, Error error) {
                            applyAppData(config, isOfflineMode, json);
                        }
                    });
                } else {
                    applyAppData(config, isOfflineMode, json);
                }
            } else {

                // Here application is the static field, because the local of the same name is
                // scoped to the enabled branch. Clearing lifecycleCallbacks lets the next startSdk
                // create a new delegate.
                SdkController.getInstance().reset();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks = null;
                }
                // getJSONObject throws rather than returning null for a missing key; the outer
                // catch logs that case.
                JSONObject ctx = json.getJSONObject("__ctx__");
                if (ctx != null) {
                    Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                    WalkMeLog.error("ABBI_SDK | Error | Can't get data because SDK is disabled");
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed. error: %s", e.getMessage());
        }
    }

    public static void onAppDataReady(AppConfig config, boolean isOffline, JSONObject json) {
        applyAppData(config, isOffline, json);
    }

    /**
     * The controller is initialised before the full JSON is saved under "APP_DEF" for offline use.
     * A cached definition that is reprocessed is written back again.
     */
    public static void applyAppData(AppConfig config, boolean isOffline, JSONObject json) {
        SdkController.getInstance().init(config, isOffline);
        SecuredStorage.getInstance().save("APP_DEF", json.toString());
        AnalyticsManager.getInstance().updateScreenMetrics();
    }

    public static synchronized void setApplication(Context context) {
        application = (Application) context;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * This is double-checked initialisation. The volatile field is read without a lock, and only
     * when it is null is the reflective lookup done under lock. Any failure is logged, and null is
     * returned.
     */
    public static Application getApplicationOrNull() {
        Application app = application;
        if (app == null) {
            try {
                synchronized (lock) {
                    if ((app = application) == null) {
                        app = application = getCurrentApplicationReflective();
                    }
                }
            } catch (Exception ignored) {
                WalkMeLog.info("Failed get APP from Reflection..");
            }
        }
        return app;
    }

    /**
     * ActivityThread.currentApplication is a static method, so it is invoked with a null receiver
     * and no arguments.
     */
    public static Application getCurrentApplicationReflective() throws Exception {
        Class<?> cls = Class.forName("android.app.ActivityThread");
        Method method = cls.getMethod("currentApplication");
        return (Application) method.invoke(null, (Object[]) null);
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public static SdkCore setInstance(SdkCore instance) {
        SdkCore.instance = instance;
        return SdkCore.instance;
    }

    /**
     * Like setInstance, these setters return the value they store.
     */
    public static String setPendingCampaignKey(String pendingCampaignKey) {
        SdkCore.pendingCampaignKey = pendingCampaignKey;
        return SdkCore.pendingCampaignKey;
    }

    public static String setPendingDeepLink(String pendingDeepLink) {
        SdkCore.pendingDeepLink = pendingDeepLink;
        return SdkCore.pendingDeepLink;
    }

}
