/*
 * Lets a WebView's fullscreen video take over the current activity's decor view, then restores the
 * previous screen state when it ends. onShowCustomView saves the decor's system UI visibility and
 * the requested orientation into fields. It then adds the page's view at full size, applies
 * FULLSCREEN_FLAGS and allows user rotation. A listener then reapplies the flags and layout
 * whenever system UI visibility changes. onHideCustomView removes the view, restores the saved
 * values and notifies the WebView through the stored callback. Each method catches exceptions and
 * only logs them.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.Arrays;

public class VideoChromeClient extends WebChromeClient {

    /**
     * A non-null customView marks fullscreen as active: onShowCustomView hides instead of showing,
     * and applyFullscreenLayout does nothing while it is null.
     */
    public View customView;
    public CustomViewCallback customViewCallback;
    /**
     * These two fields are written by onShowCustomView before anything changes and read back by
     * onHideCustomView, so they hold meaningful values only after a show reached the decor.
     */
    public int savedOrientation;
    public int savedUiVisibility;

    public static final int FULLSCREEN_FLAGS;

    static {
        // The literal is kept below KitKat or if building the flag set throws; otherwise the flags
        // hide the status and navigation bars while letting content lay out beneath them.
        int value = 1798;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                value =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
        } catch (Exception ex) {
            WalkMeLog.info("Failed applying view flag");
        }
        FULLSCREEN_FLAGS = value;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        try {
            // A new ARGB_8888 bitmap starts with all pixels zero, so the poster is a transparent
            // 10x10 image; null is returned only if creation throws.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
            WalkMeLog.info("Failed generating video poster");
        }
        return null;
    }

    @Override
    public void onHideCustomView() {
        try {
            Activity activity =
                    SdkController.getInstance().getCurrentActivity();
            // With no current activity, or no decor, nothing is removed or restored, customView
            // stays set and the callback is not invoked.
            if (activity != null) {
                ViewGroup decor = ViewUtils2.getDecorView(activity);
                if (decor == null) return;

                // The view is removed and the field cleared before the saved flags and orientation
                // are restored; the callback is then told and dropped, so a repeat hide cannot
                // notify twice.
                decor.removeView(customView);
                customView = null;
                decor.setSystemUiVisibility(savedUiVisibility);
                activity.setRequestedOrientation(savedOrientation);

                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                customViewCallback = null;
            }

        } catch (Exception ex) {
            WalkMeLog.info("Failed hide webview custom view");
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            // Only protected media (DRM video playback) is granted; camera, microphone and other
            // requests are denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            } else {
                // Below API M every request is denied, protected media included.
                request.deny();
            }
        } catch (Exception ignored) {
            WalkMeLog.info("Failed permission request");
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // A show while a view is already active does not swap views; it ends the current one,
            // and the new view is never attached.
            if (customView != null) {
                onHideCustomView();
                return;

            }
            Activity activity =
                    SdkController.getInstance().getCurrentActivity();
            if (activity != null) {
                // The field is set before the decor check, so if the decor is null the next show
                // call takes the hide path.
                customView = view;
                ViewGroup decor = ViewUtils2.getDecorView(activity);
                if (decor == null || customView == null) return;

                savedUiVisibility = decor.getSystemUiVisibility();
                savedOrientation = activity.getRequestedOrientation();
                customViewCallback = callback;

                decor.addView(
                        customView,
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                decor.setSystemUiVisibility(FULLSCREEN_FLAGS);
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_USER
                );

                // Bars revealed by user interaction change system UI visibility; this listener
                // pushes the fullscreen flags and layout back.
                customView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                scheduleLayoutUpdate(VideoChromeClient.this);
                            }
                        }
                );
            }
        } catch (Exception e) {
            WalkMeLog.info("Failed show webview custom view");
        }
    }

    public static void scheduleLayoutUpdate(VideoChromeClient host) {
        host.applyFullscreenLayout();
    }

    public final void applyFullscreenLayout() {
        try {
            Activity activity =
                    SdkController.getInstance().getCurrentActivity();
            if (customView != null && activity != null) {
                // The cast relies on addView having given the view FrameLayout.LayoutParams; any
                // other type throws and is logged.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) customView
                        .getLayoutParams();
                // Zero margins and MATCH_PARENT in both dimensions make the view fill the decor
                // again.
                params.bottomMargin = 0;
                params.topMargin = 0;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                customView.setLayoutParams(params);

                ViewGroup root = ViewUtils2.getDecorView(activity);
                if (root != null) {
                    root.setSystemUiVisibility(FULLSCREEN_FLAGS);
                }
            }

        } catch (Exception ex) {
            WalkMeLog.info("Failed updating video controls");
        }
    }

}
