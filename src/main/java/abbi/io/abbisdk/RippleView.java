/*
 * Draws a tap ripple at a point as a filled circle and an outline circle, which grow from
 * MIN_RADIUS to MAX_RADIUS while fading from full opacity to transparent. startRipple runs two 600
 * ms animators with different easing. Each one writes its radius and alpha into shared fields and
 * calls invalidate, and onDraw reads those fields. Before startRipple both radii are -1 and
 * nothing is drawn.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class RippleView extends View {
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * A value of -1 means not yet animated, and onDraw skips any circle whose radius is -1.
     */
    public int fillRadius = -1;
    public int strokeRadius = -1;
    public int centerX, centerY;

    /**
     * Both radii are pixel values converted from 3 dp and 40 dp when the class loads.
     */
    public static int MIN_RADIUS = ViewUtils2.dpToPx(3);
    public static int MAX_RADIUS = ViewUtils2.dpToPx(40);

    public RippleView(Context context, int x, int y) {
        super(context);
        // The view fills its RelativeLayout parent, so the center coordinates are positions within
        // that whole area.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        centerX = x;
        centerY = y;
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);

    }

    public void startRipple() {
        try {
            // The names "opacity" and "radius" are only keys that the listener reads back through
            // getAnimatedValue. The call resolves to ValueAnimator's static factory, which has no
            // target object.
            PropertyValuesHolder opacity = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder radius = PropertyValuesHolder.ofInt("radius", MIN_RADIUS, MAX_RADIUS);
            ValueAnimator animation = ObjectAnimator.ofPropertyValuesHolder(opacity, radius);
            // The fill uses an accelerating curve and the stroke a decelerating one, so the two
            // circles reach different radii mid-animation even though both run 600 ms.
            animation.setInterpolator(new FastOutLinearInInterpolator());
            animation.setDuration(600);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fillRadius = (int) animation.getAnimatedValue("radius");
                    fillPaint.setAlpha((int) animation.getAnimatedValue("opacity"));
                    // Calling invalidate on each frame makes onDraw repaint with the new radius
                    // and alpha.
                    invalidate();
                }
            });
            animation.start();

            PropertyValuesHolder opacity2 = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder radius2 = PropertyValuesHolder.ofInt("radius", MIN_RADIUS, MAX_RADIUS);
            ValueAnimator animation2 = ObjectAnimator.ofPropertyValuesHolder(opacity2, radius2);
            animation2.setInterpolator(new LinearOutSlowInInterpolator());
            animation2.setDuration(600);
            animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    strokeRadius = (int) animation.getAnimatedValue("radius");
                    strokePaint.setAlpha((int) animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            animation2.start();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * The center changes without an invalidate, so the new position shows at the next redraw.
     */
    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
        if (strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }
}
