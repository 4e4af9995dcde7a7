package abbi.io.abbisdk;

/**
 * Runs on the main thread after promotions are stored. Mode 2 continues to goal loading; any other
 * mode opens the editor in state 1.
 */
public class ReloadRunnable implements Runnable {
    public final CampaignsCallback outer;

    public ReloadRunnable(CampaignsCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        int mode = outer.mode;
        PowerModeController controller = outer.controller;
        if (mode == 2) {
            controller.startSimulate();
        } else {
            controller.openEditor(1);
        }
    }
}
