/*
 * An overlay that renders a draggable message promotion. The constructor parses a style from the
 * promotion's primary canvas JSON and sets a tinted or a transparent backdrop. It then adds an
 * optional shadow frame beneath a PromotionLayout holding the content, and starts the promotion's
 * animation. When both offsets are given, it also moves the content according to the docking
 * value.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class PromotionView2 extends OverlayView {

    public PromotionView2(final Context context, final RelativeLayout.LayoutParams params, WMPromotionObject promotion,
                          final PromotionCallbacks.Listener listener) {
        super(context, params);

        // The promotion passed in must be a DraggableMessage, since this cast is not guarded.
        DraggableMessage promotionDef = (DraggableMessage) promotion;
        JSONObject elementData = promotionDef.getPrimaryCanvasJson();
        // With no canvas JSON there is no style, and the view is then only a transparent overlay
        // with no content.
        WidgetStyle viewStyle = elementData == null ? null : ViewStyleParser.parseStyle(elementData);

        //////////////// promotion background
        if (viewStyle != null && viewStyle.isClickable()) {
            int color = Theme.SHADOW_COLOR;
            if (viewStyle.getFontFamily() != null) {
                try {
                    color = ViewUtils2.scaleColorAlpha(Color.parseColor(viewStyle.getFontFamily()), Float.parseFloat(viewStyle.getFontWeight()));
                } catch (Exception error) {
                    color = Theme.SHADOW_COLOR;
                }
            }
            setBackgroundColor(color);

        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }


        //////////////// content


        if (viewStyle != null) {
            overlayContent = new PromotionLayout(context,
                    promotionDef, viewStyle, getLayoutParams(), listener);

            try {
                // drop shadow
                if (viewStyle.getDropShadow() != null) {
                    // shadow is implemented using backgroundFrame (FrameLayout placed under overlayContent)
                    backgroundFrame = new FrameLayout(context);
                    PromotionViewFactory2.applyShadow(backgroundFrame, layoutParams, viewStyle);
                    // Added before overlayContent, so it is drawn beneath it.
                    addView(backgroundFrame);
                }
            } catch (Exception error) {
                WalkMeLog.error("failed to add shadow " + error.getMessage());
            }

            addView(overlayContent);
            startAnimation(promotionDef.getAnimation());


            // set amount of space to leave
            // this will effectively *modify* the layout position coordinates.
            try {
                if (promotionDef.getOffsetX() != null && promotionDef.getOffsetY() != null) {

                    RelativeLayout.LayoutParams newParams;
                    try {
                        // convert offset coordinates
                        int xPx = ViewHelper.toScreenPixels(promotionDef.getOffsetX(), "x");
                        int yPx = ViewHelper.toScreenPixels(promotionDef.getOffsetY(), "y");
                        // The card width comes from the style's zoom value and this overlay's
                        // layout width. The branches below use it to compute the right margin.
                        int cardWidth = ViewHelper.parseDimension("width", viewStyle.getZoom(), getLayoutParams().width);

                        // override left, right, top or bottom margins

                        newParams = new RelativeLayout.LayoutParams(overlayContent.getLayoutParams());

                        // Horizontal docking uses only the vertical offset, as a top margin, and
                        // the sign of x picks the side: x 20 docks right, while x 0 or below docks
                        // left.
                        if (promotionDef.getDocking() != null
                                && promotionDef.getDocking().equals("horizontal")) {
                            newParams.topMargin = yPx;
                            if (xPx > 0) {
                                newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                        } else if (promotionDef.getDocking() != null && promotionDef.getDocking().equals("vertical")) {
                            // Vertical docking uses x as the left margin and gives the window
                            // width left over beyond the card as the right margin. For example, a
                            // window of 1080 with x 100 and a card of 600 gives a right margin of
                            // 380. A positive y anchors the card to the bottom.
                            newParams.leftMargin = xPx;
                            newParams.rightMargin = ViewUtils2.getWindowSize().x - xPx - cardWidth;

                            if (yPx > 0) {
                                // This rule goes on the content's new params.
                                newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }

                        } else {
                            // With no docking, both offsets become margins and the right margin is
                            // computed the same way.
                            newParams.leftMargin = xPx;
                            newParams.topMargin = yPx;
                            newParams.rightMargin = ViewUtils2.getWindowSize().x - xPx - cardWidth;
                        }

                        overlayContent.setLayoutParams(newParams);


                    } catch (Exception error) {
                        WalkMeLog.error("failed to set view params " + error.getMessage());
                    }

                }
            } catch (Exception error) {
                WalkMeLog.error(error.getMessage());
            }

        }
    }
}
