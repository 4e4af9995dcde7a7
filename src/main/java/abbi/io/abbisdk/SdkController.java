/*
 * Coordinates the SDK across the app's lifetime: init stores the configuration, prepares caches
 * and the rule-based goal manager, then either loads cached translations and campaigns or fetches
 * translations, then campaigns, from the server, and the fetch callbacks start a session timer.
 * Activity lifecycle callbacks keep a weak reference to the current activity and count visible
 * activity classes in sessionDepth, telling the session timer when the app goes to the background
 * and comes back. The session listener callbacks set the ready flag that gates error reporting
 * from the installed uncaught-exception handler. One shared instance comes from getInstance, and
 * reset undoes start.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core SDK coordinator.
 *
 * Implements Application.ActivityLifecycleCallbacks to observe activity visibility events,
 * tracks the session depth and drives fetching of translations and campaigns.
 *
 * Singleton - call getInstance().
 */
public class SdkController implements Application.ActivityLifecycleCallbacks, KeyboardVisibilityListener.KeyboardToggleListener, SessionTracker.SessionListener {

    /**
     * Called by the session timer that this controller registers itself with; from here on the
     * uncaught-exception handler sends error logs.
     */
    @Override
    public void onSessionStart() {
        ready = true;
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SdkController instance;
    private static final Object instanceLock = new Object();
    /**
     * Count of visible activity classes; it is -1 until the first start, which moves it to 0
     * before counting. Example: A starts (1), B starts (2), A stops (1), B stops (0), and at 0 the
     * session timer is told the app is in the background.
     */
    private static int sessionDepth=-1;
    /**
     * Keyed by simple class name, so two visible instances of one activity class share one entry
     * and raise and lower the depth only once between them.
     */
    private  SimpleArrayMap<String,Boolean> activityVisibility = new SimpleArrayMap<>();
    private PromotionManager2 promotions = null;
    private AppConfig appData;
    private RuleBasedGoalManager overlayManager;
    /**
     * Registered in start for configuration-change broadcasts.
     */
    private BroadcastReceiver configChangeReceiver = new ConfigurationChangeReceiver();

    /**
     * The handler in place when the singleton was built; handleUncaughtException chains to it and
     * reset reinstates it.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private ActivityMonitor activityTracker;

    private boolean started = false;
    private boolean ready = false;
    /**
     * Set from isChangingConfigurations when an activity pauses and cleared on resume, so the stop
     * and start around a rotation do not flip the background state.
     */
    private boolean changingConfigurations = false;

    /**
     * Holds the last soft-keyboard visibility reported through onToggleSoftKeyboard.
     */
    private boolean overlayVisible = false;
    /**
     * When false, init skips the default SdkStateManager setup, so it only has an effect if set
     * before init.
     */
    private boolean enabled = true;

    private SessionTracker sessionTimer = null;
    /**
     * Filled by addPromotionIds; duplicates are kept and getPromotionIds returns this live list.
     */
    private List<String> promotionIds = new ArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public void init(@NonNull AppConfig appConfig, boolean fetchFromCache) {
        appData = appConfig;
        AnalyticsManager.getInstance().setAnalyticsEnabled(appData.isEventsEnabled());

        logAppData();

        if (enabled) {
            SdkStateManager.getInstance().initDefault();
        }

        AssetsCache.getInstance().init();
        FontCache.getInstance().updateCacheKey();

        if (appData.getActions() != null) {
            // An earlier goal manager is stopped before it is replaced, so its sampling does not
            // keep running next to the new one.
            if (overlayManager != null) {
                overlayManager.stopSampling();
                overlayManager = null;
            }
            overlayManager = new RuleBasedGoalManager(appData);
            new UserAttributeFetcher().runDataFetchers(appData.getActions(), appData.getAttributes());
        }

        // The network path runs when caching is off or the SDK is in native state; otherwise
        // campaigns come from secure storage, and no session timer is started on this path, since
        // only the fetch callbacks create one.
        if (!fetchFromCache || SdkStateManager.getInstance().isNativeState()) {
            fetchTranslations();
        } else {
            try {
                JSONObject promosCache = SecuredStorage.getInstance().loadJson("PROMOTION_DATA");
                if (promosCache != null) {
                    promotions = PromotionManager2.getInstance();
                    // Cached translations are loaded before setPromoData, the same order as the
                    // network path, where translations arrive before campaigns; they are only read
                    // when a campaign cache exists.
                    JSONObject tranCache = SecuredStorage.getInstance().loadJson("TRANSLATION_DATA");
                    if (tranCache != null) {
                        TextResolver.getInstance().loadTranslations(tranCache);
                    }
                    promotions.setPromoData(promosCache, true);
                }
            } catch (Exception e) {
                WalkMeLog.error(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static SdkController getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SdkController();
                }
            }
        }
        return instance;
    }

    public void setCurrentActivity(@Nullable Activity act) {
        // Invalid or null activities are ignored. A valid one is replayed through started and
        // resumed, which raises sessionDepth by one like a real start unless it is counted already.
        if (act != null && ViewUtils2.isActivityCreated(act)) {
            this.currentActivity = new WeakReference<>(act);
            onActivityStarted(act);
            onActivityResumed(act);
        }
    }

    /**
     * Registers the configuration-change receiver, re-enables activity tracking and, if no
     * activity is known yet, replays the start and resume callbacks for the one ViewHelper
     * reports.
     */
    public void start(Application application){
        WalkMeLog.info("App Inspector Started");
        started = true;

        application.registerReceiver(configChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        if (activityTracker != null) {
            activityTracker.enableTracking();
        }

        try {
            if (this.currentActivity.get() == null) {
                this.setCurrentActivity(getCurrentActivity());
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    private void handleUncaughtException(Thread t, Throwable e) {
        WalkMeLog.printException(e);
        WalkMeLog.error("==ERR Failed to init handleUncaughtException "+e.getLocalizedMessage());
        try {
            // Error logs are sent only between onSessionStart and onSessionPause.
            if (ready) {
                AnalyticsManager.getInstance().sendErrorLog(t, e);
            }
            Thread.sleep(1000);
        } catch (Exception ex) {
            // the default handler still runs below
        } finally {
            // If no handler existed when the singleton was built, the process exits with status 1
            // instead.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t, e);
            } else {
                System.exit(1);
            }
        }
    }

    public void addPromotionIds (List<String> ids) {
        // Appends without removing duplicates; a null list throws from addAll.
        promotionIds.addAll(ids);
    }

    /**
     * Collects the msg of each campaign under __ctx__.promotions whose filter.pmode status is
     * FILTER, each prefixed with "- " and followed by two line separators, and dispatches them as
     * one message on the simulate-error bus key. Example: two filtered campaigns with msgs a and b
     * give "- a", a blank line, "- b", a blank line.
     */
    private void showSimulateDialog(JSONObject promotions) {
        try {
            JSONObject ctx = promotions.optJSONObject("__ctx__");

            JSONObject promoObj = ctx.optJSONObject("promotions");

            StringBuilder fullMessage = new StringBuilder();

            // A campaign without a filter object ends the loop here, but messages gathered before
            // it are still dispatched.
            try {
                JSONArray names = promoObj.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        JSONObject tmpCamp = promoObj.optJSONObject((String) names.get(i));
                        JSONObject rsp = tmpCamp.optJSONObject("filter").optJSONObject("pmode");
                        String status = null;
                        if(rsp != null) {
                             status = rsp.optString("status");
                        }

                        if (rsp != null ){
                            if(status.equals("FILTER")) {
                                String msg = rsp.optString("msg");
                                fullMessage.append("- " + msg + System.getProperty("line.separator") + System.getProperty("line.separator"));
                            }
                        }
                    }
                }
            } catch (Exception i) {
                WalkMeLog.printException(i);
            }

            WalkMeLog.debug("simulate dialog \n" + fullMessage);

            // Nothing is dispatched when no campaign was filtered.
            if (fullMessage.length() != 0) {
                Bundle data = new Bundle();
                data.putString("message",fullMessage.toString());
                EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",data);
            }
        }
        catch (Exception e){
            WalkMeLog.error(e.getMessage());
        }
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public void onSessionPause() {
        // Dropping the activity and clearing ready stops error-log sending until the next session
        // start.
        currentActivity = new WeakReference<>(null);
        ready = false;
    }

    public void setActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        overlayVisible = isVisible;
    }

    /**
     * Stops and drops the session timer, stops activity tracking, drops the goal manager, forgets
     * the activity and restores the exception handler captured at construction; sessionDepth,
     * activityVisibility and appData are kept.
     */
    public void reset() {
        if (sessionTimer != null) {
            sessionTimer.stopSession();
            sessionTimer = null;
        }
        started = false;
        resetTracker();
        overlayManager = null;
        currentActivity = new WeakReference<>(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    /**
     * Private so getInstance is the only way in; it captures the current default exception handler
     * before installExceptionHandler can replace it.
     */
    private SdkController() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        activityTracker = new ActivityMonitor();
    }

    public AppConfig getAppData() {
        return appData;
    }

    /**
     * Prefers the tracked weak reference and otherwise asks ViewHelper, storing whatever it
     * returns; a null result is stored too, so the lookup repeats on the next call.
     */
    @Nullable
    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (this.currentActivity.get() != null ) {
            currentActivity = this.currentActivity.get();
        } else {
            currentActivity= ViewHelper.getCurrentActivity();
            this.currentActivity = new WeakReference<>(currentActivity);
        }
        return currentActivity;
    }

    public List<String> getPromotionIds() {
        return this.promotionIds;
    }

    public boolean isOverlayVisible() {
        return this.overlayVisible;
    }

    /**
     * Each of these getters returns the configuration value or, before init supplies a
     * configuration, a fixed fallback: 5, 10, 1000, 5000 and 5 in order.
     */
    public int getSessionImpressions() {
        return appData == null ? 5 : appData.getOfflineNumDays();
    }

    public int getApiImpressions() {
        return appData == null ? 10 : appData.getOfflineNumRecords();
    }

    public int getStaticImpressions() {
        return appData == null ? 1000 : appData.getOfflineNumFiles();
    }

    public int getPowerModeDuration(){
         return appData == null ? 5000 : appData.getPowerModeInterval();
    }

    public int getPowerModeTaps() {
        return appData == null ? 5 : appData.getTapCount();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        WalkMeLog.info("onActivityCreated : " + activity.getClass().getName());
        // Every created activity becomes current at once, before it is started or resumed.
        this.currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        WalkMeLog.info("onActivityDestroyed : " + activity.getClass().getName());
        if (activityTracker != null) {
            activityTracker.trackActivity(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String cls = activity.getClass().getCanonicalName();
            WalkMeLog.debug("onActivityPaused() for activity: %s", cls);
            // Pause passes true to setScreenVisible and resume passes false.
            AnalyticsManager.getInstance().setScreenVisible(true);
            // Google ads activities are not reported to the tracker on pause or on resume.
            if (!"com.google.android.gms.ads.AdActivity".equals(cls)) {
                if (activityTracker != null) {
                    activityTracker.onActivityEnding(activity);
                }
            }
            // Recorded here so the stop that follows a configuration change, and the next start,
            // leave the session timer's background state alone.
            changingConfigurations = activity.isChangingConfigurations();
        } catch (Exception e) {
            WalkMeLog.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            currentActivity = new WeakReference<>(activity);
            AnalyticsManager.getInstance().setScreenVisible(false);
            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
                if (activityTracker != null) {
                    activityTracker.onActivityStarting(activity);
                }
            }
            AnalyticsManager.getInstance().onViewTransition();
            // Cleared once the activity is back, so later stops count again.
            changingConfigurations = false;
            if (Build.VERSION.SDK_INT >= 16) {
                // A keyboard listener is attached to the resumed activity on API 16 and up; its
                // toggles arrive in onToggleSoftKeyboard.
                KeyboardVisibilityListener.addListener(currentActivity, this);
            }
        } catch (Exception e) {
            WalkMeLog.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        WalkMeLog.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        WalkMeLog.info("onActivityStarted : " + activity.getClass().getName());
        try {
            String key = activity.getClass().getSimpleName();
            // Coming back from depth 0 outside a configuration change tells the timer the app is
            // in the foreground again.
            if (sessionTimer != null && !changingConfigurations && sessionDepth==0) {
                sessionTimer.setAppInBackground(false);
            }

            if (sessionDepth<0){
                sessionDepth = 0;
            }

            // put returns the previous value, so the depth rises only when this class was not
            // already marked visible; a second visible instance of the same class adds nothing.
            if (!Boolean.TRUE.equals(activityVisibility.put(key,true))) {
                sessionDepth ++;
            }
            WalkMeLog.debug("onActivityResumed-- sessionDepth :  " + sessionDepth);
            // The wm__DONE extra marks the intent as handled, so a restart of the same activity
            // does not handle its deep link again.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handle(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE",0);
            }
        }catch (Exception ex){
            WalkMeLog.error("cant handle with getIntent " + ex);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String key = activity.getClass().getSimpleName();
            if (activityVisibility != null) {
                // Only a class marked visible lowers the depth, so a stop without a matching start
                // leaves the count alone.
                if (activityVisibility.containsKey(key) && activityVisibility.get(key)) {
                    sessionDepth--;
                    activityVisibility.put(key, false);
                }
            }
            WalkMeLog.debug("onActivityStopped-- sessionDepth : " + sessionDepth);

            // Background is signalled only at depth 0, outside a configuration change, and when
            // the stopped activity matches the current one by toString.
            if (sessionTimer != null && !changingConfigurations && sessionDepth==0 && currentActivity.get() != null) {
                if (activity.toString().equals(currentActivity.get().toString())) {
                    sessionTimer.setAppInBackground(true);
                }
            }

            WalkMeLog.info("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception e) {
            WalkMeLog.error("Error: %s", e.toString());
        }
    }

    /**
     * Both callbacks start a session timer, so a failed campaign fetch still starts the session.
     */
    private void fetchPromotionsFromServer() {
        WalkMeLog.info("Fetching campaigns from server (getPromotions)");

        AnalyticsManager.getInstance().getPromotions(new ResponseCallback() {
            @Override
            public void onResponse(JSONObject rspObj, Map<String, List<String>> headers) {
                showSimulateDialog(rspObj);

                PromotionManager3.getInstance();
                promotions = PromotionManager2.getInstance();
                promotions.setPromoData(rspObj,false);

                startSessionTimer();
            }

            @Override
            public void onError(JSONObject errObj, Error err) {
                WalkMeLog.error("httpCallCompletedWithError() promotion request went wrong. error: " + (errObj == null ? new JSONObject() : errObj).toString());
                // On error, campaigns from an earlier load are flushed rather than kept.
                if (promotions != null) {
                    promotions.flushPromo();
                }
                startSessionTimer();
            }
        });
    }

    private void logAppData() {
        if (appData != null) {
            // Caps values are read as strings, with Unknown for missing keys.
            WalkMeLog.info("App data loaded successfully:\n" +
                    "Max impressions in a session: " + appData.getCaps().optString("max_session_imps", "Unknown")
                    + "\nMax impressions of trigger API in a session: " + appData.getCaps().optString("max_session_api_imps", "Unknown")
                    + "\nMax impressions of static campaigns in a session: " + appData.getCaps().optString("max_session_static_imps", "Unknown")
                    + "\nPower mode number of taps: " + appData.getTapCount()
                    + "\nPower mode duration of tap: " + appData.getPowerModeInterval() + "\n");
        }
    }

    /**
     * Replaces the process-wide default handler; reset puts the captured one back.
     */
    public void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }

    private void startSessionTimer() {
        // Start a new session timer
        sessionTimer = new SessionTracker(this, SdkListeners.getSessionTimeout(),
                appData != null ? appData.getFetchInterval() : 1800L, this.overlayManager);
        AnalyticsManager.getInstance().onSessionStarted();
    }

    public void resetTracker() {
        if (activityTracker != null) {
            activityTracker.stopTracking();
        }
    }

    /**
     * Stops the goal manager's sampling but keeps the reference.
     */
    public void flushOverlay() {
        if (overlayManager != null) {
            overlayManager.stopSampling();
        }
    }

    public boolean isStarted() {
        return started;
    }


    /**
     * Resolves the language token id from the app configuration, using the selected
     * language name if one is set, otherwise the current locale. Stores the resolved
     * language name and token id.
     *
     * @return the language token id, or null if language was not found
     */
    @Nullable
    private String resolveLanguageId() {
        String languageTokenId = null;
        try {
            AppConfig localAppData = appData;
            if (localAppData == null || !localAppData.isMultiLanguageEnabled()) {
                return null;
            }

            String languageName = SessionData.getInstance().getLanguage();
            // A selected language name wins and is looked up in the language-name map, where
            // optString gives an empty string when the name is missing.
            if (!TextUtils.isEmpty(languageName)) {
                JSONObject cachedLangNames = localAppData.getLanguageNames();
                if (cachedLangNames != null) {
                    languageTokenId = cachedLangNames.optString(languageName);
                }
            } else {
                // Without one, the current locale's entry gives both the token id and the full
                // language name; the name is stored, so later calls take the branch above.
                // Example: an entry with id 7 and name English stores English as the language and
                // 7 as the user token.
                JSONObject localeMap = localAppData.getLocales();
                if (localeMap != null) {
                    String localeName = SessionData.getInstance().getLocale();
                    JSONObject languageData = localeMap.optJSONObject(localeName);
                    if (languageData != null) {
                        languageTokenId = languageData.optString("id");
                        String fullLanguageName = languageData.optString("name");
                        SessionData.getInstance().setLanguage(fullLanguageName);
                    }
                }
            }

            // An empty id is neither stored nor returned as usable, and fetchTranslations then
            // goes straight to campaigns.
            if (!TextUtils.isEmpty(languageTokenId)) {
                SessionData.getInstance().setUserToken(languageTokenId);
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to get language id " + e.getMessage());
        }

        return languageTokenId;
    }

    /**
     * Fetches the current language map, then proceeds to fetching campaigns.
     * Fetches campaigns directly if no language id is found.
     */
    private void fetchTranslations() {
        final String langId = resolveLanguageId();
        if (!TextUtils.isEmpty(langId)) {
            WalkMeLog.info("Fetching multi language map");
            AnalyticsManager.getInstance().getTranslations(langId, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject jsonObject, Map<String, List<String>> headers) {
                    WalkMeLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                    // A null body skips the translations, but campaigns are still fetched.
                    if (jsonObject != null) {
                        promotions = PromotionManager2.getInstance();
                        TextResolver.getInstance().loadTranslations(jsonObject);
                        // Translations are saved for init's cache path only when isNotIdleState()
                        // is false.
                        if (!SdkStateManager.getInstance().isNotIdleState()) {
                            SecuredStorage.getInstance().save("TRANSLATION_DATA", jsonObject.toString());
                        }
                    }

                    fetchPromotionsFromServer();
                }

                @Override
                public void onError(JSONObject jsonObject, Error error) {
                    WalkMeLog.error("Fetching multi language map - httpCallCompletedWithError");
                    // A failed translation fetch does not block campaigns.
                    fetchPromotionsFromServer();
                }
            });
        } else {
            fetchPromotionsFromServer();
        }
    }
}
