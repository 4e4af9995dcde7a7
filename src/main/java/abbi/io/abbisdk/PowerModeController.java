/*
 * Runs the in-app power mode. On ready it shows an action dialog, or a PowerModeMenu panel when
 * logged out. Data-backed choices fetch through PromotionManager and then open
 * WMPromotionsActivity with an activity_state (1 preview, 2 simulate, 3 app info), while capture
 * and element choices enqueue a follow-up action. Preview and simulate pass through loadCampaigns,
 * CampaignsCallback and ReloadRunnable, and simulate then fetches goals before opening the editor.
 * Promotions, steps and goals are shared through the PromotionStore singleton, and fetch errors
 * other than 403 end in an error dialog posted to the main looper.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeController extends PromotionFragmentBase implements PowerModeMenu.PowerModeListener {
    /**
     * Null until a current activity exists; then it is created in the constructor, in onReady or
     * on a configuration change.
     */
    public OverlayPanelView panel;

    public PowerModeController(SdkSession context) {
        super(context);
        Activity activity = SdkController.getInstance().getCurrentActivity();
        // Without a current activity no panel is built here; onReady builds it later when it needs
        // one.
        if (activity != null) {
            boolean allowToEdit = sdkContext.getListeners().canEdit();
            panel = new PowerModeMenu(activity, this, allowToEdit);
            sdkContext.getOverlay().updateViewsForActivity();
        }
    }

    @Override
    public boolean hasActiveHandler() {
        // When the panel is showing, hiding it counts as handling the event, and the superclass is
        // not consulted.
        if (panel != null && panel.isShown()) {
            panel.hideAnimated(true);
            return true;
        }
        return super.hasActiveHandler();
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        try {
            // Setup runs only with a promotion handler. The overlay reports its actions here, the
            // bubble goes idle, stored promotions are cleared, scheduled element-state work is
            // cancelled, and four icons are preloaded into the cache with no holder.
            if (getPromotionHandler() != null) {
                sdkContext.getOverlay().setActionListener(this);
                dispatchPromotion(BubbleStateFactory.idleState());
                PromotionStore.getInstance().setPromotions((ArrayList<WMPromotionObject>) null);
                ElementStateManager.getInstance().cancelScheduled();
                AssetsCache.getInstance().loadImage(ImageUrls.airplaneBlue, (BitmapHolder) null);
                AssetsCache.getInstance().loadImage(ImageUrls.airplaneWhite, (BitmapHolder) null);
                AssetsCache.getInstance().loadImage(ImageUrls.arrowBack, (BitmapHolder) null);
                AssetsCache.getInstance().loadImage(ImageUrls.searchIcon, (BitmapHolder) null);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }

    public final void loadElements() {
        // The app id and token from the session listeners authorise the request; without a session
        // context nothing is fetched.
        if (sdkContext == null) return;
        String baseUrl = sdkContext.getListeners().getAppId();
        String apiKey = sdkContext.getListeners().getToken();
        new PromotionManager().fetchElementsAndViews(baseUrl, apiKey, new PromotionManager.ElementsListener() {
            @Override
            public void onError(Error error) {
                // A 403 is silent; other errors post the dialog to the main looper so that it is
                // built on the main thread.
                if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != HttpURLConnection.HTTP_FORBIDDEN) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorMessage("Failed to get elements and screens list");
                        }
                    });
                }
            }

            @Override
            public void onElementsLoaded(List<ElementInfo2> elements, List<StringTriplet> labels) {
                // The element list goes straight to displayItems, which queues an ElementsLoader.
                displayItems(elements, labels);
            }
        });
    }

    /**
     * Reached from ReloadRunnable after campaigns load in mode 2; nothing happens if the app id is
     * null.
     */
    public final void startSimulate() {
        if (sdkContext == null) return;
        PromotionManager manager = new PromotionManager();
        String server = sdkContext.getListeners().getAppId();
        if (server != null) {
            manager.fetchGoals(sdkContext.getListeners().getAppId(),
                    sdkContext.getListeners().getToken(), new PromotionManager.GoalsListener() {

                        @Override
                        public void onGoalsLoaded(List<Goal> items) {
                            // Goals are stored as visible items before openEditor(2) starts the
                            // activity, so the store is already filled when the simulate screen
                            // opens.
                            List<ScreenGoal> goals = ScreenGoal.buildFromApiGoals(items);
                            PromotionStore.getInstance().setVisibleItems(goals);
                            openEditor(2);
                            return;
                        }

                        @Override
                        public void onError(Error error) {
                            // The same 403 rule as the other fetches applies; this dialog names
                            // the simulate step.
                            if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != HttpURLConnection.HTTP_FORBIDDEN) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorMessage("Failed to start Simulate");
                                    }
                                });
                            }
                        }
                    });
        }
    }

    public final void showCaptureMenu(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
        builder.setTitle("Capture");

        // These labels also serve as the switch keys below, so renaming an entry here means
        // changing the matching case too.
        final List<String> options = new ArrayList<>();
        options.add("Capture Screen");
        options.add("Capture Element");
        options.add("Capture Smart Walk-Thru");

        CharSequence[] charSequences = options.toArray(new CharSequence[0]);
        builder.setItems(charSequences, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The dialog is dismissed before the context check, so a missing session still
                    // closes it without queueing anything.
                    dialog.dismiss();

                    if (sdkContext == null) return;
                    String option = options.get(which);

                    PromotionFragmentBase action = null;
                    switch (option) {
                        case "Capture Screen":
                            action = new CaptureScreenState(sdkContext, null, null, 2, null, null);
                            break;
                        case "Capture Element":
                            action = new ElementCapture(sdkContext);
                            break;
                        case "Capture Smart Walk-Thru":
                            action = new CaptureWalkThrough(sdkContext);
                            break;
                    }

                    // A label with no matching case leaves action null, and nothing is queued.
                    if (action != null) {
                        enqueueAction(action);
                    }

                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }

    public final void showMainMenu(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            builder.setTitle("What would you like to do?");
            // Item indexes drive the switch: 0 capture menu, 1 preview, 2 simulate, 3 captured
            // items, 4 app info, 5 exit. Reordering this array shifts every case.
            builder.setItems(new String[]{"Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            WalkMeLog.debug("showSelectAdminActionDialog - Capture");

                            showCaptureMenu(context);

                            break;
                        case 1:

                            WalkMeLog.debug("showSelectAdminActionDialog - preview");

                            loadCampaigns(1);
                            break;
                        case 2:

                            WalkMeLog.debug("showSelectAdminActionDialog - Simulate");

                            loadCampaigns(2);

                            break;
                        case 3:

                            WalkMeLog.debug("showSelectAdminActionDialog - Captured Items");

                            loadElements();
                            break;
                        case 4:

                            WalkMeLog.debug("showSelectAdminActionDialog - App Info");

                            try {
                                // Builds the same intent as openAppInfo, but launches it from the
                                // dialog's context; a launch failure is logged.
                                boolean allowToEdit = sdkContext.getListeners().canEdit();
                                Intent showPopup = new Intent(context, WMPromotionsActivity.class);
                                showPopup.putExtra("activity_state", 3);
                                showPopup.putExtra("is_allow_to_edit", allowToEdit);
                                context.startActivity(showPopup);
                            } catch (Exception e) {
                                WalkMeLog.error(e.getMessage());
                            }

                            break;
                        case 5:

                            WalkMeLog.debug("showSelectAdminActionDialog - Exit Power Mode");

                            // Exit resets the session, the same path that exitPowerMode takes from
                            // the panel.
                            resetSession();

                            break;
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    public final void showErrorMessage(String message) {
        try {

            // The dialog is built on the current activity; any exception while building or showing
            // it is logged instead of thrown.
            Activity activity = SdkController.getInstance().getCurrentActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
            builder.setTitle(message);

            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void displayItems(List<ElementInfo2> wts, List<StringTriplet> pairs) {
        // Queues an ElementsLoader with the fetched element infos and label triplets instead of
        // showing them directly.
        enqueueAction(new ElementsLoader(sdkContext, wts, pairs));
    }

    public final void loadCampaigns(int value) {
        // value is the mode carried by CampaignsCallback: 1 opens preview, and 2 continues to
        // simulate.
        if (sdkContext == null) return;
        PromotionManager manager = new PromotionManager();
        String projectId = sdkContext.getListeners().getAppId();
        String authToken = sdkContext.getListeners().getToken();
        // Promotions and labels are requested independently, and the editor opens from the
        // promotions callback alone without waiting for labels.
        manager.fetchPromotions(null, projectId, authToken,
                new CampaignsCallback(this, value));
        manager.fetchLabels(projectId, authToken, new PromotionManager.LabelsListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onLabelsLoaded(ArrayList<CapturedItem> capturedItems) {
                PromotionStore.getInstance().setSteps(capturedItems);
            }
        });
    }

    public final void openEditor(int activityState) {
        // Starts the promotions activity with the given state and edit flag, then queues a
        // PromotionPreviewController; with no current activity neither happens.
        Context context = SdkController.getInstance().getCurrentActivity();
        if (context != null) {
            // Edit permission is read from the session listeners on each launch rather than
            // cached.
            boolean allowToEdit = sdkContext.getListeners().canEdit();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", activityState);
            intent.putExtra("is_allow_to_edit", allowToEdit);
            context.startActivity(intent);
            enqueueAction(new PromotionPreviewController(sdkContext));
        }
    }

    @Override
    public void openCapturedItems() {
        // Captured items opened from the panel reuse the fetch-and-queue path of loadElements.
        loadElements();
    }

    @Override
    public void openAppInfo() {
        // Opens the same activity in state 3 but, unlike openEditor, queues no preview controller.
        Context context = SdkController.getInstance().getCurrentActivity();
        if (context != null) {
            boolean allowToEdit = sdkContext.getListeners().canEdit();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", 3);
            intent.putExtra("is_allow_to_edit", allowToEdit);
            context.startActivity(intent);
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        Activity activity = SdkController.getInstance().getCurrentActivity();
        // Skipped while the promotions activity is in front, so the menu is not shown over it.
        if (activity != null && !(activity instanceof WMPromotionsActivity)) {
            boolean isLoggedOut = isLoggedOut();
            if (!isLoggedOut) {
                showMainMenu(activity);
            } else {
                // Logged out: the bubble is emptied and the panel is shown, created here if the
                // constructor had no activity.
                dispatchPromotion(BubbleStateFactory.emptyState());
                if (panel == null) {
                    boolean allowToEdit = sdkContext.getListeners().canEdit();
                    panel = new PowerModeMenu(activity, this, allowToEdit);
                }
                panel.show();
            }
        }
    }

    @Override
    public void startNewCapture() {
        // The panel's capture button opens the same capture dialog as the main menu, but only when
        // an activity is present.
        Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity != null) {
            showCaptureMenu(activity);
        }
    }

    @Override
    public void onDismissed() {
        // Dismissing the panel returns the bubble to the idle state, as registerTouchListener
        // does.
        dispatchPromotion(BubbleStateFactory.idleState());
    }

    @Override
    public void exitPowerMode() {
        resetSession();
    }

    @Override
    public void openPreview() {
        // The panel's preview and simulate buttons use the same loadCampaigns modes 1 and 2 as the
        // dialog.
        loadCampaigns(1);
    }

    @Override
    public void openSimulate() {
        loadCampaigns(2);
    }

    @Override
    public void onBroadcastEvent(String key, Bundle data) {
        // The superclass handles the event first; only three keys are acted on here.
        super.onBroadcastEvent(key, data);
        switch (key) {
            case "walkme.sdk.KEY_SEND_LOGS":
                try {
                    String appUrl = sdkContext.getListeners().getAppUrl();
                    // Without an app URL there is nowhere to upload, so the event ends here after
                    // logging.
                    if (appUrl == null) {
                        WalkMeLog.error("No appUrl!");
                        return;
                    }
                    // The URL is the app URL with ${ROUTE} replaced by logs, followed by
                    // ?auth=<token> and then &key=value for each session field, with each value
                    // URL-encoded as UTF-8. The log file is then uploaded to it.
                    appUrl = appUrl.replace("${ROUTE}", "logs");
                    StringBuilder url = new StringBuilder(String.format("%s?auth=%s", appUrl, sdkContext.getListeners().getToken()));
                    JSONObject payload = SessionData.getInstance().toJson();
                    Iterator<String> it = payload.keys();
                    while (it.hasNext()) {
                        String key1 = it.next();
                        url.append(String.format("&%s=%s", key1, URLEncoder.encode(payload.get(key1).toString(), "utf-8")));
                    }
                    PromotionManager mgr = new PromotionManager();
                    mgr.uploadFile(url.toString(), WalkMeLog.getLogFile(),
                        sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken());
                } catch (Exception e) {
                    WalkMeLog.error("Error on sending logs " + e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SYNC_APP":
                try {
                    // The integration screen is queued after a 1000 ms delay on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            enqueueAction(new IntegrationScreen(sdkContext, sdkContext.getListeners().getIntegrationUrl(), null));
                        }
                    }, 1000);
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // On a configuration change the panel is rebuilt for the current activity only if
                // one already existed, and the field is replaced with the new panel.
                if (panel != null) {
                    try {
                        Activity activity = SdkController.getInstance().getCurrentActivity();
                        if (activity != null) {
                            boolean allowToEdit = sdkContext.getListeners().canEdit();
                            panel = new PowerModeMenu(activity, this, allowToEdit);
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }
                break;
        }
    }
}
