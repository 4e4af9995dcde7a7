package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Result handler for reloadCampaign. It swaps in the refreshed promotion and then restarts it.
 */
public class CampaignRefreshCallback implements PromotionManager.PromotionsListener {

    public final PromotionPreviewController controller;
    public final boolean autoSteps;


    public CampaignRefreshCallback(final PromotionPreviewController parent, boolean autoSteps) {
        this.controller = parent;
        this.autoSteps = autoSteps;
    }

    @Override
    public void onPromotionsLoaded(ArrayList<WMPromotionObject> newWmCampaignsList) {
        controller.removeLoaderFragment();
        // Only the entry whose id matches the current promotion replaces it. If none match, the
        // old object is replayed.
        for (WMPromotionObject p : newWmCampaignsList) {
            if (controller.promotion != null && p.getPromotionId().equals(controller.promotion.getPromotionId())) {
                PromotionStore.getInstance().updatePromotion(p);
                controller.promotion = p;
                break;
            }
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new AutoStepsRefreshTask(this));
    }

    @Override
    public void onError(Error error) {
        controller.removeLoaderFragment();
        // A 403 stops here without a restart. Other failures show a toast and replay the cached
        // promotion.
        if (error != null && error.getMessage() != null) {
            if (Integer.parseInt(error.getMessage()) == HttpURLConnection.HTTP_FORBIDDEN) {
                return;
            }
        }
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SdkCore.getApplicationOrNull(), "Failed to refresh campaign", Toast.LENGTH_SHORT).show();
                }
            });
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new AutoStepsRefreshTaskAlt(this));
    }
}
