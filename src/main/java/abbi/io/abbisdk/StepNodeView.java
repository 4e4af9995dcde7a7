/*
 * Renders one 136 by 96 dp tile of a step grid for an OverlayStyle node: an icon, a title, a step
 * number and several badges, plus connector lines, arrows and dashed corner brackets painted over
 * the children in draw. setObject stores the node and calls refresh. refresh sets each child's
 * visibility, the label text and the icon key from the node's type and its locked, current,
 * modified and auto-choose flags, together with previewMode. draw reads the same node on every
 * frame and paints only while the node is unlocked. A tap may lock the node, then refreshes and
 * reports the node's grid position to the listener given at construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class StepNodeView extends RelativeLayout implements View.OnClickListener {
    /**
     * Node shown by this tile; while it is null, refresh sets alpha to 0 and draw skips all custom
     * painting.
     */
    public OverlayStyle currentObject;
    public TextView titleView;
    public ImageView iconView;
    public TextView stepNumberView;
    public ImageView checkView;
    public TextView noLabelView;
    public TextView splitLabelView;
    public TextView modifiedView;
    public View dotView;
    public View overlayView;
    /**
     * Its colour is taken from the node on every draw, and draw switches its style and path effect
     * between the bracket and arrow shapes.
     */
    public Paint fillPaint;
    public Paint arrowPaint;
    public Paint dashPaint;
    /**
     * Orange stroke used for the connector lines in draw.
     */
    public Paint borderPaint;
    /**
     * Set once at construction; for locked current steps of type 0 and 1 it selects the recapture
     * icon and label instead of the preview label.
     */
    public boolean previewMode;
    /**
     * Key last passed to loadIcon; refresh skips reloading and resizing while the new key matches
     * it, ignoring case.
     */
    public String lastImageKey;
    public OnStepSelectedListener clickListener;

    /**
     * Static and not final: every tile shares these labels, and reassigning one changes the text
     * any tile shows on its next refresh.
     */
    public static String goToStepLabel = "GO TO THIS STEP";
    public static String previewCampaignLabel = "Preview Campaign";
    public static String goToSplitLabel = "GO TO THIS SPLIT";
    public static String captureStepLabel = "CAPTURE STEP";
    public static String recaptureStepLabel = "RE-CAPTURE STEP";
    public static String previewStepLabel = "PREVIEW STEP";
    /**
     * Parsed with Color.parseColor, so they must stay in a form that method accepts, such as
     * #RRGGBB.
     */
    public static String accentOrangeColor = "#ff9634" ;
    public static String accentPinkColor =  "#ff3299";

    public StepNodeView(final Context context, OnStepSelectedListener listener, final boolean previewMode) {
        super(context);

        this.previewMode = previewMode;
        clickListener = listener;

        // Fixed tile size; the margins of the children below are laid out inside it.
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(136), ViewUtils2.dpToPx(96)));
        this.setBackgroundColor(Color.TRANSPARENT);
        // The tile is its own click listener, so taps go to onClick.
        this.setOnClickListener(this);

        titleView = new TextView(context);
        // The title sits in the bottom 32 dp of the tile on a single line, cut off with an
        // ellipsis.
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(11);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils2.dpToPx(32));
        titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addView(titleView, titleViewLayoutParams);

        iconView = new ImageView(context);
        RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconViewLayoutParams.topMargin = ViewUtils2.dpToPx(16);
        ViewCompat.setElevation(iconView, 2);
        this.addView(iconView, iconViewLayoutParams);

        stepNumberView = new TextView(context);
        // setTextAlignment exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= 17) {
            stepNumberView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }
        stepNumberView.setTextSize(11);
        stepNumberView.setTextColor(Color.parseColor("#202225"));
        RelativeLayout.LayoutParams stepNumViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewUtils2.dpToPx(24),
                ViewUtils2.dpToPx(16)
        );
        stepNumViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stepNumViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        stepNumViewLayoutParams.topMargin = ViewUtils2.dpToPx(4);
        stepNumViewLayoutParams.leftMargin = ViewUtils2.dpToPx(8);
        this.addView(stepNumberView, stepNumViewLayoutParams);

        checkView = new ImageView(context);
        // Hidden until refresh finds a locked node that is not current.
        checkView.setVisibility(View.INVISIBLE);
        this.loadIcon(ImageUrls.gotoStepIcon, checkView);
        RelativeLayout.LayoutParams checkViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewUtils2.dpToPx(24),
                ViewUtils2.dpToPx(18)
        );
        checkViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        checkViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // topMargin is left at 0 here; refresh recomputes it to centre the check vertically on the
        // icon.
        checkViewLayoutParams.leftMargin = ViewUtils2.dpToPx(16);

        this.addView(checkView, checkViewLayoutParams);

        // Shows the NO text under an unlocked split node.
        noLabelView = new TextView(context);
        noLabelView.setVisibility(View.INVISIBLE);
        noLabelView.setGravity(Gravity.CENTER_HORIZONTAL);
        noLabelView.setTextColor(Color.parseColor(this.accentOrangeColor));
        noLabelView.setTextSize(10);
        RelativeLayout.LayoutParams noLabelViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils2.dpToPx(16));
        noLabelViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        noLabelViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(noLabelView, noLabelViewLayoutParams);


        splitLabelView = new TextView(context);
        splitLabelView.setVisibility(View.INVISIBLE);
        splitLabelView.setGravity(Gravity.CENTER_HORIZONTAL);
        splitLabelView.setTextColor(Color.parseColor(this.accentOrangeColor));
        splitLabelView.setTextSize(13);
        // This second call replaces the orange set two lines above, so the split label ends up
        // dark grey.
        splitLabelView.setTextColor(Color.parseColor("#333333"));
        RelativeLayout.LayoutParams splitLabelViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils2.dpToPx(16));
        splitLabelViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        splitLabelViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 48 dp from the top places the label below a split icon, which spans 16 to 40 dp with its
        // 16 dp top margin and 24 dp size.
        splitLabelViewLayoutParams.topMargin = ViewUtils2.dpToPx(48);
        this.addView(splitLabelView, splitLabelViewLayoutParams);

        modifiedView = new TextView(context);
        modifiedView.setText("MODIFIED");
        modifiedView.setTextColor(Color.WHITE);
        modifiedView.setTextSize(8);
        modifiedView.setGravity(Gravity.CENTER);
        modifiedView.setVisibility(View.INVISIBLE);
        GradientDrawable bg =  new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor(this.accentPinkColor));
        int r = ViewUtils2.dpToPx(8);
        // setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so r in the first and last pairs rounds only the left side of this tag, which
        // sits against the right edge.
        bg.setCornerRadii(
                new float[] {r, r, 0, 0, 0, 0, r, r}
        );
        modifiedView.setBackground(bg);
        RelativeLayout.LayoutParams modifiedViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewUtils2.dpToPx(47),
                ViewUtils2.dpToPx(16)
        );
        modifiedViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        modifiedViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        modifiedViewLayoutParams.topMargin = ViewUtils2.dpToPx(8);
        this.addView(modifiedView, modifiedViewLayoutParams);

        // A 16 dp pink circle shown instead of the MODIFIED tag when a modified node is unlocked;
        // the 33 dp right margin sets it back from the tile's right edge.
        dotView = new TextView(context);
        dotView.setVisibility(View.INVISIBLE);
        GradientDrawable bg1 =  new GradientDrawable();
        bg1.setShape(GradientDrawable.OVAL);
        bg1.setColor(Color.parseColor(this.accentPinkColor));
        bg1.setCornerRadius(ViewUtils2.dpToPx(8));
        dotView.setBackground(bg1);
        RelativeLayout.LayoutParams dotViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewUtils2.dpToPx(16),
                ViewUtils2.dpToPx(16)
        );
        dotViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dotViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dotViewLayoutParams.topMargin = ViewUtils2.dpToPx(8);
        dotViewLayoutParams.rightMargin = ViewUtils2.dpToPx(33);
        this.addView(dotView, dotViewLayoutParams);




        //Overlay Layout
        overlayView = new View(context);
        overlayView.setBackgroundColor(Color.parseColor("#fafafa"));
        overlayView.setAlpha(0.5f);
        overlayView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams overlayViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Added last, so it draws over every other child and dims the tile when refresh shows it
        // for a selected node.
        this.addView(overlayView, overlayViewLayoutParams);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#01b768"));
        fillPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#FF8B2E"));
        arrowPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        // Outlined arrow paint; the 4 dp corner effect rounds the triangle's points.
        arrowPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(4)));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
        dashPaint.setColor(Color.parseColor("#9bc6e2"));
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 2 dp on and 2 dp off, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{ViewUtils2.dpToPx(2), ViewUtils2.dpToPx(2)}, 0));

        // Puts this view on a software layer, so the paths and path effects in draw are rendered
        // without hardware acceleration.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor(this.accentOrangeColor));
        borderPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public final void refresh() {
        if (this.currentObject == null) {
            // Alpha 0 hides a tile with no node while keeping its place in the layout.
            this.setAlpha(0);
            return;
        }
        this.setAlpha(1);

        // Every badge is reset before the type switch, so flags from a previously shown node never
        // carry over.
        overlayView.setVisibility(this.currentObject.isSelected() ? View.VISIBLE : View.INVISIBLE);
        modifiedView.setVisibility(View.INVISIBLE);
        dotView.setVisibility(View.INVISIBLE);
        noLabelView.setVisibility(View.INVISIBLE);
        splitLabelView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        // Locked nodes become a raised white card with elevation 20; unlocked ones are transparent
        // and flat.
        this.setBackgroundColor(this.currentObject.isLocked() ? Color.WHITE : Color.TRANSPARENT);
        ViewCompat.setElevation(this, this.currentObject.isLocked() ? 20 : 0);
        iconView.setVisibility(View.VISIBLE);
        // The node's level is written as the step number but shown only while the node is locked.
        stepNumberView.setText(String.format("%d", this.currentObject.getLevel()));
        stepNumberView.setVisibility(this.currentObject.isLocked() ? View.VISIBLE : View.INVISIBLE);

        String imageKey = null;
        String stepLabel = null;
        int size;
        // The switch picks the icon key and label; a type with no case leaves both null, which
        // gives an empty title and keeps the previous icon.
        switch (this.currentObject.getType()) {
            case 0: {
                // Example: locked, current and previewMode true gives recaptureStepIcon with
                // RE-CAPTURE STEP; with previewMode false it gives stepIcon with PREVIEW STEP;
                // locked but not current gives GO TO THIS STEP; unlocked shows the node's title.
                imageKey = this.currentObject.isLocked() && this.currentObject.isCurrent() && previewMode ? ImageUrls.recaptureStepIcon : ImageUrls.stepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = this.currentObject.isCurrent() ? previewMode ? recaptureStepLabel : previewStepLabel : goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 1: {
                // Type 1 uses exactly the same icon and label rules as type 0.
                imageKey = this.currentObject.isLocked() && this.currentObject.isCurrent() && previewMode ? ImageUrls.recaptureStepIcon : ImageUrls.stepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = this.currentObject.isCurrent() ? previewMode ? recaptureStepLabel : previewStepLabel : goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 2: {
                // Types 2 and 3 ignore previewMode: a locked current node always reads PREVIEW
                // STEP.
                imageKey = ImageUrls.popupStepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = this.currentObject.isCurrent() ? previewStepLabel : goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 3: {
                imageKey = ImageUrls.waitforStepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = this.currentObject.isCurrent() ? previewStepLabel : goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 4: {
                // Types 4 and 8 have no current-step label: any locked node reads GO TO THIS STEP.
                imageKey = ImageUrls.wdataStepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 5: {
                // Split node: a smaller outlined icon, and GO TO THIS SPLIT when locked.
                imageKey = ImageUrls.splitOutlinedIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = goToSplitLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }

                // An unlocked split moves its title into splitLabelView under the icon, adds NO at
                // the bottom and hides the normal title; draw then connects these with lines.
                if (!this.currentObject.isLocked()) {
                    noLabelView.setVisibility(View.VISIBLE);
                    noLabelView.setText("NO");
                    splitLabelView.setVisibility(View.VISIBLE);
                    splitLabelView.setText(stepLabel);
                    titleView.setVisibility(View.INVISIBLE);
                }

                break;
            }
            case 6: {
                // Locked pending steps switch to the capture icon, and the current one reads
                // CAPTURE STEP.
                imageKey = this.currentObject.isLocked() ? ImageUrls.capturePendingStepIcon  :ImageUrls.pendingStepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = this.currentObject.isCurrent() ? captureStepLabel : goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
            case 7: {
                // The icon key comes from the node itself; if it is null, the icon is left
                // unchanged.
                imageKey = this.currentObject.getIconKey();
                if (this.currentObject.isLocked()) {
                    stepLabel = previewCampaignLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }

                break;
            }
            case 8: {
                imageKey = ImageUrls.actionStepIcon;
                if (this.currentObject.isLocked()) {
                    stepLabel = goToStepLabel;
                } else {
                    stepLabel = this.currentObject.getTitle();
                }
                break;
            }
        }

        // Auto-choose overrides both the icon and the label chosen by the switch for every type; a
        // locked current node gets recaptureStepIcon and RE-CAPTURE STEP whatever previewMode is.
        if (this.currentObject.isAutoChoose()){
            imageKey = this.currentObject.isLocked() && this.currentObject.isCurrent() ? ImageUrls.recaptureStepIcon : ImageUrls.autoStepIcon;
            if (this.currentObject.isLocked()) {
                stepLabel = this.currentObject.isCurrent() ? recaptureStepLabel : goToStepLabel;
            } else {
                stepLabel = this.currentObject.getTitle();
            }
        }

        titleView.setText(
               stepLabel == null ? "" : stepLabel
        );

        if (imageKey != null) {
            // equalsIgnoreCase returns false for a null lastImageKey, so the first key is always
            // loaded.
            if (!imageKey.equalsIgnoreCase(this.lastImageKey)) {
                this.loadIcon(imageKey, iconView);
                this.lastImageKey = imageKey;

                // 24 dp for the split icon and 40 dp for every other key; the size is set only
                // when the key changes, so it always matches the loaded icon.
                size = ViewUtils2.dpToPx(imageKey.equalsIgnoreCase(ImageUrls.splitOutlinedIcon) ? 24 : 40);

                RelativeLayout.LayoutParams iconViewLayoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                // The existing params object is edited in place rather than replaced.
                iconViewLayoutParams.height = size;
                iconViewLayoutParams.width = size;
            }

        }

        if (this.currentObject.isLocked() && !this.currentObject.isCurrent()) {
            checkView.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams iconViewLayoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            RelativeLayout.LayoutParams checkViewLayoutParams = (RelativeLayout.LayoutParams) checkView.getLayoutParams();
            // Centres the check on the icon: with the 16 dp top margin, a 40 dp icon and an 18 dp
            // check, the result is 16 + 20 - 9 = 27 dp (in pixels after dpToPx); the integer
            // halves drop any odd pixel.
            checkViewLayoutParams.topMargin = iconViewLayoutParams.topMargin + (iconViewLayoutParams.height / 2) - (checkViewLayoutParams.height / 2);
        } else {
            checkView.setVisibility(INVISIBLE);
            if (this.currentObject.isCurrent()) {
                // A current node needs the brackets and filled arrow that draw paints, so the view
                // is invalidated to repaint.
                this.invalidate();
            }
        }


        // A modified node shows the MODIFIED tag when locked and the pink dot when unlocked, never
        // both.
        if (this.currentObject.isModified()) {
            if (this.currentObject.isLocked()) {
                modifiedView.setVisibility(VISIBLE);
            }
            else {
                dotView.setVisibility(VISIBLE);
            }
        }
    }

    public final void loadIcon(String url, ImageView imageView) {
        // Loading goes through the shared AssetsCache instance, which fills the given ImageView.
        AssetsCache.getInstance().loadImage(url, imageView);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first by super.draw, so everything painted below lands on top of
        // them.
        super.draw(canvas);

        // Custom painting applies only to unlocked nodes; locked tiles show just their white card.
        if (this.currentObject != null && !this.currentObject.isLocked()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // getColor must return a valid colour.
            fillPaint.setColor(Color.parseColor(this.currentObject.getColor()));

            if (this.currentObject.getType() == 5) {
                // Split connectors: a vertical line through the tile centre (width >> 1 halves the
                // width) from the top of the NO label to the bottom of the split label, and a
                // horizontal line from the icon's right edge to the tile's right edge at the
                // icon's mid-height.
                canvas.drawLine(getWidth() >> 1, noLabelView.getY(), getWidth() >> 1, splitLabelView.getY() + splitLabelView.getHeight(), borderPaint);
                canvas.drawLine(iconView.getX() + iconView.getWidth(), iconView.getY() + (iconView.getHeight() >> 1),
                        getWidth(), iconView.getY() + (iconView.getHeight() >> 1), borderPaint);
            }

            // When the node's grid row y is anything but 1, a line runs from the tile's top edge
            // to the top of the icon; a null grid position draws nothing.
            if (this.currentObject.getGridPosition() != null && this.currentObject.getGridPosition().y != 1) {
                canvas.drawLine(getWidth() >> 1, 0, getWidth() >> 1, iconView.getY(), borderPaint);
            }


            if (this.currentObject.hasArrow()) {
                // The outlined arrow's tip sits 3 dp left of the icon at its mid-height; its base
                // lies 15 dp further left and is 24 dp tall.
                int centerX = (int) iconView.getX() - ViewUtils2.dpToPx(3);
                int centerY = (int) iconView.getY() + iconView.getHeight()/2;

                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(centerX, centerY);
                path.lineTo(centerX - ViewUtils2.dpToPx(15), centerY - ViewUtils2.dpToPx(12));
                path.lineTo(centerX - ViewUtils2.dpToPx(15), centerY + ViewUtils2.dpToPx(12));
                path.lineTo(centerX, centerY);
                path.close();

                canvas.drawPath(path, arrowPaint);
            }

            if (this.currentObject.isCurrent()) {
                // For the current node the same paint first strokes the four corner brackets with
                // 8 dp rounding, in the node's colour.
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(8)));

                // l is the 20 dp arm length of each bracket; the dashed edges run from l to the
                // tile size minus l, so they meet the bracket ends.
                int l = ViewUtils2.dpToPx(20);

                Path topLeftPath = new Path();
                topLeftPath.moveTo(0, l);
                topLeftPath.lineTo(0, 0);
                topLeftPath.lineTo(l, 0);
                canvas.drawPath(topLeftPath, fillPaint);

                Path bottomLeftPath = new Path();
                bottomLeftPath.moveTo(0, getHeight() - l);
                // Using getHeight() - 1 and getWidth() - 1 keeps the strokes on the last row and
                // column of pixels inside the view bounds.
                bottomLeftPath.lineTo(0, getHeight() - 1);
                bottomLeftPath.lineTo(l, getHeight() - 1);
                canvas.drawPath(bottomLeftPath, fillPaint);

                Path topRightPath = new Path();
                topRightPath.moveTo(getWidth() - 1, l);
                topRightPath.lineTo(getWidth() - 1, 0);
                topRightPath.lineTo(getWidth() - l, 0);
                canvas.drawPath(topRightPath, fillPaint);

                Path bottomRightPath = new Path();
                bottomRightPath.moveTo(getWidth() - 1, getHeight() - l);
                bottomRightPath.lineTo(getWidth() - 1, getHeight() - 1);
                bottomRightPath.lineTo(getWidth() - l, getHeight() - 1);
                canvas.drawPath(bottomRightPath, fillPaint);

                // Dashed blue lines fill each edge between the brackets.
                canvas.drawLine(l, 0, getWidth() - l, 0, dashPaint);
                canvas.drawLine(l, getHeight() - 1, getWidth() - l, getHeight() - 1, dashPaint);
                canvas.drawLine(0, l, 0, getHeight() - l, dashPaint);
                canvas.drawLine(getWidth() - 1, l, getWidth() - 1, getHeight() - l, dashPaint);

                if (iconView != null) {
                    // The same paint then becomes a filled shape with 4 dp rounding for a solid
                    // arrow whose tip is 8 dp left of the icon, 16 dp deep and 24 dp tall.
                    fillPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(4)));
                    fillPaint.setStyle(Paint.Style.FILL);
                    int centerX = (int) iconView.getX() - ViewUtils2.dpToPx(8);
                    int centerY = (int) iconView.getY() + iconView.getHeight()/2;
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(centerX, centerY);
                    path.lineTo(centerX - ViewUtils2.dpToPx(16), centerY - ViewUtils2.dpToPx(12));
                    path.lineTo(centerX - ViewUtils2.dpToPx(16), centerY + ViewUtils2.dpToPx(12));
                    path.lineTo(centerX, centerY);
                    path.close();

                    canvas.drawPath(path, fillPaint);
                }
            }
        }
    }


    public OverlayStyle getCurrentObject() {
        return currentObject;
    }

    @Override
    public void onClick(View v) {
        if (this.currentObject != null) {
            // Example: an unlocked type 0 node is locked on the first tap; an unlocked type 7 node
            // is locked only when it is not current and its status is not 1; a node that is
            // already locked stays as it is.
            if (!this.currentObject.isLocked() && (this.currentObject.getType() != 7 || (!this.currentObject.isCurrent() && this.currentObject.getStatus() != 1))) {
                this.currentObject.setLocked(true);
            }

            this.refresh();
        }
        if (this.clickListener != null) {
            // The listener is called on every tap, even with no node, and then receives null.
            this.clickListener.onStepSelected(this.currentObject != null ? this.currentObject.getGridPosition() :  null);
        }

    }

    public void setObject(OverlayStyle node) {
        // Passing null leaves the tile transparent through refresh.
        this.currentObject = node;
        this.refresh();

    }

    public interface OnStepSelectedListener {
        /**
         * Receives the tapped node's grid position, or null when the tile has no node.
         */
        void onStepSelected(Point point);
    }

}
