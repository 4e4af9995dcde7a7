/*
 * Tracks the app moving between foreground and background to pause, resume or renew a user
 * session. On return to the foreground, the whole seconds idle since the last pause pick the path.
 * Below minIdleSeconds the session resumes; up to maxIdleSeconds its state is reset and a new
 * session is started on a serial background task; above that the SDK is restarted. The two longer
 * paths also depend on SdkStateManager. sessionActive guards each transition, and a weakly held
 * listener is told of every start and pause.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public class SessionTracker {

    public long minIdleSeconds;
    public long maxIdleSeconds;
    /**
     * Starts at -1 until the first pause. A foreground event before any pause counts no idle time.
     */
    public long lastPauseTime = -1;

    public boolean sessionActive;
    /**
     * Held weakly, so this tracker does not keep the listener from being garbage-collected; each
     * notification checks that it is still present.
     */
    public WeakReference<SessionListener> listener;
    public RuleBasedGoalManager sessionInfo;

    public final void incrementSessionCounter() {
        try {
            // The counter is stored as a String, so "4" is saved back as "5". Without a stored
            // String, the promotion session id becomes the counter. A non-numeric stored value
            // throws and leaves the stored counter unchanged.
            Object counterObj = AbbiPreferenceStore.getInstance().getUserValue("WalkMeUser", "session_counter");
            String sessionCounter;
            if (counterObj instanceof String) {
                int count = Integer.parseInt(((String) counterObj).trim());
                sessionCounter = Integer.toString(count + 1);
            } else {
                sessionCounter = PromotionManager2.getInstance().getPromoSessionId();
            }
            SessionData.getInstance().setSessionCount(sessionCounter);
            AbbiPreferenceStore.getInstance().setValue("WalkMeUser", "session_counter", (Object) sessionCounter);
        } catch (Exception e) {
            WalkMeLog.error("failed to set session counter " + e.getMessage());
        }
    }

    public final void broadcastForegroundState(boolean foreground) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", foreground);
        // The same key names both the dispatched event and its boolean extra.
        EventBroadcaster.getInstance().dispatch("walkme.sdk.IS_APP_FOREGROUND", bundle);
    }


    public final void pauseSession() {
        broadcastForegroundState(false);
        WalkMeLog.debug("pauseSession");
        try {
            // The pause time is recorded before the other steps, so a failure in them still leaves
            // a time for the next foreground check.
            lastPauseTime = System.currentTimeMillis();
            ImpressionTracker.getInstance().stopSampling();
            AnalyticsManager.getInstance().resetViewState();
        } catch (Exception | Error e) {
            WalkMeLog.error("pauseSession " + e.getLocalizedMessage());
        } finally {
            // The finally block notifies the listener and clears sessionActive even when a step
            // above failed, including with an Error.
            if (listener != null && listener.get() != null) {
                listener.get().onSessionPause();
            }
            sessionActive = false;
        }
    }

    public SessionTracker(SessionListener listener, long minIdleSeconds, long maxIdleSeconds, RuleBasedGoalManager sessionInfo) {
        this.listener = new WeakReference<>(listener);
        this.minIdleSeconds = minIdleSeconds;
        this.maxIdleSeconds = maxIdleSeconds;
        // The fields are assigned before startSession runs, because it notifies the listener
        // straight away.
        sessionActive = true;
        this.sessionInfo = sessionInfo;
        startSession();
    }

    public synchronized void setAppInBackground(boolean isInBackground) {
        WalkMeLog.debug("setAppInBackground");
        AbbiPreferenceStore.getInstance().setAppInBackground(isInBackground);
        // Only an active session is paused, so a second background report only updates the
        // preference store.
        if (isInBackground) {
            if (sessionActive) {
                AnalyticsManager.getInstance().onAppEnteredBackground();
                pauseSession();
            }
        } else if (!sessionActive) {
            long time = System.currentTimeMillis();
            // Counts whole seconds since the last pause, or 0 if there was none. stopSession does
            // not update lastPauseTime, so after a stop the time counts from the earlier pause.
            long passed = lastPauseTime < 0 ? 0 : (time - lastPauseTime) / 1000;
            SessionData.getInstance().addPausedTime(passed);
            broadcastForegroundState(true);
            AnalyticsManager.getInstance().onAppEnteredForeground();
            // With min 30 and max 600, 10 seconds resumes, 45 seconds resets the session in place
            // and 700 seconds restarts the SDK. The longer paths also need isNotIdleState false or
            // isNativeState true; otherwise the session resumes however long it was idle.
            if (passed >= minIdleSeconds && (!SdkStateManager.getInstance().isNotIdleState() || SdkStateManager.getInstance().isNativeState())) {
                if (passed > maxIdleSeconds) {
                    WalkMeLog.debug("time passed: " + passed + " should fetch the data");
                    SdkCore.restartSdk(false);
                } else {
                    WalkMeLog.debug("time passed: " + passed + " restart session without fetching the data");
                    // sessionActive stays false until the queued task's startSession sets it.
                    BackgroundExecutor.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EventBroadcaster.getInstance().dispatch("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                                // Session state is reset and rules are reloaded before
                                // startSession counts and announces the new session. The stored
                                // end time is the pause time, not the current time.
                                SessionData.resetInstance();
                                AnalyticsManager.getInstance().reinitialize();
                                ElementStateManager.recreate();
                                if (sessionInfo != null) {
                                    sessionInfo.reloadRules();
                                }
                                PromotionManager2.getInstance().restartPromoData();
                                AbbiPreferenceStore.getInstance().setValue(AbbiPreferenceStore.APP_PACKAGE, "user.last_session_end_ts", Long.valueOf(lastPauseTime));
                                AnalyticsManager.getInstance().onSessionStarted();
                                startSession();
                            } catch (Exception e) {
                                WalkMeLog.error("Failed to reset session " + e.getMessage());
                            }
                        }
                    });
                }
            } else {
                resumeSession();
            }
        }
    }


    public final void resumeSession() {
        WalkMeLog.debug("session resumed");
        try {
            // Unlike startSession, resuming leaves the session counter and impression capping
            // untouched.
            ImpressionTracker.getInstance().startSampling();
        } catch (Exception | Error e) {
            WalkMeLog.error("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionStart();
            }
            sessionActive = true;
        }
    }

    public final void startSession() {
        WalkMeLog.debug("startSession");
        WalkMeLog.debug("##### New Session #####");
        try {
            // The previous CTA session ends before the counter is incremented and capping is
            // reset; sampling starts last.
            CtaTracker.getInstance().endSession();
            incrementSessionCounter();
            ImpressionTracker.getInstance().resetCapping();
            ImpressionTracker.getInstance().startSampling();
        } catch (Exception | Error e) {
            WalkMeLog.error("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionStart();
            }
            sessionActive = true;
        }
    }

    public void stopSession() {
        broadcastForegroundState(false);
        WalkMeLog.debug("stopSession");
        try {
            ImpressionTracker.getInstance().stopSampling();
            AnalyticsManager.getInstance().reinitialize();
            // Unlike pauseSession, this stores the current time as the end time and does not
            // change lastPauseTime.
            AbbiPreferenceStore.getInstance().setValue(AbbiPreferenceStore.APP_PACKAGE, "user.last_session_end_ts", Long.valueOf(System.currentTimeMillis()));
        } catch (Exception | Error e) {
            WalkMeLog.error("stopSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionPause();
            }
            sessionActive = false;
        }
    }

    public interface SessionListener {
        void onSessionStart();
        void onSessionPause();
    }
}
