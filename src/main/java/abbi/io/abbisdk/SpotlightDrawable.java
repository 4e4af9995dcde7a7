/*
 * Draws a dimming overlay with a cut-out around a target. An offscreen bitmap the size of the
 * screen is filled with the shadow or style color. SpotlightTarget then erases its shape using a
 * CLEAR-mode paint, and the bitmap is copied onto the canvas being drawn. updateRect rebuilds the
 * target with a new rectangle, while refreshOverlay only invalidates. Both return without effect
 * once the activity or the weakly held view is gone.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotlightDrawable extends Drawable {

    public SpotlightTarget spotlight;
    public WidgetStyle highlightStyle;
    public Bitmap bitmap;
    public Canvas canvas;
    public final Paint clearPaint;
    /**
     * Held weakly so the drawable does not keep the target view alive.
     */
    public WeakReference<View> viewRef;

    public SpotlightDrawable(SpotlightTarget spotlight) {
        this.spotlight = spotlight;
        viewRef = new WeakReference<>(this.spotlight.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode turns every pixel the spotlight draws fully transparent, which cuts the hole
        // in the overlay.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(SpotlightTarget spotlight, WidgetStyle widgetStyle) {
        this.spotlight = spotlight;
        viewRef = new WeakReference<>(this.spotlight.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // With a style, its priority becomes the custom horizontal radius and its limit the
        // vertical radius.
        highlightStyle = widgetStyle;
        if (widgetStyle != null) {
            spotlight.setCustomHorizontalRadius(widgetStyle.getPriority());
            spotlight.setCustomVerticalRadius(widgetStyle.getLimit());
        }
    }

    public void refreshOverlay() {
        if (spotlight == null || spotlight.getActivity() == null || viewRef.get() == null) {
            return;
        }
        try {
            invalidateSelf();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }


    public void updateRect(RectF rect) {
        if (spotlight == null || spotlight.getActivity() == null
            || rect == null || viewRef.get() == null) {
            return;
        }

        // The target is rebuilt from the stored activity and view with the new rectangle, then
        // invalidated to redraw.
        spotlight = new SpotlightTarget(spotlight.getActivity(), viewRef.get(), rect);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        //@#Not-in-use
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        //@#Not-in-use
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT because the overlay mixes partial alpha with fully transparent
        // cut-outs.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // Here canvas is the draw argument, not the field. The bitmap is created on the first
            // draw at screen size and reused afterwards. A null argument recycles the old bitmap
            // and replaces it.
            if (bitmap == null || canvas == null) {
                if (bitmap != null) bitmap.recycle();
                if (spotlight != null) {
                    bitmap = Bitmap.createBitmap(spotlight.getScreenWidth(),
                            spotlight.getScreenHeight(),
                            Bitmap.Config.ARGB_8888);

                    this.canvas = new Canvas(bitmap);
                }
            }

            if (this.canvas != null) {
                // The offscreen bitmap is cleared before each refill, so the translucent fill
                // never blends with the previous frame and a moved cut-out leaves no trace.
                this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int highlightLayerColor = Theme.SHADOW_COLOR;
                try {
                    if (highlightStyle != null && highlightStyle.getFontFamily() != null) {
                        // The style's font-family string is parsed as a color and its font-weight
                        // as a float alpha scale. Any parse failure keeps Theme.SHADOW_COLOR.
                        highlightLayerColor = ViewUtils2.scaleColorAlpha(Color.parseColor(highlightStyle.getFontFamily()), Float.parseFloat(highlightStyle.getFontWeight()));
                    }
                } catch (Exception ignored) {
                }
                this.canvas.drawColor(highlightLayerColor);

                if (spotlight != null) {
                    spotlight.draw(this.canvas, clearPaint);
                }
            }

            if (canvas != null && bitmap != null) {
                // The overlay is copied unscaled with its top-left corner at the canvas origin.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }

        } catch (Exception e) {
            WalkMeLog.error("Draw spotlight error: %s", e.getMessage());
        }
    }
}
