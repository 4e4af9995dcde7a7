/*
 * Shows the campaign-load error dialog for a CampaignsCallback, choosing the wording from its
 * mode.
 */
package abbi.io.abbisdk;

public class ErrorRunnable implements Runnable {
    public final CampaignsCallback outer;

    public ErrorRunnable(CampaignsCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        int mode = outer.mode;
        PowerModeController controller = outer.controller;
        String message;
        // Mode 2 is the simulate path, which fetches goals as well.
        if (mode == 2) {
            message = "Failed to get campaigns and goals list";
        } else {
            message = "Failed to get campaigns";
        }

        controller.showErrorMessage(message);
    }
}
