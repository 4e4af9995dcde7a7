/*
 * Form field that wraps one of three rating inputs, chosen by configure, and tracks whether the
 * rating is mandatory and answered. Each rating change updates answered, sends the field to the
 * SdkEventListener, and writes the new value back to the bound InputQuestion. The listener and the
 * question are both held through weak references, so either may be gone by the time a change
 * arrives.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.lang.ref.WeakReference;

public class RatingWidget extends LinearLayout implements FormField, RatingBar.OnRatingBarChangeListener {

    public WeakReference<SdkEventListener> listenerRef;
    public WeakReference<InputQuestion> widgetRef;
    public boolean mandatory = false;
    public long ctaId;
    public RatingInput ratingView;
    public boolean answered = false;

    public RatingWidget(Context context) {
        super(context);
    }

    /**
     * A type other than the three cases leaves ratingView null, so getValue returns null and no
     * listener is attached. A null type throws NullPointerException in the switch. "stars" always
     * builds 5 stars and ignores minValue and maxValue, and "smileys" uses only maxValue.
     */
    public void configure(String type, int minValue, int maxValue, int width, int height, WidgetStyle style) {

        switch (type) {
            case "stars":
                RatingStarsView2 ratingStarView2 = new RatingStarsView2(getContext(), style);
                ratingStarView2.buildStars(5, width, height);
                ratingView  = ratingStarView2;
                addView((View)ratingStarView2);
                break;
            case "smileys":
                RatingStarsView ratingStarsView = new RatingStarsView(getContext(), maxValue);
                ratingView = ratingStarsView;
                addView((View)ratingStarsView, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case "numeric":
                RatingNumberPicker ratingNumberPicker = new RatingNumberPicker(getContext(), style);
                ratingView = ratingNumberPicker;
                addView((View)ratingNumberPicker, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // The number buttons are laid out after the picker has been added to this layout.
                ratingNumberPicker.layoutButtons(minValue, maxValue, width, height);
                break;
        }
        if(ratingView != null ) {
            ratingView.setListener(this);
        }

    }

    @Override
    public boolean isValid() {
        // A field is valid if it is optional, or if a rating has been given.
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "rate";
    }


    @Override
    public Object getValue() {
        if(ratingView != null) {
            return ratingView.getValue();
        }
        return null;
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float value, boolean isHuman) {
        // answered is true when ratingBar is null or the value is above zero, so a value of 0 from
        // a real RatingBar counts as unanswered.
        answered = ratingBar == null || value > 0;

        if(listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPayload(this);
        }
        if(widgetRef != null && widgetRef.get() != null) {
            // Writing the value back keeps the question's stored answer the same as the on-screen
            // rating.
            widgetRef.get().setValue(getValue());
        }
    }


    public void setCtaId(long ctaId) {
       this.ctaId = ctaId;
    }

    @Override
    public void setListener(SdkEventListener sdk) {
        this.listenerRef = new WeakReference<>(sdk);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        if(value == null) return;
        try {
            // The value is parsed from its toString form, so both Integer 3 and "3" work. "3.5"
            // throws NumberFormatException, which is logged and leaves the state as it was. A
            // value of -1 marks the field as unanswered.
            int ratingValue = Integer.parseInt(value.toString());
            answered = ratingValue != -1;
            if(ratingView != null) {
                ratingView.setValue(ratingValue);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

    }

    @Override
    public void setWidget(InputQuestion widget) {
        this.widgetRef = new WeakReference<>(widget);
    }
}
