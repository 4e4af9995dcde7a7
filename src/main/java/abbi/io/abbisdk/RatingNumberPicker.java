/*
 * Builds a row or two rows of round, numbered buttons for picking a rating, and serves as a
 * RatingInput. The caller runs layoutButtons with a range and the space to fill. After that, a tap
 * stores the button's tag as value, restyles every button through setSelectedNumber and reports
 * the number to the RatingBar listener. The two colours taken from the style's effect swap between
 * text and outline depending on whether a button is selected. value stays -1 until a tap or
 * setValue.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.widget.TextViewCompat;

public class RatingNumberPicker extends LinearLayout implements RatingInput, View.OnClickListener {
    public int value = -1;

    /**
     * Text colour of unselected buttons and fill of the selected one; blue unless the effect's on
     * colour replaces it.
     */
    public int textColor ;
    /**
     * Outline of unselected buttons and text of the selected one; white unless the effect's off
     * colour replaces it.
     */
    public int selectedTextColor;
    public int strokeWidth;
    public RatingBar.OnRatingBarChangeListener listener;

    public RatingNumberPicker(Context context, WidgetStyle style) {
        super(context);
        selectedTextColor = Color.WHITE;
        textColor = Color.BLUE;
        strokeWidth = ViewUtils2.dpToPx(1);
        // Color.parseColor throws on an unparsable string. The catch logs it and keeps the colours
        // already set, so a bad off colour also stops the on colour from being read.
        try {
            if (style.getEffect() != null) {
                ToggleColors colors = style.getEffect();
                if (!TextUtils.isEmpty(colors.getOffColor())) {
                    selectedTextColor = Color.parseColor(colors.getOffColor());
                }
                if (!TextUtils.isEmpty(colors.getOnColor())) {
                    textColor = Color.parseColor(colors.getOnColor());
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Children must be either number buttons (single-row layout) or LinearLayout rows holding only
     * buttons (two-row layout). Any other child fails the cast.
     */
    private void setSelectedNumber(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                styleButton((Button) getChildAt(i), value);
            } else {
                LinearLayout line = (LinearLayout) getChildAt(i);
                for (int j = 0; j < line.getChildCount(); j++) {
                    styleButton((Button) line.getChildAt(j), value);
                }
            }

        }
    }

    public final Drawable createBackground(int fillColor, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        return gradientDrawable;
    }

    /**
     * Up to six values go in one centred row; seven or more are split over two rows, with the
     * first row taking the larger half. Buttons are square, sized to their share of the width less
     * margins and capped by the height available. Taking 4 dp as 12 px, with width 700, height 100
     * and range 0..10: n=11, lineCapacity=6, panel 116, size 92, capped to 50-24=26; rows hold
     * 0..5 and 6..10. Views are only added, so a second call appends more buttons.
     */
    public void layoutButtons(int startAt, int endAt, int width, int height) {
        try {
            int buttonMargin = ViewUtils2.dpToPx(4);
            int n = endAt - startAt + 1;
            if (n < 7) {
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER);
                int buttonPanelWidth = width / n;
                int buttonSize = buttonPanelWidth - (2 * buttonMargin);
                if (buttonSize > height) {
                    buttonSize = height - (2 * buttonMargin);
                }
                addButtons(startAt, endAt, buttonSize, buttonMargin, this);
            } else {
                // Too many values for one row: split them over two rows
                setOrientation(VERTICAL);
                LinearLayout line = new LinearLayout(getContext());
                line.setOrientation(HORIZONTAL);
                line.setGravity(Gravity.CENTER);
                line.setLayoutParams(new LayoutParams(width, height / 2));
                // lineCapacity is n/2 rounded up: n=7 gives 4 buttons on the first row and 3 on
                // the second.
                int lineCapacity = n % 2 == 0 ? n / 2 : (n / 2) + 1;
                int buttonPanelWidth = width / lineCapacity;
                int buttonSize = buttonPanelWidth - (2 * buttonMargin);
                if (buttonSize > height / 2) {
                    buttonSize = height / 2 - (2 * buttonMargin);
                }
                addButtons(startAt, startAt + lineCapacity - 1, buttonSize, buttonMargin, line);
                addView(line);
                line = new LinearLayout(getContext());
                line.setOrientation(HORIZONTAL);
                line.setGravity(Gravity.CENTER);
                line.setLayoutParams(new LayoutParams(width, height / 2));
                addButtons(startAt + lineCapacity, endAt, buttonSize, buttonMargin, line);
                addView(line);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

    }


    public final void addButtons(int startAt, int endAt, int buttonSize, int buttonMargin, LinearLayout lineContainer) {
        for (int i = startAt; i <= endAt; i++) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            lp.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
            // The tag carries the button's number as an Integer; styleButton and onClick read it
            // back.
            button.setTag(i);
            button.setOnClickListener(this);
            button.setTextColor(textColor);

            // Text auto-sizes uniformly from 10 up to the button's current text size in steps of
            // 1, with unit 1 (TypedValue.COMPLEX_UNIT_DIP).
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 10, (int) button.getTextSize(), 1, 1);
            // A fill of 0 is fully transparent, so new buttons start in the unselected style: an
            // outline only.
            ViewUtils2.setViewBackground(button, createBackground(0, selectedTextColor));
            lineContainer.addView(button, lp);
        }
    }

    public final void styleButton(Button button, int value) {
        // A selected button (tag equal to value) gets selectedTextColor text over a textColor fill
        // and outline. Every other button gets textColor text with a transparent fill and a
        // selectedTextColor outline. With value -1, no button among non-negative tags is selected.
        button.setTextColor((int) button.getTag() != value ? textColor : selectedTextColor);
        ViewUtils2.setViewBackground(button, createBackground((int) button.getTag() != value ? 0 : textColor, (int) button.getTag() != value ? selectedTextColor : textColor));
    }


    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View view) {
        try {
            // Only number buttons register this listener, so the tag is always an Integer here.
            // The listener receives a null RatingBar and fromUser false.
            value = (int) view.getTag();
            setSelectedNumber(value);
            if (listener != null) {
                listener.onRatingChanged(null, value, false);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        // Restyles the buttons without notifying the listener; only a tap reports a change.
        this.value = value;
        setSelectedNumber(this.value);
    }
}
