/*
 * A text span that applies a typeface loaded through FontCache for the current activity. When the
 * paint's previous typeface had bold or italic that the new one lacks, it fakes them with
 * fake-bold text and a horizontal skew.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    public Typeface typeface;

    /**
     * If there is no current activity, the typeface stays null, and both update methods then leave
     * the paint unchanged.
     */
    public CustomTypefaceSpan(String family) {
        super(family);
        Activity ctx = SdkController.getInstance().getCurrentActivity();
        if (ctx != null) {
            FontCache fontCache = FontCache.getInstance();
            typeface = fontCache.loadTypeface(ctx, family);
        }

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    public static void applyTypeface(Paint paint, Typeface tf) {
        if (paint == null || tf == null) {
            return;
        }

        final Typeface oldTf = paint.getTypeface();
        final int oldStyle = oldTf == null ? 0 : oldTf.getStyle();
        // These are the style bits set in the old typeface but missing from the new one. For
        // example, an old BOLD_ITALIC (3) over a NORMAL (0) face gives 3, so fake bold and a -0.25
        // skew are both applied. An old BOLD over a BOLD face gives 0, so neither is applied.
        final int need = oldStyle & ~tf.getStyle();
        if ((need & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((need & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
