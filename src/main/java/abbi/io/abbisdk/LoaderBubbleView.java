/*
 * Builds a floating round bubble that stacks a logo, a spinner and nine other status icons, all
 * centred in one RelativeLayout, and picks which to show from an integer state. The constructor
 * converts the dp sizes and creates every icon through ViewHelper, most of them sharing one
 * centred iconParams. It then adds the children back to front and hides the extras. After that,
 * callers change the display only through setMainBubbleState, which hides every child and reveals
 * the one mapped to the new state; getState returns the last value stored.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public class LoaderBubbleView extends RelativeLayout {
    /**
     * Each icon matches one state in setMainBubbleState: mainIcon 0, firstIcon 2, secondIcon 3,
     * fourthIcon 4, fifthIcon 5, sixthIcon 6, seventhIcon 7, eighthIcon 8, ninthIcon 9, tenthIcon
     * 10.
     */
    public ImageView mainIcon;
    public ImageView firstIcon;
    public ImageView secondIcon;
    public ImageView fifthIcon;
    public ImageView fourthIcon;
    public ImageView sixthIcon;
    public ImageView seventhIcon;
    public ImageView ninthIcon;
    public ImageView tenthIcon;

    public ImageView eighthIcon;
    /**
     * Indeterminate spinner shown for state 1.
     */
    public ProgressBar loader;
    public Context context;
    /**
     * A single LayoutParams instance, iconSize dp square and centred, is handed to most icons, so
     * editing it moves or resizes all of them at once.
     */
    public final RelativeLayout.LayoutParams iconParams;
    /**
     * Last value passed to setMainBubbleState; values outside 0 to 10 are stored but show no
     * child.
     */
    public int state = 0;

    public LoaderBubbleView(Context context, int bubbleSize, int iconSize, int borderSize) {
        super(context);

        this.context = context;

        int iconMeasurementPixel = ViewUtils2.dpToPx(iconSize);
        int bubbleWidthPixel = ViewUtils2.dpToPx(bubbleSize);

        // Bubble size and side margins
        LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(bubbleWidthPixel, bubbleWidthPixel);
        // borderSize dp becomes both side margins, so the bubble takes bubbleSize plus twice
        // borderSize horizontally; these are LinearLayout params, so the bubble expects a
        // LinearLayout parent.
        viewLayout.leftMargin = ViewUtils2.dpToPx(borderSize);
        viewLayout.rightMargin = ViewUtils2.dpToPx(borderSize);
        setLayoutParams(viewLayout);
        // Runs before any icon exists: mainIcon is still null, so both the hiding block and the
        // case 0 branch are skipped and only state becomes 0.
        setMainBubbleState(0);

        mainIcon = new ImageView(context);
        firstIcon = new ImageView(context);
        secondIcon = new ImageView(context);
        fifthIcon = new ImageView(context);
        fourthIcon = new ImageView(context);
        sixthIcon = new ImageView(context);
        seventhIcon = new ImageView(context);
        ninthIcon = new ImageView(context);
        tenthIcon = new ImageView(context);
        eighthIcon = new ImageView(context);

        loader = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLargeInverse);

        // Must be built before the load calls below, which read iconParams.
        iconParams = new LayoutParams(iconMeasurementPixel, iconMeasurementPixel);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        // Elevation is passed in raw pixels, not converted from dp.
        ViewCompat.setElevation(this, 15);        // Load icons
        // Each load method replaces the matching field assigned above with a new view from
        // ViewHelper, so these calls must run before addView or the replaced instances would be
        // the ones attached.
        loadMainIcon();
        loadFirstIcon();
        loadSecondIcon();
        loadFourthIcon();
        loadFifthIcon();
        // Configures the ProgressBar created above and leaves it VISIBLE.
        setupLoader();
        loadSixthIcon();
        loadSeventhIcon();
        loadEighthIcon();
        loadNinthIcon();
        loadTenthIcon();

        // view hierarchy.  This is back to front
        addView(firstIcon);
        addView(secondIcon);
        addView(mainIcon);
        addView(fifthIcon);
        addView(fourthIcon);
        addView(loader);
        addView(sixthIcon);
        addView(seventhIcon);
        addView(eighthIcon);
        addView(ninthIcon);
        addView(tenthIcon);
        // Everything except mainIcon and loader starts hidden, so both of those show until the
        // next state change.
        firstIcon.setVisibility(View.GONE);
        secondIcon.setVisibility(View.GONE);
        fifthIcon.setVisibility(View.GONE);
        fourthIcon.setVisibility(View.GONE);
        sixthIcon.setVisibility(View.GONE);
        seventhIcon.setVisibility(View.GONE);
        eighthIcon.setVisibility(View.GONE);
        ninthIcon.setVisibility(View.GONE);
        tenthIcon.setVisibility(View.GONE);

    }

    public final void loadFirstIcon() {
        // Shown for state 2, centred with the shared iconParams.
        firstIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(5), ImageUrls.captureElement, iconParams, this.context);
    }

    public final void loadSecondIcon() {
        RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // secondIcon fills the whole bubble with its own MATCH_PARENT params and gets 0 where most
        // icons get a dpToPx value.
        secondIcon = ViewHelper.createImageView(0, ImageUrls.stopCaptureIcon, secondParams, this.context);
    }

    public final void loadNinthIcon()
    {
        // Built with iconParams and then given its own MATCH_PARENT params, so ninthIcon fills the
        // bubble and no longer shares iconParams.
        ninthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(5), ImageUrls.capturingPwmIcon, iconParams, this.context);
        RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ninthIcon.setLayoutParams(secondParams);
    }

    public final void loadSixthIcon() {
        sixthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.checkmark, iconParams, this.context);
    }

    public final void loadSeventhIcon() {
        seventhIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.editIcon, iconParams, this.context);
    }

    public final void setupLoader() {
        try {
            /* Configure the Loader */
            int padding = ViewUtils2.dpToPx(10);
            loader.setIndeterminate(true);
            loader.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loader.setLayoutParams(progressParams);
            loader.setPadding(padding, padding, padding, padding);
            // Below API 21 the white tint goes through a DrawableCompat wrapper that is unwrapped
            // and set back; from API 21 a SRC_IN colour filter recolours the existing drawable.
            if (Build.VERSION.SDK_INT < 21) {
                Drawable wrapDrawable = DrawableCompat.wrap(loader.getIndeterminateDrawable());
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), android.R.color.white));
                loader.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
            } else {
                loader.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(getContext(), android.R.color.white),
                        PorterDuff.Mode.SRC_IN);

            }

        } catch (Exception e) {
            // A failure is only logged, leaving the spinner with whatever settings were applied
            // before it.
            WalkMeLog.error("setLoaderView error: " + e.getMessage());
        }
    }

    public final void loadTenthIcon()
    {
        // Same layout as ninthIcon: it fills the bubble instead of using iconParams.
        tenthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(5), ImageUrls.navigatingPwmIcon, iconParams, this.context);
        RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tenthIcon.setLayoutParams(secondParams);

    }

    public int getState() {
        return state;
    }

    public final void loadFourthIcon() {
        fourthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.previewIcon, iconParams, this.context);
    }

    public final void loadFifthIcon() {
        fifthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.simulateIcon, iconParams, this.context);
    }

    public final void loadEighthIcon() {
        eighthIcon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.elementStateIcon, iconParams, this.context);
    }

    public final void loadMainIcon() {
        // mainIcon passes the literal 3 where the other icons pass a dpToPx result or 0.
        mainIcon = ViewHelper.createImageView(3, ImageUrls.walkmeLogo, iconParams, this.context);
    }


    public void setMainBubbleState(int state) {
        this.state = state;
        // Hiding runs only once mainIcon exists; during construction this call just stores the
        // state.
        if (this.mainIcon != null) {
            this.firstIcon.setVisibility(View.GONE);
            this.secondIcon.setVisibility(View.GONE);
            this.fifthIcon.setVisibility(View.GONE);
            this.fourthIcon.setVisibility(View.GONE);
            this.loader.setVisibility(View.GONE);
            // Hidden icons also get an alpha animation toward 0, so the alpha(1) animation in
            // their case brings them back when shown again.
            this.mainIcon.animate().alpha(0);
            this.mainIcon.setVisibility(View.GONE);
            this.sixthIcon.animate().alpha(0);
            this.sixthIcon.setVisibility(View.GONE);
            this.seventhIcon.animate().alpha(0);
            this.seventhIcon.setVisibility(View.GONE);
            this.eighthIcon.setVisibility(View.GONE);

            this.ninthIcon.setVisibility(View.GONE);

            this.tenthIcon.setVisibility(View.GONE);
        }
        // Example: setMainBubbleState(6) hides all children, then animates sixthIcon toward alpha
        // 1 and makes it VISIBLE; a value such as 11 matches no case and leaves every child
        // hidden.
        switch (state) {
            case 2:
                this.firstIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.secondIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                if (this.mainIcon != null) {
                    this.mainIcon.animate().alpha(1);
                    this.mainIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                this.fourthIcon.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.fifthIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.loader.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.sixthIcon.animate().alpha(1);
                this.sixthIcon.setVisibility(View.VISIBLE);
                break;
            case 7:
                this.seventhIcon.animate().alpha(1);
                this.seventhIcon.setVisibility(View.VISIBLE);
                break;
            case 8:
                this.eighthIcon.setVisibility(View.VISIBLE);
                break;

            case 9:
                this.ninthIcon.animate().alpha(1);
                this.ninthIcon.setVisibility(View.VISIBLE);
                break;
            case 10:
                this.tenthIcon.animate().alpha(1);
                this.tenthIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

}
