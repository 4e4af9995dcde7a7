/*
 * Records which screen the app is on and sends analytics events to a stats server, and also wraps
 * several server fetches such as app config, promotions and translations. One shared instance is
 * created lazily and registers on the EventBroadcaster for the bridge-loaded and data-fetched
 * broadcasts. Every screen-change entry point follows the same steps: it copies the tracker's
 * screen id into currentView, updates the ScreenPathTracker, then calls sendViewTransitionData,
 * which shifts currentView into previousView, counts the new screen and dispatches a
 * view_transition event. dispatchEvent builds each payload from session data, mode and view fields
 * plus the caller's attributes, posts it, and keeps failed posts in the OfflineEventStore.
 * triggerStoredEvents later drains that store through postEvents on a serial background executor.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WebBridge;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives web-bridge screen callbacks once onBroadcastEvent adds it to WebBridge, and bus
 * broadcasts once initialize registers it with EventBroadcaster.
 */
public class AnalyticsManager implements WMJsBridgeInterface.ScreenListener, EventBroadcaster.EventListener {

    /**
     * Each constant's string is sent as the payload "type" field. dispatchEvent also compares it
     * against the promotion id list to suppress the event, and USERS's string forms the path of
     * the users stats endpoint.
     */
    @SuppressWarnings("WeakerAccess")
    public enum AnalyticsEvent {
        // session events
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),

        // app state events
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),

        // promo events
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),

        // step events
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),

        // goal events
        GOAL("goal"),

        VIEW_TRANSITION("view_transition"),

        USERS("users"),
        OB_ITM_COMPLETED("ob_itm_completed");

        public final String value;
        AnalyticsEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The field is volatile so a thread that reads it outside the lock sees a fully constructed
     * manager.
     */
    public static volatile AnalyticsManager instance = null;
    /**
     * Guards only the creation in getInstance; all other reads of instance are lock-free.
     */
    public static final Object instanceLock = new Object();

    /**
     * Replaced on every initialize; all GET requests and stats posts in this class go through it.
     */
    public ServerClient apiClient;
    /**
     * Kept atomic so that setScreenVisible's compareAndSet broadcasts the screen-changed event
     * only on a real false-to-true flip.
     */
    public AtomicBoolean screenVisible = new AtomicBoolean(false);
    /**
     * Stays null until updateScreenMetrics runs. Every use is null-checked, so before that, failed
     * events are not buffered and stored events are not read.
     */
    public OfflineEventStore sessionInfo;
    public ScreenPathTracker viewTracker;
    /**
     * While false, dispatchEvent returns before building or posting anything.
     */
    public boolean analyticsEnabled = false; //defaulting to false until proven otherwise
    /**
     * Sent as from_view. initialize sets it to "", sendViewTransitionData and onBridgeUnloaded
     * overwrite it.
     */
    public String previousView;
    /**
     * Holds the tracker's screen id as it was before the latest tracker change, so
     * sendViewTransitionData can tell whether the screen really changed.
     */
    public String currentView;
    /**
     * Visit count per screen id, filled by countView and read by isViewRepeated.
     */
    public HashMap<String, Integer> viewCounts;
    /**
     * Sent as views_cnt; initialize and onSessionStarted set it to 0.
     */
    public int viewsCount;
    public WMListeners.WMAnalyticsListener analyticsListener;


    /**
     * Construction runs initialize, so every new manager also registers itself on the
     * EventBroadcaster.
     */
    public AnalyticsManager() { initialize(); }
//==============================================================================================
//==================================== Singleton instance ======================================
    public static AnalyticsManager getInstance() {
        // Reads the volatile field once into a local, so the fast path costs one volatile read.
        AnalyticsManager instance= AnalyticsManager.instance;
        if (instance == null) {
            synchronized (instanceLock) {
                // second check under the lock
                instance = AnalyticsManager.instance;
                if (instance == null) {
                    instance = new AnalyticsManager();
                    // Published only after the constructor, and so initialize, has finished.
                    AnalyticsManager.instance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * This replaces the manager, unregistering the old one from EventBroadcaster first, so the
     * old instance no longer receives bus events.
     */
    public static void resetInstance(){
        // If no instance exists yet, getInstance builds one here, registering it, and it is
        // unregistered right away.
        EventBroadcaster.getInstance().unregister(getInstance());
        instance = null;
        // Builds a fresh manager whose initialize registers it on the bus again.
        getInstance();
    }

//==================================== Setters ======================================
    public void setAnalyticsEnabled(boolean analyticsEnabled) { this.analyticsEnabled = analyticsEnabled; }
    /**
     * compareAndSet(!visible, visible) succeeds only when the state flips. For example, false to
     * true dispatches the screen-changed broadcast once, a second true call does nothing, and true
     * to false flips without a broadcast.
     */
    public void setScreenVisible(boolean visible) {
        if(screenVisible.compareAndSet(!visible, visible)) {
            if(visible) EventBroadcaster.getInstance().dispatch("walkme.sdk.SCREEN_CHANGED", null);
        }
    }
    public void setCurrentView(String screenName) {
        try {

            // True only when the new name equals the custom name already set; a null name gives
            // false.
            Boolean immediate = screenName != null ? screenName.equals(viewTracker.getCustomScreenName()) : false;

            // When both the new and the stored custom name are non-null, visibility is set true
            // before the tracker changes.
            if(screenName != null && viewTracker.getCustomScreenName() != null)
                setScreenVisible(true);

            // The old id must be captured before setCustomScreenName changes what getScreenId
            // returns; sendViewTransitionData compares against it.
            currentView = viewTracker.getScreenId();
            viewTracker.setCustomScreenName(screenName);
            ElementStateManager.getInstance().onScreenChanged(viewTracker.getScreenId());

            if(!immediate) {
                setScreenVisible(screenName == null);
            }

            // Any exception from the tracker or the calls above is logged and swallowed, so no
            // transition is sent in that case.
            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
    /**
     * Forwards the flag to the tracker's append-domain setting, which affects the ids getScreenId
     * builds.
     */
    public void setSessionActive(Boolean newVal) { viewTracker.setAppendDomain(newVal); }

    /**
     * Replaces sessionInfo with a store seeded from the controller's impression totals. From then
     * on failed events are buffered and triggerStoredEvents has something to drain.
     */
    public void updateScreenMetrics() {
        int totalViews = SdkController.getInstance().getSessionImpressions();
        int totalStaticViews = SdkController.getInstance().getStaticImpressions();
        int totalApiViews = SdkController.getInstance().getApiImpressions();

        sessionInfo = new OfflineEventStore(totalViews, totalStaticViews, totalApiViews);
    }

    /**
     * The current activity is passed so the tracker can build the list-item path; the old id is
     * captured first for the transition check.
     */
    public void sendListViewTransition(int position) {
        try {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();

            currentView = viewTracker.getScreenId();
            viewTracker.setListScreenPath(position, currentActivity);

            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLog.error("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    /**
     * Same steps as sendListViewTransition, but the tracker builds a tab path from the position.
     */
    public void sendTabbedViewTransition(int position) {
        try {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();

            currentView = viewTracker.getScreenId();
            viewTracker.setTabScreenPath(position, currentActivity);

            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLog.error("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }

    /**
     * A missing or non-positive count restarts at 1, otherwise it is incremented. For example, a
     * missing id becomes 1 and 1 becomes 2. A null id is stored as a HashMap null key.
     */
    public final void countView(String viewId){
        Integer count = viewCounts.get(viewId);

        if(count != null && count >= 1){
            viewCounts.put(viewId, ++count);
        } else {
            viewCounts.put(viewId, 1);
        }
    }

    /**
     * Only the tracker is replaced and its initial id counted. Existing counts, currentView and
     * previousView are kept.
     */
    public void resetViewState(){
        viewTracker = new ScreenPathTracker();
        countView(viewTracker.getScreenId());
    }

//==================================== Getters ======================================
    public ServerClient getEventManager(){
        return apiClient;
    }
    /**
     * Reads the tracker live rather than the currentView field, which may hold the previous id.
     */
    public String getCurrentView(){return viewTracker.getScreenId();}

//==================================== Helper functions ============================
    public final void initialize() {
        apiClient = new ServerClient();
        viewCounts = new HashMap<>();
        viewTracker = new ScreenPathTracker();
        countView(viewTracker.getScreenId());
        previousView = "";
        viewsCount = 0;
        retryCount = 0;
        // The listener is read once here, so a listener set later is seen only after reinitialize.
        analyticsListener = SdkListeners.getAnalyticsListener();
        EventBroadcaster.getInstance().register(this,
            "walkme.sdk.DATA_FETCHED",
            "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");

    }
    public void reinitialize() { initialize(); }

    /**
     * Sends the session JSON plus the simulated-promotion mode. The endpoint name switches for
     * self-hosted setups, and results are logged and passed to callback, which must be non-null.
     */
    public void getPromotions(final ResponseCallback callback) {
        JSONObject params = SessionData.getInstance().toJson();

        try {
            params.put("x-abbi-pmode", SessionData.getInstance().getSimulatedPromotions());
        } catch (Exception e) {
            WalkMeLog.error("failed to set x-abbi-pmode " + e.getMessage());
        }

        String promotionsUrl = apiClient.getEffectiveApiUrl() + "promotions";

        if(apiClient.isSelfHosted()){
            promotionsUrl = apiClient.getEffectiveApiUrl() + "promotionsSelfHosted";
        }

        WalkMeLog.debug("getPromotions Event-manager");

        apiClient.getRequest(params, promotionsUrl, false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                WalkMeLog.info("getPromotions Success Event-manager");
                callback.onResponse(response, headers);
            }

            @Override
            public void onError(JSONObject error, Error abbiAnalyticsError) {
                WalkMeLog.error("getPromotions FAILED Event-manager");
                callback.onError(error, abbiAnalyticsError);
            }
        });
    }
    /**
     * Requests the app config. A stored region redirect is applied first so the base URL points at
     * the right server.
     */
    public void fetchAppConfig(final ResponseCallback callback) {
        JSONObject params = SessionData.getInstance().toJson();

        // Set x-abbi-pmode
        try {
            params.put("x-abbi-pmode", SessionData.getInstance().getSimulatedPromotions());
        } catch (Exception e) {
            WalkMeLog.error("failed to set x-abbi-pmode " + e.getMessage());
        }

        //check APP_URL_REDIRECT_GDPR
        try {
            // Applied before the URL is built below, so getEffectiveApiUrl already reflects any
            // saved redirect.
            String redirect = AbbiPreferenceStore.getInstance().getUserString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(redirect)) {
                JSONObject jsonRedirect = new JSONObject(redirect);
                ServerClient.applyServerConfig(jsonRedirect);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }

        // The third argument is the flag that fetchLanguages names useCache and passes in the same
        // position.
        apiClient.getRequest(params, apiClient.getEffectiveApiUrl() + "apps", false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                WalkMeLog.debug("getIsSDKEnabled Success");

                // We have a wrong application id or wrong domain
                String errString = response.optString("err");
                // Two known error codes are only logged; callback receives the response in every
                // success case.
                if (errString != null) {
                    if(errString.equals("200814")){
                        String msg = "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console";
                        Log.e(ABBI.class.getName(), msg);
                        WalkMeLog.error(msg);
                    } else if(errString.equals("090218")){
                        String msg = "ABBI_SDK | Error | Application key not found";
                        Log.e(ABBI.class.getName(), msg);
                        WalkMeLog.error(msg);
                    }
                }

                callback.onResponse(response, headers);
            }

            @Override
            public void onError(JSONObject error, Error abbiAnalyticsError) {
                WalkMeLog.error("getIsSDKEnabled FAILED");
                try {
                    // A null error body is passed straight to the caller.
                    if (null == error) {
                        callback.onError(error, abbiAnalyticsError);
                    } else if (error.optJSONObject("locations") != null) {
                        JSONObject locations = error.optJSONObject("locations");
                        if (null != locations) {
                            AbbiPreferenceStore.getInstance().setValue("APP_URL_REDIRECT_GDPR", "env", locations.toString());
                            ServerClient.applyServerConfig(locations);
                        }
                        fetchAppConfig(callback); // call the same method with the new config/redirection
                    } else {
                        callback.onError(error, abbiAnalyticsError);
                    }
                } catch (Exception e) {
                    // If this handler throws, the exception is logged and callback receives
                    // nothing.
                    WalkMeLog.error("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                }
            }
        });
    }
    /**
     * Looks up a stored seen-timestamp keyed by the decimal string of time. It is true only when
     * one exists and is later than the session start. A stored value that is not a Long throws
     * ClassCastException at the cast.
     */
    public boolean hasSeenPromoSince(long time) {

        long startTime = SessionData.getInstance().getSessionStartTime();
        Long seen = (Long) AbbiPreferenceStore.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(time));
        return seen != null && seen > startTime;
    }
    public boolean isViewRepeated(String screenName) {

        // Null or empty names count as not repeated.
        if(TextUtils.isEmpty(screenName))
            return false;
        boolean isSameScreen = screenName.equals(viewTracker.getScreenId());

        if(viewCounts.get(screenName) != null) {
            Integer count = viewCounts.get(screenName);
            if ( count != null) {
                // The current visit is already counted, so the current screen needs more than one
                // visit. For example, "Home" with count 1 while current gives false, and count 2
                // gives true. Any other screen with count 1 gives true.
                if (isSameScreen) {
                    return count > 1;
                }
                else {
                    return count >= 1;
                }
            }
        }

        return false;
    }
    /**
     * Compares the whole string with the live screen id; null or empty input gives false.
     */
    public boolean isCurrentView(String url) {
       try {
            if (!TextUtils.isEmpty(url)) {
                return url.equals(getCurrentView());
            }
       } catch (Exception e) {
            WalkMeLog.error("failed to check screen " + e.getMessage());
       }

       return false;
    }


    /**
     * True only when a seen-timestamp for promoId exists and is earlier than the session start; no
     * stored timestamp gives false.
     */
    public boolean isPromoUnseen(String promoId) {
        long startTime = SessionData.getInstance().getSessionStartTime();
        Long seen = (Long) AbbiPreferenceStore.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", promoId);
        return seen != null && seen < startTime;
    }

    /**
     * Passes the request through to the client with the caller's cache flag; both outcomes are
     * logged and forwarded unchanged.
     */
    public void fetchLanguages(JSONObject params, String url, boolean useCache, final ResponseCallback callback) {
        apiClient.getRequest(params, url, useCache, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                WalkMeLog.info("getAppLanguages Success Event-manager");
                callback.onResponse(response, headers);
            }

            @Override
            public void onError(JSONObject error, Error abbiAnalyticsError) {
                WalkMeLog.error("getAppLanguages FAILED Event-manager");
                callback.onError(error, abbiAnalyticsError);
            }
        });

    }

    /**
     * The language code is appended to the path as given, and the cache flag is false.
     */
    public void getTranslations(String lang, ResponseCallback callback) {
        SessionData sessionData = SessionData.getInstance();

        JSONObject params = sessionData.toJson();
        String url = apiClient.getEffectiveApiUrl() + "translations/" + lang;

        fetchLanguages(params, url, false, callback);
    }

    /**
     * Fetches one promotion at the given revision and returns its decoded content merged with
     * metadata from the response.
     */
    public void getPromotion(String promotionId, final String revisionId, final ResponseCallback callback) {
        JSONObject params = SessionData.getInstance().toJson();

        try {
            params.put("revision_id", revisionId);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        apiClient.getRequest(params, apiClient.getEffectiveApiUrl() + "promotions/" + promotionId,
                false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                WalkMeLog.debug("getPromotions Success");

                try {
                    // The content field holds Base64 text that decodes to a UTF-8 JSON document.
                    String encodedResponse = response.optString("content");

                    if (encodedResponse != null) {
                        byte[] bytes = encodedResponse.getBytes(Charset.defaultCharset());
                        byte[] decodedData = Base64.decode(bytes, Base64.DEFAULT);
                        String promotion = new String(decodedData, "UTF-8");
                        JSONObject decodedPromo = new JSONObject(promotion);
                        // The response's revision_id overrides any in the decoded content, with
                        // "-1" when absent.
                        String revision_id = response.optString("revision_id", "-1");
                        decodedPromo.put("revision_id", revision_id);
                        // steps_filter, start_point and elements are copied only when present as
                        // JSON objects.
                        JSONObject stepsFilter = response.optJSONObject("steps_filter");

                        if (stepsFilter != null) {
                            decodedPromo.put("steps_filter", stepsFilter);
                        }
                        JSONObject startPoint = response.optJSONObject("start_point");
                        if (null != startPoint) {
                            decodedPromo.put("start_point", startPoint);
                        }

                        JSONObject elements = response.optJSONObject("elements");
                        if (null != elements) {
                            decodedPromo.put("elements", elements);
                        }

                        callback.onResponse(decodedPromo, headers);
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                    callback.onError(response, null);
                }
            }

            @Override
            public void onError(JSONObject error, Error abbiAnalyticsError) {
                WalkMeLog.error("getPromotions FAILED");
                callback.onError(error, abbiAnalyticsError);
            }
        });
    }

    /*
    =============================================================================================
    ======================================= Analytics Reporting =================================
    */
    public void sendEvent(AnalyticsEvent event, JSONObject eventData) {
        dispatchEvent(event, eventData);
    }

    public void reportEvent(AnalyticsEvent event, JSONObject eventData) {
        dispatchEvent(event, eventData);
    }

    /**
     * Posts pending promotion data to the users endpoint. Unlike dispatchEvent it does not check
     * analyticsEnabled. It sends nothing, and never calls callback, when attachPendingToJson
     * returns null or the promotion ids contain "users".
     */
    public void sendUsersEvent(final ResponseCallback callback) {
        JSONObject payload = SessionData.getInstance().toJson();

        try {
            final JSONObject userData = SessionData.getInstance().getPromotions().attachPendingToJson(payload);

            if (null != userData){
                List<String> mPromoIds = SdkController.getInstance().getPromotionIds();

                if (!mPromoIds.contains(AnalyticsEvent.USERS.getValue())) {
                    if (null != analyticsListener) {
                        analyticsListener.onSendAnalyticsEvent(AnalyticsEvent.USERS.getValue(), userData);
                    }
                    apiClient.post(userData, apiClient.getStatsUrl() + AnalyticsEvent.USERS.getValue(),
                            new ResponseCallback() {
                                        @Override
                                        public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                                            WalkMeLog.info("\"users\" event was sent to server (atts: %s)",
                                                    SessionData.getInstance().getPromotions().getAttributes());
                                                    if (callback != null) {
                                                        callback.onResponse(response, headers);
                                                    }
                                        }

                                        @Override
                                        public void onError(JSONObject error, Error abbiAnalyticsError) {
                                            // A failed users post is buffered offline when a store
                                            // exists, and the caller gets a null error object.
                                            WalkMeLog.error("send \"users\" FAILED");
                                            if (sessionInfo != null)
                                                sessionInfo.addEvent(userData);

                                            if (callback != null)
                                                callback.onError(null, abbiAnalyticsError);
                                        }
                                    });
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    /**
     * goal_id carries the onboarding id; the event passes through dispatchEvent and is suppressed
     * like any other.
     */
    public void sendOnboardingItemCompleted(String onBoardingID, String promotionID, String trigger){
        try {
            JSONObject obCompletedJsonObj = new JSONObject();
            obCompletedJsonObj.put("promotion_id", promotionID);
            obCompletedJsonObj.put("goal_id", onBoardingID);
            obCompletedJsonObj.put("trigger", trigger);
            dispatchEvent(AnalyticsEvent.OB_ITM_COMPLETED, obCompletedJsonObj);
        } catch (Exception e) {
                WalkMeLog.error("failed to send OB event " + e.getMessage());
        }
    }

    /**
     * In native state the simulate-goal broadcast goes out first, whether or not analytics are
     * enabled.
     */
    public void sendGoalReached(String goalId, JSONObject attributes, String trigger) {
        try {
            if(SdkStateManager.getInstance().isNativeState()) {
                Bundle bundle = new Bundle();
                bundle.putString("goalName", goalId);
                EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", bundle);
            }
            JSONObject goalJsonObject = new JSONObject();
            JSONObject defaultAtt = new JSONObject();
            // A null attributes argument becomes an empty object, so __attributes__ is always
            // present.
            if (null == attributes) {
                attributes = defaultAtt;
            }
            goalJsonObject.put("__attributes__", attributes);
            goalJsonObject.put("goal_id", goalId);
            if(trigger != null)
                goalJsonObject.put("trigger", trigger);

            // Copies into a session JSON, keeping __attributes__ as an object and the other keys
            // as strings with a "-1" fallback. dispatchEvent then merges this on top of its own
            // session payload.
            JSONObject jsonObject = SessionData.getInstance().toJson();
            Iterator<String> keys = goalJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("__attributes__")) {
                    jsonObject.put("__attributes__", goalJsonObject.optJSONObject("__attributes__"));
                } else {
                    jsonObject.put(key, goalJsonObject.optString(key, "-1"));
                }
            }

            dispatchEvent(AnalyticsEvent.GOAL, jsonObject);

        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

    }

    /**
     * Posts straight to the logs endpoint rather than through dispatchEvent. So analyticsEnabled
     * does not gate it and a failed post is not buffered offline.
     */
    public void sendErrorLog(Thread thread, Throwable ex) {

        JSONObject payload = SessionData.getInstance().toJson();

        try {
            payload.put("thread", thread);
            payload.put("log_type", "Error");
            payload.put("msg_type", ex.getClass().getName());
            payload.put("msg_name", ex.getMessage());
            payload.put("view_duration", getViewDuration());
            StringBuilder stackTrace = new StringBuilder();


            // Joins at most the first 20 stack frames, each followed by "-->".
            for (int i = 0; i < 20 && i < ex.getStackTrace().length; i++) {
                stackTrace.append(ex.getStackTrace()[i]).append("-->");
            }
            payload.put("msg_content", stackTrace.toString());
            // Both view names are truncated to 128 characters.
            payload.put("cur_view", ViewUtils2.truncate(viewTracker.getScreenId(), 128));
            payload.put("prev_view", ViewUtils2.truncate(previousView, 128));
        } catch (Exception e) {
            WalkMeLog.printException(e);
            WalkMeLog.error("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }

        apiClient.post(payload, apiClient.getStatsUrl() + "logs",
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                        WalkMeLog.info("sendErrorLog Success");
                    }

                    @Override
                    public void onError(JSONObject error, Error abbiAnalyticsError) {
                        WalkMeLog.error("sendErrorLog FAILED");
                    }
                });
    }

    /*
    =============================================================================================
    ======================================= Helper functions ====================================
    */
    public final void sendViewTransitionData() {
        try {
            synchronized (this) {
                if (currentView != null) {
                    if (currentView.equals(viewTracker.getScreenId())) {
                        return;
                    }
                    // Traced: currentView "A", tracker now "B". previousView becomes "A", "B" is
                    // counted, and view_transition is sent from "A" to "B". A null currentView
                    // leaves previousView unchanged.
                    previousView = currentView;
                }

                if (viewTracker.getScreenId() != null) {
                    countView(viewTracker.getScreenId());
                }

                dispatchEvent(AnalyticsEvent.VIEW_TRANSITION, null);
                // Runs after the dispatch, so the event's view_duration is the time spent on the
                // screen being left; afterwards the timer restarts for the new screen.
                updateTimeInView();
            }

        } catch (Exception e) {
            WalkMeLog.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Stores the session duration, cast to int, as the baseline that getViewDuration subtracts.
     */
    public final void updateTimeInView() {
        try {
            int sessionDuration = (int) SessionData.getInstance().getSessionDuration();
            SessionData.getInstance().setDurationAtViewChange(sessionDuration);
        } catch (Exception e) {
            WalkMeLog.error("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    /**
     * Same comparison as isCurrentView, with the result logged.
     */
    public boolean isInView(String viewClassName) {
        if (TextUtils.isEmpty(viewClassName))
            return false;

        boolean inCurrentView = viewClassName.equals(viewTracker.getScreenId());
        WalkMeLog.debug(" Eval : isInView() mCurrentView [ " + viewTracker.getScreenId() + "] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + inCurrentView + "]");
        return inCurrentView;

    }

    /**
     * Seconds or whatever unit SessionData uses. For example, a duration of 90 with 60 at the last
     * view change gives 30 spent in the current view.
     */
    public int getViewDuration() {
        int sessionDuration = (int) SessionData.getInstance().getSessionDuration();
        int durationAtViewChange = SessionData.getInstance().getDurationAtViewChange();
        return sessionDuration - durationAtViewChange;
    }

    /**
     * Will dispatch analytics event if analytics are enabled and the event type is not excluded
     * @param event specific analytics event
     * @param attributes the data of the analytics event
     */
    public final void dispatchEvent(final AnalyticsEvent event, JSONObject attributes) {
        if (!analyticsEnabled) {
            return;
        }
        // The promotion id list doubles as an exclusion list of event type strings.
        if (SdkController.getInstance().getPromotionIds().contains(event.getValue())) {
            return;
        }

        final JSONObject jsonObject = SessionData.getInstance().toJson();

        try {
            // The first matching state wins: web, then native, then any non-idle state, else
            // "player".
            String mode = SdkStateManager.getInstance().isWebState() ?
                    "pm_preview" :
                    SdkStateManager.getInstance().isNativeState() ?
                            "pm_simulate" :
                            SdkStateManager.getInstance().isNotIdleState() ?
                                    "pm" :
                                    "player";

            jsonObject.put("mode", mode);
            jsonObject.put("type", event.getValue());
            jsonObject.put("to_view", ViewUtils2.truncate(viewTracker.getScreenId(), 128));
            jsonObject.put("from_view", ViewUtils2.truncate(previousView, 128));
            jsonObject.put("views_cnt", viewsCount);
            jsonObject.put("view_duration", getViewDuration());
            jsonObject.put("offline", "0");
            jsonObject.put("multi_lang", SessionData.getInstance().getLanguage());

            // Caller attributes are copied last, so they override computed fields with the same
            // name, such as type or to_view.
            if (attributes != null) {
                Iterator<String> it = attributes.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    jsonObject.put(key, attributes.opt(key));
                }
            }

        } catch (Exception e) {
            // A failure here is logged and the partly filled payload is still reported and posted.
            WalkMeLog.error(e.toString());
        }

        // The listener sees the payload before it is posted.
        if (null != analyticsListener) {
            analyticsListener.onSendAnalyticsEvent(event.getValue(), jsonObject);
        }

        apiClient.post(jsonObject, apiClient.getStatsUrl() + "events",
            new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                    WalkMeLog.info("\"%s\" event was sent to server", event.getValue());
                    // After a background event is sent, buffered events are flushed so they are
                    // persisted while the app is backgrounded.
                    if (event == AnalyticsEvent.APP_ENTERED_BG && sessionInfo != null) {
                        sessionInfo.flushEvents();
                    }
                }

                @Override
                public void onError(JSONObject error, Error abbiAnalyticsError) {
                    WalkMeLog.error("Couldn't send \"%s\" event to server", event.getValue());
                    if (sessionInfo != null) {
                        sessionInfo.addEvent(jsonObject);

                        // We want to flush to the disk ASAP
                        if (event == AnalyticsEvent.APP_ENTERED_BG) {
                            sessionInfo.flushEvents();
                        }
                    }
                }
            });

        // Each event that gets past the checks above is followed by a users post, whatever this
        // post's outcome.
        sendUsersEvent(null);
    }

    @Override
    public void onScreenChange(final String currentUrl) {
        if (currentUrl != null) {
            String newUrl = ViewHelper.getScreenNameFromUrl(currentUrl);
            currentView = viewTracker.getScreenId();
            viewTracker.setSiteDomain(newUrl);
            viewTracker.setAppendDomain(true);
            ElementStateManager.getInstance().onScreenChanged(viewTracker.getScreenId());

            sendViewTransitionData();
        }
    }

    @Override
    public void onScreenElementsChangedVisibility(HashMap<String, WMJsBridgeInterface.ElementVisibility> elements) {}
    @Override
    public void onScreenElementClicked(String elementId) {}

    @Override
    public void onBridgeUnloaded() {
        previousView = viewTracker.getScreenId();
        viewTracker.setSiteDomain(null);
    }

    /**
     * One counter shared by every postEvents chain; success resets it to 0.
     */
    public int retryCount;

    /**
     * On success the oldest stored file is deleted and the next batch is read, so the store is
     * drained one batch per round. An error with a non-null body is retried while retryCount is
     * below 5, giving up to six attempts. A null error body is not retried.
     */
    public final void postEvents(final JSONArray events) {
        apiClient.post(events, apiClient.getStatsUrl() + "events",
            new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                    if (sessionInfo != null)
                        sessionInfo.deleteOldestFile();

                    retryCount = 0;
                    triggerStoredEvents();
                }

                @Override
                public void onError(JSONObject error, Error abbiAnalyticsError) {
                    if (error != null) {
                        if (retryCount < 5) {
                            ++retryCount;
                            postEvents(events);
                        }
                    }
                }
            });
    }

    /**
     * Reads happen on a serial executor, one at a time. A null batch ends the drain chain.
     */
    public final void triggerStoredEvents() {
        BackgroundExecutor.executeSerial(new Runnable() {
            public void run() {
                try {
                    if (sessionInfo != null) {
                        JSONArray events = sessionInfo.readOldestEvents();
                        if (events != null) postEvents(events);
                    }
                } catch (Exception e) {
                    WalkMeLog.error("failed to sendEventsStored " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onBroadcastEvent(String aEventName, Bundle aDataBundle) {
        switch (aEventName) {
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED" :
                WebBridge.getInstance().addScreenListener(this);
                break;
            case "walkme.sdk.DATA_FETCHED" :
                triggerStoredEvents();
        }
    }

    /**
     * Foreground and background events carry no extra attributes; a sent background event also
     * flushes the offline store.
     */
    public void onAppEnteredForeground() {
        dispatchEvent(AnalyticsEvent.APP_ENTERED_FG, null);
    }
    public void onAppEnteredBackground() {
        dispatchEvent(AnalyticsEvent.APP_ENTERED_BG, null);
    }

    /**
     * viewsCount is reset before the dispatch, so the session_started event carries 0.
     */
    public void onSessionStarted() {
        viewsCount = 0;
        dispatchEvent(AnalyticsEvent.SESSION_STARTED, null);
    }
    public void onSessionStopped() {
        dispatchEvent(AnalyticsEvent.SESSION_STOPPED, null);
    }
    /**
     * Same steps as the other transitions: capture the old id, let the tracker refresh its path,
     * notify ElementStateManager, then send the transition.
     */
    public void onViewTransition() {
        try {
            currentView = viewTracker.getScreenId();
            viewTracker.refreshScreenPath();
            ElementStateManager.getInstance().onScreenChanged(viewTracker.getScreenId());
            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLog.error("===ERR sendViewTransition" + e.getMessage());
        }
    }

}
