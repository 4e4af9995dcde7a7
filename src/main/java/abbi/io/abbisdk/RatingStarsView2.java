/*
 * Row of tappable StarView children that acts as a rating input. buildStars adds stars tagged 1 to
 * starCount, and a tap stores that tag as the rating, refills the stars and notifies the
 * registered listener. setValue sets the rating from code. The star colour is read from the
 * style's effect on-colour in the constructor, before buildStars uses it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class RatingStarsView2 extends LinearLayout implements RatingInput, View.OnClickListener {
    /**
     * -1 means nothing is selected yet; updateStars leaves the stars untouched in that state.
     */
    public int rating = -1;
    public int starColor;
    public RatingBar.OnRatingBarChangeListener ratingChangeListener;

    public RatingStarsView2(Context context, WidgetStyle style) {
        super(context);
        setOrientation(HORIZONTAL);

        try {
            if (style.getEffect() != null) {
                ToggleColors colorBag = style.getEffect();
                if (!TextUtils.isEmpty(colorBag.getOnColor()))
                    starColor = Color.parseColor(colorBag.getOnColor());
            }
        }
        catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void updateStars() {
        if(rating==-1) return;
        for(int i=0;i<getChildCount();i++) {
            StarView starView = ((StarView)getChildAt(i));
            // A star is filled when its tag, its 1-based position, is at most the rating, so
            // rating 3 of 5 fills stars 1 to 3; every child is cast to StarView.
            starView.setIsFilled((Integer) starView.getTag()<=rating);
        }
    }

    public void buildStars(int starCount, int containerWidth, int maxStarSize) {
        int margin = ViewUtils2.dpToPx(4);
        int dividedWidth = containerWidth;
        int starSize;

        setGravity(Gravity.CENTER);

        // The width is split evenly and both margins are subtracted, then capped: with 8 px
        // margins, width 1000 and 5 stars give 184, but a maxStarSize of 120 lowers it to 104.
        starSize = (dividedWidth / starCount) - (margin * 2);
        starSize = starSize>maxStarSize?maxStarSize-(margin*2):starSize;

        for(int i=1; i<=starCount; i++) {
            StarView starView = new StarView(getContext(), starColor);
            starView.setContentDescription(Integer.toString(i));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(starSize, starSize);
            params.setMargins(margin, margin, margin, margin);
            starView.setTag(i);
            starView.setOnClickListener(this);
            addView(starView, params);
        }
    }


    @Override
    public int getValue() {
        return rating;
    }

    @Override
    public void onClick(View v) {
        // The tag set in buildStars is the rating; the listener receives null for the RatingBar
        // and true for fromUser.
        rating = ((int)v.getTag());
        updateStars();
        if (ratingChangeListener != null)
            ratingChangeListener.onRatingChanged(null, rating, true);
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        ratingChangeListener = listener;
    }

    @Override
    public void setValue(int newValue) {
        rating = newValue;
        updateStars();
    }
}
