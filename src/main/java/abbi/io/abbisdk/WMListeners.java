package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Public listener interfaces that the host app may set on the SDK.
 */
public class WMListeners {

    /**
     * Called with each analytics event just before the SDK sends it.
     */
    public interface WMAnalyticsListener {
        /**
         * Called once per event, before that event is sent.
         */
        void onSendAnalyticsEvent(String type, JSONObject payload);
    }
}
