/*
 * An image view whose height is measured from the width spec, so it is square whenever its width
 * is fixed.
 */
package abbi.io.abbisdk;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // height follows the width spec
        super.onMeasure(widthSpec, widthSpec);
    }
}
