/*
 * Detects the soft keyboard showing and hiding by watching global layouts of an activity's content
 * view. On each layout it compares the root view height with the visible display frame and stores
 * the difference as the static keyboard height. addListener keeps one detector per callback in a
 * static map, replacing any earlier one, and removeListener detaches it. Each layout pass is
 * evaluated on a serial background executor, and the callback is invoked on the main thread with
 * the visibility. minKeyboardHeight, keyboardHeight and lastCheckTime are shared by all detectors,
 * while previousHeight, keyboardOpen and keyboardState belong to each detector.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Smallest height difference measured so far by any detector. It is -1 until the first
     * measurement, and every smaller measurement lowers it.
     */
    public static int minKeyboardHeight = -1;
    public static int keyboardHeight;
    /**
     * Maps each callback to the detector that serves it. Lookups go through the callback's equals
     * and hashCode.
     */
    public static HashMap<KeyboardToggleListener, KeyboardVisibilityListener> listenersByCallback = new HashMap<>();
    /**
     * Set when the class loads and after every layout pass. onGlobalLayout measures a one-second
     * window against it.
     */
    public static long lastCheckTime = System.currentTimeMillis();
    public WeakReference<View> viewRef;
    public float density = 1.0f;
    public int previousHeight = -1;
    public boolean keyboardOpen = false;
    public KeyboardToggleListener listener;
    /**
     * Stays null until the first layout pass has been evaluated, so that first pass always
     * notifies the callback.
     */
    public AtomicBoolean keyboardState = null;

    public interface KeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    /**
     * With more than one window root view, the second-from-front root is used; with three roots
     * that is index 1. Otherwise the front root is used. If no content group is found there, it
     * falls back to the activity decor's android.R.id.content. Only when content has a child does
     * it measure the first child (held weakly), attach to content's tree observer on API 16+ and
     * read the density. Otherwise density stays 1.0 and this detector receives no layouts.
     */
    public KeyboardVisibilityListener(Activity activity, KeyboardToggleListener keyboardToggleListener) {
        this.listener = keyboardToggleListener;
        View rootView = ViewUtils2.getFrontRootView();
        if (ViewUtils2.getWindowRootViews().size() > 1) {
            List<View> rootViews = ViewUtils2.getWindowRootViews();
            if (rootViews.size() > 1) {
                rootView = rootViews.get(rootViews.size() - 2);
            }
        }
        ViewGroup content = ViewUtils2.getContentGroup(rootView);
        if (content == null) {
            View peekDecorView = activity.getWindow().peekDecorView();
            if (peekDecorView != null) {
                content = peekDecorView.findViewById(android.R.id.content);
            }
        }
        if (content != null && content.getChildCount() > 0) {
            this.viewRef = new WeakReference<>(content.getChildAt(0));
            if (!(content.getViewTreeObserver() == null || Build.VERSION.SDK_INT < 16)) {
                content.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            this.density = activity.getResources().getDisplayMetrics().density;
        }
    }

    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    public static int setPreviousHeight(KeyboardVisibilityListener visibilityListener, int i) {
        visibilityListener.previousHeight = i;
        return i;
    }

    public static long setLastCheckTime(long j) {
        lastCheckTime = j;
        return j;
    }

    public static WeakReference getViewRef(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.viewRef;
    }

    public static AtomicBoolean setKeyboardState(KeyboardVisibilityListener visibilityListener, AtomicBoolean atomicBoolean) {
        visibilityListener.keyboardState = atomicBoolean;
        return atomicBoolean;
    }

    /**
     * Detaches the existing detector before dropping its map entry, so the old view tree stops
     * calling it. Callbacks that are not registered are ignored.
     */
    public static void removeListener(KeyboardToggleListener toggleListener) {
        WalkMeLog.debug("KeyboardUtils() remove - KeyboardToggleListener");
        if (listenersByCallback.containsKey(toggleListener)) {
            listenersByCallback.get(toggleListener).detachListener();
            listenersByCallback.remove(toggleListener);
        }
    }

    public static boolean setKeyboardOpen(KeyboardVisibilityListener visibilityListener, boolean keyboardOpen) {
        visibilityListener.keyboardOpen = keyboardOpen;
        return keyboardOpen;
    }

    public static int getMinKeyboardHeight() {
        return minKeyboardHeight;
    }

    public static int setMinKeyboardHeight(int i) {
        minKeyboardHeight = i;
        return i;
    }

    public static int getPreviousHeight(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.previousHeight;
    }

    public static float getDensity(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.density;
    }

    public static long getLastCheckTime() {
        return lastCheckTime;
    }

    public static boolean isKeyboardOpen(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.keyboardOpen;
    }

    public static int getCurrentKeyboardHeight() {
        return keyboardHeight;
    }

    public static AtomicBoolean getKeyboardStateRef(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.keyboardState;
    }

    public static KeyboardToggleListener getListener(KeyboardVisibilityListener visibilityListener) {
        return visibilityListener.listener;
    }

    public static int setKeyboardHeight(int i) {
        keyboardHeight = i;
        return i;
    }

    /**
     * Hides the keyboard for the window that holds the given view. Any exception, including one
     * from a null view, is only logged.
     */
    public static void forceCloseKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            WalkMeLog.error("forceCloseKeyboard " + e.getMessage());
        }
    }

    /**
     * Runs later on the main thread against the current activity. When nothing has focus, a new
     * unattached View is used, and its window token is null.
     */
    public static void forceCloseKeyboardDeferred() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkController.getInstance().getCurrentActivity();
                    if (activity != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View currentFocus = activity.getCurrentFocus();
                        if (currentFocus == null) {
                            currentFocus = new View(activity);
                        }
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error("forceCloseKeyboard " + e.getMessage());
                }
            }
        });
    }

    /**
     * Removes any earlier detector for the same callback first. A new detector is created only if
     * the activity is still reachable; if it has been collected, the callback ends up
     * unregistered.
     */
    public static void addListener(WeakReference<Activity> weakReference, KeyboardToggleListener toggleListener) {
        WalkMeLog.debug("KeyboardUtils() add - KeyboardToggleListener");
        removeListener(toggleListener);
        if (weakReference.get() != null) {
            listenersByCallback.put(toggleListener, new KeyboardVisibilityListener(weakReference.get(), toggleListener));
        }
    }

    public final void detachListener() {
        WalkMeLog.debug("KeyboardUtils() remove - removeListener");
        // Nulling the listener first stops notifications that are already posted from reaching the
        // callback, because the posted task checks for null.
        this.listener = null;
        if (Build.VERSION.SDK_INT >= 16 && this.viewRef != null && this.viewRef.get() != null && this.viewRef.get().getViewTreeObserver() != null) {
            this.viewRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    if (!(viewRef == null || viewRef.get() == null)) {
                        Rect rect = ViewUtils.getVisibleDisplayRect(
                                viewRef.get());
                        // The keyboard height is the root view height minus the visible frame
                        // height. For example, a 2000 px root with a 1200 px visible frame gives
                        // 800.
                        setKeyboardHeight(viewRef.get().getRootView().getHeight() - (rect.bottom - rect.top));
                        // The first measurement seeds previousHeight, so that pass sees no height
                        // change.
                        if (previousHeight == -1) {
                            previousHeight = getKeyboardHeight();
                        }
                        if (minKeyboardHeight == -1 || getKeyboardHeight() < minKeyboardHeight) {
                            minKeyboardHeight = getKeyboardHeight();
                        }
                    }
                    // Pixels are converted to dp before the 200 threshold is applied. 800 px at
                    // density 2.5 is 320 dp, so the keyboard counts as visible; 100 px at the same
                    // density is 40 dp, so it does not.
                    boolean keyboardVisible = getKeyboardHeight() / density > 200.0f;
                    // Flags a change when the height moved since the last pass and is not the
                    // smallest height seen. With previous 800, current 900 and minimum 0 it is
                    // flagged. Falling back to the minimum of 0 is not flagged.
                    boolean phoneOrientationChange = getKeyboardHeight() != previousHeight
                            && getKeyboardHeight() != minKeyboardHeight;
                    if (phoneOrientationChange) {
                        keyboardOpen = false;
                    }
                    boolean closingKeyboard = false;
                    // True only when the height is unchanged, less than a second has passed since
                    // the last pass, and keyboardOpen is false. Because keyboardOpen is then set
                    // true, another repeat does not trigger this again until an orientation change
                    // clears the flag.
                    if (!(getKeyboardHeight() != previousHeight || System.currentTimeMillis() - lastCheckTime >= 1000
                            || keyboardOpen)) {
                        closingKeyboard = true;
                    }
                    // Notifies on the first pass, when visibility flips, on an orientation change,
                    // or on closingKeyboard. The posted task reads keyboardState when it runs, so
                    // it reports the latest value rather than a snapshot taken here.
                    if (keyboardState == null || !keyboardVisible == keyboardState.get() || phoneOrientationChange || closingKeyboard) {
                        if (keyboardState == null) {
                            setKeyboardState(KeyboardVisibilityListener.this, new AtomicBoolean(keyboardVisible));
                        } else {
                            keyboardState.set(keyboardVisible);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!(listener == null || keyboardState == null)) {
                                        listener.onToggleSoftKeyboard(keyboardState.get());
                                    }
                                } catch (Exception e) {
                                    WalkMeLog.error("failed to call to onToggleSoftKeyboard " + e.getMessage());
                                }
                            }
                        });
                    }
                    if (closingKeyboard) {
                        keyboardOpen = true;
                    }
                    // Both values are updated on every pass, including passes that do not notify.
                    // Because lastCheckTime is static, passes of different detectors shorten each
                    // other's one-second window.
                    previousHeight = getKeyboardHeight();
                    lastCheckTime = System.currentTimeMillis();
                } catch (Exception e) {
                    WalkMeLog.error("failed to getWindowVisibleDisplayFrame " + e.getMessage());
                }
            }
        });
    }
}
