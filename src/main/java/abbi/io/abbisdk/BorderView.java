/*
 * Draws a stroked rectangle outline over a view that fills its parent. The stroke width is fixed
 * at construction, while the color and rectangle come from setters that each call invalidate so
 * the next draw shows the change.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class BorderView extends View {
    public RectF rect;
    public Paint borderPaint = new Paint();


    /**
     * The width becomes the paint's stroke width in pixels. With Paint.Style.STROKE the line is
     * centred on the rectangle's edges, so half of it falls outside the rectangle.
     */
    public BorderView(Context context, int borderWidth) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public int getColor() {
        return  borderPaint.getColor();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn until a rectangle has been supplied, so a fresh view shows only what
        // super.draw renders.
        if (rect != null) {
            canvas.drawRect(rect, borderPaint);
        }
    }
}
