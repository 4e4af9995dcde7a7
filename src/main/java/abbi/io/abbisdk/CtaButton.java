/*
 * A call-to-action button that reports clicks to a listener and can show a bitmap icon on its left
 * or right, sized from a ButtonConfig. setStyle only stores the config, while setIcon stores the
 * bitmap and draws it at once. The style must therefore be set before the icon, or nothing is
 * drawn until setIcon is called again.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class CtaButton extends androidx.appcompat.widget.AppCompatButton implements PromotionCallbacks, Enableable {
    public String cta;
    public long ctaId;
    public String promotionId = "";
    public Listener ctaListener;
    public Bitmap icon;
    public ButtonConfig style;

    public CtaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The bitmap is stretched into a square of the style's size in dp, and the overridden
     * intrinsic width adds both paddings, which setCompoundDrawablesWithIntrinsicBounds uses as
     * bounds. For example, size 20 with paddings 8 and 4 gives a 32dp by 20dp drawable with the
     * bitmap in the 20dp between the insets. Any exception, such as a null direction, leaves the
     * button without an icon.
     */
    public final void applyIcon() {
        try {
            if (icon == null || style == null) {
                return;
            }

            // Any direction other than "left" puts the icon on the right.
            final boolean isLeft = style.getDirection().equals("left");
            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
            final int height = ViewUtils2.dpToPx(style.getSize());
            final int leftInset = ViewUtils2.dpToPx(style.getPaddingLeft());
            final int rightInset = ViewUtils2.dpToPx(style.getPaddingRight());
            InsetDrawable insetDrawable = new InsetDrawable(drawable, leftInset, 0, rightInset, 0) {
                @Override
                public int getIntrinsicWidth() {
                    return height + leftInset + rightInset;
                }

                @Override
                public int getIntrinsicHeight() {
                    return height;
                }
            };

            if (isLeft) {
                setCompoundDrawablesWithIntrinsicBounds(insetDrawable, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, insetDrawable, null);
            }
        } catch (Exception e) {

        }
    }

    public final void init() {
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(CtaButton.this);
                }
            }
        });
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public void setCtaListener(Listener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        applyIcon();
    }

    public void setStyle(ButtonConfig style) {
        this.style = style;
    }

    @Override
    public void setIsEnabled(boolean val) {
        setEnabled(val);
        // Disabled buttons are drawn at 40% opacity.
        setAlpha(val ? 1 : .4f);
    }
}
