/*
 * Holds the SDK's single current promotion state and switches between states, unregistering the
 * old state's listeners before registering the new one's. initDefault installs a default session
 * state when none is set. The query methods classify the current state by its type.
 */
package abbi.io.abbisdk;

public class SdkStateManager {
    public volatile PromotionFragmentBase state;
    public static SdkStateManager instance;
    // Kept here: the event bus holds its listeners only weakly.
    public final ForegroundTokenChecker tokenChecker;

    public static SdkStateManager getInstance() {
        if (instance == null) {
            instance = new SdkStateManager();
        }
        return instance;
    }

    public SdkStateManager() {
        tokenChecker = new ForegroundTokenChecker();
    }

    public void setState(final PromotionFragmentBase s) {

        // s must not be null, since registerTouchListener is called on it. The field is written
        // before registration, so other threads can see the new state while it is still
        // registering.
        if (state != null) state.unregisterListeners();
        state = s;
        state.registerTouchListener();


    }


    public boolean isReady() {
        // Ready means a state other than the default session state is set and reports an active
        // handler.
        return isNotIdleState() && state != null && state.hasActiveHandler();
    }

    public boolean isBrowserState() {
        return state != null && state instanceof WalkthroughController;
    }

    public boolean isWebState() {
        return state != null && (state instanceof PromotionPreviewController || state instanceof WalkthroughController);
    }

    public boolean isNativeState() {
        return state != null && state instanceof NativeState;
    }

    public boolean isNotIdleState() {
        // The default session state that initDefault installs counts as idle.
        return state != null && !(state instanceof WalkMeSession);
    }

    public static final Object lock = new Object();

    public void initDefault() {

        // Double-checked locking on lock; it relies on state being volatile. setState writes state
        // without taking lock.
        if (state == null) {
            synchronized (lock) {
                if (state == null) {
                    SdkSession sdkContext = new SdkSession(this);
                    state = new WalkMeSession(sdkContext);
                    state.registerTouchListener();
                }
            }
        }
    }

    public void reset() {
        // Leaving state null lets the next initDefault build a fresh default session.
        if (state != null) {
            state.unregisterListeners();
            state = null;
        }
    }
}
