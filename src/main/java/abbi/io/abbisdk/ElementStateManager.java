/*
 * Tracks the state of configured UI elements for the current screen and keeps their selected,
 * completed and locked flags up to date. applyElementState creates or updates an ElementState per
 * id from JSON and then refilters for the latest requested screen. A repeating check on a worker
 * thread updates each visible element, either through a native view lookup or by asking the web
 * bridge to resolve it and adding it to readyIds. Visibility events from the bridge, touches and
 * element clicks also change the states. elementStates holds every known element and
 * visibleElements the subset for the current screen; screenLock and screenGeneration order screen
 * changes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WebBridge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateManager implements WMJsBridgeInterface.ScreenListener, EventBroadcaster.EventListener {
    /**
     * Guards lazy creation in getInstance.
     */
    public static final Object LOCK = new Object();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile ElementStateManager instance;
    public WorkerThread timer;
    /**
     * Screen key last applied by onScreenChanged. A call with the same key is skipped.
     */
    public String pendingKey;
    /**
     * True while the repeating state check is posted.
     */
    public boolean scheduled;
    public boolean bridgeLoaded = false;
    public Runnable pendingCheck;
    public ConcurrentHashMap<String, ElementState> elementStates;
    /**
     * Elements filtered for the current screen. A screen change replaces the whole map rather than
     * changing it in place.
     */
    public ConcurrentHashMap<String, ElementState> visibleElements;
    /**
     * Web element ids the bridge has resolved. HashSet is not thread-safe, so every access
     * synchronizes on the set itself.
     */
    public HashSet<String> readyIds;
    /**
     * Both the first delay and the interval of the repeating check.
     */
    public int delayMs = 1000;
    private final Object screenLock = new Object();
    /**
     * Raised on each accepted screen change; a background refilter runs only if its generation is
     * still the latest.
     */
    private int screenGeneration;
    /**
     * Latest screen key requested; applyElementState replays it after new data arrives.
     */
    private volatile String requestedKey;

    public ElementStateManager() {
        scheduled = false;
        elementStates = new ConcurrentHashMap<>();
        visibleElements = new ConcurrentHashMap<>();
        readyIds = new HashSet<>();
        EventBroadcaster.getInstance().register(this, "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        timer = new WorkerThread("WMElementStateManager");
    }

    /**
     * Stops the old instance's worker thread before replacing it. This does not take LOCK.
     */
    public static void recreate() {
        if (instance != null) {
            instance.cancelScheduled();
        }
        instance = new ElementStateManager();
    }

    public static ElementStateManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ElementStateManager();
                }
            }
        }

        return instance;
    }

    /**
     * After this call, the next getInstance builds a new manager.
     */
    public static void destroy() {
        if (instance != null) {
            instance.cancelScheduled();
            instance = null;
        }
    }

    @Override
    public void onBroadcastEvent(String key, Bundle extras) {
        // Once the bridge loads, registers for screen events and clears readyIds so the following
        // checks resolve every web element again.
        if (key.equals("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED")) {
            WebBridge.getInstance().addScreenListener(this);
            bridgeLoaded = true;
            synchronized (readyIds) {
                readyIds.clear();
            }
        }
    }

    /**
     * Returns the first visible element whose details match. ConcurrentHashMap has no iteration
     * order, so when several match, any one of them may be returned. Errors are logged and give
     * null.
     */
    public final ElementState findElementByDescription(ElementInfo desc) {
        try {
            for (ElementState state : visibleElements.values()) {
                ElementInfo info = state.getDetails();
                if (info != null && info.matches(desc)) {
                    return state;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to getElementOnScreenByDescription " + e.getMessage());
        }
        return null;
    }

    /**
     * For each visible element, resolves its view in the current activity and returns the element
     * when that view is the given view or an ancestor of it. Returns null as soon as the given
     * view has been collected.
     */
    public final ElementState findElementForView(final WeakReference<View> view) {
        for (ElementState state : visibleElements.values()) {
            if (view.get() == null) return null;
            if (state.isVisible()) {
                // This runs one view lookup per visible element on every call.
                WeakViewWrapper match = ViewFinder.findElement(new WeakReference<>(SdkController.getInstance().getCurrentActivity()),
                        state.getElement(), false, true);
                if (match != null && match.isAttached() && match.getView() != null && view.get() != null &&
                        (match.getView().equals(view.get()) || ViewUtils2.isAncestorOf(new WeakReference<>(match.getView()), view))) {
                    return state;
                }
            }
        }
        return null;
    }

    @Override
    public void onBridgeUnloaded() {

    }

    @Override
    public void onScreenChange(String key) {

    }

    /**
     * Treats the element as already used: it is marked triggered and skipped. null is ignored.
     */
    public final void resetElement(ElementState state) {
        if (state != null) {
            state.markTriggered();
            state.setSkipped(true);
        }
    }

    public void onViewInteracted(final WeakReference<View> viewRef,
            final int x, final int y) {
        // Nothing is matched when the current screen has no elements.
        if (hasVisibleElements() && viewRef.get() != null) {
            BackgroundExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A WebView is hit-tested at the touch point by capture; native views are
                        // matched through the view hierarchy.
                        if (viewRef.get() instanceof WebView) {
                            ViewCapture.captureWebView(x, y, (WebView) viewRef.get(),
                                    new ViewCapture.CaptureCallback() {
                                        @Override
                                        public void onCaptured(ElementInfo desc) {
                                            if (desc != null) {
                                                ElementState state = findElementByDescription(desc);
                                                resetElement(state);
                                            }
                                        }

                                        @Override
                                        public void onNoResult() {
                                        }
                                    });
                        } else {
                            ElementState state = findElementForView(viewRef);
                            resetElement(state);
                        }
                    } catch (Exception e) {
                        WalkMeLog.error("updateStateForInteractedView() exception at: %s", e.getMessage());
                    }
                }
            });
        }
    }

    public void onScreenChanged(final String key) {
        // pendingKey is set only when the background task finishes, so two quick calls with the
        // same key both get through.
        if (key != null && !key.equals(pendingKey)) {
            final int generation;
            synchronized (screenLock) {
                // The generation is taken under the lock so the task can tell whether a newer
                // change has arrived.
                generation = ++screenGeneration;
                requestedKey = key;
            }
            BackgroundExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {
                    // The whole refilter holds screenLock, so refilters never overlap.
                    synchronized (screenLock) {
                        // A newer screen change supersedes this one.
                        if (generation != screenGeneration) return;
                        try {
                            synchronized (readyIds) {
                                readyIds.clear();
                            }
                            // The previous map is kept so elements that left the screen can be
                            // found.
                            ConcurrentHashMap<String, ElementState> elements = visibleElements;
                            // When no element states are known, visibleElements keeps its previous
                            // map.
                            if (elementStates.size() > 0) {
                                visibleElements = filterElementsByScreen(key);
                            }
                            for (String id : elements.keySet()) {
                                ElementState state = elementStates.get(id);
                                boolean isFlagged = state != null && state.getElement() != null
                                        && state.getElement().getFlags() != null && state.getElement().getFlags().isIgnoreScreen();
                                // An element that left the screen, or that is flagged to ignore
                                // screens, is reset. For example, a selected element with id "a"
                                // that is filtered out becomes unselected, locked and not
                                // completed.
                                if (state != null && (!visibleElements.containsKey(id) || isFlagged)) {
                                    if (state.isSelected()) {
                                        state.setSelected(false);
                                        state.setLocked(true);
                                    }
                                    state.setCompleted(false);
                                }
                            }
                            // Recorded only when the refilter succeeds; after a failure the same
                            // key is retried on the next call.
                            pendingKey = key;
                        } catch (Exception ex) {
                            WalkMeLog.error(ex.getMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onScreenElementsChangedVisibility(final HashMap<String, WMJsBridgeInterface.ElementVisibility> elementsVisibility) {
        // Event handler. VISIBLE sets selected and completed. INVISIBLE sets completed, clears
        // selected and locks the element if it was selected. Any other value removes the id from
        // readyIds, so the check resolves it again, and clears both flags.
        if (elementsVisibility == null) return;
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (String elementId : elementsVisibility.keySet()) {
                    // Events for ids the bridge has not resolved yet are ignored.
                    if (isReady(elementId) && elementsVisibility.get(elementId) != null) {
                        WMJsBridgeInterface.ElementVisibility visibility = elementsVisibility.get(elementId);
                        ElementState state = elementStates.get(elementId);
                        if (state == null) continue;
                        if (visibility == WMJsBridgeInterface.ElementVisibility.VISIBLE) {
                            state.setSelected(true);
                            state.setCompleted(true);
                        } else if (visibility == WMJsBridgeInterface.ElementVisibility.INVISIBLE) {
                            state.setCompleted(true);
                            if (state.isSelected()) {
                                state.setLocked(true);
                            }
                            state.setSelected(false);
                        } else {
                            synchronized (readyIds) {
                                readyIds.remove(elementId);
                            }
                            if (state.isSelected()) {
                                state.setLocked(true);
                            }
                            state.setSelected(false);
                            state.setCompleted(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronized so two loads do not interleave. Each id in elements is created or updated, and
     * it counts as visible only when listed in visibleIds; a null visibleIds means no element is
     * visible.
     */
    synchronized public void applyElementState(List<String> visibleIds,
            JSONObject elements, int timeSpent) {
        try {
            if (elements != null) {
                for (Iterator<String> iterator = elements.keys(); iterator.hasNext(); ) {
                    String elementId = iterator.next();
                    JSONObject elementJson = elements.optJSONObject(elementId);
                    ElementState state = elementStates.get(elementId);
                    if (state == null) {
                        elementStates.put(elementId,
                                new ElementState(new ElementInfo2(elementJson),
                                        visibleIds != null && visibleIds.contains(elementId),
                                        timeSpent));
                    } else {
                        state.updateState(timeSpent, elementJson, visibleIds != null && visibleIds.contains(elementId));
                    }
                }

                // The latest requested screen is refiltered against the new data; pendingKey is
                // cleared first so the onScreenChanged call below does not skip it.
                String key = requestedKey;
                pendingKey = null;
                onScreenChanged(key);
                // The repeating check starts the first time element data arrives.
                if (!scheduled) {
                    scheduleStateCheck();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    @Override
    public void onScreenElementClicked(final String key) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                // Unknown ids are ignored; a known id gets the same treatment as resetElement.
                if (key != null && elementStates.containsKey(key)) {
                    elementStates.get(key).markTriggered();
                    elementStates.get(key).setSkipped(true);
                }
            }
        });
    }

    public ElementState getElement(String id) {
        return elementStates.get(id);
    }

    /**
     * Keeps an element when it ignores screens, when its screen id equals screenId, or when its
     * screen id is null or empty. For screenId "home", elements with "home" or "" are kept and
     * "cart" is dropped. States without details are skipped.
     */
    public final ConcurrentHashMap<String, ElementState> filterElementsByScreen(String screenId) {
        ConcurrentHashMap<String, ElementState> filteredMap = new ConcurrentHashMap<>();
        for (String elementId : elementStates.keySet()) {
            ElementState state = elementStates.get(elementId);
            if (state != null && state.getDetails() != null) {
                String currentScreenId = state.getDetails().getScreenId();
                boolean isFlagged = state.getElement().getFlags() != null && state.getElement().getFlags().isIgnoreScreen();
                if (isFlagged || (currentScreenId != null && currentScreenId.equals(screenId)) ||
                        TextUtils.isEmpty(currentScreenId)) {
                    filteredMap.put(elementId, state);
                }
            }
        }
        return filteredMap;
    }

    public final boolean hasVisibleElements() {
        return visibleElements.size() > 0;
    }

    private boolean isReady(String id) {
        synchronized (readyIds) {
            return readyIds.contains(id);
        }
    }

    /**
     * Each run reposts itself while scheduled and pendingCheck are set. cancelScheduled clears
     * both and quits the thread, which ends the loop.
     */
    public final void scheduleStateCheck() {
        if (!scheduled) {
            scheduled = true;
            pendingCheck = new Runnable() {
                @Override
                public void run() {
                    checkElementStates();
                    if (scheduled && pendingCheck != null) {
                        timer.postDelayed(pendingCheck, delayMs);
                    }
                }
            };
            timer.postDelayed(pendingCheck, delayMs);
        }
    }

    public void cancelScheduled() {
        scheduled = false;
        if (timer != null) timer.quitThread();
        pendingCheck = null;
    }

    public final void checkElementStates() {
        if (!hasVisibleElements()) return;

        try {
            // If the element is not usable, it is looked up as a native view: attached means
            // selected and completed; found but not attached means completed and unselected; not
            // found clears both. Losing selection locks the element.
            for (final String key : visibleElements.keySet()) {
                ElementState state = visibleElements.get(key);
                if (state != null && !state.isUsable()) {
                    if (visibleElements.get(key) != null && elementStates.get(key) != null) {
                        WeakViewWrapper match = ViewFinder.findElement(new WeakReference<>(SdkController.getInstance().getCurrentActivity()),
                                visibleElements.get(key).getElement(), false, true);
                        //if element found it's visible otherwise it is invisible
                        if (match != null && match.isAttached()) {
                            elementStates.get(key).setSelected(true);
                            elementStates.get(key).setCompleted(true);
                        } else if (match != null && match.getView() != null) {
                            elementStates.get(key).setCompleted(true);
                            if (elementStates.get(key).isSelected()) {
                                elementStates.get(key).setLocked(true);
                            }
                            elementStates.get(key).setSelected(false);
                        } else {
                            if (elementStates.get(key).isSelected()) {
                                elementStates.get(key).setLocked(true);
                            }
                            elementStates.get(key).setSelected(false);
                            elementStates.get(key).setCompleted(false);
                        }
                    }
                } else if (!isReady(key) && bridgeLoaded &&
                        state != null) {
                    WebBridge.getInstance().findElementForSegmentation(key,
                            state.getElement(), new WebBridge.ElementCallback() {
                                @Override
                                public void onFound(ElementInfo2 desc) {
                                    // The state is read again by key because the map may have
                                    // changed before the callback ran.
                                    ElementState state = elementStates.get(key);
                                    if (state != null && desc != null && desc
                                            .getData() != null && desc
                                            .getData().getUiElement() != null) {
                                        if (state.getDetails() != null) {
                                            state.getDetails().setUiElement(
                                                    desc.getData().getUiElement());
                                        }
                                        // Marking the id ready lets
                                        // onScreenElementsChangedVisibility act on it and stops
                                        // further bridge lookups.
                                        synchronized (readyIds) {
                                            readyIds.add(key);
                                        }
                                    }
                                }

                                @Override
                                public void onNotFound() {

                                }
                            });
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }
}
