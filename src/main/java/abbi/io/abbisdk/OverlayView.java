/*
 * Provides an overlay layer, centered in its parent and tagged "WALKME_VIEW", that runs
 * AnimationUtils animators on its parts when shown and hidden. It detaches itself from its parent
 * once hiding ends. hide reuses the config stored by startAnimation, which is null if
 * startAnimation was never called.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class OverlayView extends RelativeLayout {

    public PromotionLayout overlayContent;
    public RelativeLayout.LayoutParams layoutParams;
    public Completion listener;
    public FrameLayout backgroundFrame;
    public AnimationConfig animationSpec;

    public OverlayView(Context context, RelativeLayout.LayoutParams layoutParams) {
        super(context);
        setLayoutParams(layoutParams);
        // The same params object is set on the view, centered and kept in layoutParams.
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        this.layoutParams = layoutParams;
        setTag("WALKME_VIEW");
    }

    /**
     * Empty by default. Like isMaskEnabled, which reports false here, it can be overridden by
     * subclasses.
     */
    public void onReady() {

    }

    public boolean isMaskEnabled() {
        return false;
    }

    public void startAnimation(AnimationConfig animation) {
        this.animationSpec = animation;
        // The overlay itself animates with a null config, while the content and background use the
        // given one. The background is animated only when content exists.
        animateIn(this, null);

        if (this.overlayContent != null) {
            animateIn(this.overlayContent, animation);
            if (this.backgroundFrame != null) {
                animateIn(this.backgroundFrame, animation);
            }
        }
    }

    public void animateIn(View view, AnimationConfig animation) {
        try {
            ObjectAnimator inAnimator = AnimationUtils.createTooltipAnimator(view, animation, true);
            if (inAnimator != null) {
                inAnimator.start();
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void animateOut(View view, AnimationConfig animation) {
        try {
            ObjectAnimator outAnimator = AnimationUtils.createTooltipAnimator(view, animation, false);
            if (outAnimator != null) {
                // The listener removes this overlay, not the animated view, once the out animation
                // ends. Without an animator, or on any error, removal happens at once.
                outAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeFromParent();
                    }
                });
                outAnimator.start();
            } else {
                removeFromParent();
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            removeFromParent();
        }
    }

    public final void removeFromParent() {
        try {
            // The parent check makes a repeated call do nothing, which matters because hide can
            // trigger removal twice.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public void setListener(Completion listener) {
        this.listener = listener;
    }

    public void hide() {
        if (this.overlayContent != null) {
            animateOut(this.overlayContent, this.animationSpec);
        }
        // Both out animations remove this same overlay, so whichever finishes first detaches it.
        animateOut(this, null);
    }

}
