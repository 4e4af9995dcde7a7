/*
 * Describes a tapped view as an ElementInfo so it can be matched again later. captureWithCallback
 * is the entry point: web views are described asynchronously through the web bridge at the tap
 * coordinates, and other views are captured synchronously by captureView. captureView picks its
 * method from the app's native matching flags. It returns either a ViewPathInspector result or a
 * record built from the view's id, resource name, content description, path, position and dialog
 * flag. For a view inside an AdapterView or RecyclerView, it also captures that list and the
 * item's position.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.jsbridge.WebBridge;

public class ViewCapture {

    /**
     * Climbs from childView until its parent is view, so child ends up as the direct child of
     * view, then asks the list for that child's position. RecyclerView's getChildLayoutPosition is
     * called by reflection. Any other container type, or any failure such as a parent that is not
     * a ViewGroup, gives 0.
     */
    public static int getChildPosition(View view, View childView) {
        try {
            View child = childView;
            ViewGroup parentView = (ViewGroup) child.getParent();
            while (parentView != null) {
                if (view == parentView) {
                    break;
                }
                child = parentView;
                parentView = (ViewGroup) parentView.getParent();
            }

            if (view instanceof AdapterView) {
                return ((AdapterView) view).getPositionForView(child);
            }

            if (view instanceof RecyclerView) {
                Object result = view.getClass().getMethod("getChildLayoutPosition", View.class).invoke(view, child);
                return (Integer) result;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        return 0;
    }

    public static ElementInfo captureView(View view, boolean onlyPath) {
        try {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity == null) {
                return null;
            }
            ElementInfo info = null;
            // Flags that are missing or throw while being read leave the default method in place.
            int method = ScreenRuleSet.defaultFeMethod;
            try {
                AppConfig builder = SdkController.getInstance().getAppData();
                ScreenRuleSet set = builder == null ? null : builder.getFeFlags();
                if (set != null) {
                    ScreenRuleSet.NativeMatchRule rule = set.getNative();
                    if (rule != null)
                        method = rule.getFeMethod();
                }
            } catch (Exception e) {

            }
            // Only methods 1 and 2 build a result; any other value makes the method return null.
            if (method == 1) {
                info = new ElementInfo(new ViewPathInspector(view, activity, onlyPath).getResult().toJson());
            } else if (method == 2) {
                int viewId = view.getId();
                String contentDescription = null;
                CharSequence contentDescriptionObj = view.getContentDescription();
                if (!TextUtils.isEmpty(contentDescriptionObj)) {
                    contentDescription = contentDescriptionObj.toString();
                }
                String activityName = ViewUtils2.getClassName(activity.getClass());
                String viewPath = ViewPathBuilder.buildViewPath(view).toPathString();
                String viewName = ViewUtils2.getClassName(view.getClass());
                String viewTag = null;

                if (viewId != View.NO_ID) {
                    try {
                        // An id with no resource name throws here and leaves the tag null.
                        viewTag = view.getContext().getResources().getResourceEntryName(viewId);
                    } catch (Exception e) {
                        viewTag = null;
                    }
                }

                // Low ids are not treated as stable identifiers
                if (viewId < 100) {
                    viewId = View.NO_ID;
                }

                int position = -1;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    // Position stays -1 when the parent is not a ViewGroup.
                    position = ((ViewGroup) parent).indexOfChild(view);
                }
                View container = findContainer(view);
                ElementInfo containerInfo = null;
                int containerPosition = -1;
                if (container != null) {
                    // Capturing the container recurses upward, so with method 2 each enclosing
                    // list adds one more level of nested container info.
                    containerInfo = captureView(container, false);
                    containerPosition = getChildPosition(container, view);

                }
                // The view counts as on a dialog only when its dialog tag is above zero and either
                // equals 2 or the root view is a small window. Tag 1 on a full-screen root gives
                // false; tag 1 on a small root, or tag 2, gives true.
                boolean isOnDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null &&
                        (int) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) > 0 &&
                        ((int) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) == 2 ||
                                ViewUtils2.isSmallWindow(view.getRootView()));

                info = new ElementInfo(activityName, null, viewPath, viewId, contentDescription, viewTag, viewName, position, isOnDialog, ViewPathBuilder.buildViewPath(view), containerInfo, containerPosition);
            }

            if (info != null) {
                // Activity name and current screen id are stamped on both kinds of result.
                info.setActivityName(ViewUtils2.getClassName(activity.getClass()));
                info.setScreenId(AnalyticsManager.getInstance().getCurrentView());
            }
            return info;
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return null;
    }

    /**
     * Starts at the parent and climbs to the nearest AdapterView or RecyclerView. It returns that
     * list, or null when the climb reaches a parent that is not a View at the top of the
     * hierarchy.
     */
    public static View findContainer(View view) {
        View container = null;
        if (view.getParent() == null) {
            return null;
        }
        container = (ViewGroup) view.getParent();

        while (container != null) {
            if (container instanceof AdapterView
                    || container instanceof RecyclerView) {
                break;
            } else {
                if (container.getParent() != null && container.getParent() instanceof View) {
                    container = (ViewGroup) container.getParent();
                } else {
                    container = null;
                    break;
                }
            }
        }

        return container;
    }

    public static void captureWithCallback(int x, int y, View view, boolean noChildren, CaptureCallback callback) {
        if (view instanceof WebView) {
            captureWebView(x, y, (WebView) view, callback);
        } else {
            ElementInfo info = captureView(view, noChildren);
            if (callback != null) {
                callback.onCaptured(info);
            }
        }
    }

    public static void captureWebView(int x, int y, WebView webView, final CaptureCallback callback) {
        final Activity activity = SdkController.getInstance().getCurrentActivity();
        // The result arrives through the bridge's callback, not as a return value; the activity is
        // read beforehand so the name reflects the screen at tap time.
        WebBridge.getInstance().describeElementAt(x, y, new WebBridge.ElementCallback() {
            @Override
            public void onFound(ElementInfo2 info2) {
                if (info2 != null && info2.getData() != null) {
                    ElementInfo info = new ElementInfo();
                    info.setUiElement(info2.getData().getUiElement());

                    if (activity != null) {
                        info.setActivityName(ViewUtils2.getClassName(activity.getClass()));
                    }

                    info.setScreenId(AnalyticsManager.getInstance().getCurrentView());
                    if(callback != null) {
                        callback.onCaptured(info);
                    }
                }
            }

            @Override
            public void onNotFound() {
                if (callback != null) {
                    callback.onNoResult();
                }
            }
        });
    }

    public interface CaptureCallback {
        void onCaptured(ElementInfo info);

        void onNoResult();
    }
}
