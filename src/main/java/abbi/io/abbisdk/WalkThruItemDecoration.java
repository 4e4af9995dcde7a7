/*
 * Draws the connector lines between step cells in a RecyclerView, plus optional header labels and
 * a translucent overlay. onDraw walks the attached children each frame and, based on each cell's
 * element key, position and grid row, calls the connector helpers. All helpers stroke with the
 * shared paint p and measure from connectorSpacing and bottomOffset. A non-null constructor title
 * creates the text layouts; without one, no header labels or YES tag are drawn. getItemOffsets
 * reserves the gaps those connectors are drawn into.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class WalkThruItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Gap between items in pixels. Most connector geometry uses this value or its half, for
     * example the horizontal runs half a spacing below an item.
     */
    public int connectorSpacing = ViewUtils2.dpToPx(16);
    /**
     * Distance above a row-1 node at which the header labels start.
     */
    public int labelOffset = ViewUtils2.dpToPx(72);
    public Paint p;
    public Paint fillPaint;
    /**
     * Vertical offset from an item's top at which the horizontal bottom runs are drawn.
     */
    public int bottomOffset;
    public boolean hasTitle = false;
    public StaticLayout titleLayout;
    public StaticLayout revisionLayout;
    public StaticLayout valueLayout;
    public StaticLayout yesLayout;
    /**
     * The title is centered on the parent width and clamped to 0 when it is wider than the parent.
     * The revision label starts at the same x, and the value follows whichever label was measured
     * last, dpToPx(20) to its right. Example: parentWidth 1000 and a title width of 400 give
     * headerX 300. With a 100-pixel revision label, the value starts at 300 + 100 + dpToPx(20).
     */
    public final void drawLabels(Canvas c, int parentWidth, int y) {
        int headerX = 0;
        int textWidth = 0;
        if (titleLayout != null) {
            textWidth = (int) titleLayout.getPaint().measureText(titleLayout.getText().toString());
            int centeredX = (parentWidth - textWidth) / 2;
            if(centeredX < 0)  {
                centeredX = 0;
            }
            headerX = centeredX;
            int textHeight = ViewUtils2.dpToPx(48);
            // Vertical positions are offsets from y: the title at 48dp, the revision label at 10dp
            // and the value at 8dp.
            textHeight += y;
            // save and restore keep each translate from shifting later drawing on the shared
            // canvas.
            c.save();
            c.translate(headerX,textHeight);
            titleLayout.draw(c);

            c.restore();
        }
        if (revisionLayout != null) {
            textWidth = (int) revisionLayout.getPaint().measureText(revisionLayout.getText().toString());
            int textHeight = ViewUtils2.dpToPx(10);
            textHeight += y;
            c.save();
            c.translate(headerX,textHeight);
            revisionLayout.draw(c);
            c.restore();
        }
        if (valueLayout != null) {
            // the value follows the last measured label
            int valueX = headerX;
            valueX += textWidth + ViewUtils2.dpToPx(20);
            int valueY = ViewUtils2.dpToPx(8);
            valueY += y;
            c.save();
            c.translate(valueX,valueY);
            valueLayout.draw(c);
            c.restore();
        }
    }

    /**
     * Unknown positions draw nothing. The combined positions draw the corner piece and then the
     * horizontal run. Shifting right by 1 halves the non-negative sizes.
     */
    public final void drawConnector(View child, String horizontalPosition, Canvas canvas) {
        switch (horizontalPosition) {
            case "left": {
                // connector to previous step
                RectF rect = new RectF(child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight() + (connectorSpacing >> 1),
                        child.getX() + (child.getWidth() >> 1) + (connectorSpacing >> 1), child.getY() + child.getHeight() + (connectorSpacing >> 1) + connectorSpacing);

                // Left piece: starts at the child's right edge half a spacing below it, runs left
                // to just past the center, then bends down toward the center column in a quarter
                // arc inside rect.
                Path path = new Path();
                path.moveTo(child.getX() + child.getWidth(), child.getY()
                        + child.getHeight() + (connectorSpacing >> 1));
                path.lineTo(child.getX() + (child.getWidth() >> 1) + (connectorSpacing >> 1),
                        child.getY() + child.getHeight() + (connectorSpacing >> 1));
                path.arcTo(rect, -90, -90);
                canvas.drawPath(path, p);
                break;
            }
            case "right": {
                // connector to previous step
                RectF rect = new RectF(child.getX() + (child.getWidth() >> 1) - (connectorSpacing >> 1), child.getY() + child.getHeight(),
                        child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight() + (connectorSpacing >> 1));

                // Right piece: starts at the bottom center and curves a quarter turn down and to
                // the left. It then runs to one spacing left of the child, half a spacing below
                // it, reaching into the gap before the item.
                Path path = new Path();

                path.moveTo(child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight());
                path.arcTo(rect, 0, 90);
                path.lineTo(child.getX() - connectorSpacing, child.getY() + child.getHeight() + (connectorSpacing >> 1));

                canvas.drawPath(path, p);
                break;
            }
            case "left_horizontal": {
                drawConnector(child, "left", canvas);
                drawConnector(child, "horizontal", canvas);
                break;
            }
            case "right_horizontal": {
                drawConnector(child, "right", canvas);
                drawConnector(child, "horizontal", canvas);
                break;
            }
            case "horizontal": {
                // A straight run half a spacing below the child, from one spacing left of it to
                // its right edge.
                canvas.drawLine(child.getX() - connectorSpacing, child.getY() + child.getHeight() + (connectorSpacing >> 1), child.getX() + child.getWidth(),
                        child.getY() + child.getHeight() + (connectorSpacing >> 1), p);
                break;
            }
        }
    }

    /**
     * Rises one spacing from the top center into the gap above the item.
     */
    public final void drawTopConnector(View child, Canvas canvas) {
        Point head = new Point((int)(child.getX() + child.getWidth()/2),(int)child.getY());
        canvas.drawLine(head.x, head.y, head.x, head.y - connectorSpacing,p);
    }
    /**
     * Runs one spacing left from the child's left edge at bottomOffset.
     */
    public final void drawBottomConnector(View child, Canvas canvas) {
        Point head = new Point((int) child.getX(),(int)(child.getY() + bottomOffset));
        canvas.drawLine(head.x, head.y, head.x - connectorSpacing, head.y,p);
    }
    /**
     * Comes in from one spacing left at bottomOffset, curves down at the center and drops to 16dp
     * above the bottom. The YES tag is drawn there, 8dp left of center, when the layouts exist.
     */
    public final void drawFooterConnector(View child, Canvas canvas) {
        Path path = new Path();
        path.moveTo(child.getX() - connectorSpacing, child.getY() + bottomOffset);
        path.lineTo(child.getX() + (child.getWidth() >> 1) - (connectorSpacing>>1),
                child.getY() + bottomOffset);

        RectF rect = new RectF(child.getX() + (child.getWidth() >> 1) - (connectorSpacing >> 1), child.getY() + bottomOffset,
                child.getX() + (child.getWidth() >> 1), child.getY() + bottomOffset + (connectorSpacing >> 1));

        path.arcTo(rect, -90, 90);

        path.lineTo(child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight() - ViewUtils2.dpToPx(16));
        canvas.drawPath(path, p);
        canvas.save();
        canvas.translate(child.getX() + (child.getWidth() >> 1) - ViewUtils2.dpToPx(8), child.getY() + child.getHeight() - ViewUtils2.dpToPx(16));

        if (yesLayout != null) {
            yesLayout.draw(canvas);
        }
        canvas.restore();
    }



    public WalkThruItemDecoration(String title) {
        super();
        p = new Paint();
        p.setColor(Color.parseColor("#ff9634"));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(ViewUtils2.dpToPx(1));
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#fafafa"));
        // An alpha of 127 out of 255 makes the overlay about half transparent.
        fillPaint.setAlpha(127);
        fillPaint.setStyle(Paint.Style.FILL);
        bottomOffset = ViewUtils2.dpToPx(28);
        hasTitle = title != null;
        if(hasTitle) {
            initLayouts(title);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item gets connectorSpacing below it and half of it on each side, so neighbors sit
        // one full spacing apart. Example: a 16dp spacing gives 8dp on the left and 8dp on the
        // right.
        outRect.bottom = connectorSpacing;
        outRect.left = outRect.right = outRect.bottom/2;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        int count = parent.getChildCount();
        boolean shouldDrawOverlay = false;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof HotspotButton) {
                HotspotButton hotspotButton = (HotspotButton) child;
                LinkCell cell = hotspotButton.getCurrentObject();
                if(cell != null) {
                    // The element key chooses a straight piece. "vertical" is a line through the
                    // center plus the top connector, "horizontal" is a run at bottomOffset plus
                    // the bottom connector, and "horizontal_vertical" is the footer curve plus the
                    // bottom connector. The position-based connector is added afterwards for any
                    // key.
                    switch (cell.getElementKey()) {
                        case "vertical": {
                            canvas.drawLine(child.getX() + (child.getWidth() >> 1), child.getY(),
                                    child.getX() + (child.getWidth() >> 1), child.getY() +  child.getHeight(), p);

                            drawTopConnector(child, canvas);
                            break;
                        }
                        case "horizontal_vertical": {
                            // bottom connector from footer
                            drawFooterConnector(child, canvas);

                            drawBottomConnector(child, canvas);
                            break;
                        }
                        case "horizontal": {
                            // bottom
                            canvas.drawLine(child.getX(), child.getY() + bottomOffset, child.getX() + child.getWidth(),
                                    child.getY() + bottomOffset, p);
                            drawBottomConnector(child, canvas);
                            break;
                        }
                    }
                    if(cell.getPosition() != null){
                        drawConnector(child, cell.getPosition(), canvas);
                    }
                }
            } else if (child instanceof StepNodeView) {
                StepNodeView node = (StepNodeView) child;
                OverlayStyle cell = node.getCurrentObject();
                 if(cell != null){
                    if(cell.getPosition() != null){
                        drawConnector(child, cell.getPosition(),canvas);
                    }
                    // Row-1 nodes carry the header, placed labelOffset above the node. Each row-1
                    // node draws it again, centered on the full parent width.
                    if (cell.getGridPosition() != null && cell.getGridPosition().y == 1 && hasTitle) {
                        // draw headers
                        drawLabels(canvas, parent.getWidth(), (int) node.getY() - labelOffset);
                    }
                    // Any selected node turns on the overlay, which is drawn once after the loop.
                    if (cell.isSelected()) {
                        shouldDrawOverlay = true;
                    }
                    // Rows other than row 1 get a short line up into the gap above.
                    if(cell.getGridPosition().y != 1)  {
                        drawTopConnector(child,canvas);
                    }
                }
            }
        }
        if(shouldDrawOverlay) {
            canvas.drawRect(new Rect(0,0,canvas.getWidth(),canvas.getHeight()), fillPaint);
        }
    }

    /**
     * Each StaticLayout is given the measured width of its text. The value layout holds the
     * constructor title, and the other three hold fixed labels.
     */
    public final void initLayouts(String title) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils2.dpToPx(14));
        paint.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) paint.measureText("Tap a step to edit the Walk-Thru");
        titleLayout = new StaticLayout("Tap a step to edit the Walk-Thru", paint,textWidth,
                Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils2.dpToPx(11));
        paint.setColor(Color.parseColor("#466482"));
        textWidth = (int) paint.measureText("REVISION ID:");
        revisionLayout = new StaticLayout("REVISION ID:", paint,textWidth,
                Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils2.dpToPx(15));
        paint.setColor(Color.parseColor("#202225"));
        textWidth = (int) paint.measureText(title);
        valueLayout = new StaticLayout(title, paint,textWidth,
                Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils2.dpToPx(10));
        paint.setColor(Color.parseColor("#ff9634"));
        textWidth = (int) paint.measureText("YES");
        yesLayout = new StaticLayout("YES", paint,textWidth,
                Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
    }

    /**
     * Replaces only the centered header text, keeping the same style. It has no visible effect
     * unless the constructor received a title, because hasTitle is set only there.
     */
    public void setTitle(String title) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtils2.dpToPx(14));
        paint.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) paint.measureText(title);
        titleLayout = new StaticLayout(title, paint,textWidth,
                Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
    }

}
