/*
 * Builds a full-screen overlay for a promotion step. Its background colour comes from the style
 * parsed out of the step's primary canvas JSON, and a PromotionView child carrying that same style
 * is added only when a style was parsed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class PromotionBackgroundView extends OverlayView {

    public PromotionBackgroundView(Context a_context, RelativeLayout.LayoutParams a_layoutParams, WMPromotionObject a_wmPromotionObj,
                                   PromotionCallbacks.Listener a_listener) {
        super(a_context, a_layoutParams);
        // The cast throws if the object is not a PromotionStep. A null object passes the cast and
        // leaves the overlay transparent with no child view.
        PromotionStep promotion = (PromotionStep) a_wmPromotionObj;

        JSONObject primaryCanvasJson = promotion != null ? promotion.getPrimaryCanvasJson() : null;
        WidgetStyle backgroundStyle = null;
        if(primaryCanvasJson != null) {
            backgroundStyle = ViewStyleParser.parseStyle(primaryCanvasJson);
        }
        int backgroundColor = Color.TRANSPARENT;

        if (backgroundStyle != null) {
            // Only a clickable style gets a tint. The font-family value is parsed as a colour and
            // the font-weight value as an alpha factor, and a missing or unparsable value falls
            // back to the shadow colour. A non-clickable style keeps the transparent default.
            if(backgroundStyle.isClickable()) {
                if (backgroundStyle.getFontFamily() != null) {
                    try {
                        backgroundColor = Color.parseColor(backgroundStyle.getFontFamily());
                        backgroundColor = ViewUtils2.scaleColorAlpha(backgroundColor, Float.parseFloat(backgroundStyle.getFontWeight()));
                    } catch (Exception e) {
                        backgroundColor = Theme.SHADOW_COLOR;
                    }
                } else {
                    backgroundColor = Theme.SHADOW_COLOR;
                }
            }
            //if click through then just make it transparent

        }


        this.setBackgroundColor(backgroundColor);
        if (backgroundStyle != null) {
            PromotionView promotionView = new PromotionView(a_context, promotion, backgroundStyle, null, a_listener);
            addView(promotionView);
        }

    }
}
