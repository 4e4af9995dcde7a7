/*
 * Draws a horizontal step tracker across the screen width: a colored track, one cell per step with
 * status markers, a count label, an enlarged marker with a downward pointer over the current step,
 * and a dock button at the right end that collapses or expands the bar. updateProgress copies a
 * PromotionSnapshot into fields and calls updateLayout. updateLayout computes the cell width,
 * decides whether the cells overflow, rebuilds cellRects and cellColors, then either animates the
 * marker to the new step or places it directly. onDraw reads only these fields, so layout must run
 * before drawing for any cells to exist. Paints are shared and recolored in place while drawing,
 * so the order of the draw calls affects which colors are used.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ProgressTrackerView extends View {

    /**
     * Pixel sizes converted once from dp when the class loads. cellSpacing feeds only the overflow
     * estimate in updateOverflow, and currentCellWidth is the width of both the current-step
     * marker and the overflow end cell.
     */
    public static final int cellSpacing = ViewUtils2.dpToPx(12);
    public static final int currentCellWidth = ViewUtils2.dpToPx(34);
    public static final int barHeight = ViewUtils2.dpToPx(20);
    public static final int separatorLength = ViewUtils2.dpToPx(10);
    public static final int pointerSize = ViewUtils2.dpToPx(7);
    public static final int curveHeight = ViewUtils2.dpToPx(16);
    public static final int textSize = ViewUtils2.dpToPx(15);
    public static final int buttonWidth = ViewUtils2.dpToPx(50);

    /**
     * Paints are reused across frames and recolored while drawing; trackPaint in particular ends
     * each drawCells pass holding the last cell's color.
     */
    public Paint trackPaint, stepPaint, activePaint, separatorPaint, textPaint, completedPaint, skippedPaint, flagPaint;

    /**
     * rightInset is 0 when expanded and 20dp when collapsed; lastStep holds the step seen at the
     * previous layout, and is -1 until the first one.
     */
    public int barTop, stepCount, currentStep, lastStep, rightInset;
    /**
     * Any value above 0 switches every color choice to the pink palette; 0 or below uses greens.
     */
    public int status;
    
    /**
     * currentStepX and overflowDelta use -1 to mean not yet computed; scrollOffset is the x where
     * the first cell starts, and overflow animations move it.
     */
    public float separatorTop, cellWidth, scrollOffset, currentStepX, overflowDelta;

    public boolean overflowing, labelHidden;
    public Boolean expanded = Boolean.TRUE;

    /**
     * Rebuilt by computeCells with one rect per step, while cellColors gets one mode per step only
     * when steps is not null, so it can stay empty.
     */
    public ArrayList<RectF> cellRects = new ArrayList<>();
    public ArrayList<Integer> cellColors = new ArrayList<>();

    public List<PromotionStep> steps;
    public Boolean showCaret = Boolean.FALSE;

    /**
     * Filled through AssetsCache in initialize; drawCloseButton draws an icon only once its holder
     * returns a bitmap.
     */
    public BitmapHolder collapseIcon = new BitmapHolder();
    public BitmapHolder expandIcon = new BitmapHolder();

    public ProgressTrackerView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Copies the snapshot's count, index, elements and rank, then lays the view out again. An
     * exception partway through is logged and leaves the fields assigned before it. When the step
     * index is unchanged, nothing on this path calls invalidate.
     */
    public void updateProgress(PromotionSnapshot snapshot) {
        try {
            stepCount = snapshot.getCount();
            currentStep = snapshot.getIndex();
            steps = snapshot.getElements();
            status = snapshot.getRank();

            updateLayout();
        } catch (Exception e) {
            WalkMeLog.error("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Flips between expanded (inset 0, no caret) and collapsed (a 20dp inset on both sides, with a
     * rounded caret at the first cell). scrollOffset is reset to the inset so the cells restart at
     * the bar's left edge before relayout.
     */
    public void toggleExpanded() {
        if (rightInset == 0) {
            rightInset = ViewUtils2.dpToPx(20);
            expanded = false;
            showCaret = true;
        } else {
            rightInset = 0;
            expanded = true;
            showCaret = false;
        }

        scrollOffset = rightInset;
        updateLayout();
        invalidate();
    }

    /**
     * Restores the sentinels: with lastStep at -1 the next updateLayout adopts the current step
     * without animating, and with overflowDelta at -1 computeCells measures it again.
     */
    public void reset() {
        scrollOffset = rightInset;
        currentStepX = -1;
        overflowDelta = -1;
        lastStep = -1;
        overflowing = false;
    }

    public void showLabel() {
        labelHidden = false;
        invalidate();
    }

    /**
     * Only the current-step number is affected; the total count still draws.
     */
    public void toggleLabelVisibility() {
        labelHidden = !labelHidden;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn for zero steps. Order matters: the track goes first, then the cells and
        // markers over it, then the separators, and the current-step marker last so it covers its
        // cell and the neighboring cells.
        if (stepCount > 0) {
            drawTrack(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotalCount(canvas);
            drawCurrentCell(canvas);
        }
    }

    /**
     * Paints must exist before layout because updateOverflow measures text with textPaint.
     * Separator ticks start 5dp below the bar top, and reset sets the -1 sentinels.
     */
    public final void initialize() {
        initPaints();
        AssetsCache.getInstance().loadImage(ImageUrls.dockUpIcon, collapseIcon);
        AssetsCache.getInstance().loadImage(ImageUrls.dockDownIcon, expandIcon);
        barTop = 0;
        separatorTop = barTop + ViewUtils2.dpToPx(5);

        reset();
    }

    public final void initPaints() {
        initTrackPaint();
        initStepPaint();
        initActivePaint();
        initSeparatorPaint();
        initTextPaints();
    }

    public final void initTrackPaint() {
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(1);
    }

    public final void initStepPaint() {
        stepPaint = new Paint();
        stepPaint.setStyle(Paint.Style.FILL);
        stepPaint.setAntiAlias(true);
        stepPaint.setStrokeWidth(1);
        stepPaint.setColor(Color.parseColor(Theme.GREEN_MINT));
        // drawPointer sets this shadow again with a 2px downward offset, and that shadow then
        // stays on stepPaint for drawEndCell and drawCurrentCell.
        applyShadow(stepPaint, 5, 0, 0);
    }

    public final void initActivePaint() {
        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setAntiAlias(true);
        activePaint.setStrokeWidth(1);
        activePaint.setColor(Color.parseColor(Theme.GREEN_MINT));
    }

    public final void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(Theme.WHITE));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1);
    }

    public final void initTextPaints() {
        // Local copy of the static size. The completed and skipped paints start mint, but
        // drawCells recolors them to yellow and dark gray on every frame.
        int textSize = this.textSize;
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(Theme.WHITE));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        completedPaint = new Paint();
        completedPaint.setColor(Color.parseColor(Theme.GREEN_MINT));
        completedPaint.setStyle(Paint.Style.FILL);
        completedPaint.setTextSize(textSize);
        completedPaint.setTextAlign(Paint.Align.CENTER);

        skippedPaint = new Paint();
        skippedPaint.setColor(Color.parseColor(Theme.GREEN_MINT));
        skippedPaint.setStyle(Paint.Style.FILL);
        skippedPaint.setTextSize(textSize);
        skippedPaint.setTextAlign(Paint.Align.CENTER);

        flagPaint = new Paint();
        flagPaint.setColor(Color.parseColor(Theme.BLUE_DEEP));
        flagPaint.setStyle(Paint.Style.FILL);
    }

    public final void drawTrack(Canvas canvas) {
        if (trackPaint == null) {
            return;
        }

        // Base color of the whole track: pink when status is positive, green otherwise. drawCells
        // later overwrites trackPaint for each cell.
        trackPaint.setColor(Color.parseColor(status > 0 ? Theme.PINK : Theme.GREEN));
        applyShadow(trackPaint, 1, 0, 0);

        // The track spans from rightInset to the screen width minus rightInset, so collapsing
        // shrinks it on both sides.
        canvas.drawRect(new RectF(rightInset, barTop, getScreenWidth() - rightInset, barTop + barHeight), trackPaint);
    }

    public final void drawCells(Canvas canvas) {
        try {
            if (completedPaint != null)
                completedPaint.setColor(Color.parseColor(Theme.YELLOW));

            if (skippedPaint != null)
                skippedPaint.setColor(Color.DKGRAY);

            // Marker radius. Below it is capped at the cell width, so a cell 3px wide gets a 3px
            // circle.
            int circleWH = ViewUtils2.dpToPx(5);

            for (int i = 0; i < stepCount; i++) {
                // A per-cell mode color recolors trackPaint. With no color data every cell keeps
                // the previous color, starting from the base color set in drawTrack.
                if (i < cellColors.size()) {
                    int c = cellColors.get(i);
                    setCellColor(c);
                }

                RectF r = cellRects.get(i);
                Paint p;

                // The current cell uses activePaint; other cells have their shadow removed so only
                // the track and highlighted items cast one.
                if (i == currentStep) {
                    p = activePaint;
                } else {
                    p = trackPaint;
                    if (p != null) p.clearShadowLayer();
                }
                // When collapsed, a rounded cap is drawn at the left edge of the first cell, and
                // the cell rect then covers its right half.
                if (showCaret && i == 0) {
                    drawRoundedBar(canvas, p, r.left);

                }
                canvas.drawRect(r, p);
                // Circle marker
                if (i != currentStep && steps != null && steps.get(i).isStepTypeThree()) {
                    // Markers are skipped on the current cell, which the current-step marker
                    // covers. Step type three gets a yellow dot, type four a dark gray dot, and
                    // steps with automation a right-pointing triangle. A steps list shorter than
                    // stepCount throws here, and the catch below ends the pass.
                    canvas.drawCircle(r.centerX(), r.centerY(), circleWH < r.width() ? circleWH : r.width(), completedPaint);
                }

                // Gray circle marker
                if (i != currentStep && steps != null && steps.get(i).isStepTypeFour()) {
                    canvas.drawCircle(r.centerX(), r.centerY(), circleWH < r.width() ? circleWH : r.width(), skippedPaint);
                }

                // Flag marker
                if (i != currentStep && steps != null && steps.get(i).hasAutomation()) {
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    // Triangle with its flat side at cx - w/2 and its tip at cx + w, spanning w
                    // above and below the center. w/2 is integer division, so a w of 15 px gives
                    // 7, not 7.5.
                    path.moveTo(r.centerX() - circleWH / 2, r.centerY() - circleWH);
                    path.lineTo(r.centerX() + circleWH, r.centerY());
                    path.lineTo(r.centerX() - circleWH / 2, r.centerY() + circleWH);
                    path.lineTo(r.centerX() - circleWH / 2, r.centerY() - circleWH);
                    path.close();

                    canvas.drawPath(path, flagPaint);
                }

            }


            if (trackPaint != null) {
                // A copy of trackPaint, darkened with factor 0.90, so the rounded end and dock
                // button stand apart without changing trackPaint itself. It starts from whatever
                // color the last cell left in trackPaint.
                Paint pauseEndPaint = new Paint(trackPaint);

                pauseEndPaint.setColor(ViewUtils2.darkenColor(trackPaint.getColor(), 0.90f));

                // The rounded end is centered on the track's right edge, and the button rect then
                // covers its left half.
                drawRoundedBar(canvas, pauseEndPaint, getScreenWidth() - rightInset);
                drawCloseButton(canvas, pauseEndPaint);
            }
        } catch (Exception e) {
            WalkMeLog.error("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draws white dividers: a short tick, separatorLength tall and starting at separatorTop, at
     * the left edge of each cell that needsSeparator accepts, and a full-height line at the right
     * edge of the last cell.
     */
    public final void drawSeparators(Canvas canvas) {
        try {
            for (int i = 0; i < cellRects.size(); i++) {
                if (needsSeparator(i)) {
                    float x = cellRects.get(i).left;
                    canvas.drawLine(x, separatorTop, x, separatorTop + separatorLength, separatorPaint);
                }
                if (i == cellRects.size() - 1) {
                    float x = cellRects.get(i).right;
                    canvas.drawLine(x, barTop, x, barTop + barHeight, separatorPaint);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    public final void drawTotalCount(Canvas canvas) {
        String stepCountStr = Integer.toString(stepCount);

        // The total step count goes in the last cell or, when overflowing, in a fixed-width end
        // cell at the screen's right edge.
        RectF r = overflowing ? drawEndCell(canvas) : cellRects.get(cellRects.size() - 1);

        canvas.drawText(stepCountStr, r.centerX(), textBaselineFor(r), textPaint);
    }

    /**
     * Places a cell currentCellWidth wide flush with the screen's right edge, not offset by
     * rightInset. The rect is returned even without a paint so the count text still has a
     * position.
     */
    public final RectF drawEndCell(Canvas canvas) {
        Paint p = stepPaint;

        int screenWidth = getScreenWidth();
        float startX = screenWidth - currentCellWidth;
        float startY = barTop;
        RectF rect = new RectF(startX, startY, screenWidth, startY + barHeight);

        if (p == null) {
            return rect;
        }

        p.setColor(Color.parseColor(status > 0 ? Theme.PINK_DARK : Theme.GREEN_MINT));
        canvas.drawRect(rect, p);

        return rect;
    }

    public final void drawCurrentCell(Canvas canvas) {
        // Recolors the shared stepPaint for this step before the marker and pointer use it.
        setCurrentStepColor(stepPaint);

        // The marker is currentCellWidth wide and starts at currentStepX, which the animation
        // updates frame by frame; it can be wider than the cell beneath it.
        canvas.drawRect(currentStepX, barTop, currentStepX + currentCellWidth, barTop + barHeight, stepPaint);
        drawPointer(canvas, currentStepX, currentStepX + currentCellWidth);

        if (!labelHidden) {
            drawStepLabel(canvas);
        }
    }

    public final void drawStepLabel(Canvas canvas) {
        try {
            // Steps are shown 1-based, so currentStep 0 reads "1".
            String stepIndexStr = Integer.toString(currentStep + 1);

            if (cellRects != null && currentStep < cellRects.size()) {
                RectF stepCell = cellRects.get(currentStep);

                // Centered on the marker rather than the cell; the baseline comes from the cell,
                // which shares the bar's top and height.
                float xPos = currentStepX + currentCellWidth / 2;
                float yPos = textBaselineFor(stepCell);
                Paint currentPaint = textPaint;
                // A type-three current step uses completedPaint: yellow when status is positive
                // and a mode is known for this step, mint otherwise.
                if (this.steps != null && steps.get(currentStep).isStepTypeThree() && completedPaint != null) {
                    completedPaint.setColor(Color.parseColor(status > 0 && currentStep < cellColors.size() ? Theme.YELLOW : Theme.GREEN_MINT));
                    currentPaint = completedPaint;
                }

                canvas.drawText(stepIndexStr, xPos, yPos, currentPaint);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void drawPointer(Canvas canvas, float leftX, float rightX) {
        Path trianglePath = new Path();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        // The triangle hangs below the bar: its base spans leftX to rightX along the bar's bottom,
        // and its tip is pointerSize lower at leftX + currentCellWidth/2.
        float startY = barTop + barHeight;
        float midY = startY + pointerSize;
        float midX = leftX + currentCellWidth / 2;
        trianglePath.moveTo(leftX, startY);
        trianglePath.lineTo(midX, midY);
        trianglePath.lineTo(rightX, startY);
        trianglePath.lineTo(leftX, startY);
        trianglePath.close();

        if (stepPaint != null) {
            applyShadow(stepPaint, 2, 0, 2);
            canvas.drawPath(trianglePath, stepPaint);
        }
    }

    /**
     * Gives no divider before the first cell, at the current cell or the cell after it (the two
     * edges of the enlarged marker), or where this step or the one before it has a mode. Null
     * steps or a failing lookup give false. Example: with the current step at 2, cells 2 and 3 get
     * no tick.
     */
    public final boolean needsSeparator(int index) {
        try {
            return index != 0 && !(index == currentStep || index == currentStep + 1) &&
                    (steps != null && !steps.get(index).hasMode() && !steps.get(index - 1).hasMode());
        } catch (Exception e) {
            WalkMeLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    public final void drawRoundedBar(Canvas canvas, Paint p, float x) {
        if (p == null) {
            return;
        }
        float top = barTop;
        // 25 and 90 are raw pixels, not run through dpToPx, so the cap is 50 px wide at any
        // density, centered on x and as tall as the bar.
        float r = 25;
        float radius = 90f;

        RectF dockCircle = new RectF(x - r, top, x + r, top + barHeight);

        canvas.drawRoundRect(dockCircle, radius, radius, p);
    }

    public final void drawCloseButton(Canvas canvas, Paint p) {
        try {
            // The button area is buttonWidth wide and ends at the track's right edge.
            RectF bottomCircle = new RectF(getScreenWidth() - rightInset - buttonWidth, barTop,
                    getScreenWidth() - rightInset, barTop + barHeight);
            canvas.drawRect(bottomCircle, p);

            // Expanded: a 16dp icon, 18dp in from the button's left, with its top at a third of
            // barHeight (integer division). Collapsed, below: a 14dp icon, 22dp in, with its top
            // at a fifth.
            float iconWidth = ViewUtils2.dpToPx(16), iconHeight = ViewUtils2.dpToPx(16),
                    startXPoint = getScreenWidth() - rightInset - buttonWidth + ViewUtils2.dpToPx(18),
                    startYPoint = barHeight / 3;

            if (!expanded) {
                iconWidth = ViewUtils2.dpToPx(14);
                iconHeight = ViewUtils2.dpToPx(14);
                startYPoint = barHeight / 5;
                startXPoint = getScreenWidth() - rightInset - buttonWidth + ViewUtils2.dpToPx(22);
            }

            RectF circle = new RectF(startXPoint, startYPoint, startXPoint + iconWidth, startYPoint + iconHeight);

            //draw expand cubic curve
            if (expanded) {
                // Only the expanded bar gets the tab below it, matching getEndY, which adds
                // curveHeight only when expanded.
                drawDockedButton(canvas, getScreenWidth() - rightInset - buttonWidth, getScreenWidth() - rightInset, p);
            }

            // Expanded shows expandIcon and collapsed shows collapseIcon; a null bitmap is skipped
            // for this frame.
            Bitmap bitmap = expanded ? expandIcon.getBitmap() : collapseIcon.getBitmap();

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, circle, p);
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * x and r are the button's left and right edges. The path runs along the bar's bottom through
     * a cubic whose control points are the start point and a point curveHeight below the button's
     * midpoint. The tab bulges downward, reaching four ninths of curveHeight at its deepest, near
     * the middle.
     */
    public final void drawDockedButton(Canvas canvas, float x, float r, Paint p) {
        try {
            Path cubicPath = new Path();
            cubicPath.setFillType(Path.FillType.EVEN_ODD);
            float y = barTop + barHeight;
            float y1 = y + curveHeight;
            float x1 = x + buttonWidth / 2;

            cubicPath.moveTo(x, y);
            cubicPath.cubicTo(x, y, x1, y1, r, y);
            cubicPath.lineTo(x, y);
            cubicPath.close();

            applyShadow(p, 2, 0, 2);

            canvas.drawPath(cubicPath, p);
        } catch (Exception e) {
            WalkMeLog.error("drawDockedButton failed " + e.getMessage());
        }
    }

    /**
     * The shadow color is half-transparent black. Each call also sets the whole view's layer type
     * to hardware with this paint, replacing the previous call's setting.
     */
    public final void applyShadow(Paint p, float r, float x, float y) {
        p.setShadowLayer(r, x, y, Color.parseColor("#80000000"));
        setLayerType(View.LAYER_TYPE_HARDWARE, p);
    }

    public final int textBaselineFor(RectF rect) {
        // ascent is negative and descent positive, so subtracting their mean centers the glyphs:
        // with an ascent of -14 and a descent of 4 the baseline sits 5 px below the rect's center.
        // Without textPaint the center itself is used.
        return (int) (rect.centerY() - ((textPaint != null ? textPaint.descent() : 0) + (textPaint != null ? textPaint.ascent() : 0)) / 2);
    }

    private int getScreenWidth() {
        // Falls back to 0 on failure, so every width-based position then starts from 0.
        try {
            return ViewUtils2.getWindowSize().x;
        } catch (Exception e) {
            WalkMeLog.error("Could not get screen width: " + e.getLocalizedMessage());
            return 0;
        }
    }
    /**
     * These four bounds describe the dock button, extended down by curveHeight while expanded to
     * include the tab.
     */
    public int getStartX() {
        return getScreenWidth() - rightInset - buttonWidth;
    }

    public int getEndX() {
        return getScreenWidth() - rightInset;
    }

    public int getStartY() {
        return barTop;
    }

    public int getEndY() {
        return barTop + (expanded ? (barHeight + curveHeight) : barHeight);
    }

    //region Misc
    public final void updateLayout() {
        // Order matters: cellWidth feeds updateOverflow, overflow decides the cell widths in
        // computeCells, and the animation reads the freshly built cellRects. cellWidth uses
        // integer division, so 1000 px left after the button and insets, over 7 steps, gives 142
        // and drops 6 px. Zero steps throws ArithmeticException, which the catch logs.
        try {
            // Every update shows the current-step label again.
            labelHidden = false;
            cellWidth = (getScreenWidth() - buttonWidth - (2 * rightInset)) / stepCount;
            updateOverflow();
            computeCells();

            // The first layout after reset adopts the step without animating. Later changes
            // animate from the old marker position and then record the new step.
            if (lastStep == -1) {
                lastStep = currentStep;
            }

            if (lastStep != currentStep) {
                animateToCurrentStep();
                lastStep = currentStep;
            } else {
                // For the same step, the active color is set and the marker is placed without
                // animation.
                setCurrentStepColor(activePaint);
                updateCurrentStepX();
            }
        } catch (Exception e) {
            WalkMeLog.error("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    public final void updateOverflow() {
        // Overflow means the cells cannot all fit: either stepCount-1 spacings plus one marker
        // exceed the screen, or the total-count text is wider than a cell minus 2 px. Example: at
        // a 36 px spacing and a 102 px marker, 30 steps need 29*36+102 = 1146 px, which overflows
        // a 1080 px screen.
        overflowing = false;

        try {
            float cellRealWidth = ((stepCount - 1) * cellSpacing) + currentCellWidth;

            if (cellRealWidth > getScreenWidth()) {
                overflowing = true;
            } else {
                float tw = textPaint != null ? textPaint.measureText(Integer.toString(stepCount)) : 0;
                overflowing = tw > cellWidth - 2;
            }
        } catch (Exception e) {
            WalkMeLog.error("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            overflowing = false;
        }
    }

    public final void computeCells() {
        try {
            // Cells are laid out left to right from scrollOffset. While overflowing, the current
            // step's cell takes currentCellWidth instead of cellWidth, and every end is clamped to
            // the screen width, so cells past the edge collapse there.
            cellRects.clear();
            cellColors.clear();

            int screenWidth = getScreenWidth();
            float currentStart = scrollOffset;

            for (int i = 0; i < stepCount; i++) {
                float cellWidthActual = overflowing && i == currentStep ? currentCellWidth : cellWidth;
                float cellEnd = currentStart + cellWidthActual;
                cellEnd = cellEnd > screenWidth ? screenWidth : cellEnd;

                // Two consecutive steps that both have a mode are split by a 1 px gap, taken from
                // the start of the later cell so its end stays put.
                if (isPairedStep(i)) {
                    currentStart += 1;
                }

                RectF cellRect = new RectF(currentStart, barTop, cellEnd, barTop + barHeight);
                cellRects.add(cellRect);
                if(steps != null) {
                    cellColors.add(steps.get(i).getMode());
                }
                currentStart = cellEnd;
            }

            // Computed only while overflowing and only while it is still -1, as the last cell's
            // end minus the screen width; it then holds until reset.
            if (overflowing && overflowDelta == -1) {
                overflowDelta = currentStart - getScreenWidth();
            }
        } catch (Exception e) {
            WalkMeLog.error("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    public final boolean isPairedStep(int index) {
        // True when this step and the one before it both have a mode; the first step is never
        // paired.
        if (index > 0 && steps != null && steps.get(index - 1).hasMode() && steps.get(index).hasMode()) {
            return true;
        }
        return false;
    }

    public final void animateToCurrentStep() {
        try {
            // The two names are only keys read back in the update listener, since a plain
            // ValueAnimator sets no properties. The marker moves from its current x to centered
            // over the new cell.
            PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepX,
                    cellRects.get(currentStep).centerX() - currentCellWidth / 2);
            // Each step change shifts scrollOffset by -overflowDelta/(stepCount-1), so an
            // overflowDelta of 300 with 4 steps subtracts 100. It is applied only while
            // overflowing.
            PropertyValuesHolder scrollposPVH = PropertyValuesHolder.ofFloat("cellStartX", scrollOffset,
                    scrollOffset - overflowDelta / (stepCount - 1));

            ValueAnimator va = new ValueAnimator();

            if (overflowing) {
                va.setValues(pvh, scrollposPVH);
            } else {
                va.setValues(pvh);
            }

            va.setDuration(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // While overflowing, each frame rebuilds the cells at the new scrollOffset.
                    // The marker x is updated on every frame and the view is redrawn.
                    if (overflowing) {
                        scrollOffset = (float) animation.getAnimatedValue("cellStartX");
                        computeCells();
                    }

                    currentStepX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // activePaint, used for the current cell in drawCells, gets its final color
                    // only when the move ends.
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(activePaint);
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // A current step with mode 0 takes the track's color for the current cell
                    // during the move.
                    super.onAnimationStart(animation);

                    if (activePaint != null && trackPaint != null) {
                        if (currentStep < cellColors.size() && cellColors.get(currentStep) == 0) {
                            activePaint.setColor(trackPaint.getColor());
                        }
                    }
                }
            });

            va.start();
        } catch (Exception e) {
            WalkMeLog.error("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    public final void updateCurrentStepX() {
        try {
            // At step 0 with cells narrower than the marker, the marker is pinned to x 0 so it
            // does not start left of the screen. Otherwise it is centered on the cell: a cell
            // centered at 200 with a 102 px marker puts it at 149.
            if (currentStep == 0 && cellWidth < currentCellWidth) {
                currentStepX = 0;
            } else {
                currentStepX = cellRects.get(currentStep).centerX() - currentCellWidth / 2;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }


    /**
     * With positive status and a known mode: mode 0 gives dark pink, 1 pink red, and 2 or 3 light
     * pink, while any other mode leaves p unchanged. Otherwise the step type picks yellow for type
     * three, dark gray for type four, or mint; with no data for the step, p is unchanged.
     */
    private void setCurrentStepColor(Paint p) {
        if(p == null) return;

        try {
            String color;
            if (status > 0 && currentStep < cellColors.size()) {
                int c = cellColors.get(currentStep);
                    switch (c) {
                        case 0:
                            color = Theme.PINK_DARK;
                            break;
                        case 2:
                        case 3:
                            color = Theme.PINK_LIGHT;
                            break;
                        case 1:
                            color = Theme.PINK_RED;
                            break;
                        default:
                            return;
                    }
            } else {
                if(steps == null || currentStep >= steps.size()) return;

                if(steps.get(currentStep).isStepTypeThree()){
                    color = Theme.YELLOW;
                }
                else if(steps.get(currentStep).isStepTypeFour()){
                    p.setColor(Color.DKGRAY);
                    return;
                }
                else {
                    color = Theme.GREEN_MINT;
                }
            }

            p.setColor(Color.parseColor(color));
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Only a status above 0 uses modes: 0 gives pink, 1 pink red, and 2 or 3 light pink, while
     * unknown modes keep trackPaint's previous color. Otherwise every cell is green, whatever its
     * mode.
     */
    private void setCellColor(int c) {
        if (trackPaint == null) {
            return;
        }

        String color;

        if (status > 0) {
            switch (c) {
                case 0:
                    color = Theme.PINK;
                    break;
                case 2:
                case 3:
                    color = Theme.PINK_LIGHT;
                    break;
                case 1:
                    color = Theme.PINK_RED;
                    break;
                default:
                    return;
            }
        } else {
            color = Theme.GREEN;
        }

        trackPaint.setColor(Color.parseColor(color));
    }
    //endregion
}
