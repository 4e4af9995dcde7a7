/*
 * An image view that draws the tooltip overlay and exposes a margin of 8 dp, converted to pixels
 * when the view is constructed, for callers that lay it out.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TooltipOverlayImageView extends AppCompatImageView {

    public int layoutMargins;

    public TooltipOverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public final void initialize(Context context) {

        setImageDrawable(new TooltipOverlayDrawable(context));
        layoutMargins = ViewUtils2.dpToPx(8);
    }

    public int getLayoutMargins(){

        return layoutMargins;
    }
}
