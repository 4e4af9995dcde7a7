/*
 * Finds the views on screen that lie under a touch point or cover a rectangle, by walking the view
 * tree recursively. It then narrows the candidates to those that are likely tap targets. The
 * collect methods return weak references in depth-first order and drop a parent once any of its
 * children matched, so deeper views come later in the list. The find methods pick the smallest
 * matching view, then prune larger views after it that are neither clickable and focusable nor
 * layouts with a matching child. Views listed as ignored in the app config are checked during
 * pruning. Helpers post an app bar collapse and a recycler scroll to the main thread.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

//This class is used for Capturing and collecting Views
public class ViewHitTester {

    /**
     * Returns the last candidate left after pruning, or null if none. The result therefore depends
     * on the order collectViewsAt produced. Only entries after the smallest view are filtered;
     * entries before it are kept as they are.
     */
    public static View findClickableViewAt(WeakReference<ViewGroup> parent, int x, int y) {

        ArrayList<WeakReference<View>> subViews = collectViewsAt(parent, x, y);

        if (subViews.size() > 1) {

            // Example: candidates A 100x100, B 40x20 and C 200x50 all contain the point. A's area
            // of 10000 is taken first, B's 800 replaces it at index 1, and C's 10000 does not.
            // Pruning then starts at index 2.
            Rect smallestRectangle = null;
            int smallestRectangleIndex = -1;

            for (int i = 0; i < subViews.size(); i++) {

                WeakReference<View> viewWeakReference = subViews.get(i);

                if (viewWeakReference.get() != null) {

                    Rect viewRect = new Rect();
                    viewWeakReference.get().getGlobalVisibleRect(viewRect);

                    if (viewRect.contains(x, y)) {

                        if (smallestRectangle == null) {

                            smallestRectangle = viewRect;
                            smallestRectangleIndex = i;

                        } else {

                            // The comparison is strict, so when two views have equal area the
                            // earlier one stays the smallest.
                            if ((viewRect.height() * viewRect.width()) < (smallestRectangle.height() * smallestRectangle.width())) {

                                smallestRectangle = viewRect;
                                smallestRectangleIndex = i;
                            }
                        }
                    }
                }
            }

            if (smallestRectangleIndex != -1) { //Smallest rectangle found

                for (int i = smallestRectangleIndex + 1; (i < subViews.size()) && (i <= (subViews.size() - 1)); i++) { //Run through all larger sub views

                    WeakReference<View> view = subViews.get(i);
                    if (view.get() != null && view.get().isClickable() && view.get().isFocusable()) { //Found a rectangle which is likely to be clickable

                        continue;
                    }

                    // A layout with a child under the point is kept unless it matches an ignored
                    // view, in which case it is removed.
                    if (view.get() instanceof ViewGroup && hasChildContaining((ViewGroup) view.get(), x, y) && !isTrackedView(view.get())) { //A layout which has a child under the touch point

                        continue;
                    }

                    // Stepping i back after a removal makes the loop examine the element that
                    // shifted into slot i.
                    subViews.remove(i); //Remove likely unclickable views/layouts
                    i--; //Adjust the index after the removal
                }
            }
        }

        // With one candidate or fewer, no filtering runs, and the single view (or null) is
        // returned directly.
        View preferredTargetView = subViews.size() > 0 ? subViews.get(subViews.size() - 1).get() : null;
        return preferredTargetView;
    }

    /**
     * Checks only the direct children and returns the first AppBarLayout it finds. A null parent
     * or an error gives null, and errors are logged.
     */
    public static Object findAppBarLayout(ViewGroup parent) {

        try {

            if (parent != null) {
                for (int i = 0; i < parent.getChildCount(); i++) {

                    if (AppBarLayout.class.isInstance(parent.getChildAt(i))) {

                        return parent.getChildAt(i);
                    }
                }
            }
        } catch (Throwable t) {

            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, t.getMessage());
        }
        return null;
    }

    /**
     * Works like findClickableViewAt but for a rectangle: the smallest view whose visible bounds
     * fully contain rect is the anchor. Here, views that match an ignored view are removed instead
     * of kept.
     */
    public static ArrayList<WeakReference<View>> findClickableViewsIn(WeakReference<ViewGroup> parent, Rect rect) {

        ArrayList<WeakReference<View>> subViews = collectViewsIn(parent, rect);

        try {

            if (subViews.size() > 1) {

                Rect smallestRectangle = null;
                int smallestRectangleIndex = -1;

                for (int i = 0; i < subViews.size(); i++) {
                    WeakReference<View> view = subViews.get(i);

                    Rect viewRect = new Rect();

                    if (view.get() != null) {

                        view.get().getGlobalVisibleRect(viewRect);

                        // Full containment is required; a view that only overlaps rect is not
                        // considered for the smallest.
                        if (viewRect.contains(rect)) {

                            if (smallestRectangle == null) {

                                smallestRectangle = viewRect;
                                smallestRectangleIndex = i;

                            } else {

                                if (viewRect.height() * viewRect.width() < smallestRectangle.height() * smallestRectangle.width()) {

                                    smallestRectangle = viewRect;
                                    smallestRectangleIndex = i;
                                }
                            }
                        }
                    }
                }

                if (smallestRectangleIndex != -1) { //Smallest rectangle found
                    for (int i = smallestRectangleIndex + 1; (i < subViews.size()) && (i <= (subViews.size() - 1)); i++) { //Run through all larger sub views

                        WeakReference<View> view = subViews.get(i);

                        //Remove tracked views, and views which are neither clickable nor a layout with children intersecting with rect
                        if ((view.get() != null && isTrackedView(view.get()))
                                || (view.get() != null && !(view.get().isClickable() && view.get().isFocusable())
                                && !(view.get() instanceof ViewGroup && hasChildIntersecting((ViewGroup) view.get(), rect)))) {

                            // Removal compares WeakReference objects, which use identity, so
                            // exactly this entry is removed.
                            subViews.remove(view);
                            i--; //Adjust the index after the removal
                        }
                    }
                }

                // If an exception occurs, the list is returned pruned only as far as the loop got.
                return subViews;
            }
        } catch (Exception e) {

            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }

        return subViews;
    }

    /**
     * Work is posted to the main looper. If the recycler sits in a CoordinatorLayout with a
     * behaviour, a collapse of the sibling app bar is posted as well, so it runs after this
     * runnable. The inner catch lets the scroll proceed even if the app bar lookup fails.
     */
    public static void smoothScrollRecyclerTo(final RecyclerView recycler, final int index) {

        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    try {

                        if (recycler.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                            if (((CoordinatorLayout.LayoutParams) recycler.getLayoutParams()).getBehavior() != null) {

                                if (recycler.getParent() instanceof CoordinatorLayout) {

                                    Object appBarLayout = findAppBarLayout((ViewGroup) recycler.getParent());
                                    if (appBarLayout instanceof AppBarLayout) {
                                        collapseAppBar(appBarLayout);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                        WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, "failed to scroll recycler view " + e.getMessage());
                    }

                    recycler.smoothScrollToPosition(index);
                } catch (Throwable t) {

                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, t.getMessage());
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Any object that is not an AppBarLayout is ignored. The collapse is posted to the main thread
     * and can run from any thread.
     */
    public static void collapseAppBar(final Object appBar) {

        if (appBar instanceof AppBarLayout) {

            Handler handler = new Handler(Looper.getMainLooper());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    try {

                        ((AppBarLayout) appBar).setExpanded(false);
                    } catch (Throwable t) {

                        WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, t.getMessage());
                    }
                }
            };

            handler.post(runnable);
        }
    }

    /**
     * Returns true when the captured description of the view equals an entry in the app config's
     * ignored views. A missing config, an empty list, a failed capture or any exception gives
     * false.
     */
    public static boolean isTrackedView(final View view) {

        try {

            SdkController tracker = SdkController.getInstance();
            AppConfig appConfig = tracker.getAppData();

            if (appConfig != null) {

                ArrayList<ElementInfo> ignoredViews = appConfig.getIgnoredViews();
                // An empty list returns early, before the view is captured.
                if (ignoredViews.size() == 0) {

                    return false;
                }

                ElementInfo viewInfo = ViewCapture.captureView(view, true);
                if (viewInfo != null) {

                    for (ElementInfo ignoredView : ignoredViews) {

                        if (ignoredView.equals(viewInfo)) {

                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Checks if a given ViewGroup has one or more children containing or intersecting with the given rect
     */
    public static boolean hasChildIntersecting(ViewGroup viewGroup, Rect rect) {

        // Any child whose visible bounds overlap rect counts; intersect() changes only the fresh
        // childViewRect.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            Rect childViewRect = new Rect();
            child.getGlobalVisibleRect(childViewRect);

            if (childViewRect.intersect(rect)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a given ViewGroup has one or more children containing the given coordinates. Used for not treating a likely anonymous or not clickable layout as the tap target in {@link #findClickableViewAt(WeakReference, int, int)}
     */
    public static boolean hasChildContaining(ViewGroup viewGroup, int x, int y) {

        Rect viewGroupRect = new Rect();
        viewGroup.getGlobalVisibleRect(viewGroupRect);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            Rect childViewRect = new Rect();
            child.getGlobalVisibleRect(childViewRect);

            // intersect() first clips the child's rect to the group's visible rect, so the point
            // must fall in the part of the child that is visible within the group. Example: group
            // (0,0,100,100), child (50,0,150,100), point (120,10). The clipped child is
            // (50,0,100,100), which does not contain the point, so the result is false.
            if (childViewRect.intersect(viewGroupRect) && childViewRect.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches views by their window location plus their width and height, not by their visible
     * rect, so parts that are clipped still count. Each match is recursed into in child order.
     */
    public static ArrayList<WeakReference<View>> collectViewsAt(WeakReference<ViewGroup> parent, int x, int y) {

        ArrayList<WeakReference<View>> subViews = new ArrayList<>();

        if (parent.get() == null) {

            return subViews;
        }

        Rect viewRect = new Rect(0, 0, 0, 0);

        try {

            for (int i = 0; (parent.get() != null) && (i < parent.get().getChildCount()); i++) {

                View view = parent.get().getChildAt(i);

                // Hidden views and the SDK's own tagged views are skipped together with their
                // whole subtree.
                if (!view.isShown() || (view.getTag() != null && view.getTag().equals("WALKME_VIEW"))) { //Neither capture the SDK's own view nor invisible like views

                    WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "view is invisible, or WALKME_VIEW");
                    continue;
                }

                //View location relative to Window
                int[] winLoc = ViewUtils.getWindowLocation(view);
                int left = winLoc[0];
                int top = winLoc[1];

                viewRect.set(left, top, left + view.getWidth(), top + view.getHeight());

                if (viewRect.contains(x, y)) {

                    try {

                        // Views with alpha at or below 0.3 are not added, but their children are
                        // still searched.
                        if(view.getAlpha() > 0.3) {

                            subViews.add(new WeakReference<View>(view));
                        }

                        if (view instanceof ViewGroup) {

                            ArrayList<WeakReference<View>> childrens = collectViewsAt(new WeakReference<ViewGroup>((ViewGroup) view), x, y);

                            if (childrens.size() > 0) {
                                // When children matched, the parent is removed so the children
                                // stand in its place. The loop breaks right after the removal so
                                // it does not keep iterating the list it changed.
                                for (WeakReference<View> weakReference : subViews) {

                                    if (weakReference.get() != null && weakReference.get().equals(view)) { //If we have childrens, they replace the parent, delete it!

                                        subViews.remove(weakReference);
                                        break;
                                    }
                                }
                            }

                            subViews.addAll(childrens);
                        }
                    } catch (Exception e) {

                        WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, "capture contains || intersect" + e);
                        continue;
                    }

                    continue;
                }
            }
        } catch (Exception e) {

        }

        // An exception outside the per-view try is swallowed, and the views collected so far are
        // returned.
        return subViews;
    }

    /**
     * A view is searched when its visible rect touches rect, but it is added only when its visible
     * rect fully contains rect and its alpha is above 0.3.
     */
    public static ArrayList<WeakReference<View>> collectViewsIn(WeakReference<ViewGroup> parent, Rect rect) {

        ArrayList<WeakReference<View>> subViews = new ArrayList<>();

        if (parent.get() == null) {

            return subViews;
        }

        Rect viewRect = new Rect(0, 0, 0, 0);

        try {

            for (int i = 0; (parent.get() != null) && (i < parent.get().getChildCount()); i++) {


                View view = parent.get().getChildAt(i);

                if (!view.isShown() || (view.getTag() != null && view.getTag().equals("WALKME_VIEW"))) { //Neither capture the SDK's own view nor invisible like views

                    WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "view is invisible, or WALKME_VIEW");
                    continue;
                }

                // The single viewRect is overwritten for each child, so no state carries over
                // between iterations.
                view.getGlobalVisibleRect(viewRect);

                // intersect() clips viewRect to the overlap, so the later contains(rect) holds
                // only if the view covered all of rect. Example: visible (0,0,100,100) with rect
                // (10,10,20,20) clips to (10,10,20,20) and the view is added. With rect
                // (90,90,110,110) it clips to (90,90,100,100), so the view is searched but not
                // added.
                if (viewRect.intersect(rect) || viewRect.contains(rect)) {

                    try {
                        if(view.getAlpha() > 0.3) {

                            if (viewRect.contains(rect)) {

                                subViews.add(new WeakReference<View>(view));
                            }
                        }

                        if (view instanceof ViewGroup) {

                            ArrayList<WeakReference<View>> childrens = collectViewsIn(new WeakReference<ViewGroup>((ViewGroup) view), rect);
                            if (childrens.size() > 0 && !subViews.isEmpty() && subViews.get(subViews.size() - 1).get() == view) {

                                // The last entry is dropped only when it is this view, so a view
                                // never added (low alpha, or not containing rect) removes nothing.
                                subViews.remove(subViews.size() - 1); /* We have chidrens. Remove the parent assuming it is likely not clickable */
                            }

                            // The children are appended after the parent is removed, so they take
                            // its place at the end of the list.
                            subViews.addAll(childrens);
                        }
                    } catch (Exception e) {

                        WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
                        continue;
                    }
                }
            }
        } catch (Exception e) {

            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }

        return subViews;
    }
}
