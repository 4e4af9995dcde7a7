/*
 * A round colored bubble that holds a centered icon, sized and spaced in dp for a horizontal
 * LinearLayout row. setState picks the color, padding and icon for states 2, 3 and 4. It then sets
 * the oval drawable as the image view's background and loads the icon through AssetsCache.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public class StepBubbleView extends RelativeLayout {
    public GradientDrawable bubbleDrawable;
    public ImageView imageView;
    public int state;

    public StepBubbleView(Context context, int size, int margin) {
        super(context);
        // The margins use LinearLayout params, so the bubble expects a LinearLayout parent. Size
        // and margin arguments are in dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = ViewUtils2.dpToPx(margin);
        layoutParams.rightMargin = ViewUtils2.dpToPx(margin);
        setLayoutParams(layoutParams);

        int size1 = ViewUtils2.dpToPx(size);
        bubbleDrawable = new GradientDrawable();
        bubbleDrawable.setShape(GradientDrawable.OVAL);
        bubbleDrawable.setSize(size1, size1);

        imageView = new ImageView(context);
        // The image view is the same size as the oval and is centered in this layout.
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(size1, size1);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams2);
        // setElevation takes pixels, so 12 here is a pixel value, not dp.
        ViewCompat.setElevation(imageView, 12);

        addView(imageView);
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        String imgUrl = null;
        // States 3 and 4 share the info icon and the asymmetric padding (5 dp left, 7 dp
        // elsewhere) and differ only in color. State 2 uses the cancel icon and leaves the padding
        // as it was.
        switch (this.state) {
            case 3:
                int padding2 = ViewUtils2.dpToPx(7);
                imageView.setPadding(ViewUtils2.dpToPx(5), padding2, padding2, padding2);
                bubbleDrawable.setColor(Color.parseColor(Theme.GREEN));
                imgUrl = ImageUrls.infoIcon;
                break;
            case 4:
                int padding3 = ViewUtils2.dpToPx(7);
                imageView.setPadding(ViewUtils2.dpToPx(5), padding3, padding3, padding3);
                bubbleDrawable.setColor(Color.parseColor(Theme.PINK));
                imgUrl = ImageUrls.infoIcon;
                break;


            case 2:
                bubbleDrawable.setColor(Color.parseColor(Theme.ERROR_LIGHT_RED));
                imgUrl = ImageUrls.cancelWhiteIcon;
                break;

        }
        // The drawable is applied for any state. For an unknown state its color is left as before
        // and no icon URL is chosen, so the error below is logged.
        ViewUtils2.setViewBackground(imageView, bubbleDrawable);

        if (imgUrl != null) {
            AssetsCache.getInstance().loadImage(imgUrl, imageView);
        } else {
            WalkMeLog.error("Failed to load secondary bubble image");
        }
    }
}
