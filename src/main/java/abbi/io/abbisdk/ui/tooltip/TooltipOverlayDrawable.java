/*
 * A single paint, coloured once from the theme in the constructor, serves every draw; setAlpha and
 * setColorFilter change that paint and call invalidateSelf so that the drawable's host redraws it.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.TypedValue;
import android.graphics.drawable.Drawable;

/**
 * Marks a tooltip's target: a filled circle in the theme's accent colour, centred in the bounds.
 */
public class TooltipOverlayDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TooltipOverlayDrawable(Context context) {
        TypedValue accent = new TypedValue();
        // With resolveRefs true, a colour reference in the theme is followed to its final value
        // before data is read.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        paint.setColor(accent.data);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side: bounds of 40 by 20 give a radius of 10, so the
        // circle touches only the top and bottom.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the area outside the circle is left uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
