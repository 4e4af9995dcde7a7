/*
 * Shows a row of tappable rating images and keeps one selected value. The constructor adds one
 * image per rating step, each tagged with its raw step number. A tap stores that tag, reports it
 * to the listener and repaints so only the matching image shows its filled variant. In smiley mode
 * the raw tags are 2 and 4, and getValue and setValue halve and double across that scale.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.Locale;

public class RatingStarsView extends LinearLayout implements View.OnClickListener, RatingInput {

    private static final int SMILEY_MODE = 2;

    /**
     * Raw tag of the selected image, -1 until one is chosen.
     */
    public int value = -1;
    public RatingBar.OnRatingBarChangeListener ratingListener;
    public final int mode;

    public RatingStarsView(Context context, int mode) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        this.mode = mode;

        int padding = ViewUtils2.dpToPx(5);
        int step = 1;
        int lastStar = 5;
        if (mode == SMILEY_MODE) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            step = 2;
            lastStar = 4;
        } else
            setPadding(padding, 0, padding, 0);

        // Star mode runs i over 1 to 5; smiley mode steps by 2, giving i = 2 and 4 with content
        // descriptions "1" and "2" from i / step.
        for (int i = step; i <= lastStar; i += step) {
            ImageView img = new SquareImageView(context);
            img.setContentDescription(Integer.toString(i / step));
            String imageUrl = String.format(Locale.US, ImageUrls.rateStarPattern, i);
            AssetsCache.getInstance().loadImage(imageUrl, img);

            final int height = LayoutParams.WRAP_CONTENT;

            // Zero width with weight 1 makes the five stars share the row equally; smiley mode
            // swaps in fixed 72dp squares instead.
            LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height);
            layoutParams.weight = 1;
            layoutParams.setMargins(padding, 5, padding, 5);
            if (mode == SMILEY_MODE) {
                int sside = ViewUtils2.dpToPx(72);
                layoutParams = new LinearLayout.LayoutParams(sside, sside);
                int margin = ViewUtils2.dpToPx(16);
                layoutParams.setMargins(margin, 0, margin, 0);
            }
            img.setTag(i);
            img.setOnClickListener(this);
            addView(img, layoutParams);

            String imageUrlSelected = String.format(Locale.US, ImageUrls.rateFillStarPattern, i);
            // Requests the filled variant with no target view, ahead of its use in
            // setSelectedImage.
            AssetsCache.getInstance().loadImage(imageUrlSelected, (ImageView) null);
        }
    }

    private void setSelectedImage(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView child = (ImageView) getChildAt(i);
            int rating = (int) child.getTag();
            // Only the image whose tag equals value is filled, so a rating of 3 fills the third
            // star alone.
            String imageUrl = (rating == value ? ImageUrls.rateFillStarPattern : ImageUrls.rateStarPattern);
            AssetsCache.getInstance().loadImage(String.format(Locale.US, imageUrl, rating), child);
        }
    }

    @Override
    public int getValue() {
        // Smiley tag 4 gives 2; setValue(-1) stores -2, which also comes back as -1 here.
        if (mode == SMILEY_MODE && value != -1)
            return value / 2;
        return value;
    }

    @Override
    public void onClick(View view) {
        try {
            value = (Integer) view.getTag();
            if (ratingListener != null) {
                // The listener gets the raw tag (2 or 4 in smiley mode), a null RatingBar and
                // fromUser false.
                ratingListener.onRatingChanged(null, value, false);
            }

            setSelectedImage(value);
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        ratingListener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        if (mode == SMILEY_MODE) {
            this.value = value * 2;
        }
        setSelectedImage(this.value);
    }
}
