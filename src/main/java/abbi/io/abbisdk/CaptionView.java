/*
 * Builds a small overlay caption: a thin colored bar plus a centered white label on a rounded
 * colored background. Both start in Theme.ERROR_RED; setHighlighted recolors them and setText
 * changes only the label text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionView extends RelativeLayout {
    public TextView labelView;
    public GradientDrawable background;
    public View accentBar;

    public CaptionView(Context context) {
        super(context);
        // The bar is 12 pixels tall. Sizes and padding in this class are raw pixels, not dp.
        LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 12);
        accentBar = new View(context);
        accentBar.setBackgroundColor(Color.parseColor(Theme.ERROR_RED));
        accentBar.setLayoutParams(barParams);
        // The label's background drawable is kept in a field so setHighlighted can recolor it in
        // place instead of replacing it.
        background = new GradientDrawable();
        background.setCornerRadius(8);
        background.setColor(Color.parseColor(Theme.ERROR_RED));
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        labelView = new TextView(context);
        labelView.setLayoutParams(params);
        ViewUtils2.setViewBackground(labelView, background);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(12);
        labelView.setPadding(25, 0, 25, 0);
        // Click and focus are turned off so the label does not claim clicks or focus.
        labelView.setClickable(false);
        labelView.setFocusableInTouchMode(false);
        labelView.setFocusable(false);
        // Added in this order, the label draws above the bar.
        this.addView(accentBar);
        this.addView(labelView);
    }

    public void setHighlighted(boolean highlight) {
        // false restores the red colors; true switches both the bar and the background to gray.
        if (!highlight) {
            accentBar.setBackgroundColor(Color.parseColor(Theme.ERROR_RED));
            background.setColor(Color.parseColor(Theme.ERROR_RED));
        } else {
            accentBar.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        labelView.setText(text);
    }
}
