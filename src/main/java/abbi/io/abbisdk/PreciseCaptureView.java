/*
 * A rounded white horizontal bar of image buttons for refining a capture region. The constructor
 * builds six buttons, stores each one in buttons under a key, and hides them all; the two state
 * methods then choose which ones show. The narrow and expand buttons, whose keys start with
 * "level", forward to the bubble callback. Cancel, active start and confirm go to the
 * StateListener set through setPreciseCaptureListener, and the greyed start button does nothing.
 * Each state method touches only its own group, so the level buttons and the action buttons are
 * shown independently.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

public class PreciseCaptureView extends LinearLayout {

    /**
     * Keyed by the *Key constants. The two state methods tell the groups apart by whether the key
     * starts with "level".
     */
    public HashMap<String, ImageButton> buttons = new HashMap<>();
    public BubbleLayout.BubbleListener callback;

    public static String levelUpKey = "levelUp";
    public static String levelDownKey = "levelDown";
    public static String startPreciseKey = "startPrecise";
    public static String startPreciseGreyedKey = "startPreciseGreyed";
    public static String xKey = "x";
    public static String vKey = "v";

    /**
     * Null until setPreciseCaptureListener is called. While it is unset, clicks on cancel, active
     * start and confirm do nothing.
     */
    public StateListener preciseListener;

    public PreciseCaptureView(Context context, BubbleLayout.BubbleListener callback, int buttonSize, int margin) {
        super(context);
        // buttonSize and margin arrive in dp and are converted to pixels before use. The bar's
        // height equals one button.
        buttonSize = ViewUtils2.dpToPx(buttonSize);
        this.callback = callback;
        setClickable(false);
        setFocusable(false);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize);
        layoutParams.leftMargin = ViewUtils2.dpToPx(margin);
        layoutParams.rightMargin = ViewUtils2.dpToPx(margin);
        this.setLayoutParams(layoutParams);

        // Forcing left-to-right keeps the button order fixed under right-to-left locales. The
        // method exists from API 17 onward, which is why the version is checked.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                WalkMeLog.error(e.getMessage());
            }
        }
        this.setOrientation(HORIZONTAL);

        ViewCompat.setElevation(this, 12);

        GradientDrawable stroke = new GradientDrawable();
        // The large corner radius rounds off the ends of the bar.
        stroke.setCornerRadius(100);
        stroke.setColor(Color.WHITE);
        ViewUtils2.setViewBackground(this, stroke);

        // One params object is shared by all buttons, making each a square of buttonSize.
        LinearLayout.LayoutParams rl4 = new LayoutParams(buttonSize, buttonSize);
        ImageButton pButton4 = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.captureRegionCancel, pButton4);
        pButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preciseListener != null) {
                    preciseListener.reset();
                }
            }
        });
        buttons.put(xKey, pButton4);
        // Buttons are added in the order cancel, active start, greyed start, narrow, expand,
        // confirm. With the fixed left-to-right direction, this is also their order on screen.
        this.addView(pButton4);

        ImageButton pButton0a = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.preciseIconActive, pButton0a);
        pButton0a.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preciseListener != null) {
                    preciseListener.dismiss();
                }
            }
        });
        buttons.put(startPreciseKey, pButton0a);
        this.addView(pButton0a);

        ImageButton pButton0s = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.preciseIconInactive, pButton0s);
        // Clicking the greyed start button has no effect.
        pButton0s.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        buttons.put(startPreciseGreyedKey, pButton0s);
        this.addView(pButton0s);


        ImageButton pButton1 = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.captureRegionNarrow, pButton1);
        pButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreciseCaptureView.this.callback != null) {
                    PreciseCaptureView.this.callback.onSecondaryClick();
                }
            }
        });
        buttons.put(levelDownKey, pButton1);
        this.addView(pButton1);

        ImageButton pButton2 = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.captureRegionExpand, pButton2);
        pButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreciseCaptureView.this.callback != null) {
                    PreciseCaptureView.this.callback.onPrimaryClick();
                }
            }
        });
        buttons.put(levelUpKey, pButton2);
        this.addView(pButton2);

        ImageButton pButton3 = new ImageButton(context);
        AssetsCache.getInstance().loadImage(ImageUrls.captureRegionConfirm, pButton3);
        pButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preciseListener != null) {
                    preciseListener.show();
                }
            }
        });
        buttons.put(vKey, pButton3);
        this.addView(pButton3);

        // Every button starts hidden, shows its image centered and unscaled, and has no default
        // button background. Nothing shows until a state method runs.
        for (Map.Entry<String, ImageButton> item : buttons.entrySet()) {
            item.getValue().setScaleType(ImageView.ScaleType.CENTER);
            item.getValue().setLayoutParams(rl4);
            item.getValue().setBackgroundResource(0);
            item.getValue().setVisibility(GONE);
        }


    }

    public void setPreciseCaptureButtonsState(int mode) {
        // Mode 0 leaves the bar's own visibility as it was, and any other mode shows the bar.
        // Neither state method ever hides the bar itself.
        if (mode != 0)
            this.setVisibility(VISIBLE);
        // make sure all buttons are not visible, except up down levels
        for (Map.Entry<String, ImageButton> item : buttons.entrySet()) {
            if (!item.getKey().startsWith("level"))
                item.getValue().setVisibility(GONE);
        }

        // 8 shows active start, 9 shows greyed start and cancel, 10 shows greyed start alone, and
        // 11 shows cancel and confirm. Because the action buttons were hidden above, any other
        // mode leaves only the level buttons.
        switch (mode) {
            case 8:
                if (buttons.get(startPreciseKey) != null)
                    buttons.get(startPreciseKey).setVisibility(VISIBLE);
                break;

            case 9:
                if (buttons.get(startPreciseGreyedKey) != null)
                    buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
                if (buttons.get(xKey) != null)
                    buttons.get(xKey).setVisibility(VISIBLE);

                break;


            case 10:
                if (buttons.get(startPreciseGreyedKey) != null)
                    buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
                break;
            case 11:
                if (buttons.get(xKey) != null)
                    buttons.get(xKey).setVisibility(VISIBLE);
                if (buttons.get(vKey) != null)
                    buttons.get(vKey).setVisibility(VISIBLE);
                break;
        }

    }

    public void setPreciseCaptureLevelsState(int mode) {

        // hide the up and down level buttons
        for (Map.Entry<String, ImageButton> item : buttons.entrySet()) {
            if (item.getKey().startsWith("level"))
                item.getValue().setVisibility(GONE);
        }

        // Mode 4 leaves the bar's visibility as it was and matches no case, so both level buttons
        // stay hidden. Mode 5 shows expand, 6 shows expand and narrow, and 7 shows narrow.
        if (mode != 4)
            this.setVisibility(VISIBLE);

        switch (mode) {
            case 5:
                if (buttons.get(levelUpKey) != null)
                    buttons.get(levelUpKey).setVisibility(VISIBLE);
                break;

            case 6:
                if (buttons.get(levelUpKey) != null)
                    buttons.get(levelUpKey).setVisibility(VISIBLE);
                if (buttons.get(levelDownKey) != null)
                    buttons.get(levelDownKey).setVisibility(VISIBLE);
                break;

            case 7:
                if (buttons.get(levelDownKey) != null)
                    buttons.get(levelDownKey).setVisibility(VISIBLE);
                break;
        }


    }

    public void setPreciseCaptureListener(StateListener preciseListener) {
        this.preciseListener = preciseListener;
    }
}
