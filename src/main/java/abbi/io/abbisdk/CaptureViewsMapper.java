/*
 * Walks the current activity's view tree on a worker thread and makes this object the touch
 * listener of leaf views and WebViews. Any listener it replaces is kept in a view tag so touches
 * still reach it. scanViews starts the walk. mapChildViews recurses through groups, registers as
 * page listener on ViewPagers, and calls attachTouchListener, which posts the listener swap to the
 * main thread. onTouch drops repeated events using the bounded recentEvents queue, offers
 * ACTION_DOWN touches to TouchCallbacks held by weak reference, and forwards to the saved listener
 * when none consumed it. markIgnored lets other code suppress a touch by its event time.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import abbi.io.abbisdk.jsbridge.WebBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class CaptureViewsMapper implements View.OnTouchListener, ViewPager.OnPageChangeListener {

    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully constructed object.
     */
    public static volatile CaptureViewsMapper instance = null;
    public static final Object lock = new Object();

    /**
     * View tag keys: onTouchTagKey holds the listener a view had before this one replaced it, and
     * onTouchDialogTagKey holds the index given to attachTouchListener (0 or 1 for the activity
     * root, 2 for a dropdown root, as chosen in scanViews).
     */
    public final int onTouchTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch;
    public final int onTouchDialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    /**
     * Callbacks are held weakly, so a collected callback stops being called without
     * removeCallback; cleared references stay in the list and are skipped wherever the list is
     * read.
     */
    public ArrayList<WeakReference<TouchCallback>> callbacks = new ArrayList<>();

    public static CaptureViewsMapper getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CaptureViewsMapper();
                }
            }

        }
        return instance;
    }

    /**
     * Bounded to 20 keys; when full, offer fails and callers poll the oldest key before offering
     * again, giving a sliding window of recent event and ignore keys.
     */
    public Queue<String> recentEvents = new ArrayBlockingQueue<>(20);
    public void addCallback(TouchCallback callback) {
        if (callback == null) {
            return;
        }

        try {
            for (WeakReference<TouchCallback> weakRef : callbacks) {
                // Duplicate check uses equals on live referents only; a callback already
                // registered is not added twice.
                if (weakRef.get() != null && weakRef.get().equals(callback)) {
                    return;
                }
            }

            callbacks.add(new WeakReference<>(callback));
        } catch (Exception e) {
            // do nothing
        }
    }

    public void markIgnored(MotionEvent motionEvent) {
        // Keyed by event time alone, so every view that receives a MotionEvent with this
        // getEventTime is skipped by onTouch, whatever the view or action.
        String ignoreEventKey = "IGNORE_" + motionEvent.getEventTime();
        if (recentEvents.contains(ignoreEventKey)) {
            return;
        }

        // Full queue: drop the oldest key so the new one always fits.
        if (!recentEvents.offer(ignoreEventKey)) {
            recentEvents.poll();
            recentEvents.offer(ignoreEventKey);
        }
    }

    public volatile boolean webViewDetected = false;
    public final WorkerThread workerThread = new WorkerThread("ViewsMapper");

    public final void attachTouchListener(final View current, final int index) {
        // Views carrying the reserved string tag are left untouched.
        if (current != null && current.getTag() != null && current.getTag() instanceof String && current.getTag().equals("WALKME_VIEW")) {
            return;
        }

        final View.OnTouchListener existingListener = ViewUtils2.getTouchListener(current);
        // Skipping when this object is already the listener keeps a rescan from overwriting the
        // saved original listener in onTouchTagKey with this object.
        if (existingListener == null || !existingListener.equals(this)) {
            // The listener is read now on the calling thread, but the swap runs later on the main
            // thread; the weak reference lets a view detached in between be collected and skipped.
            final WeakReference<View> viewRef = new WeakReference<>(current);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewRef.get() != null) {
                            viewRef.get().setTag(onTouchDialogTagKey, index);
                            // A view with no previous listener keeps its onTouchTagKey tag
                            // unchanged.
                            if (existingListener != null) {
                                viewRef.get().setTag(onTouchTagKey, existingListener);
                            }
                            ViewUtils2.setTouchListener(viewRef.get(), CaptureViewsMapper.this);
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }
            });
        }
    }

    public final void mapChildViews(WeakReference<ViewGroup> viewGroupRef, int index) {
        try {
            if (viewGroupRef.get() == null || (viewGroupRef.get().getTag() != null && viewGroupRef.get().getTag() instanceof String && viewGroupRef.get().getTag().equals("WALKME_VIEW"))) {
                return;
           }
            // The weak reference is re-read on every iteration so the loop stops if the group is
            // collected mid-walk.
            for (int i = 0; viewGroupRef.get() != null && i < viewGroupRef.get().getChildCount(); i++) {
                final View current = viewGroupRef.get().getChildAt(i);
                if (current instanceof ViewGroup) {
                    // WebViews are ViewGroups but are not descended into; they get the listener
                    // themselves and set webViewDetected, which scanViews reports through
                    // setSessionActive.
                    if (current instanceof WebView) {
                        if (SdkListeners.isDebugMode()) {
                            WebBridge.getInstance().attachWebView((WebView) current);
                        }
                        webViewDetected = true;
                        attachTouchListener(current, index);
                    } else {
                        WeakReference<ViewGroup> currentGroup;
                        // Remove-then-add keeps a single registration of this page listener per
                        // ViewPager across repeated scans.
                        if (current instanceof ViewPager) {
                            ((ViewPager) current).removeOnPageChangeListener(this);
                            ((ViewPager) current).addOnPageChangeListener(this);
                            currentGroup = new WeakReference<>((ViewGroup) current);
                        } else {
                            currentGroup = new WeakReference<>((ViewGroup) current);
                        }
                        // Children inherit the same index, so a whole subtree is tagged with its
                        // root's index.
                        mapChildViews(currentGroup, index);
                    }
                } else {
                    attachTouchListener(current, index);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public void rescanViews() {
        // In debug mode a second scan runs 2000 ms later on the worker thread, picking up views
        // that appeared after the first pass.
        scanViews();

        if (SdkListeners.isDebugMode()) {
            // debug mode... use delay to scan again.
            workerThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CaptureViewsMapper.this.scanViews();
                }
            }, 2000);
        }
    }

    public void removeCallback(TouchCallback touchCallback) {
        if (touchCallback == null) {
            return;
        }

        try {
            for (WeakReference<TouchCallback> weakRef : callbacks) {
                if (weakRef.get() != null && weakRef.get().equals(touchCallback)) {
                    // Removing inside the for-each is followed at once by return, so the iterator
                    // is not advanced after the list changes.
                    callbacks.remove(weakRef);
                    return;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public void refresh() {
        scanViews();
    }

    public final void scanViews() {
        // All scanning runs on workerThread; webViewDetected is reset first so the value passed to
        // setSessionActive reflects only this pass.
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webViewDetected = false;
                    Activity activity = SdkController.getInstance().getCurrentActivity();
                    if (activity == null || !ViewUtils2.isActivityCreated(activity)) {
                        return;
                    }

                    ViewGroup activityRoot = (ViewGroup) ViewUtils2.findTargetRootView(activity, true);
                    if (activityRoot != null) {
                        // Example: a scrollable activity root tags every view beneath it with 1,
                        // otherwise 0; content of a shown dropdown is tagged 2.
                        int mainIndex = ViewUtils2.isScrollableGroup(activityRoot) ? 1 : 0;
                        mapChildViews(new WeakReference<>(activityRoot), mainIndex);

                        // check if any dropdowns are currently active on screen.
                        View dropDownRoot = ViewUtils2.findDialogRootView();
                        if (dropDownRoot instanceof ViewGroup) {
                            mapChildViews(new WeakReference<>((ViewGroup)dropDownRoot), 2);
                        }
                        // Only reached when a root was found; with no root the session state is
                        // not updated.
                        AnalyticsManager.getInstance().setSessionActive(CaptureViewsMapper.this.webViewDetected);
                    }
                } catch (Exception e) {
                    WalkMeLog.error("error: %s", e.getMessage());
                }
            }
        });
    }

    public final String buildEventKey(View view, MotionEvent motionEvent) {
        // Views without an id fall back to toString. Example: id 2131 receiving ACTION_DOWN (0) at
        // event time 5000 gives "2131_5000_0".
        String viewKey = view.getId() != View.NO_ID ? String.valueOf(view.getId()) : view.toString();
        return viewKey + "_" + motionEvent.getEventTime() + "_" + motionEvent.getAction();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean processed = false;
        try {
            final String eventKey = buildEventKey(v, event);
            final String ignoreEventKey = "IGNORE_" + event.getEventTime();
            // An event already seen for this view and action, or marked through markIgnored,
            // returns false without running callbacks or the original listener.
            if (this.recentEvents.contains(eventKey) || recentEvents.contains(ignoreEventKey)) {
                return false;
            }

            // Same sliding-window insert as in markIgnored.
            if (!recentEvents.offer(eventKey)) {
                recentEvents.poll();
                recentEvents.offer(eventKey);
            }

            Object onTouchTag = v.getTag(onTouchTagKey);
            // Only ACTION_DOWN reaches the callbacks; each live callback runs, a throwing one is
            // skipped, and processed ends up holding the last run callback's return value.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (WeakReference<TouchCallback> callbackRef : callbacks) {
                    try {
                        if (callbackRef.get() != null) {
                            processed = callbackRef.get().onTouchAt(v, (int) event.getX(), (int) event.getY(), true);
                        }
                    } catch (Exception e) {
                        // one of the callbacks failed. Do nothing.
                    }
                }
            }

            // When no callback consumed the touch, the listener saved in the tag handles it and
            // its return value is used; the != this check stops forwarding back into this method.
            if (!processed && onTouchTag instanceof View.OnTouchListener && onTouchTag != this) {
                return ((View.OnTouchListener) onTouchTag).onTouch(v, event);
            }

            return processed;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        return processed;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageSelected(int i) { }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once a swipe settles, a view transition is reported 100 ms later on a background
        // executor.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            BackgroundExecutor.executeParallelDelay(new Runnable() {
                @Override
                public void run() {
                    AnalyticsManager.getInstance().onViewTransition();
                }
            }, 100L);
        }
    }

    /**
     * Registered through addCallback; returning true keeps the touch from the view's original
     * listener, and onTouch always passes true as the last argument.
     */
    public interface TouchCallback {
        boolean onTouchAt(View v, int x, int y, boolean isTabletMode);
    }
}
