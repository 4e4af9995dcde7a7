/*
 * Describes a touched view as an ElementInfo by climbing from the view through its parents, adding
 * one MappedView per level to pathNodes, and reading the position within the first list-like
 * container met (AdapterView, RecyclerView or BottomNavigationView). The constructor runs that
 * climb through the recursive inspectParentView, then trims the path and picks the index of the
 * list level, using updatePath when a parent container is captured and findLastMatchIndex
 * otherwise. pathNodes is replaced with a sublist when trimmed, and findFragment reads its last
 * node afterwards, so it sees the trimmed path. A dialog flag taken from the touched view's tag
 * completes the inputs to ElementInfo.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class ViewPathInspector extends BaseSdkObject {
    /**
     * Index 0 is the touched view; each later entry is one parent level higher.
     */
    public List<MappedView> pathNodes = new ArrayList<>();
    public final ElementInfo result;

    public ViewPathInspector(View touchedView, final Activity activity, boolean parentContainerCapture) {

        MappedView node = new MappedView(touchedView);
        pathNodes.add(node);
        // Position of the touched item inside the first list container found, or -1 when no
        // container resolved one.
        int touchedChildPosition = inspectParentView(touchedView);
        int resolvedPosition;
        if (parentContainerCapture) {
            resolvedPosition = updatePath(node, touchedChildPosition);
        } else {
            resolvedPosition = findLastMatchIndex();
        }

        Fragment activeFragment = findFragment(activity);

        final String touchedViewName = ViewUtils2.extractText(new WeakReference<>(touchedView));

        boolean isDialog;
        // The tag must be present and positive, and either equal 2 or sit in a small root window;
        // e.g. a tag of 1 on a full-screen window gives false.
        isDialog = touchedView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null &&
                (((int) touchedView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog)) > 0) &&
                (((int) touchedView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog)) == 2 || (ViewUtils2.isSmallWindow(touchedView.getRootView())));

        result = new ElementInfo(
                activity,
                activeFragment,
                pathNodes,
                resolvedPosition, touchedChildPosition, touchedViewName, isDialog);
    }

    /**
     * Skips index 0 and remembers the latest special-list level; at the first suspected level
     * after one, the path is cut to end there and that list's index is returned. For [view, list,
     * a, suspected] it keeps 4 nodes and returns 1; with no list level it returns -1 and leaves
     * the path unchanged.
     */
    public final int findLastMatchIndex() {
        int position = -1;
        for (int i = 1; i < pathNodes.size(); i++) {
            MappedView prev = pathNodes.get(i);
            if (prev.isSpecialListType()) position = i;
            else if (position != -1 && prev.isSuspected()) {
                pathNodes = pathNodes.subList(0, i + 1);
                return position;
            }
        }
        return position;
    }

    public final int checkGroupMatch(int position, MappedView node, ViewGroup parentGroup) {
        // Drop-down lists keep the raw adapter position whatever the node flags say.
        if (parentGroup.getClass().toString().contains("DropDownListView")) {
            return position;
        } else if (node.isSpecialListType() && position != -1 && node.isSuspected()) {
            return position;
        } else if (!node.isSuspected() && node.isSpecialListType()) {
            // An unsuspected list level is not accepted, so the climb continues above this group.
            return inspectParentView(parentGroup);
        }
        return -1;
    }

    public final int updatePath(MappedView node, int position) {
        boolean positionResolved = position != -1;
        // Suspected touched node with no position: the path is cut back to that node alone.
        if (node.isSuspected()) {
            if (!positionResolved) {
                pathNodes.clear();
                pathNodes.add(node);
                return -1;
            }
            else return findLastMatchIndex();
        } else {
            if (!positionResolved) {
                // Unsuspected node with no position: the path is cut just after the first
                // suspected level above it, if any.
                for (int i = 1; i < pathNodes.size(); i++) {
                    MappedView next = pathNodes.get(i);
                    if (next.isSuspected()) {
                        pathNodes = pathNodes.subList(0, i + 1);
                        break;
                    }
                }
                return -1;
            } else {
                return findLastMatchIndex();
            }
        }
    }

    /**
     * Recursive climb that returns -1 once the parent is no longer a ViewGroup; each level visited
     * adds a MappedView holding the child index.
     */
    public final int inspectParentView(final View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            int childPosition = parentGroup.indexOfChild(view);
            MappedView node = new MappedView(parentGroup, childPosition);
            pathNodes.add(node);

            if (parentGroup instanceof AdapterView) {
                node.setListType(10);
                int relativePosition = ((AdapterView) parentGroup).getPositionForView(view);
                return checkGroupMatch(relativePosition, node, parentGroup);
            }

            if (RecyclerView.class.isAssignableFrom(parentGroup.getClass())) {
                try {
                    node.setListType(20);
                    // RecyclerView positions are read by reflection; if that fails the error is
                    // logged and the climb continues past this level.
                    int relativePosition = getRecyclerPosition(view, parentGroup);
                    WalkMeLog.debug("inspectParentView() position of view inside recycler-adapter: %s", relativePosition);
                    return checkGroupMatch(relativePosition, node, parentGroup);
                } catch (Exception e) {
                    WalkMeLog.error("inspectParentView() reflection error: " + e.getMessage());
                }
            } else if (BottomNavigationView.class.isAssignableFrom(parentGroup.getClass())) {
                //bottom navigation
                node.setListType(30);
                // Drops the touched view when it is not a BaselineLayout but the next node is, so
                // the path starts at the BaselineLayout; index 1 exists because this level was
                // just added.
                MappedView first = pathNodes.get(0);
                if (!first.getViewClassName().equals(BaselineLayout.class.getCanonicalName()) && pathNodes.get(1).getViewClassName().equals(BaselineLayout.class.getCanonicalName())) {
                    pathNodes.remove(0);
                }
                // A bottom navigation level ends the climb with the child's index inside the menu.
                return parentGroup.indexOfChild(view);
            }
            return inspectParentView(parentGroup);
        }
        return -1;
    }

    /**
     * Calls getChildLayoutPosition(View) by name on the group's runtime class.
     */
    public final int getRecyclerPosition(View view, ViewGroup group) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (Integer) group.getClass()
                .getMethod("getChildLayoutPosition", View.class)
                .invoke(group, view);
    }

    /**
     * Returns the first fragment with a view in which the last path node can be found, or null for
     * a non-FragmentActivity or when none matches.
     */
    public final Fragment findFragment(final Activity activity) {
        if (activity instanceof FragmentActivity) {
            final List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                MappedView last = pathNodes.get(pathNodes.size() - 1);
                for (int f = 0; f < fragments.size(); f++) {
                    final Fragment current = fragments.get(f);
                    if (current != null && current.getView() != null) {
                        View currentFragmentView = last.findViewInActivityOrFragment(activity, current);
                        if (currentFragmentView != null) return current;
                    }
                }
            }
        }

        return null;
    }

    public ElementInfo getResult() {
        return result;
    }
}
