/*
 * Checks the saved session token each time the SDK reports the app returning to the foreground,
 * and broadcasts an expiry event when the check fails.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

/*
 * ForegroundTokenChecker — verifies token is still alive whenever app is opened from background.
 */
public class ForegroundTokenChecker implements EventBroadcaster.EventListener {

    /**
     * Registers on construction, so each new instance adds another listener for the foreground
     * topic.
     */
    public ForegroundTokenChecker() {
        EventBroadcaster.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    @Override
    public void onBroadcastEvent(String topic, Bundle payload) {
        if ("walkme.sdk.IS_APP_FOREGROUND".equals(topic)) {
            try {
                // The payload holds the foreground flag under the topic string itself. Nothing
                // happens while the SDK is idle or when no token is saved.
                if (payload.getBoolean(topic) && SdkStateManager.getInstance().isNotIdleState()) {
                    // App just returned to foreground
                    // Token life 'ping'
                    JSONObject tokenData = SecuredStorage.getInstance().loadJson("POWER_MODE_TOKEN");
                    if (tokenData != null) {
                        checkTokenAlive(tokenData.optString("token"));
                    }
                }
            } catch (Exception err) {
                WalkMeLog.error(err.getMessage());
            }
        }
    }

    public final void checkTokenAlive(String token) {
        PromotionManager promotionManager = new PromotionManager();
        promotionManager.verifyUser(new PromotionManager.WhoAmIListener() {
            @Override
            public void onSuccess() {
                WalkMeLog.debug("Token is alive!");
            }

            @Override
            public void onFailure() {
                // Expiry is signalled with a null payload for other listeners to handle.
                EventBroadcaster.getInstance().dispatch("BUS_KEY_TOKEN_EXPIRED", null);
            }
        }, token);
    }
}
