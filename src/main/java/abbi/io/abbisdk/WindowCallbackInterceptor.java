/*
 * Installs itself as the Window.Callback of the current activity and of other window root views,
 * keeping each replaced callback, and forwards every callback event to one of them. attachTo
 * records the activity, saves its callback and swaps in this interceptor. installCallback and
 * refreshViews extend that to other root views found through ViewUtils2. On each event
 * getActiveCallback picks the saved callback whose window has focus, falling back to the current
 * activity's. detach puts the saved callbacks back. The shared state is viewEntries (weak
 * view/callback pairs), callbacksByActivity (saved activity callbacks under weak keys) and
 * activityRef (the activity last attached).
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class WindowCallbackInterceptor implements Window.Callback {
    /**
     * Shared by all instances, and taken only around attachTo's check-and-replace.
     */
    public static final Object LOCK = new Object();
    /**
     * Each entry pairs a root view with the callback it had before replacement, both held weakly.
     * Entries whose view was collected stay until detach clears the list.
     */
    public List<ViewCallbackRef> viewEntries = new ArrayList<>();
    /**
     * Starts empty, so until attachTo runs, the current-activity lookups find nothing.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Keys are new WeakReference objects compared by identity, so lookups scan the entries. Saving
     * one activity twice leaves two entries.
     */
    public Map<WeakReference<Activity>, Window.Callback> callbacksByActivity = new HashMap<>();

    /**
     * Scans root views first, then swaps the current activity's window callback unless it is
     * already this interceptor or of the excluded class. The excluded case returns without saving
     * anything.
     */
    public void installCallback(){
        Window.Callback callback;
        try {
            refreshViews();
            if(activityRef.get() != null && activityRef.get().getWindow()!= null ) {
                callback = activityRef.get().getWindow().getCallback();
                // Skipping this interceptor keeps it from being saved as an original, which would
                // make forwarding call back into itself.
                if(callback != null && !callback.equals(this)) {
                    if (!shouldWrap(callback.getClass().getCanonicalName())){
                        return;
                    }
                    saveCallback(activityRef.get(), callback);
                    activityRef.get().getWindow().setCallback(this);
                }
            }
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Only forgets saved activity callbacks; the windows keep this interceptor until detach
     * restores them.
     */
    public void detachActivity(Activity activity) {
        removeCallbacks(activity);
    }
    public final void saveCallback(Activity activity, Window.Callback callback){
        try {
            callbacksByActivity.put(new WeakReference<Activity>(activity), callback);
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    // callbacks of this decorator class are never wrapped
    public final boolean shouldWrap(String className){
        // A null canonical name, as for anonymous callback classes, throws NullPointerException
        // here. installCallback, getActiveCallback and attachTo catch and log it.
        return !className.equals("com.workday.talklibrary.services.TalkAnywhereService.WindowCallbackWithTwoFingerSwipeDetectionDecorator");
    }

    public final Window.Callback getActiveCallback(){
        try {

            View focused = ViewUtils2.getFocusedView();
            // Fast path: when the current activity's decor view has window focus and is the
            // focused view, the activity's saved callback is used directly.
            if(activityRef.get() != null && activityRef.get().getWindow() != null && activityRef.get().getWindow().peekDecorView() != null && activityRef.get().getWindow().peekDecorView().hasWindowFocus() && activityRef.get().getWindow().peekDecorView().equals(focused)){
                //if top decor view is focused return it
                return getCurrentCallback();
            }
            // When nothing is focused or the focused view's window lacks focus, the activity's
            // target root view from ViewUtils2 is used for the match instead.
            if(activityRef.get() != null && (focused == null || !focused.hasWindowFocus())){
                focused = ViewUtils2.findTargetRootView(activityRef.get(), true);
            }
            for (ViewCallbackRef entry : viewEntries){
                View view = entry.getView();
                // skip windows whose activity has no focus or is inactive
                if(view instanceof ViewGroup && ( (((ViewGroup) view).getChildCount() == 0) || (((ViewGroup)view).getChildCount() > 0 && ((ViewGroup)view).getChildAt(0).getContext() instanceof Activity && (!((Activity)((ViewGroup)view).getChildAt(0).getContext()).hasWindowFocus() || (((Activity)((ViewGroup)view).getChildAt(0).getContext()) .getWindow() != null && !((Activity)((ViewGroup)view).getChildAt(0).getContext()) .getWindow().isActive()))) )) {
                    continue;
                }
                // The first entry in list order whose view is the focused view and whose callback
                // is not of the excluded class receives the event.
                if(view != null && entry.getCallback() != null && view.equals(focused) && shouldWrap(entry.getCallback().getClass().getCanonicalName())) {
                    return entry.getCallback();
                }
            }
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return getCurrentCallback();// fall back to the callback saved for the current activity
    }

    /**
     * Returns null for a null activity or when nothing was saved, in which case the forwarding
     * methods drop the event. With several matching entries, the one visited last wins.
     */
    public final Window.Callback findCallback(Activity activity) {
        if(activity == null) {
            return null;
        }
        Window.Callback callback = null;
        try{
            for(Map.Entry<WeakReference<Activity>, Window.Callback> entry: callbacksByActivity.entrySet()){
                if(entry.getKey().get() != null && entry.getKey().get().equals(activity)){
                    callback = entry.getValue();
                }
            }
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return callback;
    }

    public final Window.Callback getCurrentCallback() {
        return findCallback(activityRef.get());
    }
    public final void removeCallbacks(Activity activity){
        try{
            Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> iter = callbacksByActivity.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<WeakReference<Activity>, Window.Callback> entry = iter.next();
                // Entries whose activity was already collected are removed too, whatever activity
                // is passed.
                if(entry.getKey().get() == null || entry.getKey().get().equals(activity)) {
                    iter.remove();
                }
            }
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Views carrying the SDK's own tag are skipped. Known views get their entry refreshed. New
     * views whose callback is some other object are recorded and have that callback replaced by
     * this interceptor, unless it is of the excluded class.
     */
    public final void refreshViews(){
        List<View> list = ViewUtils2.getWindowRootViews();
        if(!list.isEmpty()) {
            for (View view : list) {
                if (view.getTag() != null && view.getTag().equals("WALKME_VIEW")) {
                    continue;
                }
                boolean contain = false;
                for (ViewCallbackRef ref : viewEntries) {
                    if (ref.getView() != null && ref.getView().equals(view)) {
                        contain = true;
                        // updateView keeps the stored original when the view already points at
                        // this interceptor, so repeat scans do not lose it.
                        ref.updateView(view);
                        break;
                    }
                }
                if (!contain) {
                    ViewCallbackRef ref = new ViewCallbackRef(view);
                    if (ref.getCallback() != null && ref.getCallback() != this) {//If we detect a reference to our own WindowCallbackInterceptor, ignore it
                        viewEntries.add(ref);
                        // Views with the excluded callback class are still recorded but keep their
                        // own callback, and getActiveCallback never picks them.
                        if (shouldWrap(ref.getCallback().getClass().getCanonicalName())){
                            ViewUtils2.setWindowCallback(view, this);
                        }

                    }

                }
            }
        }
    }

    /**
     * For an ActivityGroup, the group's current child activity is attached instead. activityRef
     * moves to the activity even when its callback is not replaced.
     */
    public void attachTo(Activity activity) {
        try {
            if (activity instanceof ActivityGroup) {
                ActivityGroup activityGroup = (ActivityGroup) activity;
                if (activityGroup.getCurrentActivity() != null) {
                    activity = activityGroup.getCurrentActivity();
                }
            }
            activityRef = new WeakReference<Activity>(activity);
            // The check is repeated inside LOCK, so two concurrent attaches cannot both replace
            // the callback and save this interceptor as the original.
            if(activity.getWindow()!= null && (activity.getWindow().getCallback() == null || !activity.getWindow().getCallback().equals(this))) {
                synchronized (LOCK) {
                    if (activity.getWindow().getCallback() == null || !activity.getWindow().getCallback().equals(this)) {
                        if (!shouldWrap(activity.getWindow().getCallback().getClass().getCanonicalName())) {
                            return;
                        }
                        saveCallback(activity, activity.getWindow().getCallback());
                        View decor = activity.getWindow().peekDecorView();
                        // The window callback is swapped only when the decor view already exists.
                        // Otherwise the original is saved, but the window keeps its own callback.
                        if (decor != null) {
                            ViewCallbackRef ref = new ViewCallbackRef(decor);
                            viewEntries.add(ref);
                            activity.getWindow().setCallback(this);
                        }
                    }
                }
            }
        }catch (Exception e) {
            WalkMeLog.error("failed to start "+e.getMessage());
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Every forwarding method below works like this one: it resolves the target for each event
        // separately and passes the call through. With no target, boolean methods return false,
        // methods returning a view or an action mode return null, and void methods do nothing.
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchGenericMotionEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchKeyShortcutEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchPopulateAccessibilityEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.dispatchTrackballEvent(event);
        }
        return false;
    }

    /**
     * Puts each recorded root view's original callback back and empties viewEntries. It then
     * resets the activity's window if it still points here. Saved activity callbacks stay in
     * callbacksByActivity until detachActivity removes them.
     */
    public void detach(Activity activity) {
        try {
            for (ViewCallbackRef entry : viewEntries) {
                if (entry.getView() != null && entry.getCallback() != null) {
                    ViewUtils2.setWindowCallback(entry.getView(), entry.getCallback());
                }
            }
            viewEntries.clear();
            if (activity != null && activity.getWindow().getCallback() != null && activity.getWindow().getCallback().equals(this)) {
                // This uses the argument, not activityRef, to find the callback.
                activity.getWindow().setCallback(findCallback(activity));
            }
        }catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onCreatePanelMenu(featureId, menu);
        }
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onCreatePanelView(featureId);
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onMenuOpened(featureId, menu);
        }
        return false;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onPreparePanel(featureId, view, menu);
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onSearchRequested();
        }
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            return callback.onSearchRequested(searchEvent);
        }
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        Window.Callback callback = getActiveCallback();
        if(callback != null) {
            callback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Of the forwarding methods, only this one catches exceptions thrown by the target
        // callback; the others let them propagate.
        try {
            Window.Callback callback = getActiveCallback();
            if(callback != null) {
                callback.onWindowFocusChanged(hasFocus);
            }
        } catch (Exception e){
            WalkMeLog.error("failed to handle with onWindowFocusChanged "+e.getMessage());
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Window.Callback target = getActiveCallback();
        if(target != null) {
            return target.onWindowStartingActionMode(callback);
        }
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        Window.Callback target = getActiveCallback();
        if(target != null) {
            return target.onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    /**
     * Pairs a window root view with the callback it held when first seen, both weakly referenced
     * so neither is kept alive by the interceptor.
     */
    public class ViewCallbackRef {
        public WeakReference<View> viewRef;
        public WeakReference<Window.Callback> callbackRef;
        public ViewCallbackRef(View view) {
            this.viewRef = new WeakReference<View>(view);
            Window.Callback callback = ViewUtils2.getWindowCallback(view);
            // When the view already holds this interceptor, the stored callback becomes null, so
            // refreshViews does not record the entry.
            if(callback != null && callback.equals(WindowCallbackInterceptor.this)){
                callback = null;
            }
            this.callbackRef = new WeakReference<Window.Callback>(callback);
        }
        public Window.Callback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        public void updateView(View view) {
            this.viewRef = new WeakReference<View>(view);
            Window.Callback callback = ViewUtils2.getWindowCallback(view);
            // Compares by identity, so a callback that is this interceptor leaves the previously
            // stored original in place.
            if (callback != WindowCallbackInterceptor.this) {
                this.callbackRef = new WeakReference<Window.Callback>(callback);
            }
        }

        public View getView() {
            // Returns null once the view has been garbage collected.
            return viewRef.get();
        }
    }

}
