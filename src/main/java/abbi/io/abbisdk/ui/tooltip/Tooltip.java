/*
 * Builds an anchored tooltip in two steps: chained TooltipBuilder setters fill public fields, and
 * make() hands the builder to a TooltipPopup. The popup copies the anchor rect, supplies a padded
 * TextView when no content view is given, and keeps the builder for later reads. show() adds the
 * popup at full size to the decor view. Each layout pass measures the single child, puts the
 * bubble on the chosen side of the anchor, clamps it into the popup, and passes the bubble size
 * and arrow point to TooltipDrawable, whose shadow and path onDraw paints. updatePosition and
 * updateAnchorRect move the anchor and lay out again.
 */
package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.AnimationConfig;
import abbi.io.abbisdk.AnimationUtils;
import abbi.io.abbisdk.PromotionViewFactory2;
import abbi.io.abbisdk.ViewUtils2;
import abbi.io.abbisdk.WidgetStyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tooltip popup: a bubble with an arrow ({@link TooltipDrawable}) placed beside an anchor view or
 * rect, inside the activity's decor view.
 */
public class Tooltip {

    /**
     * onLayout moves the bubble's x for LEFT and RIGHT and its y for TOP; BOTTOM is the switch's
     * default branch, and the other axis stays centred on the anchor.
     */
    public enum Placement {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * Both callbacks run synchronously inside show() and hide(), right after any animator is
     * started, so they come before that animation ends.
     */
    public interface TooltipListener {
        void onTooltipShown();

        void onTooltipHidden();
    }

    /**
     * The popup is not attached here; show() must follow. The popup keeps this builder, so
     * placement, offset, size, gradient and touch flags are read again at each layout or touch,
     * while text, colours, anchor rect and content are taken once in the constructor.
     */
    public static TooltipPopup make(Activity activity, TooltipBuilder builder) {
        return new TooltipPopup(activity, builder);
    }

    /**
     * Fields keep Java defaults until set: placement and offset are null; width, height and
     * textSize are 0; animated is false. A placement must be set before the first layout, which
     * switches on it.
     */
    public static class TooltipBuilder {
        /**
         * Becomes the popup's view id through setId in the TooltipPopup constructor.
         */
        public final int id;
        public View contentView;
        public View anchorView;
        public Placement placement;
        /**
         * Null means no sideways shift; otherwise the value is converted from dp on every layout
         * and added to x for every placement, before clamping.
         */
        public Integer offset;
        /**
         * When null, the popup takes the anchor view's rect from ViewUtils2.getViewRect instead;
         * when set, the popup works on its own copy.
         */
        public Rect anchorRect;
        public boolean outsideTouchable;
        public boolean closeOnTap;
        public boolean navigationHost;
        public String text;
        public Typeface typeface;
        public double textSize;
        public String caption;
        public Integer textColor;
        public int animationDuration;
        public boolean animated;
        public int targetId;
        public TooltipListener listener;
        public WidgetStyle.Gradient backgroundGradient;
        public WidgetStyle.Shadow shadow;
        public int width;
        public int height;
        public float cornerRadius;

        public TooltipBuilder(int id) {
            this.id = id;
        }

        public TooltipBuilder contentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * The offset (the style's offset_x, in dp) moves the bubble sideways.
         */
        public TooltipBuilder anchor(View anchorView, Placement placement, Integer offset) {
            this.anchorView = anchorView;
            this.placement = placement;
            this.offset = offset;
            return this;
        }

        /**
         * The anchor rect, in window coordinates, is used instead of the anchor view's frame.
         */
        public TooltipBuilder anchorRect(Rect anchorRect) {
            this.anchorRect = anchorRect;
            return this;
        }

        /**
         * Whether touches outside the bubble are taken by the popup instead of the views below.
         */
        public TooltipBuilder outsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public TooltipBuilder closeOnTap(boolean closeOnTap) {
            this.closeOnTap = closeOnTap;
            return this;
        }

        /**
         * Whether the anchor lies in a navigation view (WalkthroughPromotion.isNavigationHost).
         */
        public TooltipBuilder widgets(boolean navigationHost) {
            this.navigationHost = navigationHost;
            return this;
        }

        public TooltipBuilder text(String text) {
            this.text = text;
            return this;
        }

        public TooltipBuilder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * The style's border width holds its border-radius (ViewStyleParser), in pixels, so it
         * rounds the bubble's corners.
         */
        public TooltipBuilder borderWidth(int borderWidth) {
            this.cornerRadius = borderWidth;
            return this;
        }

        /**
         * Text size in pixels, as WidgetStyle parses font sizes.
         */
        public TooltipBuilder textSize(double textSize) {
            // Zero or less keeps the default TextView's own text size, since the popup applies
            // this only when it is above 0; it has no effect on a custom content view.
            this.textSize = textSize;
            return this;
        }

        /**
         * The text colour, as a colour string (the style's color, WidgetStyle.getCaption).
         */
        public TooltipBuilder caption(String caption) {
            // Parsed by ViewUtils2.parseColorWithAlpha in the popup; when that yields null, the
            // default TextView keeps its own text colour. Ignored when a content view is given.
            this.caption = caption;
            return this;
        }

        /**
         * The bubble's fill colour (the style's background-color, WidgetStyle.getTextColorValue).
         */
        public TooltipBuilder textColor(Integer textColor) {
            // Null falls back to white in the popup's fill paint; a background gradient, set as
            // that paint's shader at layout, takes the place of this colour.
            this.textColor = textColor;
            return this;
        }

        public TooltipBuilder animationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public TooltipBuilder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Id of the target view, which the tooltip labels for accessibility.
         */
        public TooltipBuilder targetId(int targetId) {
            this.targetId = targetId;
            return this;
        }

        public TooltipBuilder listener(TooltipListener listener) {
            this.listener = listener;
            return this;
        }

        public TooltipBuilder backgroundGradient(WidgetStyle.Gradient backgroundGradient) {
            this.backgroundGradient = backgroundGradient;
            return this;
        }

        /**
         * A shadow that is not shown has no colour and is not drawn.
         */
        public TooltipBuilder dropShadow(WidgetStyle.Shadow dropShadow) {
            this.shadow = dropShadow != null && dropShadow.getColorValue() != null ? dropShadow : null;
            return this;
        }

        /**
         * Content width in pixels; 0 or less wraps the content.
         */
        public TooltipBuilder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * Same rule as width: 0 or less lets the content take at most the popup height less the
         * two insets.
         */
        public TooltipBuilder height(int height) {
            this.height = height;
            return this;
        }

        /**
         * Returns this same instance without checks or copying, so setters called afterwards still
         * change what an existing popup reads.
         */
        public TooltipBuilder build() {
            return this;
        }
    }

    /**
     * Covers its parent and lays out one bubble beside the anchor rect. The bubble is kept on
     * screen; TooltipDrawable drops the arrow when the anchor is then out of its reach.
     */
    public static class TooltipPopup extends ViewGroup {
        public final Activity activity;
        public final TooltipBuilder builder;
        /**
         * Made once from the builder; its bounds and arrow are reset on every layout, and its path
         * is filled in onDraw.
         */
        public final TooltipDrawable drawable;
        /**
         * The only child: either the builder's content view or the default TextView made in the
         * constructor.
         */
        public final View content;
        /**
         * Changed in place by updatePosition and updateAnchorRect; a rect given to the builder is
         * copied first, so those calls leave the builder's rect unchanged.
         */
        public final Rect anchorRect;
        /**
         * The bubble in popup coordinates, set at layout; onDraw translates to it and onTouchEvent
         * hit-tests it. Before the first layout it is empty, so it contains no point.
         */
        public final Rect bubble = new Rect();
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // space around the body, where the arrow is drawn
        public final int inset = ViewUtils2.dpToPx(10);
        /**
         * Kept by show() so that hide() builds its reverse animator from the same config.
         */
        public AnimationConfig animation;

        public TooltipPopup(Activity activity, TooltipBuilder builder) {
            super(activity);
            this.activity = activity;
            this.builder = builder;
            setId(builder.id);
            setLabelFor(builder.targetId);
            // A ViewGroup skips onDraw by default; without this call the bubble would never be
            // painted.
            setWillNotDraw(false);

            drawable = new TooltipDrawable(builder);
            fillPaint.setColor(builder.textColor != null ? builder.textColor : Color.WHITE);
            anchorRect = builder.anchorRect != null ? new Rect(builder.anchorRect) : ViewUtils2.getViewRect(builder.anchorView);

            if (builder.contentView != null) {
                content = builder.contentView;
            } else {
                TextView textView = new TextView(activity);
                int padding = ViewUtils2.dpToPx(8);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText(builder.text);
                textView.setTypeface(builder.typeface);
                if (builder.textSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) builder.textSize);
                }
                Integer textColor = ViewUtils2.parseColorWithAlpha(builder.caption, 1);
                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
                content = textView;
            }
            // As a child, the content is drawn after onDraw has painted the bubble, so it sits on
            // top of the fill.
            addView(content);
        }

        /**
         * MATCH_PARENT makes the popup cover the whole decor view, which lets onTouchEvent see
         * touches outside the bubble. The animator is started only when builder.animated is set
         * and createTooltipAnimator returns one.
         */
        public void show(View owner, AnimationConfig animation) {
            this.animation = animation;
            ViewUtils2.getDecorView(activity).addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ObjectAnimator animator = builder.animated ? AnimationUtils.createTooltipAnimator(this, animation, true) : null;
            if (animator != null) {
                animator.start();
            }
            if (builder.listener != null) {
                builder.listener.onTooltipShown();
            }
        }

        /**
         * The popup stays attached and becomes GONE, either at once or when the animator ends;
         * only remove() takes it out of the decor view.
         */
        public void hide() {
            ObjectAnimator animator = builder.animated ? AnimationUtils.createTooltipAnimator(this, animation, false) : null;
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Setting GONE only here keeps the popup visible while the hide animation
                        // plays.
                        setVisibility(GONE);
                    }
                });
                animator.start();
            } else {
                setVisibility(GONE);
            }
            if (builder.listener != null) {
                builder.listener.onTooltipHidden();
            }
        }

        public void remove() {
            ViewUtils2.removeFromParent(this);
        }

        /**
         * Moves the anchor by the given distance, as the anchor view has moved.
         */
        public void updatePosition(int dx, int dy) {
            // Example: an anchor of (100, 200, 140, 240) moved by dx 5 and dy -10 becomes (105,
            // 190, 145, 230); requestLayout then recomputes the bubble and arrow from it.
            anchorRect.offset(dx, dy);
            requestLayout();
        }

        /**
         * Rect.set copies the values, so the caller may reuse rect afterwards.
         */
        public void updateAnchorRect(Rect rect) {
            anchorRect.set(rect);
            requestLayout();
        }

        public Placement getPlacement() {
            return builder.placement;
        }

        /**
         * The popup takes the whole size its parent offers, whatever the spec mode, and the
         * content gets that size less one inset on each side. Example: a 1080 px wide popup with a
         * 30 px inset lets wrapped content reach at most 1020 px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            content.measure(contentSpec(builder.width, width - 2 * inset), contentSpec(builder.height, height - 2 * inset));
            setMeasuredDimension(width, height);
        }

        /**
         * A positive size is exact; otherwise the content may wrap up to available, clamped at 0,
         * so a popup narrower than two insets yields a zero AT_MOST spec instead of a negative
         * one.
         */
        public static int contentSpec(int size, int available) {
            return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST);
        }

        /**
         * The bubble is the content plus the inset on every side. It is first centred on the
         * anchor, then pushed so its edge meets the anchor on the placement side, then shifted and
         * clamped. Example: anchor (100, 400, 200, 450), content 300 by 80, inset 30 gives w 360
         * and h 140. TOP gives x = 150 - 180 = -30 and y = 400 - 140 = 260. Clamping moves x to 0,
         * so the bubble is (0, 260, 360, 400).
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = content.getMeasuredWidth() + 2 * inset;
            int h = content.getMeasuredHeight() + 2 * inset;
            int x = anchorRect.centerX() - w / 2;
            int y = anchorRect.centerY() - h / 2;
            switch (builder.placement) {
                case LEFT:
                    x = anchorRect.left - w;
                    break;
                case TOP:
                    y = anchorRect.top - h;
                    break;
                case RIGHT:
                    x = anchorRect.right;
                    break;
                default:
                    y = anchorRect.bottom;
                    break;
            }
            // Applied before clamping, so a shift past an edge is cut back.
            if (builder.offset != null) {
                x += ViewUtils2.dpToPx(builder.offset);
            }
            // r - l and b - t are the popup's size. For a bubble wider than the popup, min gives a
            // negative value, which max lifts to 0, so the bubble starts at the left edge and runs
            // past the right.
            x = Math.max(0, Math.min(x, r - l - w));
            y = Math.max(0, Math.min(y, b - t - h));

            bubble.set(x, y, x + w, y + h);
            content.layout(x + inset, y + inset, x + w - inset, y + h - inset);
            // The drawable works in the bubble's own coordinates; the arrow point is relative to
            // the body, inside the inset.
            drawable.setBounds(0, 0, w, h);
            // In the example above, the arrow point is (150 - 0 - 30, 425 - 260 - 30) = (120,
            // 135). It is the anchor centre relative to the body, so it moves when clamping moves
            // the bubble.
            drawable.updateArrow(builder.placement, inset,
                    new Point(anchorRect.centerX() - x - inset, anchorRect.centerY() - y - inset));

            // The shader is built for w by h, the whole bubble including the inset, and is rebuilt
            // on each layout so it follows size changes.
            if (builder.backgroundGradient != null) {
                WidgetStyle size = new WidgetStyle();
                size.setZoom("100%");
                size.setOffset("100%");
                fillPaint.setShader(PromotionViewFactory2.createGradientShader(
                        new RelativeLayout.LayoutParams(w, h), size, builder.backgroundGradient));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Needed because the drawable's bounds and path start at 0, 0 while the bubble sits at
            // bubble.left, bubble.top; restore drops the translation before the children draw.
            canvas.translate(bubble.left, bubble.top);
            // the drawable renders the shadow, the body is filled over it
            drawable.draw(canvas);
            canvas.drawPath(drawable.path, fillPaint);
            canvas.restore();
        }

        /**
         * Takes touches on the bubble, and outside it only when outsideTouchable; a tap it takes
         * closes it when closeOnTap.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets the decor view offer the touch to the views under the popup. A
            // content child that consumes a touch takes it before this method runs.
            if (!builder.outsideTouchable && !bubble.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
            // Only ACTION_UP closes, so hiding waits for the press to end; with outsideTouchable,
            // an up outside the bubble also closes.
            if (builder.closeOnTap && event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        }
    }
}
