/*
 * Shows a promotion as overlay views and passes on what the user does with it. show registers for
 * the back-button and stop-campaign broadcasts, builds the views on the main thread through
 * PromotionViewFactory3, and calls onShown on the listener. CTA clicks, submissions and cancel
 * broadcasts all reach the listener through notifyCta, while step value and field changes are
 * reported to PromotionManager3. destroy hides the views on the main thread, drops the listener,
 * unregisters, and broadcasts a destroyed event carrying the promotion id.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class PromotionPresenter implements PromotionCallbacks.Listener, EventBroadcaster.EventListener, Completion {

  public WMPromotionObject promotion;
  /**
   * Null until the main-thread task in show has run, and null again after destroy's task.
   */
  public List<OverlayView> promotionViews;
  /**
   * Set to null by destroy, so callbacks that arrive afterwards reach no one.
   */
  public PromotionListener listener;

  public interface PromotionListener {
    void onShown();

    void onClose();

    void onCtaClicked(WMPromotionObject promotion, String value, long ctaId);
  }

  public PromotionPresenter(WMPromotionObject promotion, PromotionListener listener) {
    this.promotion = promotion;
    this.listener = listener;
  }

  @Override
  public void onComplete() {
    if (this.listener != null) {
      this.listener.onClose();
    }
  }

  @Override
  public void onValueChanged(final int actionsId, final Integer index, final int campaignId) {
    try {
      PromotionManager3.getInstance().reportStepInteraction(promotion, actionsId, index, campaignId);
    } catch (Exception e) {
      WalkMeLog.error("failed to send transfer slide" + e);
    }
  }

  @Override
  public void onFieldChanged(final int actionsId, final Integer index, final int campaignId) {
    try {
      PromotionManager3.getInstance().reportStepProgress(promotion, actionsId, index, campaignId);
    } catch (Exception e) {
      WalkMeLog.error("failed to send slide clicked " + e);
    }
  }

  /**
   * A null cta is ignored, and exceptions thrown by the listener are swallowed so they cannot
   * break the view callbacks.
   */
  public final void notifyCta(long ctaId, String cta) {
    try {
      if (listener != null && cta != null) {
        this.listener.onCtaClicked(promotion, cta, ctaId);
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onSubmitted(long actionsId, String uri, String username) {
    notifyCta(actionsId, uri);
  }

  @Override
  public void onCtaClicked(PromotionCallbacks callbacks) {
    notifyCta(callbacks.getCtaId(), callbacks.getCta());
  }

  @Override
  public void onBroadcastEvent(String action, Bundle bundle) {
    try {
      WalkMeLog.debug("onBroadcastEvent() called with key: %s", action);
      switch (action) {
        case "walkme.sdk.BUS_KEY_STOP_CAMPAIGN":
        case "walkme.sdk.BACK_BUTTON_PRESSED":
          if (!promotion.isLauncher()) {
            PromotionPresenter.this.notifyCta(-1, "abbi://cancel");
          }
          break;
      }
    } catch (Exception e) {
      WalkMeLog.error(e.getMessage());
    }
  }

  /**
   * The views are built in a posted main-thread task. If show itself runs on the main thread,
   * onShown fires before those views exist.
   */
  public void show() {
    EventBroadcaster.getInstance().register(this, "walkme.sdk.BACK_BUTTON_PRESSED", "walkme.sdk.BUS_KEY_STOP_CAMPAIGN");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          promotionViews = PromotionViewFactory3.createPromotionViews(promotion, PromotionPresenter.this, PromotionPresenter.this);
        } catch (Exception e) {
          WalkMeLog.error(e.getMessage());
        }
      }
    });
    if (listener != null) {
      listener.onShown();
    }
  }

  /**
   * The listener is dropped and unregistering happens at once, so no callbacks follow this call;
   * the views are torn down later on the main thread.
   */
  public void destroy() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (promotionViews != null) {
          for (OverlayView v : promotionViews) {
            try {
              AppConfig appConfig = SdkController.getInstance().getAppData();
              // When accessibility is on, the first child of each overlay's parent is made
              // accessible again, and 300 ms later it gets a focus event, so screen-reader focus
              // moves back there.
              if (appConfig != null && appConfig.isAccessibilityEnabled() && SessionData.getInstance().getAccessibilityState().equals("enabled")) {
                final View tempView = ((ViewGroup) v.getParent()).getChildAt(0);
                tempView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      tempView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    } catch (Exception e) {
                      WalkMeLog.error("failed to sendAccessibilityEvent " + e.getMessage());
                    }
                  }
                }, 300);
              }
            } catch(Exception e) {
              WalkMeLog.error("failed to setImportantForAccessibility " + e.getMessage());
            }
            v.hide();
          }
          // Emptying the list and setting it to null makes a second destroy, or detachViews, skip
          // the views.
          promotionViews.clear();
          promotionViews = null;
        }
      }
    });
    listener = null;
    EventBroadcaster.getInstance().unregister(this);

    Bundle bundle1 = new Bundle();
    bundle1.putString("promotion_id", promotion.getPromotionId());
    EventBroadcaster.getInstance().dispatch("walkme.sdk.PROMOTION_DESTROYED", bundle1);
  }

  /**
   * Calls onReady on each current overlay view. It does nothing before show's task has built the
   * views or after destroy has removed them.
   */
  public void detachViews() {
    try {
      if (promotionViews != null) {
        for (OverlayView v : promotionViews) {
          v.onReady();
        }
      }
    } catch (Exception e) {
      WalkMeLog.error("" + e.getMessage());
    }
  }

}
