/*
 * Draws a dimming overlay with a transparent cut-out around a target rectangle. Each onDraw clears
 * an offscreen bitmap, fills it with the overlay colour, erases a rounded rectangle or an oval
 * with a CLEAR-mode paint, then copies the bitmap onto the view's canvas. animateIn moves
 * animatedFraction from 0 to maxFraction over 500 ms, and each step redraws with the overlay
 * colour's alpha scaled by that fraction. An optional style overrides the padding on each axis,
 * the overlay colour and the final fraction.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class SpotlightView extends View{

    public Canvas canvas;

    public Paint paint;

    public Bitmap bitmap;

    public int holeRadius;

    public Rect mainRect;

    public int ovalPadding;
    public int minPadding = ViewUtils2.dpToPx(8);
    public boolean useRoundRect;
    public boolean visible;
    public int holeWidth;
    public int holeHeight;
    public int screenWidth;
    public int screenHeight;
    public Integer paddingX, paddingY;
    public String backColorHex, alphaText;
    public float maxFraction;

    public float animatedFraction = 0f;


    public SpotlightView(Context context, Rect mainRect, int bWdt, int bHgt, WidgetStyle style, boolean visible) {
        super(context);
        this.visible = visible;
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases pixels instead of painting them, which is what cuts the hole. It is
        // drawn only on the offscreen bitmap, so only the overlay's own pixels are erased.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);


        Point pt = ViewUtils2.getWindowSize();
        screenWidth = pt.x;
        screenHeight = pt.y;

        this.mainRect = mainRect;
        // The bitmap is sized by bWdt and bHgt, while the shape and edge checks use the window
        // size from ViewUtils2.getWindowSize.
        bitmap = Bitmap.createBitmap(bWdt, bHgt, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        holeWidth = mainRect.right - mainRect.left;
        holeHeight = mainRect.bottom - mainRect.top;

        useRoundRect = isRoundShape(holeWidth, holeHeight, screenWidth, screenHeight);
        // Example: a 200x100 target gives 100/20 = 5, which is raised to minPadding; taking 8 dp
        // as 21 px, holeRadius is 21.
        holeRadius = computeMinPadding(holeWidth, holeHeight);
        // Example: for a 200x100 target the larger half-side is 100, giving (√2/2 × 100) × 2 =
        // 141.
        ovalPadding = computeRadius(new RectF(mainRect.left, mainRect.top, mainRect.right, mainRect.bottom));

        if (style != null) {
            // Style getters are reused as spotlight settings: priority for horizontal padding,
            // limit for vertical padding, font family for the overlay colour string, font weight
            // for the final alpha fraction.
            paddingX = style.getPriority();
            paddingY = style.getLimit();
            backColorHex = style.getFontFamily();
            alphaText = style.getFontWeight();
        }

        // Float.parseFloat throws on a non-numeric string, which fails the constructor. Without a
        // style value, the fraction is 0.2.
        maxFraction = alphaText != null ? Float.parseFloat(alphaText) : .2f;
    }

    public final int computeMinPadding(int hWdt, int hHgt) {
        int min = Math.min(hWdt, hHgt) / 20;
        if (min < minPadding) {
            min = minPadding;
        }
        return min;
    }

    public final int computeRadius(RectF r) {
        double longDistanceBetweenCorners = Math.sqrt(2);
        int spotLightRadius = Math.max(((int) r.width() / 2), ((int) r.height() / 2));
        return (int) (((longDistanceBetweenCorners / 2) * spotLightRadius) * 2);
    }

    public void animateIn() {
        animate(0, maxFraction);
    }

    public final void animate(float startFraction, float fraction) {
        // Each update stores the fraction and invalidates. The fade only shows when backColorHex
        // is set, because otherwise onDraw uses Theme.SHADOW_COLOR unscaled.
        ValueAnimator animator = ObjectAnimator.ofFloat(startFraction, fraction);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animatedFraction = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    // Large or clearly non-square targets get a rounded rectangle instead of an oval
    public final boolean isRoundShape(int hWdt, int hHgt, int screenWidth, int screenHeight) {
        // Assuming a 1080x1920 window, maxSize is (1080/10)×4 = 432. A 500x400 target averages
        // 450, above 432, so it gets a rounded rectangle. A 200x100 target has sides more than 20%
        // apart, so it also gets one if 150 reaches 40 dp. A 100x100 target is near-square and
        // gets an oval.
        boolean isRound = true;
        int overlaySize = (hWdt + hHgt) / 2;
        int maxSize = (Math.min(screenHeight, screenWidth) / 10) * 4;

        if (overlaySize > maxSize) {
            return true;
        }

        if (overlaySize < ViewUtils2.dpToPx(40)) isRound = false;


        return !((hWdt * 1.2) > hHgt && hHgt > (hWdt * 0.8)) && !((hHgt * 1.2) > hWdt && hWdt > (hHgt * 0.8)) && isRound;
    }

    public int getBackCoverColor() {
        // Colour at the end of the fade, at maxFraction. It falls back to Theme.SHADOW_COLOR when
        // no colour string is set or parsing fails.
        int backCoverColor = Theme.SHADOW_COLOR;
        if (backColorHex != null) {
            try {
                backCoverColor = ViewUtils2.scaleColorAlpha(Color.parseColor(backColorHex), maxFraction);
            } catch (Exception e) {

            }
        }
        return backCoverColor;
    }

    public Rect getRect() {
        return mainRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible) {
            return;
        }
        // The bitmap is wiped first; without this, each frame's overlay would be drawn over the
        // last and the alpha would build up.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int backCoverColor = Theme.SHADOW_COLOR;
        if (backColorHex != null) {
            try {
                backCoverColor = ViewUtils2.scaleColorAlpha(Color.parseColor(backColorHex), animatedFraction);
            } catch (Exception e) {

            }
        }
        this.canvas.drawColor(backCoverColor);
        if (useRoundRect) {
            int cornerRadiusX = paddingX != null ? paddingX : holeRadius;
            int cornerRadiusY = paddingY != null ? paddingY : holeRadius;
            int left = mainRect.left - cornerRadiusX;
            int top = mainRect.top - cornerRadiusY;
            // The hole grows by the corner radius on an axis only when that growth fits inside the
            // window on both sides. Example: left 100, width 200, radius 20 gives 80..320, while
            // left 10 fails 10-20>0 and keeps 10..210.
            boolean flipHavailable = mainRect.left - cornerRadiusX > 0 && mainRect.left + cornerRadiusX + holeWidth < screenWidth;
            boolean flipVavailable = mainRect.top - cornerRadiusY > 0 && mainRect.top + cornerRadiusY + holeHeight < screenHeight;
            if (!flipHavailable) {
                left = mainRect.left;
            }

            if (left < 0) left = 0;

            if (!flipVavailable) {
                top = mainRect.top;
            }

            if (top < 0) top = 0;


            int right = flipHavailable ? mainRect.left + holeWidth + cornerRadiusX : left + holeWidth;
            int bottom = flipVavailable ? mainRect.top + holeHeight + cornerRadiusY : top + holeHeight;
            RectF rect = new RectF(left, top, right, bottom);
            this.canvas.drawRoundRect(rect, cornerRadiusX, cornerRadiusY, paint);

            WalkMeLog.debug("Spotlight: Left: " + left + "; Top: " + top + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int centerX = mainRect.centerX();
            int centerY = mainRect.centerY();
            // Each half-axis is the style padding, or half of holeRadius, plus ovalPadding. The
            // 200x100 example gives 10+141 = 151 on both axes, a circle of radius 151 around the
            // target's centre.
            int stepX = (paddingX != null ? paddingX : (holeRadius / 2)) + ovalPadding;
            int stepY = (paddingY != null ? paddingY : (holeRadius / 2)) + ovalPadding;
            RectF rect = new RectF(centerX - stepX, centerY - stepY, centerX + stepX, centerY + stepY);

            this.canvas.drawOval(rect, paint);
        }
        // The bitmap is drawn at the view's origin, so mainRect has to be in the view's own
        // coordinates.
        if (canvas != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

}
