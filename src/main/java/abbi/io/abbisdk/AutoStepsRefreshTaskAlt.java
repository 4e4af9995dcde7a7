package abbi.io.abbisdk;

/**
 * Failure path counterpart of AutoStepsRefreshTask, with the same rule for whether to ask the mode
 * or start directly.
 */
public class AutoStepsRefreshTaskAlt implements Runnable {

    public final CampaignRefreshCallback parent;


    public AutoStepsRefreshTaskAlt(final CampaignRefreshCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.controller.promotion != null) {
            if (parent.controller.promotion.isCampaignHasAutoSteps() && parent.autoSteps) {
                parent.controller.showAutoStepsDialog(true);
            } else {
                parent.controller.startPromotion(parent.controller.promotion, true);
            }
        }
    }
}
