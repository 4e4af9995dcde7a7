package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Receives the available languages and shows the picker on the main thread. A 403 failure is
 * ignored without any error dialog.
 */
public class LanguageCallback implements PromotionManager.LanguagesListener {

    public final PromotionPreviewController controller;
    public final AlertDialog.Builder dialog;


    public LanguageCallback(final PromotionPreviewController parent, final AlertDialog.Builder alertDialog) {
        this.controller = parent;
        this.dialog = alertDialog;
    }

    @Override
    public void onLanguagesLoaded(final HashMap<String, String> models) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new LanguageDialogTask(this, models));
    }

    @Override
    public void onError(Error error) {
        if (error != null && error.getMessage() != null) {
            // The error message is parsed as an HTTP status. A message that is not numeric throws
            // here.
            if (Integer.parseInt(error.getMessage()) == HttpURLConnection.HTTP_FORBIDDEN) {
                return;
            }
        }
        controller.showErrorDialog("Failed to get languages");
    }

}
