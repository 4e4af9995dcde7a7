/*
 * Image view that acts as a call-to-action and reports clicks to a listener. A click is reported
 * either through the accessibility click event or through the normal click listener, and both
 * paths share the same conditions so that one tap is not reported twice. Bitmaps are rounded and
 * bordered according to the widget style before they are shown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatImageView;

public class CtaImageView extends AppCompatImageView implements PromotionCallbacks {

  public String cta;
  public boolean appAccessibilityEnabled;
  public PromotionCallbacks.Listener ctaListener;
  public long ctaId;
  /**
   * Starts as an empty string, so getPromotionId returns non-null until a caller sets null.
   */
  public String promotionId = "";
  public WidgetStyle promotion;

  public CtaImageView(Context context, WidgetStyle promotion) {
    super(context);
    this.promotion = promotion;
  }

  public void setCta(String cta) {
    this.cta = cta;
  }

  @Override
  public String getCta() {
    return cta;
  }

  public void setCtaId(long ctaId) {
    this.ctaId = ctaId;
  }

  @Override
  public long getCtaId() {
    return ctaId;
  }

  public String getPromotionId() {
    return promotionId;
  }

  @Override
  public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
    super.onPopulateAccessibilityEvent(event);
    // This path reports the CTA only when the app flag is set, a listener exists and the SDK level
    // is above 24. On level 24 or lower, clicks always go through the click listener instead.
    if (appAccessibilityEnabled
        && ctaListener != null
        && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
      if (Build.VERSION.SDK_INT > 24) {
        ctaListener.onCtaClicked(this);
      }
    }
  }

  public void setAppAccessibilityEnabled(boolean appAccessibilityEnabled) {
    this.appAccessibilityEnabled = appAccessibilityEnabled;
  }

  public void setCtaListener(final PromotionCallbacks.Listener busListener) {
    this.ctaListener = busListener;
    // Replaces any earlier click listener. The captured busListener is used even if ctaListener is
    // later reassigned.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // With accessibility on, the click's accessibility event already reports the CTA click.
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (busListener != null && !(appAccessibilityEnabled && ctaListener != null && Build.VERSION.SDK_INT > 24 && manager != null && manager.isEnabled())) {
          busListener.onCtaClicked(CtaImageView.this);
        }
      }
    });
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    // round corners
    if (bm != null && promotion != null &&
            (promotion.getCorners() != null || promotion.getBorderWidth() > 0 || promotion.getBorderWidth() > 0)) {
      bm = PromotionViewFactory2.roundCorners(bm, promotion);
    }
    super.setImageBitmap(bm);

  }

  public void setPromotionId(String promotionId) {
    this.promotionId = promotionId;
  }


}
