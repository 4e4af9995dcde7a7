package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPathBuilder {
    /**
     * Produces root-to-leaf paths. Each entry records the view id, the class name, and the count
     * of earlier siblings with the same class name, compared ignoring case.
     */
    public static NodePath buildViewPath(View view){
        List<ItemReference> pathList = new ArrayList<>();
        List<Integer> indexList = new ArrayList<>();
        // ascend the view hierarchy and collect class name and index within the hierarchy tree
        while (true) {
            ViewGroup parent = ((ViewGroup)view.getParent());
            if (parent!= null) {
                // get name
                String className = ViewUtils2.getClassName(view.getClass());
                int elementId = view.getId();
                // iterate all siblings to find index within the class
                int countSameClass=0;
                // Only siblings before the view are counted, so the first view of a class gets 0.
                for (int i = 0; i< parent.getChildCount(); i++) {
                    if (parent.getChildAt(i)==view) {
                        // found out the index, break
                        break;
                    }
                    if (ViewUtils2.getClassName(parent.getChildAt(i).getClass())!= null && ViewUtils2.getClassName(parent.getChildAt(i).getClass()).equalsIgnoreCase(className)) {
                        // found class with same name
                        countSameClass++;
                    }
                }

                pathList.add(0, new ItemReference(elementId, className, countSameClass));
                // The absolute child index is kept in parallel with the class-relative index.
                indexList.add(0, parent.indexOfChild(view));
                // Ascending stops at the parent whose own parent is not a ViewGroup, so the
                // topmost ViewGroup is never added as an entry.
                if (parent.getParent() != null && parent.getParent() instanceof ViewGroup) {
                    view = parent;
                } else {
                    break;
                }
            }
            else break;
        }
        return new NodePath(pathList, indexList);
    }
}
