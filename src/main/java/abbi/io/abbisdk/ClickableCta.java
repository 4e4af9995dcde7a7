/*
 * Makes the whole of a SpannableString one clickable call-to-action that passes itself to a
 * listener on click, and exposes its text and id through PromotionCallbacks.
 */
package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableCta implements PromotionCallbacks {
    public String ctaText;
    public long ctaId;
    public Listener listener;

    public ClickableCta(SpannableString sb) {
        applyClickableSpan(sb);
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This method is final because the constructor calls it. The span runs from 0 to length with
     * EXCLUSIVE_EXCLUSIVE, so text later inserted at either end is not clickable.
     */
    public final void applyClickableSpan(SpannableString spannableString) {
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Clicks made before setListener is called are dropped.
                if (listener != null) {
                    listener.onCtaClicked(ClickableCta.this);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link styling set by super but removes the underline.
                ds.setUnderlineText(false);
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void onTextChanged(String newText) {

    }

    @Override
    public String getCta() {
        return ctaText;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }
}
