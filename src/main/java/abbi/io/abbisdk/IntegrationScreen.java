/*
 * Runs an app-integration flow as a promotion state. Once its touch listener is registered, it
 * clears the current promotion, loader and campaigns on the main thread and shows a progress
 * dialog. showIntegrationProgress calls the integration API on a background thread with the app
 * key and the session's account and app ids, then returns to the main thread to report the result.
 * Success shows a confirmation, then dismisses the dialog and hands config to
 * handleLinkedPromotions. Failure opens a retry dialog whose cancel button enqueues a fallback
 * state chosen by whether config is null.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class IntegrationScreen extends PromotionFragmentBase {
    public JSONObject config;
    public String appKey;
    public ProgressBar progressBar;
    public TextView statusText;

    public IntegrationScreen(SdkSession context, String appKey, JSONObject config) {
        super(context);
        // Both views are created once, against the activity current at construction, and every
        // progress dialog this screen shows reuses them, retries included.
        progressBar = new ProgressBar(SdkController.getInstance().getCurrentActivity(), null, android.R.attr.progressBarStyleSmall);
        statusText = new TextView(SdkController.getInstance().getCurrentActivity());
        this.config = config;
        this.appKey = appKey;
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The empty state is dispatched inline. The dialog work below is posted to the main
        // looper, so it runs on the main thread after this method returns, whatever thread called
        // it.
        dispatchPromotion(BubbleStateFactory.emptyState());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    removeLoaderFragment();
                    dismissAllCampaigns();
                    showIntegrationProgress();

                } catch (Exception ex) {
                    // A failure while tearing down or building the dialog is only logged, which
                    // leaves the screen without a progress dialog.
                    WalkMeLog.error(ex.getMessage());
                }
            }
        });

    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();

    }

    /**
     * Shown when integrateApp returns false. Try Again reruns the whole progress flow with a new
     * dialog. Cancel leaves this screen by enqueueing a new state: a PowerModeController when
     * config is null, otherwise a fresh session state built on the same sdkContext.
     */
    public final void showConnectionError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(SdkController.getInstance().getCurrentActivity(), Theme.DIALOG_THEME);
        adb.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showIntegrationProgress();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    PromotionFragmentBase devPromotion = config == null ? new PowerModeController(sdkContext) : new WalkMeSession(sdkContext);
                    enqueueAction(devPromotion);
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        });
        showStyledDialog(adb, "Oops! something went wrong.", "Stepwise couldn't connect your app to the console. \nPlease check your app settings and internet connection.", Color.parseColor("#f0a7c0"));
    }

    public final void applyConfig() {
        // Called from the success path of showIntegrationProgress; config is passed on unchanged,
        // null included.
        handleLinkedPromotions(config);
    }

    public final void showIntegrationProgress() {
        try {
            if (statusText == null) return;
            statusText.setText("Integrating App...");
            AlertDialog.Builder adb = DialogUtils.createProgressDialog(statusText, progressBar);
            final AlertDialog dialog = adb.create();
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // The corner radius given to GradientDrawable is in pixels, not dp.
            gd.setCornerRadius(50);
            gd.setColor(Color.WHITE);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(gd);
            // An outside tap cannot close the dialog while the request is running; the result
            // callbacks below dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            configureDialog(dialog);

            // The blocking integration call runs off the main thread. With a null or empty appKey,
            // no request is made and neither result branch runs.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!TextUtils.isEmpty(appKey)) {
                        final boolean integrated = AnalyticsManager.getInstance().apiClient.integrateApp(appKey,
                                sdkContext.getListeners().getAccountId(),
                                sdkContext.getListeners().getAppId());
                        // Result handling is posted back to the main thread because it touches
                        // views. The 4000 ms delay keeps the progress dialog up for at least four
                        // seconds after integrateApp returns.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (integrated) {
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                    if (statusText != null)
                                        statusText.setText("App successfully integrated");
                                    // The success message stays for 3000 ms, so applyConfig runs
                                    // at least 7 s after integrateApp returns (4000 + 3000 ms).
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            applyConfig();
                                        }
                                    }, 3000);

                                } else {
                                    // The progress dialog is dismissed before the error dialog
                                    // opens, so the two are never stacked.
                                    dialog.dismiss();
                                    showConnectionError();
                                }


                            }
                        }, 4000);

                    }
                }
            }).start();


        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
