/*
 * Contract for a rating widget holding an integer value and a change listener.
 */
package abbi.io.abbisdk;

import android.widget.RatingBar;

public interface RatingInput {
    void setValue(int value);
    int getValue();
    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
