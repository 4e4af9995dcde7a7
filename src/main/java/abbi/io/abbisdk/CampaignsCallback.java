/*
 * Receives the result of a campaign fetch, stores the loaded promotions and hands the follow-up
 * work to the main thread. A load posts ReloadRunnable and an error posts ErrorRunnable, and both
 * read the controller and mode kept here.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CampaignsCallback implements PromotionManager.PromotionsListener {
    public final PowerModeController controller;
    public final int mode;

    public CampaignsCallback(PowerModeController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions) {
        PromotionStore.getInstance().setPromotions(promotions);
        new Handler(Looper.getMainLooper()).post(new ReloadRunnable(this));
    }

    @Override
    public void onError(Error error) {
        // An error message that parses to 403 is dropped silently, while a null error or a null
        // message still shows the dialog.
        if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != HttpURLConnection.HTTP_FORBIDDEN) {
            new Handler(Looper.getMainLooper()).post(new ErrorRunnable(this));
        }
    }
}
