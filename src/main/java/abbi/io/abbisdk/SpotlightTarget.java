/*
 * Holds the on-screen geometry of a highlighted view and draws the cutout shape for it onto a
 * canvas. Position and size are kept in content coordinates, together with the size of the content
 * area. The circular flag, center, radius, bounds and diagonalRadius are derived from them in that
 * order, because diagonalRadius reads bounds. refresh re-reads the live view before every draw, so
 * the rect passed to the second constructor lasts only while the view is a WebView, is gone, or
 * its activity is gone.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class SpotlightTarget {

    /**
     * Rectangle from left/top to left+width/top+height, rebuilt by computeBounds whenever the
     * geometry is recomputed.
     */
    public RectF bounds = new RectF ();


    // Weak references so the target doesn't keep the activity and view in memory
    public WeakReference<Activity> activityRef;
    public WeakReference<View> viewRef;

    public Point center = new Point ();
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Lower limit for radius. It stays 0 until refresh or the rect constructor sets it to 8 dp.
     */
    public int minPadding;
    /**
     * Size of the content area, or of the window when no content view is found. draw and
     * shouldBeCircular use it to clamp and choose shapes.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * When true, draw paints a rounded rectangle; otherwise it paints an oval.
     */
    public boolean circular;
    public int radius;
    // Radius of a circle enclosing the bounds
    public int diagonalRadius;

    /**
     * Optional radii in pixels, set through the dp setters. When null, draw falls back to radius.
     */
    public Integer customHorizontalRadius = null;
    public Integer customVerticalRadius = null;

    public SpotlightTarget(Activity activity, View view) {
        this.activityRef = new WeakReference<Activity> (activity);
        ViewGroup contentView = ViewUtils2.getContentGroup(ViewUtils2.findRootView(activity));
        if (contentView != null) {
            screenWidth = contentView.getWidth();
            screenHeight = contentView.getHeight();
        } else {
            final Point screenSize = ViewUtils2.getWindowSize();
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        }
        this.viewRef = new WeakReference<View>(view);
        // If the view is gone or is a WebView, or the activity is gone, refresh does nothing. The
        // geometry then stays at zero with minPadding 0.
        refresh();
    }


    public SpotlightTarget(Activity activity, View view, RectF rect) {

        this.activityRef = new WeakReference<Activity> (activity);
        this.viewRef = new WeakReference<View>(view);

        Point point;
        // On action-bar activities without a permanent menu key, the rect's top is only shifted up
        // by the status bar height. Otherwise getPointInContent converts both coordinates.
        if (ViewHelper.isActionBarActivity(activity) &&
                !ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) {
            int rectX = (int) rect.left;
            int rectY = (int) rect.top;
            point = new Point(rectX, rectY - ViewUtils2.getStatusBarHeight(activity));
        } else {
            point = ViewUtils2.getPointInContent((int) rect.left, (int) rect.top);
        }

        left = point.x;
        top = point.y;
        width = (int) rect.width();
        height = (int) rect.height();
        minPadding = ViewUtils2.dpToPx(8);
        ViewGroup contentView = ViewUtils2.getContentGroup(ViewUtils2.findRootView(activity));
        if (contentView != null) {
            screenWidth = contentView.getWidth();
            screenHeight = contentView.getHeight();
        } else {
            final Point screenSize = ViewUtils2.getWindowSize();
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        }

        circular = shouldBeCircular();
        center = new Point(left + width / 2, top + height / 2);
        radius = computeRadius();
        bounds = computeBounds();
        diagonalRadius = computeDiagonalRadius();
    }


    /**
     * Only left changes here. Derived values pick it up at the next setTop, refresh or draw.
     */
    public void setLeft(int newLeft) {
        left = newLeft;
    }

    public void setTop(int newTop) {
        top = newTop;
        circular = shouldBeCircular();
        center = new Point(left + width / 2, top + height / 2);
        radius = computeRadius();
        bounds = computeBounds();
        diagonalRadius = computeDiagonalRadius();
    }

    public void draw(Canvas canvas, Paint backgroundPaint) {

        refresh();

        if (isCircular()) {
            int horizontalRadius;
            if (customHorizontalRadius != null) {
                horizontalRadius = customHorizontalRadius;
            } else {
                horizontalRadius = radius;
            }
            int verticalRadius;
            if (customVerticalRadius != null) {
                verticalRadius = customVerticalRadius;
            } else {
                verticalRadius = radius;
            }

            // On each axis the rectangle grows by the radius only when it fits on both sides;
            // otherwise it keeps the view's edges on that axis. For example, take left 100, top
            // 200, width 300, height 100 and radii 16 on a 1080x1920 area. Then 84 > 0 and 416 <
            // 1080, and 184 > 0 and 316 < 1920, giving (84, 184, 416, 316).
            int leftColor = left - horizontalRadius;
            int topColor  = top - verticalRadius;

            boolean rightMargin  = leftColor > 0;
            boolean leftExceeded     = left + horizontalRadius + width < screenWidth;
            boolean topMove   = top - verticalRadius > 0;
            boolean topExceeded      = top + verticalRadius + height < screenHeight;
            boolean drawRight  = rightMargin && leftExceeded;
            boolean drawTop    = topMove && topExceeded;

            leftColor = drawRight ? leftColor : left;
            topColor  = drawTop ? topColor : top;

            int right;
            int bottom;
            if (drawRight) {
                 right = (left + width + horizontalRadius);
            }
            else{
                right = (leftColor + width);
            }
            if(drawTop){
                 bottom = (top + height + verticalRadius);
            }
            else{
                bottom = (topColor + height);
            }

            // The final clamp keeps the rectangle inside the content area.
            leftColor = leftColor < 0 ? 0 : leftColor;
            topColor = topColor < 0 ? 0 : topColor;
            right = right > screenWidth ? screenWidth : right;
            bottom = bottom > screenHeight ? screenHeight : bottom;

            canvas.drawRoundRect(new RectF(
                            leftColor,
                            topColor,
                            right,
                            bottom
                    ),
                    horizontalRadius,
                    verticalRadius,
                    backgroundPaint
            );
        } else {
            int centerX = center.x;
            int centerY = center.y;
            // On each axis, the oval reaches diagonalRadius plus the custom radius, or half of
            // radius when none is set. For example, diagonalRadius 212 and radius 16 give a
            // 440x440 circle around center.
            int tempDiagonalX = diagonalRadius;
            int tempDiagonalY = diagonalRadius;
            if (customHorizontalRadius != null) {
                tempDiagonalX += customHorizontalRadius;
            } else {
                tempDiagonalX += radius / 2;
            }
            if (customVerticalRadius != null) {
                tempDiagonalY += customVerticalRadius;
            } else {
                tempDiagonalY += radius / 2;
            }
            canvas.drawOval(new RectF(
                            centerX - tempDiagonalX,
                            centerY - tempDiagonalY,
                            centerX + tempDiagonalX,
                            centerY + tempDiagonalY
                    ),
                    backgroundPaint
            );
        }
    }

    public Activity getActivity() {
        Activity result = null;
        if ( activityRef!= null) result = activityRef.get();
        return result;
    }

    public int getRadius() {
        return radius;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    /**
     * Returns null once the view has been garbage-collected.
     */
    public View getView() {
        return viewRef.get();
    }

    public Rect getBoundsRect() {
        Rect result = new Rect();
        bounds.round(result);
        return result;
    }

    public RectF getBounds() {
        return bounds;
    }

    /**
     * The argument is in dp and is stored in pixels; null clears it.
     */
    public void setCustomHorizontalRadius(Integer radius) {
        customHorizontalRadius = radius != null ? ViewUtils2.dpToPx(radius) : null;
    }

    public void setCustomVerticalRadius(Integer radius) {
        customVerticalRadius = radius != null ? ViewUtils2.dpToPx(radius) : null;
    }

    public final boolean isCircular() {
        return circular;
    }

    public final boolean shouldBeCircular() {

        int avg = (width + height) / 2;
        // Roughly 40% of the shorter screen side, in integer steps; for example, 1080 gives 108*4
        // = 432. An avg above this always yields true.
        int max = (Math.min(screenHeight, screenWidth) / 10) * 4;

        if (avg > max) {
            return true;
        }

        boolean enoughSize = (avg >= ViewUtils2.dpToPx(40));
        // If the width and height are roughly the same,
        // it's best to draw a circle instead of a round-rect
        boolean roundShape = (width * 1.2 > height && height > width * 0.8) || (height * 1.2 > width && width > height * 0.8);

        // A near-square view such as 120x110 gives false. An elongated one such as 300x100 gives
        // true if its average side is at least 40 dp.
        return enoughSize && !roundShape;
    }

    public final int computeRadius() {
        int smallestSide = Math.min(width, height);
        // For example, a 300x100 view gives max(100/20, minPadding) = max(5, minPadding), so small
        // views get minPadding.
        return Math.max((smallestSide / 20), minPadding);
    }

    public final int computeDiagonalRadius() {
        int horizontalCircularRadius = (int) bounds.width() / 2;
        int verticalCircularRadius = (int) bounds.height() / 2;
        int circularLargestSide = Math.max(horizontalCircularRadius, verticalCircularRadius);
        // The longest half-side times √2, which is the radius of a circle around a square with
        // that half-side. For example, 300x100 bounds give 150 × 1.414, truncated to 212.
        return (int) (circularLargestSide * (Math.sqrt(2) / 2) * 2);
    }

    public final RectF computeBounds () {
        return new RectF(left, top, left + width, top + height);
    }

    public void refresh(){
        try{
            // WebViews are skipped, which leaves geometry from the rect constructor in place
            // across redraws. Any exception is logged and leaves the previous values.
            if(viewRef.get() != null && !(viewRef.get() instanceof WebView)){
                if(activityRef.get()!=null){
                    Activity activity = activityRef.get();
                    View view = viewRef.get();
                    final int [] location = ViewUtils.getWindowLocation(view);
                    Point point;
                    // On action-bar activities without soft navigation, the navigation bar height
                    // is subtracted from x and the status bar height from y. Otherwise
                    // getPointInContent converts both coordinates.
                    if(ViewHelper.isActionBarActivity(activity) && !ViewUtils2.hasSoftNavigation() ){
                        point = new Point(location[0] - ViewUtils2.getNavigationBarHeight(view.getContext()), location[1] - ViewUtils2.getStatusBarHeight(activity));
                    }
                    else {
                        point = ViewUtils2.getPointInContent (location[0], location[1]);
                    }
                    this.width =  view.getWidth ();
                    this.height = view.getHeight ();
                    this.left = point.x;
                    this.top = point.y;
                    this.minPadding = ViewUtils2.dpToPx(8);
                    this.circular = shouldBeCircular();
                    this.center = new Point (this.left + this.width / 2, this.top + this.height / 2);
                    this.radius = computeRadius();
                    this.bounds = computeBounds();
                    this.diagonalRadius = computeDiagonalRadius ();
                }
            }
        }
        catch(Exception e){
            WalkMeLog.error(e.getMessage());
        }
    }
}
