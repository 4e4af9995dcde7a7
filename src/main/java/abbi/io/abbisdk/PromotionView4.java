/*
 * Builds the full-screen overlay for the current step of a walkthrough promotion. The constructor
 * parses the step's primary canvas into a style and settles where the content attaches ("top" or
 * "bottom"). It then walks the step's components: a mask component turns on a tinted background,
 * and a promotion component adds a PromotionLayout as the overlay content. Finally it picks an
 * animation and starts it. isMaskEnabled reports whether a mask component was seen.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.Component;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class PromotionView4 extends OverlayView {

    /**
     * Set only inside the constructor's component loop, so it stays false when the constructor
     * returns early for a missing step or canvas.
     */
    public boolean maskEnabled = false;

    @Override
    public boolean isMaskEnabled(){
        return maskEnabled;
    }

    public PromotionView4(Context context, WMPromotionObject promotion, RelativeLayout.LayoutParams params) {
        super(context, params);
        // The cast requires a WalkthroughPromotion; any other WMPromotionObject throws
        // ClassCastException here.
        WalkthroughPromotion promotionhWrapper = (WalkthroughPromotion)promotion;
        PromotionStep step = promotionhWrapper.getCurrentStep();
        // With no current step or no primary canvas, the view is left empty, with no content, no
        // background and no animation started.
        if(step == null){
            return;
        }
        JSONObject canvasJson = step.getPrimaryCanvasJson();
        if(canvasJson == null){
            return;
        }
        WidgetStyle style = ViewStyleParser.parseStyle(canvasJson);
        // A tooltip value wins over the link: "top" in any case gives link "top" and any other
        // non-empty value gives "bottom". For example "TOP" gives "top" and "left" gives "bottom".
        // Without a tooltip, an empty link defaults to "bottom" and a set link is kept.
        if(!TextUtils.isEmpty(style.getTooltip())){
            style.setLink(style.getTooltip().equalsIgnoreCase("top") ? "top" : "bottom");
        }else if(TextUtils.isEmpty(style.getLink())){
            style.setLink("bottom");
        }
        int color = Theme.SHADOW_COLOR;
        if(step.getComponents() != null) {
            for (Component component : step.getComponents()) {
                int canvasId = component.getCanvasId();
                // A component whose canvas id has no container, or whose container has no style,
                // leaves maskStyle null, so a mask then gets the default shadow color.
                WidgetContainer container = step.getCanvas().get(canvasId);
                WidgetStyle maskStyle = null;
                if(container != null && container.getStyle() != null) {
                    maskStyle = ViewStyleParser.parseStyle(container.getStyle());
                }
                switch (component.getType()) {
                    case COMPONENT_TYPE_MASK:
                        // With several mask components, the last one processed decides the color.
                        maskEnabled = true;
                        if (maskStyle != null && maskStyle.getFontFamily() != null) {
                            try {
                                // The mask color comes from the style's font-family field, and its
                                // alpha is adjusted by ViewUtils2.scaleColorAlpha using the
                                // font-weight field parsed as a float. A bad color string or a
                                // null or non-numeric weight throws, and the color falls back to
                                // the theme shadow.
                                color = Color.parseColor(maskStyle.getFontFamily());
                                color = ViewUtils2.scaleColorAlpha(color, Float.parseFloat(maskStyle.getFontWeight()));
                            } catch (Exception e) {
                                color = Theme.SHADOW_COLOR;
                            }
                        } else {
                            color = Theme.SHADOW_COLOR;
                        }
                        break;
                    case COMPONENT_TYPE_PROMOTION:
                        if (step.hasTooltipFlag()) {
                            // Inside the switch, continue moves to the next component just as
                            // break would, because nothing follows the switch in the loop body.
                            continue;
                        }else{
                            // Each promotion component adds another layout as a child, and
                            // overlayContent ends up pointing at the last one added.
                            PromotionLayout overlayContent = new PromotionLayout(context, step, style, layoutParams, null);
                            this.overlayContent = overlayContent;
                            addView(overlayContent);
                        }
                        break;
                }
            }
        }
        if(maskEnabled) {
            setBackgroundColor(color);// the background color only applies when a mask component is present
        }
        // The step's animation is used first, then the promotion's, unless the parent
        // already set animationSpec.
        if(animationSpec == null) {
            animationSpec = step.getAnimation();
            if(animationSpec == null){
                animationSpec = promotionhWrapper.getAnimation();
            }
        }
        startAnimation(animationSpec);
    }

}
