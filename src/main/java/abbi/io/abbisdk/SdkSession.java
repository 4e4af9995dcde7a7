/*
 * Holds per-session SDK state: the SdkStateManager config, a UserSession created with it, and an
 * OverlayController built lazily by getOverlay.
 */
package abbi.io.abbisdk;

public class SdkSession {
    public SdkStateManager config;
    public UserSession listeners;

    public OverlayController overlay;

    public SdkSession(SdkStateManager config) {
        this.config = config;
        listeners = new UserSession();
    }

    /**
     * Refreshes the overlay's view visibility before dropping it, so the next getOverlay builds a
     * fresh one; hasOverlay checks without creating.
     */
    public void release() {
        if (overlay != null) {
            overlay.refreshViewVisibility();
            overlay = null;
        }
    }

    public UserSession getListeners() {
        return listeners;
    }

    public SdkStateManager getConfig() {
        return config;
    }

    public OverlayController getOverlay() {
        if (overlay == null) {
            overlay = new OverlayController();
        }
        return overlay;
    }

    public boolean hasOverlay() {
        return overlay != null;
    }
}
