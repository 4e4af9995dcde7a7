package abbi.io.abbisdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Utility to determine the current "path" of the user through the application. The path can be
 * of these structures:
 *
 * Simple: the current activity and its visible fragment.
 * ex) `MainActivity#WelcomeFragment`
 *
 * Tab Layout: a 'tab' has been selected within the activity.
 * ex) `MainActivity/TabLayout#1/WelcomeFragment`
 *
 * List Layout: a position within a list of the activity.
 * ex) `MainActivity/ListLayout#1/WelcomeFragment`
 */
public final class ScreenPathTracker {

    /**
     * Current screen path
     */
    public
    String screenPath = "AB_START";

    /**
     * Custom screen name, used instead of the screen path when set.
     */
    public
    String customScreenName;

    public
    boolean appendDomain=false;

    public
    String siteDomain;

    /**
     * Return the current screen description. A custom name is returned exactly as it is.
     * Otherwise it is the screen path, followed by `|www|` and the site domain when the
     * domain is to be appended.
     */
    public
    String
    getScreenId() {
        // A custom name wins outright. The "|www|" suffix and domain are added only when the
        // domain is non-empty and appendDomain is true; for example
        // "MainActivity|www|example.org".
        if (!TextUtils.isEmpty(customScreenName)) return customScreenName;
        else return screenPath + (TextUtils.isEmpty(siteDomain) ? "" : (appendDomain ? ("|www|"+siteDomain):""));
    }

    /**
     * Returns the simple class name of the last visible fragment, or an empty string
     * if there is none.
     */
    public final
    String getVisibleFragmentName(final Activity activity) {
        String fragmentName = "";
        try {

            // DON'T register non-visible fragments
            if (activity instanceof FragmentActivity ) {
                androidx.fragment.app.FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();

                if (fragments != null && fragments.size() > 0) {
                    // When several fragments are visible the last one wins, and the user-visible
                    // hint must be true as well.
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.getUserVisibleHint() &&
                                fragment.isVisible()) {
                            fragmentName = fragment.getClass().getSimpleName();
                        }
                    }
                }
            } else {
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // Only the first back-stack entry is checked. Its result is the entry's name,
                    // and the capture and promotion entries are skipped.
                    FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
                    if (!backStackEntry.getName().contentEquals("ABCaptureViewFragment") &&
                            !backStackEntry.getName().contentEquals("ABPromotionFragment")) {
                        fragmentName = backStackEntry.getName();
                    }
                }
            }
        } catch (Throwable e) {                WalkMeLog.error("===ERR getVisibleFragmentName " + e.getLocalizedMessage());

        }
        return fragmentName;
    }


    /**
     * ScreenPath formatted as `className/ListLayout#position/fragmentName`. The fragmentName
     * is left out when no fragment is visible.
     */
    public void
    setListScreenPath(int position, Activity activity) {
        if(activity!= null) {
            try {
                String className = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);

                StringBuilder screenPath = new StringBuilder();

                screenPath.append(className);
                screenPath.append("/ListLayout");
                screenPath.append("#");
                screenPath.append(position);

                if (!fragmentName.contentEquals("")) {
                    screenPath.append("/");
                    screenPath.append(fragmentName);
                }

                this.screenPath = screenPath.toString();
            } catch (Exception e) {                    WalkMeLog.error("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());

            }
        }
    }

    public void
    setAppendDomain(Boolean appendDomain){
        this.appendDomain=appendDomain;
    }

    public void
    setSiteDomain(String siteDomain){
        this.siteDomain =siteDomain;
    }

    /**
     * Returns null when there is no current activity or building the path throws.
     */
    public final
    String getCurrentScreenFullPath() {
        String fullPath=null;
        try {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if(activity!= null) {

                String className = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);
                StringBuilder screenPath = new StringBuilder();
                screenPath.append(className);
                if (!fragmentName.contentEquals("")) {
                    screenPath.append("#");
                    screenPath.append(fragmentName);
                }

                fullPath = screenPath.toString();
            }
        } catch (Exception e) {
            WalkMeLog.error("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }
        return fullPath;
    }

    /**
     * ScreenPath formatted as `className/TabLayout#position/fragmentName`. The fragmentName
     * is left out when no fragment is visible.
     */
    public void
    setTabScreenPath(int position, Activity activity) {
        if(activity!= null) {
            try {
                String className = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity);
                StringBuilder screenPath = new StringBuilder();
                screenPath.append(className);
                screenPath.append("/TabLayout");
                screenPath.append("#");
                screenPath.append(position);

                if (!fragmentName.contentEquals("")) {
                    screenPath.append("/");
                    screenPath.append(fragmentName);
                }

                this.screenPath = screenPath.toString();
            } catch (Exception e) {                    WalkMeLog.error("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());

            }
        }
    }

    /**
     * Sets a custom screen name, which is used instead of the screen path.
     */
    public void
    setCustomScreenName(String customScreenName) {
        this.customScreenName = customScreenName;
    }

    /**
     * Can also be null if no custom ScreenName is set.
     */
    public
    String
    getCustomScreenName() {
        return customScreenName;
    }

    public void
    refreshScreenPath(){
        String path = getCurrentScreenFullPath();
        if(path!=null) {
            screenPath = path;
        }
    }

    @Override
    public
    String toString() {
        return getScreenId();
    }

}
