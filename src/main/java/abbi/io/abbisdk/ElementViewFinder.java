/*
 * Locates a recorded element in the live view hierarchy from an ElementInfo holding a chain of
 * MappedView entries. The search runs once in the constructor and its result is kept in foundView.
 * findView checks the activity, fragment and screen, then either walks the chain from the
 * outermost mapped view down by child index, or, for items inside lists, finds the list container
 * and then the item at a position in an AdapterView or, by reflection, a RecyclerView-style view.
 * When a list item is not laid out and scrolling is allowed, a scroll is requested and null
 * returned, so a later search can find it. A native text regex flag can reject the final view.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds a view by given class chain and index chain.
 * The index chain is stored in the list of MappedView
 * while each MappedView holds its corresponding index.
 */
public class ElementViewFinder extends BaseSdkObject {
    /**
     * Set by findView before either search path; findListContainer and findViewByChain pass it to
     * MappedView lookups.
     */
    public Fragment fragment;

    /**
     * Lets findListItem queue only one scroll runnable at a time; cleared on the UI thread after
     * the scroll call.
     */
    public boolean scrollRequested;
    public View foundView;
    public WeakReference<Activity> activityRef;
    public ElementInfo2 elementDescription;
    public boolean scrollEnabled;

    /**
     * Identifies a view by its MappedView chain.
     * @param activity current activity.
     * @param elementDescription View's data holder.
     * @param scrollList whether lists may be scrolled to reach the item.
     */
    public ElementViewFinder(final Activity activity, ElementInfo2 elementDescription, boolean scrollList){
        activityRef = new WeakReference<>(activity);
        scrollRequested = false;
        this.elementDescription = elementDescription;
        this.scrollEnabled = scrollList;
        WalkMeLog.verbose("JsonToView() starting search for: %s", elementDescription.getData() != null ? this.elementDescription.getData().toString() : "");
        try {
            // The search runs synchronously in the constructor; an exception is logged and leaves
            // foundView null.
            foundView = findView();
        } catch (Exception e) {
            WalkMeLog.error("JsonToView() error: %s", e.getMessage());
        }
    }

    public final View findView() {
        Activity activity = activityRef.get();
        if (activity == null) {
            WalkMeLog.debug("calcFindView() stopped. activity reference returned null. data: %s", elementDescription.getData() != null ? elementDescription.getData().toString() : "");
            return null;
        }

        ElementInfo actionHandler = elementDescription.getData();
        if (actionHandler == null || actionHandler.getMappedViews() == null || actionHandler.getMappedViews().isEmpty()) {
            WalkMeLog.debug("calcFindView() stopped. wrapper is empty or null. data: %s", actionHandler != null ? actionHandler.toString() : "");
            return null;
        }

        fragment = findFragment();
        // Without a matching fragment the search goes on only if the ignore-screen flag is set or
        // the current activity's canonical class name equals the recorded activity name.
        if (fragment == null && (elementDescription.getFlags() == null || !elementDescription.getFlags().isIgnoreScreen()) &&
                (!activityRef.get().getClass().getCanonicalName().equals(actionHandler.getActivityName()))) {
            WalkMeLog.warn("calcFindView() View had no fragment/activity. data: %s", actionHandler.toString());
            return null;
        }

        View view;
        // List items are reached through their container and position; other views through the
        // plain child-index chain.
        if (elementDescription.getData() != null && elementDescription.getData().isInsideList()) {
            view = findViewOfList();
        } else {
            view = findViewByChain();
        }

        // Any view found still has to pass the native text regex rule, if one is set.
        if (matchesFilter(view)) {
            return view;
        } else {
            return null;
        }
    }

    public final View getView() {
        return foundView;
    }

    public final View findItemView(ViewGroup listView) {
        View itemView = findViewAtPosition(listView);
        if (itemView == null) {
            if (elementDescription.getData() != null) {
                ElementInfo actionHandler = elementDescription.getData();
                WalkMeLog.warn("Couldn't find item at position %s inside of list. data: %s", actionHandler.getPosition(), actionHandler.toString());
            } else {
                WalkMeLog.warn("Couldn't find item at position inside of list. elementDescription is null");
            }
            return null;
        }
        // resolveViewPath then descends from the list item to the target inside it, using the same
        // ElementInfo.
        return ViewHelper.resolveViewPath(itemView, elementDescription.getData());
    }

    public final View findRecyclerItem(ViewGroup listView, final int itemIndex) {
        try {
            // Called by reflection on whatever class the list is; findViewHolderForAdapterPosition
            // gives a holder only for laid-out positions, so an off-screen item yields no itemView
            // here.
            final Method method = listView.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            method.setAccessible(true);
            Object itemViewHolder = method.invoke(listView, itemIndex);

            View itemView = null;
            if (itemViewHolder != null) {
                Field itemViewField = itemViewHolder.getClass().getField("itemView");
                if (itemViewField != null) {
                    itemView = (View) itemViewField.get(itemViewHolder);
                }
            }
            ElementInfo actionHandler = elementDescription.getData();

            // Unless the ignore-text flag is set, a recorded description that the positioned
            // item's text does not match triggers a text search over the whole list, and a hit
            // replaces the positional result. Example: items were reordered so position 3 now
            // shows other text, and the item is found by its text instead.
            if ((elementDescription.getFlags() == null || elementDescription.getFlags().getNative() == null || !elementDescription.getFlags().getNative().isIgnoreText()) &&
                    actionHandler != null && !TextUtils.isEmpty(actionHandler.getDescription()) && !ViewUtils2.hasTextMatching(itemView, actionHandler.getDescription())) {
                View newItemView = ViewUtils2.findViewWithText(actionHandler.getDescription(), listView);
                if (newItemView != null) {
                    itemView = newItemView;
                }
            }

            if (itemView != null) {
                return itemView;
            }

            // Reached only when nothing was found: the scroll is started and null returned, so a
            // later search has to look again once the item is laid out.
            if (scrollEnabled) {
                scrollRecyclerTo(listView, itemIndex);
            }
        } catch (Exception e) {
            WalkMeLog.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }

        return null;
    }

    public final View findListItem(final AdapterView adapterView, final int index) {
        View itemView = ViewUtils2.getListChildAt(index, adapterView);

        // Same text fallback as in findRecyclerItem, searching inside the AdapterView.
        if ((elementDescription.getFlags() == null || elementDescription.getFlags().getNative() == null || !elementDescription.getFlags().getNative().isIgnoreText()) &&
                elementDescription.getData() != null && !TextUtils.isEmpty(elementDescription.getData().getDescription()) &&
                !ViewUtils2.hasTextMatching(itemView, elementDescription.getData().getDescription())) {
            View newItemView = ViewUtils2.findViewWithText(elementDescription.getData().getDescription(), adapterView);
            if (newItemView != null) {
                itemView = newItemView;
            }
        }

        if (itemView != null) {
            return itemView;
        }

        // A selected item that getListChildAt could not return is still reachable through
        // getSelectedView.
        if (adapterView.getSelectedItemPosition() == index) {
            return adapterView.getSelectedView();
        }

        // A pending scroll blocks queuing another. AbsListView smooth-scrolls; other AdapterViews
        // jump with setSelection.
        if (!scrollRequested && scrollEnabled && activityRef.get() != null) {
            scrollRequested = true;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapterView instanceof AbsListView) {
                        ((AbsListView) adapterView).smoothScrollToPosition(index);
                    } else {
                        adapterView.setSelection(index);
                    }
                    scrollRequested = false;
                }
            });
        }

        return null;
    }

    public final boolean matchesFilter(View v) {
        if (v == null) {
            return false;
        }
        // Without a native rule or regex any non-null view passes. The regex must match the whole
        // extracted text: regex "Sign.*" accepts "Sign in", but "Sign" alone does not.
        if (elementDescription.getFlags() != null && elementDescription.getFlags().getNative() != null) {
            ScreenRuleSet.NativeMatchRule nativeMatchRule = elementDescription.getFlags().getNative();
            if (!TextUtils.isEmpty(nativeMatchRule.getTextMatchRegex())) {
                String viewDescription = ViewUtils2.extractAllText(new WeakReference<>(v));
                return Pattern.compile(nativeMatchRule.getTextMatchRegex()).matcher(viewDescription).matches();
            }
        }
        return true;
    }

    public final View findViewAtPosition(final ViewGroup dropDownRoot) {
        View foundItem = null;
        final ElementInfo actionHandler = elementDescription.getData();
        if (actionHandler == null || actionHandler.getMappedViews() == null) {
            return null;
        }

        // The entry at getCurrentIndex, the same one findListContainer starts from, picks the
        // lookup by listType: 10 for an AdapterView, 20 for the reflective RecyclerView-style
        // path; any other value is logged and gives null.
        MappedView mappedView = actionHandler.getMappedViews().get(actionHandler.getCurrentIndex());
        int listType = mappedView.getListType();

        final int position = actionHandler.getPosition();

        switch (listType) {
            case 10:
                foundItem = findListItem((AdapterView) dropDownRoot, position);
                break;
            case 20:
                foundItem = findRecyclerItem(dropDownRoot, position);
                break;
            default:
                WalkMeLog.error("getItemAtPosition: not handled listType received: " + listType);
        }
        return foundItem;
    }

    public final ViewGroup findListContainer() {
        View scroller = null;
        ElementInfo actionHandler = elementDescription.getData();
        if (actionHandler == null) {
            return null;
        }

        List<MappedView> mappedViewArray = actionHandler.getMappedViews();
        if (mappedViewArray == null) {
            return null;
        }
        // Up to three ways are tried in turn: this entry directly if marked suspected; for a
        // DropDownListView, a main-view lookup and then a walk down the shown popup; and last, a
        // walk from suspected entries above the current index.
        MappedView mappedView = mappedViewArray.get(actionHandler.getCurrentIndex());

        if (mappedView.isSuspected()) {
            mappedView.setUseMainView(actionHandler.getUseMainView());
            View mappedList = mappedView.findViewInActivityOrFragment(activityRef.get(), fragment);
            if (mappedList instanceof ViewGroup) {
                return (ViewGroup) mappedList;
            }
        }

        // DropDownListView entries are looked up with useMainView forced on; if that fails and a
        // popup is shown, the walk starts at the dialog root's first child.
        if (mappedView.getViewClassName().endsWith("DropDownListView")) {
            try {
                mappedView.setUseMainView(true);
                View dropDownListView = null;
                if (activityRef.get() != null) {
                    dropDownListView = mappedView.findViewInActivityOrFragment(activityRef.get(), fragment);
                }
                if (dropDownListView != null) {
                    return (ViewGroup) dropDownListView;
                }

                if (ViewUtils2.isPopupDecorShown()) {
                    ViewGroup mappedListParent = (ViewGroup) ViewUtils2.findDialogRootView();
                    if (mappedListParent != null) {
                        mappedListParent = (ViewGroup) mappedListParent.getChildAt(0);
                        if (mappedListParent != null) {
                            List<MappedView> mappedViews = actionHandler.getMappedViews();
                            if (mappedViews != null) {
                                // Each loop pass descends one level, from the last entry down to
                                // the current index. Example: 4 entries and current index 1 give
                                // three getChildAt steps. When the current entry is the last one,
                                // the first step uses child 0.
                                int childIndex = (actionHandler.getCurrentIndex() == mappedViews.size() - 1) ? 0 : mappedViews.get(actionHandler.getCurrentIndex() + 1).getIndexOfChild();
                                for (int i = mappedViews.size() - 1; i >= actionHandler.getCurrentIndex(); i--) {
                                    mappedListParent = (ViewGroup) mappedListParent.getChildAt(childIndex);
                                    childIndex = mappedViews.get(i).getIndexOfChild();
                                }
                            }
                            if (mappedListParent != null) {
                                // The walked-to view is accepted only if its class name ends with
                                // DropDownListView.
                                if (mappedListParent.getClass().toString().endsWith("DropDownListView")) {
                                    return mappedListParent;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        }

        MappedView currentTarget = null;

        // Each suspected entry above the current index restarts the walk at its view found in the
        // activity, and each other entry moves down by its recorded child index.
        for (int i = mappedViewArray.size() - 1; i > actionHandler.getCurrentIndex(); i--) {
            currentTarget = mappedViewArray.get(i);
            if (currentTarget.isSuspected()) {
                currentTarget.setUseMainView(actionHandler.getUseMainView());
                if (activityRef.get() != null) {
                    scroller = currentTarget.findViewInActivity(activityRef.get());
                }
            } else if (scroller != null) {
                scroller = ((ViewGroup) scroller).getChildAt(currentTarget.getIndexOfChild());
            }
        }

        // One more step by the child index of the entry just above the current one gives the
        // container; nothing reached gives null.
        if (currentTarget != null && scroller != null) {
            return (ViewGroup) ((ViewGroup) scroller).getChildAt(currentTarget.getIndexOfChild());
        }

        return null;
    }

    public final void scrollRecyclerTo(ViewGroup rvParentView, int position)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Reflective call; its checked exceptions reach findRecyclerItem, which logs them.
        Method method = rvParentView.getClass().getMethod("smoothScrollToPosition", int.class);
        method.setAccessible(true);
        method.invoke(rvParentView, position);
    }

    public final Fragment findFragment() {
        Fragment fragment = null;
        // Only when a fragment class name is recorded and the activity is a FragmentActivity. The
        // first fragment in the support manager that is an instance of that class, subclasses
        // included, is returned. Nested child fragments are not searched. An unknown class name is
        // logged and gives null.
        if (elementDescription.getData() != null && elementDescription.getData().getFragmentClass() != null && !elementDescription.getData().getFragmentClass().isEmpty() && activityRef.get() instanceof FragmentActivity) {
            Class fragmentClass = null;
            try {
                fragmentClass = Class.forName(elementDescription.getData().getFragmentClass());
            } catch (ClassNotFoundException e) {
                WalkMeLog.error("calcFindView() failed to find fragment named %s. error: %s", elementDescription.getData().getFragmentClass(), e.getMessage());
                return fragment;
            }

            FragmentManager fragmentManager = ((FragmentActivity) activityRef.get()).getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment currentFragment : fragments) {
                    if (fragmentClass.isInstance(currentFragment)) {
                        fragment = currentFragment;
                        break;
                    }
                }
            }
        }

        return fragment;
    }

    public final View findViewOfList() {
        ViewGroup listView = findListContainer();
        if (listView != null) {
            WalkMeLog.debug("findViewOfList() found list. diving in.");
            return findItemView(listView);
        } else {
            WalkMeLog.debug("findViewOfList() couldn't find list instance. data: %s", elementDescription.getData() != null ? elementDescription.getData().toString() : "");
            return null;
        }
    }

    public final View findViewByChain() {
        if (activityRef.get() == null || elementDescription.getData() == null || elementDescription.getData().getMappedViews() == null) {
            return null;
        }

        // The last entry is the outermost view and is looked up in the activity or fragment; each
        // step then takes a child at a recorded index. Example: with 3 entries the lookup uses
        // entry 2, then getChildAt with entry 2's index and then entry 1's, so entry 0's index is
        // never read.
        int backwardIndexConverter = elementDescription.getData().getMappedViews().size() - 1;
        MappedView currentTarget = elementDescription.getData().getMappedViews().get(backwardIndexConverter);

        currentTarget.setUseMainView(elementDescription.getData().getUseMainView());
        View parentView = currentTarget.findViewInActivityOrFragment(activityRef.get(), fragment);

        if (backwardIndexConverter == 0) {
            return parentView;
        }

        for (int i = backwardIndexConverter; i > 0; i--) {
            MappedView mappedView = elementDescription.getData().getMappedViews().get(i);
            // A non-group midway stops the walk, and the view reached so far is returned.
            if (parentView instanceof ViewGroup) {
                parentView = ((ViewGroup) parentView).getChildAt(mappedView.getIndexOfChild());
            } else {
                break;
            }
        }

        return parentView;
    }

}
