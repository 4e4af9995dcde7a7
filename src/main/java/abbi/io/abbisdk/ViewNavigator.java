/*
 * Lets a caller step up and down from a touched view to pick an element. Native views are climbed
 * through getParent depth times; web elements are stepped through candidate UI elements supplied
 * by the web bridge. locate sets the start and resets depth, moveUp and moveDown change depth and
 * report the new position through ViewCallback.onView, and resolveElement captures an ElementInfo
 * for the current native view. rootDepth marks the depth where climbing stops, and candidates
 * caches web elements by depth.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WebBridge;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewNavigator {
    public interface ViewCallback {
        void onView(WeakReference<View> match, RectF bounds, boolean visible);

        void onDone();
    }

    public interface SearchCallback {
        void onMatch(UiElement bounds, boolean locked);

        void onDone();
    }

    public WeakReference<View> targetView;
    /**
     * Number of parent steps above the touched view.
     */
    public int depth;
    /**
     * -1 means no top has been found yet, so isWithinDepth allows any depth.
     */
    public int rootDepth = -1;
    public ViewCallback viewCallback;
    public ElementInfo elementInfo;
    /**
     * Web elements indexed by depth, so candidates.get(depth) is the element at the current level.
     */
    public List<UiElement> candidates;

    public ViewNavigator(ViewCallback callback) {
        viewCallback = callback;
        candidates = new ArrayList<>();
    }

    /**
     * Climbs depth parents from the target and returns null if the chain ends first. A WebView
     * target is not climbed and is returned as it is.
     */
    public final View findViewAtDepth(boolean notify) {
        WeakReference<View> start = targetView;
        View current = start != null ? start.get() : null;
        if (current != null && !(current instanceof WebView)) {
            try {
                for (int i = 0; i < depth; i++) {
                    if (current != null && current.getParent() != null) {
                        // Each parent is cast to View; a failed cast is caught and logged, and the
                        // last view reached is returned.
                        current = (View) current.getParent();
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }

            // When the view reached has no View parent, it is the top, so rootDepth becomes this
            // depth. For example, with depth 2 and a grandparent whose parent is not a View,
            // rootDepth becomes 2.
            boolean inWebView = current != null && current.getParent() != null &&
                    current.getParent() instanceof View;
            if (!inWebView) {
                rootDepth = depth;
            }
        }

        // Null bounds tell the callback that a native view is being reported.
        if (notify) viewCallback.onView(new WeakReference<>(current), null, true);
        return current;
    }

    public final void advance() {
        // Runs when there is no target or the target is still referenced; it is skipped only when
        // the target has been collected.
        if (targetView == null || targetView.get() != null) {
            if (depth < candidates.size()) {
                UiElement step = candidates.get(depth);
                // A cached element counts as locked while no top is known or depth is below it.
                setCurrentNode(step, rootDepth == -1 || depth < rootDepth);
                RectF b = step.getFrame();
                viewCallback.onView(new WeakReference<View>(null), b, true);
            } else {
                // Past the cache, the bridge is asked for the parent element.
                WebBridge.getInstance().describeParentElement(new SearchCallback() {
                    @Override
                    public void onMatch(UiElement bounds, boolean disableLock) {
                        if (bounds != null) {
                            setCurrentNode(bounds, disableLock);
                            // The appended element becomes the entry for this depth when depth
                            // equals the list size, which is the case after a single moveDown.
                            candidates.add(bounds);
                            RectF b = bounds.getFrame();
                            viewCallback.onView(new WeakReference<View>(null), b, true);
                        }
                    }

                    @Override
                    public void onDone() {
                        viewCallback.onDone();
                    }
                });
            }
        }
    }

    /**
     * Builds a fresh ElementInfo with the UI element, the activity's canonical name when one is
     * current, and the current screen id. Passing locked false makes this depth the top.
     */
    public void setCurrentNode(UiElement step, boolean locked) {
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        elementInfo = new ElementInfo();
        elementInfo.setUiElement(step);
        if (currentActivity != null) {
            elementInfo.setActivityName(currentActivity.getClass().getCanonicalName());
        }
        elementInfo.setScreenId(AnalyticsManager.getInstance().getCurrentView());
        if (!locked) rootDepth = depth;
    }

    /**
     * Resets depth to 0. For a WebView, the bridge is asked for the element at the touch point;
     * otherwise the native view is reported at once.
     */
    public void locate(final WeakReference<View> ref, int x, int y, final boolean locked) {
        targetView = ref;
        depth = 0;

        try {
            if (ref.get() instanceof WebView) {
                int[] loc = ViewUtils.getViewLocation(ref);
                // Touch coordinates are converted to view-local ones: a touch at (500, 800) on a
                // view placed at (0, 200) is sent as (500, 600).
                WebBridge.getInstance().describeElementAt(x - loc[0], y - loc[1], new WebBridge.ElementCallback() {
                    @Override
                    public void onFound(ElementInfo2 el) {
                        try {
                            if (el != null && el.getData() != null) {
                                setCurrentNode(el.getData().getUiElement(), true);
                                // Locked mode caches the element as the entry for depth 0;
                                // otherwise the cache is emptied.
                                if (locked) {
                                    candidates.add(el.getData().getUiElement());
                                } else {
                                    candidates.clear();
                                }
                                RectF b = el.getData().getUiElement() != null ? el.getData()
                                        .getUiElement().getFrame() : null;
                                viewCallback.onView(new WeakReference<View>(null), b, locked);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onNotFound() {
                        viewCallback.onDone();
                    }
                });
            } else {
                boolean inWebView = ref.get() != null && ref.get().getParent() != null &&
                        ref.get().getParent() instanceof View;
                // A native target with no View parent is already the top, so rootDepth becomes 0.
                if (!inWebView) {
                    rootDepth = depth;
                }
                viewCallback.onView(targetView, null, locked);
            }
        } catch (Exception ignored) {
        }
    }

    public ElementInfo getElementInfo() {
        return elementInfo;
    }

    public int getDepth() {
        return depth;
    }

    public View getView() {
        return findViewAtDepth(false);
    }

    /**
     * True when no top is known or depth is below it; with rootDepth 3, depths 0 to 2 are within
     * and 3 is not.
     */
    public boolean isWithinDepth() {
        boolean hasDepth = rootDepth == -1;
        if (!hasDepth) hasDepth = depth < rootDepth;
        return hasDepth;
    }

    /**
     * Returns false when the target is gone, when a WebView target has no element yet, or when
     * climbing fails. For a native view, elementInfo is replaced by a fresh capture; for a
     * WebView, the element from the bridge is kept.
     */
    public boolean resolveElement() {
        if (targetView == null || targetView.get() == null) {
            return false;
        }
        if (targetView.get() instanceof WebView && elementInfo == null) {
            return false;
        }

        View currentView = findViewAtDepth(false);
        if (currentView == null) {
            return false;
        }

        if (!(currentView instanceof WebView)) {
            try {
                elementInfo = ViewCapture.captureView(currentView, true);
            } catch (Exception ex) {
                WalkMeLog.error(ex.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Lowers depth, moving one step back toward the touched view. Web elements are redrawn through
     * advance and native views through findViewAtDepth.
     */
    public void moveUp() {
        depth--;
        if (elementInfo != null && elementInfo.isWebElement()) {
            advance();
        } else {
            findViewAtDepth(true);
        }
    }

    /**
     * Raises depth, moving one parent further up, with the same redraw split as moveUp.
     */
    public void moveDown() {
        depth++;
        if (elementInfo != null && elementInfo.isWebElement()) {
            advance();
        } else {
            findViewAtDepth(true);
        }
    }


    /**
     * Clears all navigation state so the next locate starts fresh; the candidates list is emptied
     * rather than replaced.
     */
    public void reset() {
        targetView = null;
        elementInfo = null;
        depth = 0;
        rootDepth = -1;
        candidates.clear();
    }
}
