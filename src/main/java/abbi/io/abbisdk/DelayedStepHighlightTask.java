/*
 * Second half of an automated step that uses the tap effect. Once the ripple delay is over, it
 * takes the ripple off screen and sends a simulated touch at the stored coordinates on the anchor
 * view. It then reports the step click and advances the owning manager's walkthrough player.
 */
package abbi.io.abbisdk;

import android.view.View;

public class DelayedStepHighlightTask implements Runnable{
    public final RippleView highlight;
    public final View anchorView;
    public final float x;
    public final float y;
    public final StepHighlightTask owner;

    public DelayedStepHighlightTask(StepHighlightTask stepHighlightTask,  RippleView highlightView,View anchorView, float x, float y) {
        this.owner = stepHighlightTask;
        this.highlight = highlightView;
        this.anchorView = anchorView;
        this.x = x;
        this.y = y;
    }
    @Override
    public void run() {
        ViewUtils2.removeFromParent(highlight);
        TouchSimulator.simulateTouch(anchorView, x, y);
        // The player is read again at run time because it may have been disposed during the delay.
        if (owner.manager.walkthroughPlayer != null) {
            try {
                EventReporter.reportStepClick(owner.promotion, owner.step, owner.manager.walkthroughPlayer.getPreviousStep(), 5);
                owner.manager.walkthroughPlayer.advance();
            } catch (Exception e) {
                WalkMeLog.error("Walkthrough player step " + e.getMessage());
            }
        }

    }
}
