/*
 * Callback set for payloads, payload updates and errors, extending PromotionCallbacks.Listener.
 */
package abbi.io.abbisdk;

public interface SdkEventListener extends PromotionCallbacks.Listener {
    void onPayload(FormField payload);
    void onError(Enableable error);
    void onPayloadUpdated(FormField payload);
}
