/*
 * Builds the on-screen container for one promotion step. It applies the step's style, then creates
 * a child view for each widget of every visible component and adds it to itself. Widgets are
 * looked up through each component's canvas id and turned into views by PromotionViewFactory2,
 * which gets the listener held by weak reference. For launcher promotions with docking set, a drag
 * touch listener is attached to each child. Drawing clips all children to a rounded rectangle.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.Component;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class PromotionLayout extends RelativeLayout {
    public WMPromotionObject promotion;
    public int cornerRadius;
    public boolean isLauncher;
    public DraggablePromotionTouchListener launcherTouchListener;
    /**
     * Held weakly so this layout does not keep the listener alive; once the listener has been
     * collected, new views receive null.
     */
    public WeakReference<PromotionCallbacks.Listener> listenerRef;
    public boolean launcherEnabled;

    public PromotionLayout(Context context, PromotionStep promotion, WidgetStyle style,
                           ViewGroup.LayoutParams layoutParams, PromotionCallbacks.Listener listener) {
        super(context);
        // Layout params are set before applyStyle because both applyStyle and addWidget read them
        // back and cast them to RelativeLayout params; any other param type throws, and the
        // exception is logged.
        setLayoutParams(layoutParams);
        this.promotion = promotion;
        this.listenerRef = new WeakReference<>(listener);
        applyStyle(style);
        setId(R.id.walk_me_promotion_builder_layout_id);
        // Clickable unless the step reports type zero or one without also reporting type two; a
        // null promotion is never clickable.
        boolean isTouchable = promotion != null
                && (!promotion.isStepTypeZeroOrOne() || promotion.isStepTypeTwo());
        setClickable(isTouchable);
        try {
            if(this.promotion != null) {
                isLauncher = this.promotion.getCls() == PromotionClass.LAUNCHER;
                if (isLauncher) {
                    launcherTouchListener = new DraggablePromotionTouchListener(context, this.promotion, this, listener, style);
                    // A launcher promotion is cast to DraggableMessage, and dragging is enabled
                    // only when a docking value is present. A failed cast is caught and leaves
                    // launcherEnabled false.
                    this.launcherEnabled = ((DraggableMessage) this.promotion).getDocking() != null;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Cant handle with launcher " + e.getMessage());
        }
        // Only visible components contribute. A component whose canvas id has no container, or
        // whose container has no widgets, adds nothing.
        if (promotion != null && promotion.getComponents() != null) {
            for (Component component : promotion.getComponents()) {
                if (component.isVisible()) {
                    WidgetContainer container = promotion.getCanvas().get(component.getCanvasId());
                    if (container != null && container.getWidgets() != null) {
                        addWidgets(container.getWidgets());
                    }
                }
            }
        }
    }

    public final void addWidget(ElementData element) {
            try {
                if (promotion == null) return;
                // Each element is stamped with the promotion id before its view is built.
                element.setSourceId(promotion.getPromotionId());
                Context context = getContext();
                LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                View view = PromotionViewFactory2.createPromotionView(context, promotion, element, layoutParams, listenerRef != null ? listenerRef.get() : null);

                if (view != null) {
                    // The touch listener goes on a child only when this is a launcher and docking
                    // enabled it.
                    if (isLauncher && launcherEnabled) {
                        if (launcherTouchListener != null) {
                            view.setOnTouchListener(launcherTouchListener);
                        }
                    }
                    addView(view);
                }
            } catch (Exception e) {
                WalkMeLog.printException(e);
            }
    }

    public final void applyStyle(WidgetStyle style) {
        try {
            PromotionViewFactory2.applyBackground(this, (LayoutParams) getLayoutParams(), style);
            // The border width is also used as the corner radius for clipping in dispatchDraw. If
            // the style call throws, the radius stays 0.
            this.cornerRadius = style.getBorderWidth();
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    public final void addWidgets(List<ElementData> widgets) {
        if (widgets != null) {
            for (ElementData widget : widgets) {
                addWidget(widget);
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Clips children to a rounded rectangle over the current clip bounds before drawing them.
        // With cornerRadius 8, each corner is cut on an 8-pixel radius; with 0, clipping uses the
        // plain rectangle.
        Path clippingPath = new Path();
        RectF drawRect = new RectF(canvas.getClipBounds());
        clippingPath.addRoundRect(drawRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        super.dispatchDraw(canvas);
    }
}
