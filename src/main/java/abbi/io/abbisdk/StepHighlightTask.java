/*
 * Carries out an automated step. It finds the centre of the step target, then either taps it at
 * once or plays a ripple there and hands the tap to DelayedStepHighlightTask 600 ms later. After
 * the tap the step click is reported and the walkthrough player advances.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class StepHighlightTask implements Runnable{
    public final WeakViewWrapper stepTarget;
    public final PromotionStep step;
    public final WalkthroughPromotion promotion;
    public final PromotionManager3 manager;

    public StepHighlightTask(PromotionManager3 manager, WeakViewWrapper stepTarget, PromotionStep step, WalkthroughPromotion promotion) {
        this.manager = manager;
        this.stepTarget = stepTarget;
        this.step = step;
        this.promotion = promotion;
    }

    @Override
    public void run() {
        try {
        float x;
        float y;
        // Element targets use the centre of their frame, and a missing element or frame gives (0,
        // 0); view targets use the centre of the globally visible rect, e.g. (100,200)-(300,260)
        // gives (200,230), and stay at (0, 0) when the view is gone.
        if (stepTarget.hasActiveState()) {
            ElementInfo elementInfo = stepTarget.getHost().getData();
            if (elementInfo != null) {
                UiElement bounds = elementInfo.getUiElement();
                if (bounds != null) {
                    RectF stepBounds = bounds.getFrame();
                    x = stepBounds.centerX();
                    y = stepBounds.centerY();
                } else {
                    y = x = 0;
                }
            } else {
                y = x = 0;
            }
        } else {
            Rect stepBounds = new Rect();
            View view = stepTarget.getView();
            if (view != null) {
                view.getGlobalVisibleRect(stepBounds);
            }
            x = stepBounds.centerX();
            y = stepBounds.centerY();
        }
        // Steps whose element has the tooltip flag are tapped through the content group; all
        // others through the front root view.
        boolean tooltip = step.getElement() != null
                && step.hasTooltipFlag();
        boolean isInOverlay = !tooltip;

        View root = isInOverlay ? ViewUtils2.getFrontRootView() : ViewUtils2.getFrontContentGroup();
        // With no root, nothing is tapped and the walkthrough does not advance.
        if (root != null) {
            if (step.isTapEffectEnabled()) {
                Activity activity = SdkController.getInstance().getCurrentActivity();
                if (activity != null) {
                    float tapX = x;
                    float tapY = y;
                    RippleView highlightView = new RippleView(activity, (int) x, (int) y);
                    // Overlay steps, or steps without a live view, put the ripple on the window
                    // decor at window coordinates.
                    if (isInOverlay || stepTarget.getView() == null) {
                        ViewUtils2.addViewToDecor(activity, highlightView, true);
                    } else {
                        ViewGroup overlayRoot = ViewUtils2.getFrontContentGroup();
                        View hostView = ViewUtils2.getOutermostChildView(stepTarget.getView());
                        // Otherwise the ripple goes into the content group, sized to the outermost
                        // host view, so its centre is shifted by that view's window position, e.g.
                        // (200,230) with the host at (0,80) becomes (200,150).
                        int[] location = new int[2];
                        hostView.getLocationInWindow(location);
                        int offsetX = location[0];
                        int offsetY = location[1];
                        x -= offsetX;
                        y -= offsetY;
                        highlightView.setCenter((int) x, (int) y);
                        highlightView.setLayoutParams(new RelativeLayout.LayoutParams(hostView.getWidth(), hostView.getHeight()));
                        if (overlayRoot != null) {
                            overlayRoot.addView(highlightView);
                        }
                    }
                    highlightView.startRipple();
                    // The ripple shows for 600 ms before the tap. The tap receives the window
                    // coordinates of the target center, as in the path without the tap effect.
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedStepHighlightTask(this, highlightView, root, tapX, tapY), 600);
                }
            } else {
                // Without the tap effect, the touch is sent at once and the step advances in this
                // same run.
                TouchSimulator.simulateTouch(root, x, y);
                if (manager.walkthroughPlayer != null) {
                    try {
                        EventReporter.reportStepClick(promotion, step, manager.walkthroughPlayer.getPreviousStep(), 5);
                        manager.walkthroughPlayer.advance();
                    } catch (Exception e) {
                        WalkMeLog.error("Walkthrough player step main " + e.getMessage());
                    }
                }
            }
        }

    } catch (Exception e) {
        WalkMeLog.error(e.getMessage());
    }

}
}
