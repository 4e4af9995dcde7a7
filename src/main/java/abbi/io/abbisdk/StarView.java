/*
 * Draws a ten-vertex star outline, optionally filled, scaled to the view's own size. Path and
 * paint are built on the first onDraw from the size at that moment and reused afterwards, so later
 * size or color changes are not picked up; setIsFilled only switches the paint style and redraws.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class StarView extends View {
    public Path path;
    public Paint paint;
    public boolean filled = false;
    public int color;

    public StarView(Context context,int color) {
        super(context);
        this.color = color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(ViewUtils2.dpToPx(2));
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            path = new Path();
            path.reset();

            final float w = getWidth();
            final float h = getHeight();

            // Vertices are fractions of the bounds; in a 100×100 view the path runs (50,0),
            // (65.2,31.4), (100,36.25) and on round back to (50,0).
            path.moveTo(w / 2, 0);
            path.lineTo(w * 0.652F, h * 0.314F);
            path.lineTo(w, h * 0.3625F);
            path.lineTo(w * 0.750F, h * 0.639F);
            path.lineTo(w * 0.810F, h);
            path.lineTo(w / 2, h * 0.829F);
            path.lineTo(w * 0.200F, h);
            path.lineTo(w * 0.268F, h * 0.639F);
            path.lineTo(0, h * 0.3625F);
            path.lineTo(w * 0.347F, h * 0.314F);
            path.lineTo(w / 2, 0);

            path.close();
        }

        if (paint != null && path != null) {
            canvas.drawPath(path, paint);
        }

        super.onDraw(canvas);
    }

    public void setIsFilled(boolean isFilled) {
        this.filled = isFilled;
        if (paint != null) {
            paint.setStyle(isFilled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }
        invalidate();
    }
}
