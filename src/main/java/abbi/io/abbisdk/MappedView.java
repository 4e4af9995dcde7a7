/*
 * Captures enough about a view to find it again later: its numeric id, that id's resource entry
 * name, its canonical class name, its index among its parent's children and a list type. These
 * fields round-trip through JSON. Lookups search a chosen root (front screen, fragment or
 * activity) with findViewInTree. That method resolves both the numeric id and the named id and,
 * when they disagree, picks a candidate by recorded class and then by child index. equals and
 * hashCode both key on viewId and idName, so equal instances hash alike.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MappedView {
    public int viewId;
    /**
     * Set to 0 when the id was confirmed from the root view and is above 1000, otherwise 1;
     * isSuspected reports the 0 case.
     */
    public int suspectType;
    public String idName;
    public int indexOfChild;
    public String viewClassName;
    /**
     * When true, findViewInActivityOrFragment searches only the front screen root and ignores the
     * fragment and the activity.
     */
    public boolean useMainView = false;
    public int listType;

    public MappedView(View current) {
        this(current, -1);
    }

    /**
     * An indexOfChild of -1 marks an unknown index. equals then skips the index comparison, and
     * findViewInTree skips the index tie-break.
     */
    public MappedView(View current, int indexOfChild) {
        viewId = current.getId();
        if (viewId != View.NO_ID) {
            //check view actually exists canonically
            View rootView = current.getRootView();
            // idName and viewClassName are still null here, so this search uses only the numeric
            // id, with the decor-view fallback. A different result means the id does not lead back
            // to this view, for example when another view earlier in the tree has the same id.
            View childView = findViewInTree(rootView);
            if(childView != current) {
                // this view isn't found from its root view. use indexing instead
                suspectType = 1;
            } else if (viewId > 1000) {
                suspectType = 0;
                // Only this branch stores a resource name; if the lookup fails, resourceNameFromId
                // yields an empty string.
                idName = resourceNameFromId(current.getContext(), viewId);
            } else {
                suspectType = 1;
            }
        } else {
            suspectType = 1;
        }
        this.indexOfChild = indexOfChild;
        viewClassName = current.getClass().getCanonicalName();
    }

    public MappedView(JSONObject jsonMappedView) {
        listType = jsonMappedView.optInt("listType", -1);
        indexOfChild = jsonMappedView.optInt("indexOfChild", 0);
        idName = jsonMappedView.optString("idName", "");
        viewId = jsonMappedView.optInt("id", View.NO_ID);
        // Without a stored suspectType, a missing id defaults to 1, as in the view constructor,
        // and a present id defaults to 0.
        suspectType = jsonMappedView.optInt("suspectType", viewId == View.NO_ID ? 1 : 0);
        viewClassName = jsonMappedView.optString("viewClassCanonicalName", null);
        WalkMeLog.debug("findViewById() initialized MappedView with data: %s", this.toString());
    }

    /**
     * Looks the name up as an id in the app package first and then among the platform ids. Returns
     * 0 when neither has it, and -1 when the name is null or the lookup throws.
     */
    public static int resourceIdFromName(Context context, String name){
        try {
            if(name == null) {
                WalkMeLog.debug("resource name returned null. stopping.");
                throw new NullPointerException("ID name is null.");
            }
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            if (id == 0) //if id not found in app context then search in android context
                id = Resources.getSystem().getIdentifier(name, "id", "android");
            return id;
        }catch (Exception e){
            WalkMeLog.error("ERR  getResourceInt , Couldn't find id of resource name");
            return -1;
        }
    }
    /**
     * Returns an empty string when the id has no resource entry.
     */
    public static String resourceNameFromId(Context context, int id){
        String resourceName = "";
        try{
            resourceName = context.getResources().getResourceEntryName(id);
        }
        catch (Exception e){
            WalkMeLog.error("ERR getResourceName ,Couldn't find id of resource name"+e.getLocalizedMessage());
        }
        return resourceName;
    }

    /**
     * Stops at the first malformed element and returns the views parsed so far; a null array
     * yields an empty list.
     */
    public static List<MappedView> fromJsonArray(JSONArray jsonAncestorArray) {
        List<MappedView> ancestors = new ArrayList<>();
        try {
            for (int i = 0; i < jsonAncestorArray.length(); ++i) {
                JSONObject jsonMappedView = jsonAncestorArray.getJSONObject(i);
                ancestors.add(new MappedView(jsonMappedView));
            }
        }catch (Exception ex) {
            WalkMeLog.error("failed "+ex.getMessage());
        }
        return ancestors;
    }

    /**
     * Writes the same keys the JSON constructor reads, so fromJsonArray(toJsonArray(list))
     * restores every field except useMainView, which is not stored.
     */
    public static JSONArray toJsonArray(List<MappedView> mappedViews) {
        JSONArray jsonAncestorArray = new JSONArray();
        try {
            for (MappedView mv: mappedViews) {
                jsonAncestorArray.put(mv.toJson());
            }
        }catch (Exception ex) {
            WalkMeLog.error("failed "+ex.getMessage());
        }
        return jsonAncestorArray;
    }

    /**
     * Returns null while ViewUtils2 reports a dialog covering the screen, or when no front root
     * exists.
     */
    public View findViewOnScreen() {
        View mainView = ViewUtils2.getFrontRootView();
        View targetView = null;
        if (!ViewUtils2.isDialogCovering()) {
            if (mainView != null) {
                targetView = findViewInTree(mainView);
            }
        }
        return targetView;
    }

    public View findViewInActivity(Activity activity) {
        View targetView = null;
        View mainView = ViewUtils2.findRootView(activity);
        if (mainView != null) {
            targetView = findViewInTree(mainView);
        }
        return targetView;
    }

    /**
     * Search order: the front screen only when useMainView is set. Otherwise the fragment's view
     * comes first, then the activity's root if the fragment is absent, has no view, or lacks the
     * target.
     */
    public View findViewInActivityOrFragment(Activity activity, Fragment fragment) {
        if(activity == null) { return null; }
        View targetView = null;
        if (useMainView) {
            targetView = findViewOnScreen();
        } else {
            //try the fragment first.
            if(fragment != null && fragment.getView() != null) {
                targetView = findViewInTree(fragment.getView());
            }
            //if we still haven't found it, then search the current Activity
            if (targetView == null) {
                //get current activity root view.
                targetView = findViewInActivity(activity);
            }
        }
        return targetView;
    }

    /**
     * Finds two candidates, one by viewId and one by the id resolved from idName, and picks
     * between them. Example: if both exist and differ, and only the named one is an instance of
     * the recorded class, the named one wins.
     */
    public View findViewInTree(View baseView) {
        try {
            View viewFromInt = baseView.findViewById(viewId);
            View viewFromString = null;
            if(idName != null) {
                try {
                    viewFromString = baseView.findViewById(MappedView.resourceIdFromName(baseView.getContext(), idName));
                } catch (Exception e) {
                    WalkMeLog.debug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }
            }

            //if the view is missing, then try to find it in the current activity's decor view
            if(viewFromInt == null) {
                WalkMeLog.debug("findViewById()  viewFromInt is null try getDecorView");
                // The numeric-id search falls back to the current activity's decor view, which may
                // hold views outside baseView.
                Activity currentActivity = SdkController.getInstance().getCurrentActivity();
                if(currentActivity != null) {
                    View decorView = currentActivity.getWindow().peekDecorView();
                    if(decorView != null) {
                        viewFromInt = decorView.findViewById(viewId);
                    }
                }
            }

            // Either candidate alone is returned directly, so a null result here means both
            // searches failed.
            if(viewFromInt == null) {
                WalkMeLog.debug("findViewById() viewFromInt is null.");
                return viewFromString;
            }
            if(viewFromString == null) {
                WalkMeLog.debug("findViewById() viewFromInt and viewFromString are null.");
                return viewFromInt;
            }
            if(viewFromInt == viewFromString) {
                /*
                 * We found the same pointer doing search by id provided on findViewById call and
                 * on search with id string.
                 */
                WalkMeLog.debug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            }
            // if both the ints and the strings return views, check if they have the recorded viewClassName
            // prefer views if the string version and int versions are assignable to the mapped view.
            try {
                // Class.forName throws for a null or unresolvable recorded class name; the catch
                // below then falls back to the named candidate.
                Class<?> mappedViewClass = Class.forName(viewClassName);
                boolean typesMatchForStringView = mappedViewClass.isAssignableFrom(viewFromString.getClass());
                boolean typesMatchForIntView = mappedViewClass.isAssignableFrom(viewFromInt.getClass());
                WalkMeLog.debug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s",
                        viewFromString.getClass().getCanonicalName(),
                        viewFromInt.getClass().getCanonicalName(),
                        viewClassName);
                if(typesMatchForStringView) {
                    if(!typesMatchForIntView) {
                        WalkMeLog.debug("findViewById() view-string has the same class, view-int doesn't.");
                        return viewFromString;
                    } else {
                        WalkMeLog.debug("findViewById() both views had the same classes. searching via index");
                        // When both classes match, the tie is broken by position under the parent,
                        // checking the named candidate first. Example: indexOfChild 2, with the
                        // named view at index 0 and the numeric view at index 2, returns the
                        // numeric one. With no recorded index, or no match, the named one wins.
                        if(indexOfChild != -1) {
                            if(viewFromString.getParent() instanceof ViewGroup) {
                                int stringViewIndex = ((ViewGroup)(viewFromString.getParent())).indexOfChild(viewFromString);
                                if(stringViewIndex == indexOfChild) {
                                    WalkMeLog.debug("findViewById() view-string has the right index of %s", indexOfChild);
                                    return viewFromString;
                                }
                            }
                            if(viewFromInt.getParent() instanceof ViewGroup) {
                                int intViewIndex = ((ViewGroup)(viewFromInt.getParent())).indexOfChild(viewFromInt);
                                if (intViewIndex == indexOfChild) {
                                    WalkMeLog.debug("findViewById() view-int has the right index of", indexOfChild);
                                    return viewFromInt;
                                }
                            }
                            WalkMeLog.debug("findViewById() no view had the right index. returning default view-string.");
                            return viewFromString;
                        } else {
                            return viewFromString;
                        }
                    }
                } else {
                    //the string view has the wrong class. return the int view if its class matches.
                    if(typesMatchForIntView) {
                        WalkMeLog.debug("findViewById() view-int has the right class.");
                        return viewFromInt;
                    } else {
                        WalkMeLog.debug("findViewById() both views have the wrong type of class. returning view-string");
                        return viewFromString;
                    }
                }
            } catch(Exception e) {
                WalkMeLog.error("Failed to get proper view in findViewById#1. error: %s", e.getMessage());
            }
            return viewFromString;
        } catch (Exception e) {
            // Any other failure, such as a null baseView, yields null.
            WalkMeLog.error("Failed to get proper view in findViewById#2. error: %s", e.getMessage());
        }
        return null;
    }

    public void setUseMainView(boolean useMainView) {
        this.useMainView = useMainView;
    }

    public boolean matchesId(int id) {
        return id == viewId;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public int getListType() {
        return listType;
    }

    /**
     * A listType of 10 or 20 makes equals ignore indexOfChild.
     */
    public final boolean isSpecialListType() {
        return listType == 20 || listType == 10;
    }

    /**
     * Requires equal viewId, suspectType and listType, plus a non-null equal idName and an equal
     * viewClassName. indexOfChild is compared only when neither index is -1 and the list type is
     * not special. Example: indexes 2 and -1 still match, while 2 and 3 match only when listType
     * is 10 or 20.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MappedView)) {
            return false;
        }
        MappedView mappedView = (MappedView) obj;
        if (viewId != mappedView.viewId ||
                this.suspectType != mappedView.suspectType ||
                this.listType != mappedView.listType) {
            return false;
        }
        //differing indexes only count when both are set, except for special list types
        if ((!isSpecialListType() && indexOfChild != mappedView.indexOfChild) &&
                ((mappedView.indexOfChild != -1) && (indexOfChild != -1) )) {
            return false;
        }
        // A null idName never equals anything, not even an equal MappedView with a null idName;
        // a null viewClassName equals only another null viewClassName.
        if (idName == null || !idName.equals(mappedView.idName) ||
                (viewClassName == null ? mappedView.viewClassName != null : !viewClassName.equals(mappedView.viewClassName))) {
            return false;
        }
        return true;
    }

    /**
     * True for suspectType 0, the value the view constructor sets when it confirmed the id and
     * stored its resource name.
     */
    public final boolean isSuspected() {
        return suspectType == 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("suspectType", suspectType);
            json.put("listType", listType);
            json.put("indexOfChild", indexOfChild);
            json.put("idName", idName);
            json.put("id", viewId);
            json.put("viewClassCanonicalName", viewClassName);
        }catch (Exception ex) {
            WalkMeLog.error("failed to create json object "+ex.getMessage());
        }
        return json;
    }

    /**
     * Built only from fields that equals requires to match, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        return 31 * viewId + (idName != null ? idName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MappedView{" +
                "type=" + suspectType +
                ", listType=" + listType +
                ", indexOfChild=" + indexOfChild +
                ", id=" + viewId +
                ", idName='" + idName + '\'' +
                ", className='" + viewClassName + '\'' +
                '}';
    }
}
