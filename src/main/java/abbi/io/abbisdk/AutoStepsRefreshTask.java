package abbi.io.abbisdk;

/**
 * Runs on the main thread after a refresh succeeds. It asks for the AutoSteps mode only when the
 * reload requested it.
 */
public class AutoStepsRefreshTask implements Runnable {

    public final CampaignRefreshCallback parent;


    public AutoStepsRefreshTask(final CampaignRefreshCallback parent) {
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
