/*
 * Static helpers for view geometry and attachment and for inverting a drawable's colors; the
 * location helpers return two-element x, y arrays.
 */
package abbi.io.abbisdk;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class ViewUtils {
    /**
     * The matrix negates each color channel and adds 255 while alpha passes through, so it inverts
     * colors; a pixel with red 200 becomes red 55.
     */
    public static final float[] invertColorsMatrix = {-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * Looks at direct children only, not deeper descendants; with no children, or only elevations
     * of 0 or less, it returns 0.
     */
    public static float getMaxElevation(ViewGroup root) {
        float maxElevation = 0.0f;
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (ViewCompat.getElevation(view) > maxElevation) {
                maxElevation = ViewCompat.getElevation(view);
            }
        }
        return maxElevation;
    }

    /**
     * The boolean from getGlobalVisibleRect is dropped; an exception is logged and the rect is
     * returned as filled so far.
     */
    public static Rect getGlobalVisibleRect(View view) {
        Rect result = new Rect();
        try {
            view.getGlobalVisibleRect(result);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    public static void applyInvertedColors(Drawable drawable) {
        drawable.setColorFilter(new ColorMatrixColorFilter(invertColorsMatrix));
    }

    /**
     * A null or cleared reference gives {0, 0}, the same result as a view at the window origin.
     */
    public static int[] getViewLocation(WeakReference<? extends View> view) {
        if (view == null || view.get() == null) {
            return new int[]{0, 0};
        }
        return getWindowLocation(view.get());
    }

    /**
     * Clamps the frame to the screen: a negative left becomes 0 and a negative top becomes the
     * status bar height, and on a 1080-pixel-wide screen a right of 1200 becomes 1080. On an
     * exception the rect is returned as filled so far.
     */
    public static Rect getVisibleDisplayRect(View view) {
        Rect visibleRect = new Rect();
        try {
            view.getWindowVisibleDisplayFrame(visibleRect);
            Point displaySize = ViewUtils2.getWindowSize();
            // clamp the visible frame to the screen bounds
            if (visibleRect.left < 0) {
                visibleRect.left = 0;
            }
            if (visibleRect.top < 0) {
                visibleRect.top = ViewUtils2.getStatusBarHeight(view.getContext());
            }
            if (visibleRect.right > displaySize.x) {
                visibleRect.right = displaySize.x;
            }
            if (visibleRect.bottom > displaySize.y) {
                visibleRect.bottom = displaySize.y;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return visibleRect;
    }

    public static boolean isViewAttached(View view) {
        boolean isAttached;
        if (view == null) {
            return false;
        }
        // Views on API 19 or later answer directly; older versions go through ViewCompat.
        if (Build.VERSION.SDK_INT >= 19) {
            isAttached = view.isAttachedToWindow();
        } else {
            isAttached = ViewCompat.isAttachedToWindow(view);
        }
        return isAttached;
    }

    public static int[] getWindowLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * Screen coordinates, unlike getWindowLocation's window coordinates; the two differ when the
     * window itself is offset on the screen.
     */
    public static int[] getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
