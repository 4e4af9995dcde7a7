/*
 * Builds the strip of bubble controls shown at the top of the screen. It is a horizontal row of
 * five children, all created hidden: a secondary step bubble, the precise-capture buttons, the
 * main loader bubble, an exclamation badge and a navigation bubble. The strip sets RelativeLayout
 * parameters on itself, centred horizontally just below the status bar, so it expects a
 * RelativeLayout parent. Callers reach the children through the public fields or getters and
 * change their visibility to show them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class BubbleLayout extends LinearLayout {
    public LoaderBubbleView mainBubbleView;
    public StepBubbleView secondaryBubbleView;
    public StepBubbleView navigateBubbleView;
    public TextView editWtBadge;

    public PreciseCaptureView preciseCaptureButtonsLayout;

    public BubbleListener listener;

    /**
     * The listener is stored before setMainLayout runs because the precise-capture view is built
     * with it there; swapping the two lines would hand that view null.
     */
    public BubbleLayout(Context context, BubbleListener listener) {
        super(context);
        this.listener = listener;
        setMainLayout(context);
    }

    private void setMainLayout(Context context) {
        mainBubbleView = new LoaderBubbleView(context, 80, 45, 10);
        // The id lets the badge's ALIGN_RIGHT rule refer to the main bubble.
        mainBubbleView.setId(R.id.abbi_walk_me_bubble_view);
        preciseCaptureButtonsLayout = new PreciseCaptureView(context, listener, 45, 10);
        secondaryBubbleView = new StepBubbleView(context, 45, 10);
        secondaryBubbleView.setId(R.id.abbi_walk_me_secondary_bubble_view);
        editWtBadge = createBadge(context);
        navigateBubbleView = new StepBubbleView(context, 45, 10);

        // Clipping is off so the badge, pulled left by a negative margin and raised by elevation,
        // can draw over its neighbour and past the strip's bounds.
        this.setClipToPadding(false);
        this.setClipChildren(false);
        this.setGravity(Gravity.CENTER_VERTICAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Forcing left-to-right keeps the child order fixed in right-to-left locales; a
                // failure is only logged.
                this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            } catch (Throwable th) {
                WalkMeLog.error(th.getMessage());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setClipToOutline(false);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.topMargin = ViewUtils2.getStatusBarHeight(context);
        this.setLayoutParams(params);

        // The order of adding is the left-to-right order in the row; the badge has to follow the
        // main bubble so its negative left margin lands on that bubble.
        addView(secondaryBubbleView);
        addView(preciseCaptureButtonsLayout);
        addView(mainBubbleView);
        addView(editWtBadge);
        addView(navigateBubbleView);
        mainBubbleView.setVisibility(View.GONE);
        secondaryBubbleView.setVisibility(View.GONE);
        preciseCaptureButtonsLayout.setVisibility(View.GONE);
        editWtBadge.setVisibility(View.GONE);
        navigateBubbleView.setVisibility(View.GONE);
    }

    /**
     * The 25dp square gets a white background with a 100px corner radius, which is more than half
     * its side, so it draws as a circle. The -20dp left margin slides it back over the view before
     * it. The background is set only from API 16, so older devices show a bare pink '!'.
     */
    public final TextView createBadge(Context context) {
        TextView infoLayout = new TextView(context);
        final int size = ViewUtils2.dpToPx(25);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(size, size);
        lParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
        lParams.setMargins(-ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(4), 0, 0);
        infoLayout.setText("!");
        infoLayout.setGravity(Gravity.CENTER);
        infoLayout.setTextSize(12);
        infoLayout.setTextColor(Color.parseColor(Theme.PINK));
        infoLayout.setTypeface(null, Typeface.BOLD);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(100);
        gradientDrawable.setColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            infoLayout.setBackground(gradientDrawable);
        }
        ViewCompat.setElevation(infoLayout, 20);
        infoLayout.setLayoutParams(lParams);
        return infoLayout;
    }

    public LoaderBubbleView getMainBubbleView() {
        return mainBubbleView;
    }

    public StepBubbleView getSecondaryBubbleView() {
        return secondaryBubbleView;
    }

    public PreciseCaptureView getPreciseCaptureButtonsLayout() {
        return preciseCaptureButtonsLayout;
    }

    public TextView getEditWtBadge() {
        return editWtBadge;
    }

    public StepBubbleView getNavigateBubbleView() {
        return navigateBubbleView;
    }

    /**
     * Click callbacks that the constructor passes to the precise-capture view.
     */
    public interface BubbleListener {
        void onPrimaryClick();
        void onSecondaryClick();
    }
}
