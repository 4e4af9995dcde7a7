/*
 * Callbacks for a promotion's visibility changes, readiness and closing.
 */
package abbi.io.abbisdk;

public interface PromotionCallback {
    void onVisibilityChanged(boolean visible);
    void onReady();
    void onClose();
}
