/*
 * A promotion session that passes dispatched touch events to a LongPressDetector, whose
 * onLongPress callback enqueues PowerModeLogin. registerTouchListener enqueues NativeState when
 * either power-mode simulation value is stored. Otherwise it calls fetchToken with itself as the
 * listener. On success, linked promotions are handled for the stored token; on failure, the
 * session context is released and its token cleared.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

public class WalkMeSession extends PromotionFragmentBase implements LongPressDetector.Listener, PromotionManager.WhoAmIListener {
    /**
     * The detector is created with this session as its listener, so its callbacks arrive at
     * onLongPress.
     */
    public LongPressDetector gestureHandler = new LongPressDetector(this);

    /**
     * Does nothing when sdkContext is null. When user data is missing, the listener gets
     * onFailure directly and no PromotionManager is built. A missing "token" key is passed on
     * as an empty string, because optString is used.
     */
    public final void fetchToken(PromotionManager.WhoAmIListener listener) {
        if (sdkContext != null) {
            JSONObject userJson = sdkContext.getListeners().loadToken();
            if (userJson != null) {
                PromotionManager promotionManager = new PromotionManager();
                promotionManager.verifyUser(listener, userJson.optString("token"));
            } else {
                if (listener != null)
                    listener.onFailure();
            }
        }
    }

    public WalkMeSession(SdkSession sdkContext) {
        super(sdkContext);
    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent event) {
        gestureHandler.handleTouchEvent(event);
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        try {
            if (sdkContext != null) {
                // If either key holds any non-null value, the simulation path is taken and the
                // token check is skipped.
                Object simulate = AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                Object simulateGoals = AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                if (simulate != null || simulateGoals != null) {
                    enqueueAction(new NativeState(sdkContext));
                    return;
                }
                fetchToken(this);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onSuccess() {
        if (sdkContext != null) {
            // The token is loaded again here rather than passed in by the verifier.
            handleLinkedPromotions(sdkContext.getListeners().loadToken());
        }
    }


    @Override
    public void onFailure() {
        if (sdkContext != null) {
            // The context is released before its token is cleared, so the next fetchToken finds no
            // user data.
            sdkContext.release();
            sdkContext.getListeners().clearToken();
        }
    }

    @Override
    public void onLongPress() {
        enqueueAction(new PowerModeLogin(sdkContext));
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }
}
