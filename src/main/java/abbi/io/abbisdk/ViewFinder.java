/*
 * Locates an Android view that matches a stored element description and can scroll or collapse app
 * bars so the view comes into sight. findElement picks a strategy by description version. Version
 * 1 goes to ElementViewFinder. Version 2 goes through findViewWithContainer, which first resolves
 * an optional list or RecyclerView container and an item inside it, then passes the narrowed
 * subtree to findViewFromReference. That method tries accessibility id, then resource id with
 * name, duplicate and path checks, then class name and text, ranking leftover candidates by
 * Levenshtein distance between view paths. Scrolls are posted to the main looper, so they take
 * effect only after the calling method has returned.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import abbi.io.abbisdk.jsbridge.WebBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewFinder {
    /**
     * Receives the outcome of findElementAsync. In every branch there, including errors and the
     * bridge reporting no match, onFound is called with a wrapper or with null, provided a
     * callback was supplied.
     */
    public interface FindCallback {
        void onFound(WeakViewWrapper element);
    }

    /**
     * Returns null when the activity reference is null, cleared or finishing, when the description
     * has no data or an unhandled version, or when an exception is thrown. A wrapper can still
     * hold a null view, because both strategies wrap whatever they found.
     */
    public static WeakViewWrapper findElement(WeakReference<Activity> current, ElementInfo2 step, boolean scrollIfNeeded, boolean scanning) {
        try {
            if (current != null &&
                    current.get() != null &&
                    !current.get().isFinishing()) {
                WeakViewWrapper element = null;
                if (step.getData() != null) {
                    // Version 1 searches the given activity. Version 2 ignores it and uses the
                    // SDK's current activity inside findElementV2.
                    if (step.getData().getVersion() == 1) {
                        final ElementViewFinder finder = new ElementViewFinder(current.get(), step, scrollIfNeeded);
                        element =  new WeakViewWrapper(finder.getView(), step);
                    } else if (step.getData().getVersion() == 2) {
                        element = findElementV2(step, scrollIfNeeded);
                    }
                }
                // The attached flag is recomputed only while scanning and only for a resolved
                // view. It uses the topmost check, and it may also scroll ancestors when
                // scrollIfNeeded is set.
                if (current.get() != null &&
                        !current.get().isFinishing() && scanning && element != null && element.getView() != null) {
                    View view = element.getView();
                    element.setAttached(isViewVisibleOnScreen(view, scrollIfNeeded, true));
                }
                return element;
            }
        } catch (Exception ex) {
            WalkMeLog.printException(ex);
        }
        return null;
    }

    /**
     * Searches from the front root view reported by ViewUtils2. It returns null when there is no
     * current activity or it is not yet created. Exceptions are logged and produce null rather
     * than propagating.
     */
    public static WeakViewWrapper findElementV2(ElementInfo2 step, boolean scrollIfNeeded) {
        try {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity == null || !ViewUtils2.isActivityCreated(activity))
                return null;
            WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "FE: using V2 with desc: " + step.getData());
            WeakReference weakCurrentFragment = new WeakReference<>(ViewUtils2.getFrontRootView());
            View view = findViewWithContainer(step, scrollIfNeeded, weakCurrentFragment);
            return new WeakViewWrapper(view, step);
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }

    /**
     * Thin alias for computePositionInGroup, kept as the public entry for callers outside the
     * scroll helpers.
     */
    public static Point getPositionInGroup(ViewGroup viewGroup, View view) {
        return computePositionInGroup(viewGroup, view);
    }

    /**
     * Resolves an id resource name, first in the app package and then in the platform "android"
     * package. A null name or an exception yields -1. If neither package defines the name,
     * getIdentifier's 0 is returned, not -1.
     */
    public static int getResourceIdByName(Context context, String idName) {
        int result = -1;

        try {
            if (idName != null) {
                result = context.getResources().getIdentifier(idName, "id", context.getPackageName());
                if (result == 0) {
                    result = Resources.getSystem().getIdentifier(idName, "id", "android");
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Runs matching strategies in a fixed order inside the referenced subtree: accessibility id,
     * then numeric id, then class name plus text. It returns the first accepted view, or null.
     * With scrollIfNeeded set, ambiguous matches are rejected rather than guessed. The reference
     * is rechecked before each stage because the root can be collected between stages.
     */
    public static View findViewFromReference(ElementInfo2 step, WeakReference<View> reference, boolean scrollIfNeeded) {
        try {
            if (reference.get() == null ||
                    step.getData() == null) {
                return null;
            }
            ElementInfo finder = step.getData();
            View mCurrentView = null;
            ScreenRuleSet flagsRuleSet = step.getFlags();
            // Defaults, used when no rule set is available: match by id, text and class name, and
            // use exact text equality rather than a regex.
            boolean ignoreId = false;
            boolean useAccessibilityID = false;
            boolean ignoreText = false;
            boolean ignoreClassName = false;
            String nativeTextRegex = null;
            String desc = finder.getDescription();
            ScreenRuleSet.NativeMatchRule ruleSet = null;

            try {
                AppConfig cdnAppData = SdkController.getInstance().getAppData();

                // App-wide flags from the downloaded app config are combined with the step's own
                // screen flags through NativeMatchRule.merge. If anything here throws, the error
                // is logged and every default above stays in force.
                ScreenRuleSet.NativeMatchRule env = cdnAppData != null && cdnAppData.getFeFlags() != null ? cdnAppData.getFeFlags().getNative() : null;
                ScreenRuleSet.NativeMatchRule screen = flagsRuleSet != null ? flagsRuleSet.getNative() : null;
                ruleSet = ScreenRuleSet.NativeMatchRule.merge(env, screen);
            } catch (Exception e) {
                WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
            }

            if (ruleSet != null) {
                final ScreenRuleSet.NativeMatchRule finalRuleSet = ruleSet;
                ignoreId = finalRuleSet.isIgnoreId();
                useAccessibilityID = finalRuleSet.isMatchAccessibilityId();
                ignoreText = finalRuleSet.isIgnoreText();
                ignoreClassName = finalRuleSet.isIgnoreClassName();
                // An empty regex is treated as absent, so text matching falls back to exact
                // equality with the description.
                nativeTextRegex = finalRuleSet.getTextMatchRegex() != null && !TextUtils.isEmpty(finalRuleSet.getTextMatchRegex()) ? finalRuleSet.getTextMatchRegex() : null;
            }

            // Accessibility-id mode is exclusive. A miss, or an empty stored accessibility id,
            // returns null without trying the id or type stages.
            if (useAccessibilityID) {
                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "FE: Trying to find by accessibility id..");
                if (!TextUtils.isEmpty(finder.getAccessibilityId())) {
                    if (reference.get() != null) {
                        mCurrentView = findViewByContentDescription(reference, finder.getAccessibilityId());
                        if (mCurrentView != null) {
                            WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                                    "FE: Found by accessibility id!");
                            return mCurrentView;
                        }
                    } else {
                        return null;
                    }
                }
                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "FE: Failed to find by accessibility id");
                return null;

            } else if (!ignoreId) {
                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "FE: Trying to find by id..");
                // Elements stored without an id (NO_ID) skip this whole block and go straight to
                // the type search below.
                if (finder.getViewId() != View.NO_ID) {
                    if (reference.get() != null) {
                        mCurrentView = reference.get().findViewById(finder.getViewId());
                    } else {
                        return null;
                    }
                    // If the stored numeric id finds nothing, the stored id name is resolved
                    // against the current activity's resources. The resulting id is tried only if
                    // it exists and differs from the one already tried.
                    if (mCurrentView == null && finder.getIdName() != null) {
                        Activity anyActivity = SdkController.getInstance().getCurrentActivity();
                        if (anyActivity != null) {
                            int id = getResourceIdByName(anyActivity, finder.getIdName());
                            if (id != -1 && id != finder.getViewId()) {
                                mCurrentView = reference.get().findViewById(id);
                                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                                        "FE: Trying to find by idName..");
                            }
                        }
                    }
                    // findViewById returns only the first match, so when scrolling is allowed,
                    // every view carrying the stored id is collected. If more than one exists,
                    // they are filtered by text and class. Exactly one survivor is returned.
                    // Otherwise the candidate is dropped and the type search runs. The list uses
                    // the stored numeric id, not any id resolved from the name.
                    if (mCurrentView != null && scrollIfNeeded) {
                        List<WeakReference<View>> viewsById = findViewsById(reference, finder.getViewId());
                        if (viewsById.size() > 1) {
                            List<WeakReference<View>> matchedViewsById = new ArrayList<>();
                            for (WeakReference<View> weakViewId : viewsById) {
                                boolean isMatch = true;
                                if (!ignoreText) {
                                    String elementTxt = ViewUtils2.extractText(weakViewId);
                                    // Here a null description counts as a text match. In the type
                                    // stage below, a null description rejects every view.
                                    isMatch = nativeTextRegex != null ?
                                            matchesRegex(nativeTextRegex, ViewUtils2.extractTextRecursive(weakViewId)) :
                                            desc == null ||
                                                    desc.equals(elementTxt);
                                }
                                if (isMatch && !ignoreClassName) {
                                    String type = ViewUtils2.getClassName(weakViewId.get().getClass());
                                    // A view whose class name cannot be determined is kept. The
                                    // comparison ignores case.
                                    isMatch = type == null || type.equalsIgnoreCase(finder.getClassName());
                                }
                                if (isMatch) {
                                    matchedViewsById.add(weakViewId);
                                }
                            }
                            if (matchedViewsById.size() == 1) {
                                return matchedViewsById.get(0).get();
                            }
                            mCurrentView = null;
                        }
                    }
                    // Refines the id match with the stored path when it has at least two nodes.
                    // The loop walks up from the second-to-last node to the nearest node with an
                    // id. Example: nodes [A(id 5), B(no id), target] with indexPath [0, 2, 1] skip
                    // B, find A by id 5, then take child 2 and then that child's child 1. Only
                    // that first ancestor with an id is tried, because of the break.
                    if (mCurrentView != null &&
                            finder.getPath() != null
                            && finder.getPath().getNodes() != null &&
                            finder.getPath().getNodes().size() > 1) {
                        try {
                            List<ItemReference> nodes = finder.getPath().getNodes();
                            List<Integer> indexPath = finder.getPath().getIndexPath();
                            for (int type = nodes.size() - 2; type >= 0; type--) {
                                ItemReference node = nodes.get(type);
                                if (node.getId() != -1) {
                                    View targetView;
                                    if (reference.get() != null) {
                                        targetView = reference.get().findViewById(node.getId());
                                        // Descending stops having an effect once a step hits a
                                        // non-ViewGroup or a null child. The view reached so far,
                                        // possibly null, is kept.
                                        for (int currentIndex = type + 1; currentIndex < indexPath.size(); currentIndex++) {
                                            if (targetView instanceof ViewGroup) {
                                                targetView = ((ViewGroup) targetView).getChildAt(indexPath.get(currentIndex));
                                            }
                                        }
                                    } else {
                                        return null;
                                    }
                                    // The path result replaces the candidate only when it carries
                                    // the same id, so a stale path cannot swap in an unrelated
                                    // view.
                                    if (targetView != null && targetView.getId() == mCurrentView.getId()) {
                                        mCurrentView = targetView;
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e1) {
                            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e1.getMessage());
                        }
                    }
                    // Final check for the id stage: the class name must match ignoring case,
                    // unless class is ignored. When a regex is configured, the view's recursive
                    // text must match it fully. Plain text equality is not checked here. On
                    // failure, control falls through to the type search.
                    if (mCurrentView != null) {
                        String className = ViewUtils2.getClassName(mCurrentView.getClass());
                        boolean classNameMatches = ignoreClassName ||
                                (className != null && className.equalsIgnoreCase(finder.getClassName()));
                        if (classNameMatches) {
                            boolean textMatches = nativeTextRegex == null;
                            if (nativeTextRegex != null) {
                                WeakReference<View> weakTarget = new WeakReference<>(mCurrentView);
                                textMatches = matchesRegex(nativeTextRegex, ViewUtils2.extractTextRecursive(weakTarget));
                            }
                            if (textMatches) {
                                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                                        "FE: Found by id!");
                                return mCurrentView;
                            }
                        }
                    }
                }
            }

            // Reached when ids are ignored, the element has no id, or the id candidate was
            // rejected or ambiguous.
            WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                    "FE: Trying to find by type..");
            if (reference.get() == null) {
                return null;
            }
            // Passing null as the class name makes matchesClassName accept every view, so the
            // whole subtree, root included, becomes the candidate list.
            List<WeakReference<View>> viewsByType = findViewsByDescription(reference, ignoreClassName ? null : finder.getClassName());
            List<WeakReference<View>> filteredByTextOrRegex = new ArrayList<>();
            if (!ignoreText) {
                for (WeakReference<View> weakViewByType : viewsByType) {
                    String elementTxt = ViewUtils2.extractText(weakViewByType);

                    // With a regex configured, the recursive text of the view and its descendants
                    // is matched. Otherwise the view's own text must equal the description
                    // exactly, and a null description matches nothing.
                    boolean isMatch = nativeTextRegex != null ?
                            matchesRegex(nativeTextRegex, ViewUtils2.extractTextRecursive(weakViewByType)) :
                            desc != null &&
                                    desc.equals(elementTxt);
                    if (isMatch) filteredByTextOrRegex.add(weakViewByType);
                }
            } else {
                filteredByTextOrRegex.addAll(viewsByType);
            }
            // When scrolling is allowed, only a unique match is accepted. Zero or several
            // candidates return null.
            if (scrollIfNeeded && filteredByTextOrRegex.size() != 1) {
                return null;
            }
            if (filteredByTextOrRegex.size() == 1) {
                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "FE: Found by type, one element: " + filteredByTextOrRegex.get(0).get());
                return filteredByTextOrRegex.get(0).get();

            } else if (filteredByTextOrRegex.size() > 1 && finder.getPath() != null) {
                WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "FE: Found by type number of elements: " + filteredByTextOrRegex);
                String stepPath = finder.getPath().toPathString();
                View closest = null;
                int bestDist = -1;
                for (WeakReference<View> ref : filteredByTextOrRegex) {
                    if (ref.get() == null) continue;
                    NodePath currentViewPath = ViewPathBuilder.buildViewPath(ref.get());
                    currentViewPath.setStrict(ignoreClassName);
                    if (Math.abs(currentViewPath.getDepth() - finder.getPath().getDepth()) > 5)
                        continue;
                    if (ref.get() != null && (
                            ref.get().getWidth() <= 0 || ref.get().getHeight() <= 0
                                    || !ref.get().isShown() || ref.get().getVisibility() != View.VISIBLE
                    )) {
                        continue;
                    }
                    int dist = levenshteinDistance(currentViewPath.toPathString(), stepPath);
                    if (bestDist == -1 || dist <= bestDist) {
                        bestDist = dist;
                        closest = ref.get();
                    }
                }
                if (closest != null) {
                    return closest;
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, ex.getMessage());
        }
        return null;
    }

    /**
     * A null description matches any view. Otherwise the comparison is exact and case-sensitive,
     * unlike the case-insensitive class check in the id stage.
     */
    public static boolean matchesClassName(View view, String desc) {
        String type = ViewUtils2.getClassName(view.getClass());
        return desc == null ||
                (type != null && type.equals(desc));
    }

    /**
     * Recursively resolves the container chain. The container is found as an element in its own
     * right, so nested containers resolve outermost first. Inside it, a direct search is tried
     * before indexing into its items. Without a container, the given root is searched directly.
     * The final search passes false for scrolling, so it may also return the closest of several
     * candidates.
     */
    public static View findViewWithContainer(ElementInfo2 step, boolean scrollIfNeeded, WeakReference<View> currentFragment) {
        try {
            ElementInfo mCurrentFinder = step.getData();
            if (mCurrentFinder != null && mCurrentFinder.getContainer() != null) {
                ScreenRuleSet ruleSet = new ScreenRuleSet();
                // The container is matched with text ignored, so only its id, class and path
                // identify it.
                if (ruleSet.getNative() != null) {
                    ruleSet.getNative().setIgnoreText(true);
                }
                View result = findViewWithContainer(new ElementInfo2(mCurrentFinder.getContainer(), ruleSet), scrollIfNeeded, currentFragment);
                if (result != null) {
                    Integer idFromList = mCurrentFinder.getListIndex();
                    if (idFromList == null) {
                        boolean falsePositiveContainer = false;
                        WeakReference<View> weakRef = new WeakReference<>(result);
                        // A direct search inside the container always passes true. Ambiguous
                        // matches are therefore rejected there, whatever the caller's scroll flag.
                        View directView = findViewFromReference(step, weakRef, true);
                        if (directView != null) {
                            if (result instanceof RecyclerView) {
                                View child = directView;
                                // Climbs from the match to the item view that is a direct child of
                                // the RecyclerView. If the item is not visible, the container
                                // match is treated as false and item lookup by index takes over.
                                while (child.getParent() != null && !child.getParent().equals(result)) {
                                    child = (View) child.getParent();
                                }
                                falsePositiveContainer = !ensureVisibleInRecyclerView(child, (RecyclerView) result, scrollIfNeeded);
                            }
                            if (!falsePositiveContainer) return directView;
                        }
                    }
                    // An explicit list index takes precedence over the stored position.
                    int index = idFromList != null ? mCurrentFinder.getListIndex() : mCurrentFinder.getPosition();
                    // The container is cast to ViewGroup. A non-group container throws, and the
                    // exception is logged and yields null. Containers that are neither AdapterView
                    // nor RecyclerView also give null here.
                    View child = findItemInContainer((ViewGroup) result, index, scrollIfNeeded);
                    if (child == null) return null;
                    currentFragment = new WeakReference<>(child);
                }
            }
            return findViewFromReference(step, currentFragment, false);
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }

    /**
     * Only AdapterView and RecyclerView are supported. Any other container returns null.
     */
    public static View findItemInContainer(ViewGroup container, int index, boolean shouldScroll) {
        if (container instanceof AdapterView) {
            return findItemInAdapterView((AdapterView) container, index, shouldScroll);
        } else if (container instanceof RecyclerView) {
            return findItemInRecyclerView((RecyclerView) container, index, shouldScroll);
        }
        return null;
    }

    /**
     * Returns the laid-out child at the position, or the selected view when the position is
     * selected. Otherwise it returns null and, if scrolling is allowed, posts a scroll so that a
     * later retry can find the item.
     */
    public static View findItemInAdapterView(final AdapterView parent, final int position, boolean scroll) {
        View itemView = null;
        try {
            itemView = ViewUtils2.getListChildAt(position, parent);
            if (itemView == null) {
                if (parent.getSelectedItemPosition() == position) {
                    itemView = parent.getSelectedView();
                } else if (scroll) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // AbsListView scrolls smoothly. Other adapter views jump by selecting
                            // the position.
                            if (parent instanceof AbsListView)
                                ((AbsListView) parent).smoothScrollToPosition(position);
                            else parent.setSelection(position);
                        }
                    });
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return itemView;
    }

    /**
     * Looks up the item by adapter position. If that lookup throws, index is treated as a child
     * index among the currently laid-out children. The item is returned only when
     * ensureVisibleInRecyclerView accepts it. Otherwise a smooth scroll may be started and null
     * returned, so callers must retry.
     */
    public static View findItemInRecyclerView(RecyclerView recycler, int index, boolean scroll) {
        try {
            View itemView;
            try {
                RecyclerView.ViewHolder viewHolder = recycler.findViewHolderForAdapterPosition(index);
                itemView = viewHolder != null ? viewHolder.itemView : null;
            } catch (Throwable t) {
                if (index < recycler.getChildCount()) {
                    itemView = recycler.getChildAt(index);
                } else {
                    itemView = null;
                }
            }
            if (ensureVisibleInRecyclerView(itemView, recycler, scroll))
                return itemView;
            if (scroll)
                ViewHitTester.smoothScrollRecyclerTo(recycler, index);
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                    "Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Returns true when the view exists and either the RecyclerView or the view itself is on
     * screen with the topmost check. The RecyclerView check receives scrollIfNeeded and can
     * therefore scroll its ancestors. When scrolling is allowed, a scrollBy is also posted to
     * reveal the clipped part of the view.
     */
    public static boolean ensureVisibleInRecyclerView(View view, RecyclerView recycler, boolean scrollIfNeeded) {
        if (view != null && (isViewVisibleOnScreen(recycler, scrollIfNeeded, true) ||
                isViewVisibleOnScreen(view, false, true))) {
            if (scrollIfNeeded) {
                try {
                    Rect viewRect = ViewUtils.getGlobalVisibleRect(view);
                    int widthDiff = Math.abs(view.getWidth() - viewRect.width());
                    int heightDiff = Math.abs(view.getHeight() - viewRect.height());
                    int visibleX = 0;
                    int visibleY = 0;
                    if (widthDiff > 0 && view.getWidth() < recycler.getWidth()) {
                        // The sign picks the scroll direction. Example: a view 300 wide showing
                        // 200 gives widthDiff 100. A visible rect from 700 to 900 in a
                        // RecyclerView 1000 wide gives 700 > |900 - 1000| = 100, so visibleX is
                        // +100.
                        visibleX = viewRect.left > Math.abs(viewRect.right - recycler.getWidth()) ? widthDiff : widthDiff * -1;
                    }
                    if (heightDiff > 0 && view.getHeight() < recycler.getHeight()) {
                        visibleY = viewRect.top > Math.abs(viewRect.bottom - recycler.getHeight()) ? heightDiff : heightDiff * -1;
                    }
                    // A scroll is posted only on an axis where the view is clipped and fits within
                    // the RecyclerView.
                    if ((widthDiff > 0 && recycler.getWidth() >= view.getWidth()) ||
                            (heightDiff > 0 && recycler.getHeight() >= view.getHeight())) {
                        int finalX = visibleX;
                        int finalY = visibleY;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recycler.scrollBy(finalX, finalY);
                                } catch (Exception e) {
                                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                                            e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                            e.getMessage());
                }
            }
            // True is returned before the posted scroll runs, so the view may still be partly
            // clipped when the caller acts on it.
            return true;
        }
        return false;
    }

    /**
     * Collects, in pre-order, every view in the subtree whose id equals the given id, the root
     * included. The root is cast to ViewGroup. If it is a plain view, the cast throws after the
     * root itself was checked, and the list gathered so far is returned.
     */
    public static List<WeakReference<View>> findViewsById(WeakReference<View> currentFragment, int id) {
        List<WeakReference<View>> views = new ArrayList<>();
        WeakReference<View> nullableWrapper = currentFragment;
        if (nullableWrapper.get() == null) return views;

        try {
            if (nullableWrapper.get().getId() == id) {
                views.add(nullableWrapper);
            }
            int childsCount = ((ViewGroup) nullableWrapper.get()).getChildCount();
            // The loop also ends early if the root reference is cleared during traversal.
            for (int i = 0; i < childsCount && nullableWrapper.get() != null; i++) {
                View child = ((ViewGroup) nullableWrapper.get()).getChildAt(i);
                if (child instanceof ViewGroup) {
                    views.addAll(findViewsById(new WeakReference<>(child), id));
                } else if (child.getId() == id) {
                    views.add(new WeakReference<>(child));
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                    e.getMessage());
        }
        return views;
    }

    /**
     * Same pre-order traversal as findViewsById, but filtered by class name through
     * matchesClassName. The root is checked with instanceof before its children are read, so a
     * leaf root is handled.
     */
    public static List<WeakReference<View>> findViewsByDescription(WeakReference<View> currentFragment, String desc) {
        List<WeakReference<View>> views = new ArrayList<>();
        WeakReference<View> nullableWrapper = currentFragment;
        if (nullableWrapper.get() == null) return views;

        try {
            if (matchesClassName(nullableWrapper.get(), desc)) {
                views.add(nullableWrapper);
            }
            if (nullableWrapper.get() instanceof ViewGroup) {
                int childsCount = ((ViewGroup) nullableWrapper.get()).getChildCount();
                for (int i = 0; i < childsCount && nullableWrapper.get() != null; i++) {
                    View child = ((ViewGroup) nullableWrapper.get()).getChildAt(i);
                    if (child instanceof ViewGroup) {
                        views.addAll(findViewsByDescription(new WeakReference<>(child), desc));
                    } else if (matchesClassName(child, desc)) {
                        views.add(new WeakReference<>(child));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                    e.getMessage());
        }
        return views;
    }

    /**
     * The step id must parse as a long. A non-numeric id makes Long.parseLong throw here, before
     * the bridge is called and outside any catch. The bridge supplies the element's frame and
     * visibility. The view lookup then runs with scanning off, and attached is derived from the
     * bridge data instead of the view.
     */
    public static void findElementAsync(final ElementInfo2 stepLocal,
                                        final boolean scrollIfNeeded, final FindCallback callback) {
        WebBridge.getInstance().findElementByKey(Long.parseLong(stepLocal.getId()),
                stepLocal, scrollIfNeeded, new WebBridge.ElementCallback() {
            @Override
            public void onFound(ElementInfo2 step) {
                try {
                    if (step != null) {
                        UiElement uiElement = step.getData() != null ? step.getData().getUiElement() : null;
                        if (uiElement != null) {
                            boolean isAttached = false;
                            Point screenSize = ViewUtils2.getWindowSize();
                            RectF uiElementRect = uiElement.getFrame();
                            RectF screenRect = new RectF(0, 0, screenSize.x, screenSize.y);
                            // RectF.intersect shrinks screenRect to the overlap when it returns
                            // true. The area test below relies on that shrunk rect.
                            boolean intersects = screenRect.intersect(uiElementRect);
                            boolean deemedVisibleOnScreen = false;
                            // Example: a 1080x1920 window and a frame from y 1800 to 2100 give a
                            // 1080x120 overlap, which is 129600 px². That is at least 10% of
                            // 1080x300 (32400), so the element counts as on screen.
                            if (intersects && screenRect.intersect(uiElementRect)) {
                                //NOTE: intersect() has shrunk screenRect to the intersection.
                                float intersectionScreenSpaceSize = screenRect.width() * screenRect.height();
                                //NOTE: Consider that it is considered 'on screen' if 10% of the element is actually on screen.
                                deemedVisibleOnScreen = intersectionScreenSpaceSize >= uiElementRect.width() * uiElementRect.height() * 0.1;
                            } else if (intersects) {
                                deemedVisibleOnScreen = true;
                            }

                            ElementInfo finder = step.getData();
                            if (finder != null) {
                                finder.setUiElement(uiElement);
                            }

                            // The lookup uses the SDK's current activity, not any activity tied to
                            // the step.
                            WeakReference<Activity> activityWeakReference = new WeakReference<>(SdkController.getInstance().getCurrentActivity());

                            WeakViewWrapper wrapper = null;
                            wrapper = ViewFinder.findElement(
                                    activityWeakReference,
                                    step,
                                    scrollIfNeeded, false);
                            if (wrapper != null) {
                                // Attached requires both the 10% on-screen rule and a
                                // bridge-reported VISIBLE state.
                                isAttached = deemedVisibleOnScreen && uiElement.getVisibleState() == View.VISIBLE;
                                wrapper.setAttached(isAttached);
                            }
                            if (callback != null) {
                                callback.onFound(wrapper);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFound(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFound(null);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.toString());
                    if (callback != null) {
                        callback.onFound(null);
                    }
                }
            }

            @Override
            public void onNotFound() {
                if (callback != null) {
                    callback.onFound(null);
                }
            }
        });
    }

    /**
     * Finds the nearest CoordinatorLayout ancestor. If it has an app bar, the bar is collapsed,
     * and then the group (view is cast to ViewGroup) is scrolled toward the target. Any Throwable
     * is logged and swallowed.
     */
    public static void scrollIntoView(View view, final View viewToScrollTo) {
        try {
            ViewParent viewParent = view.getParent();

            while (viewParent != null && CoordinatorLayout.class.isInstance(viewParent) == false) {
                viewParent = viewParent.getParent();
            }
            CoordinatorLayout coordinatorLayout = null;
            Object appBarLayout = null;
            if (viewParent != null) {
                coordinatorLayout = (CoordinatorLayout) viewParent;
                appBarLayout = ViewHitTester.findAppBarLayout(coordinatorLayout);
            }
            if (appBarLayout != null)
                collapseAppBarLayout(view, appBarLayout, coordinatorLayout);
            //scroll the viewGroup to the view
            scrollGroupToView((ViewGroup) view, viewToScrollTo);
        } catch (Throwable t) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, t.getMessage());
        }
    }

    /**
     * Collapses an AppBarLayout through its CoordinatorLayout behavior using reflection. A dy of
     * 1000 is posted to onNestedPreScroll, which asks the behavior to consume an upward content
     * scroll. getMethod needs an exact parameter type, so the lookup uses parent's runtime class.
     * When it fails, the error is only logged. ViewHitTester.collapseAppBar then runs whenever
     * object is non-null, whatever happened above.
     */
    public static void collapseAppBarLayout(final View view, final Object object, final Object parent) {
        try {
            final AppBarLayout appBarLayout;
            if (object != null && parent != null && AppBarLayout.class.isInstance(object)) {
                appBarLayout = (AppBarLayout) object;
                Method getLayoutParams = appBarLayout.getClass().getMethod("getLayoutParams");

                getLayoutParams.setAccessible(true);
                Object layoutParams = getLayoutParams.invoke(appBarLayout);
                if (layoutParams != null) {
                    Method getBehavior = layoutParams.getClass().getMethod("getBehavior");
                    getBehavior.setAccessible(true);
                    final Object behavior = getBehavior.invoke(layoutParams);
                    if (behavior != null) {
                        final Method onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll", parent.getClass(), View.class, View.class, int.class, int.class, int[].class);
                        onNestedPreScroll.setAccessible(true);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onNestedPreScroll.invoke(behavior, parent, appBarLayout, view, 0, 1000, new int[]{0, 0});
                                } catch (Throwable t) {
                                    WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + t);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }
        if (object != null) {
            ViewHitTester.collapseAppBar(object);
        }
    }

    /**
     * Visibility without scrolling and without the topmost check.
     */
    public static boolean isViewVisible(View view) {
        return isViewVisibleOnScreen(view, false, false);
    }

    /**
     * Treats a view as visible when getGlobalVisibleRect succeeds and one of two size conditions
     * holds. Either at most 30% of the view is clipped on each axis, or the view is at least as
     * wide or tall as the window without bars. The view must also pass the topmost test unless
     * that test is disabled or skipped by the root-offset setting. Null, zero-size and non-VISIBLE
     * views fail at once.
     */
    public static boolean isViewVisibleOnScreen(View view, boolean scroll, boolean checkTopMost) {
        try {
            if (view == null || view.getWidth() <= 0 ||
                    view.getHeight() <= 0 ||
                    view.getVisibility() != View.VISIBLE) {
                return false;
            }
            Rect vr = new Rect();
            boolean skipTopmostCheck = ViewUtils2.isTargetRootOffset();
            View rv = view.getRootView();
            Point pt = ViewUtils2.getViewSizeWithoutBars(rv);
            boolean visible = view.getGlobalVisibleRect(vr);
            int dw = Math.abs(view.getWidth() - vr.width());
            int dh = Math.abs(view.getHeight() - vr.height());
            // scrolled is false when clipping exists on an axis where the view fits in the window,
            // meaning a scroll could still reveal more. Example: a 400x200 view showing 400x150
            // gives dh 50. In a window 1800 tall, 1800 >= 200, so scrolled is false.
            boolean scrolled = !((dw != 0 && pt.x >= view.getWidth())
                    || ((dh != 0 && pt.y >= view.getHeight())));
            if (
                    visible && ((dh <= view.getHeight() * 0.3f &&
                            dw <= view.getWidth() * 0.3f) || pt.x <= view.getWidth()
                            || pt.y <= view.getHeight()
                    ) &&
                            (skipTopmostCheck || !checkTopMost || (rv != null &&
                                    isTopmostView(new WeakReference<>(view), new WeakReference<>(rv)))
                            )
            ) {
                // A visible but partly clipped view still has its ancestors scrolled. Only a fully
                // fitting view skips that step.
                if (scroll && !scrolled) {
                    scrollAncestorsToView(view);
                }
                return true;
            } else if (scroll) {
                try {
                    scrollAncestorsToView(view);
                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                            "Crashed while tyring to scroll. error: %s", e.getMessage());
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return false;
    }

    /**
     * Requires the whole text to match, through matches() rather than find(). Null text gives
     * false, and an invalid pattern is logged and gives false. The pattern is recompiled on every
     * call.
     */
    public static boolean matchesRegex(String regex, String nativeTextFromHierarchy) {
        boolean result = false;
        if (nativeTextFromHierarchy != null) {
            try {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(nativeTextFromHierarchy);
                result = matcher.matches();
            } catch (Exception ex) {
                WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Collects clickable views under the view's global rect and treats the last entry as the
     * topmost. The view passes when that entry has the same id, NO_ID included, or when
     * ViewUtils2.isAncestorOf holds for the pair. An empty list, a cleared view or an exception
     * gives false. The root is cast to ViewGroup.
     */
    public static boolean isTopmostView(WeakReference<View> currentViewWeak, WeakReference<View> rootViewWeak) {
        boolean isTopmost = false;
        try {
            Rect vr = new Rect();
            if (currentViewWeak.get() != null) {
                currentViewWeak.get().getGlobalVisibleRect(vr);
                ArrayList<WeakReference<View>> views = ViewHitTester.findClickableViewsIn(new WeakReference<>((ViewGroup) rootViewWeak.get()), vr);
                if (views.size() > 0) {
                    View topmostView = views.get(views.size() - 1).get();
                    if (topmostView != null) {
                        isTopmost = topmostView.getId() == currentViewWeak.get().getId()
                                || ViewUtils2.isAncestorOf(currentViewWeak, new WeakReference<>(topmostView));
                    }
                }
            }
            return isTopmost;
        } catch (Exception e) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return false;
    }

    /**
     * Edit distance computed with two rolling rows of length path1.length() + 1, swapped after
     * each character of path2, so memory grows only with path1. The first cell of each new row is
     * set to j - 1. Example: "ab" against "b" gives 1. The result serves only to rank candidate
     * paths.
     */
    public static int levenshteinDistance(String path1, String path2) {
        int[] costs = new int[path1.length() + 1];
        int[] newCosts = new int[path1.length() + 1];
        for (int i = 0; i < costs.length; i++)
            costs[i] = i;
        for (int j = 1; j < path2.length() + 1; j++) {
            newCosts[0] = j - 1;
            for (int i = 1; i < costs.length; i++) {
                int cost1 = path1.charAt(i - 1) == path2.charAt(j - 1) ? 0 : 1;
                int cost2 = costs[i - 1] + cost1;
                newCosts[i] = Math.min(Math.min(costs[i] + 1, newCosts[i - 1] + 1), cost2);
            }
            int[] swap = costs;
            costs = newCosts;
            newCosts = swap;
        }
        return costs[costs.length - 1];
    }

    /**
     * This static method compute the position of the child in its parent group
     */
    public static Point computePositionInGroup(ViewGroup group, View view) {
        // Starts from the view's offset in its direct parent and adds each intermediate parent's
        // offset until the group is reached. The group's own offset is not added. If the group is
        // not an ancestor, the walk ends on a null parent or a failed cast, which is caught, and
        // the partial sum is returned.
        Point position = new Point(view.getLeft(), view.getTop());
        try {
            ViewParent viewParentTmp = view.getParent();
            while (!viewParentTmp.equals(group)) {
                position.x += ((ViewGroup) viewParentTmp).getLeft();
                position.y += ((ViewGroup) viewParentTmp).getTop();
                viewParentTmp = ((ViewGroup) viewParentTmp).getParent();
            }
            // Subtracts half the spare space so that scrolling to this point centres the view.
            // Example: group height 1000, view height 200 and top 1500 give y = 1500 - 400 = 1100.
            position.x -= (group.getWidth() - view.getWidth()) / 2;
            position.y -= (group.getHeight() - view.getHeight()) / 2;
        } catch (Exception ex) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, ex.getMessage());
        }
        return position;
    }

    /**
     * Searches depth-first for the first descendant whose content description equals id exactly.
     * The container itself is not tested. An empty id, a cleared reference or a non-group
     * container yields null.
     */
    public static View findViewByContentDescription(WeakReference<View> container, String id) {
        View mCurrentView = null;
        if (container.get() != null && container.get() instanceof ViewGroup) {
            int childCount = ((ViewGroup) container.get()).getChildCount();
            try {
                if (TextUtils.isEmpty(id)) {
                    return mCurrentView;
                }
                String mCurrentId = null;
                for (int i = 0; i < childCount && mCurrentView == null && container.get() != null; i++) {
                    if (container.get() instanceof ViewGroup) {
                        View tempView = ((ViewGroup) container.get()).getChildAt(i);
                        if (tempView.getContentDescription() != null)
                            mCurrentId = tempView.getContentDescription().toString();
                        // A child without a description is compared against the last non-null
                        // description seen. That description already failed to match, so it cannot
                        // produce a false hit.
                        if (id.equals(mCurrentId)) {
                            return tempView;
                        } else if (tempView instanceof ViewGroup) {
                            mCurrentView = findViewByContentDescription(
                                    new WeakReference<>(tempView), id);
                        }
                    }
                }
            } catch (Exception e) {
                WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT,
                        "Failed to find element by accessibility Id " + e.getMessage());
            }
        }
        return mCurrentView;
    }

    /**
     * Walks every ancestor up to the root, so each enclosing scroll container acts, not only the
     * nearest. ScrollView and HorizontalScrollView get a posted scroll. NestedScrollView goes
     * through scrollIntoView, which also collapses the app bar of its enclosing CoordinatorLayout.
     * Any CoordinatorLayout holding an AppBarLayout has it collapsed.
     */
    public static void scrollAncestorsToView(final View view) {
        try {
            ViewParent viewParent = view.getParent();
            Object appBarLayout = null;
            while (viewParent != null) {
                if (viewParent instanceof ScrollView ||
                    viewParent instanceof HorizontalScrollView) {
                    scrollGroupToView((ViewGroup) viewParent, view);
                }
                if (viewParent instanceof NestedScrollView) {
                    scrollIntoView((View) viewParent, view);
                }

                if (CoordinatorLayout.class.isInstance(viewParent)) {
                    appBarLayout = ViewHitTester.findAppBarLayout((ViewGroup) viewParent);
                    if (appBarLayout instanceof AppBarLayout) {
                        ViewHitTester.collapseAppBar(appBarLayout);
                    }
                }
                viewParent = viewParent.getParent();
            }
        } catch (Throwable t) {
            WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, t.getMessage());
        }
    }

    /**
     * Posts the scroll to the main looper, and the position is measured when the runnable runs,
     * not at call time. ScrollView and NestedScrollView scroll only vertically,
     * HorizontalScrollView only horizontally, and other groups are left untouched.
     */
    public static void scrollGroupToView(final ViewGroup group, final View view) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point positionInGroup = getPositionInGroup(group, view);
                    if (group instanceof ScrollView ||
                            group instanceof NestedScrollView){
                        group.scrollTo(0, positionInGroup.y);
                    }
                    if (group instanceof HorizontalScrollView){
                        group.scrollTo(positionInGroup.x, 0);
                    }
                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.getMessage());
                }
            }
        });
    }
}
