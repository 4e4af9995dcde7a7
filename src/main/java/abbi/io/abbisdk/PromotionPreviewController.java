package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Preview-mode controller for a single campaign. It plays the campaign, shows admin menus for
 * editing, language changes and simulation, and reacts to player, overlay and broadcast events.
 */
public class PromotionPreviewController extends PromotionFragmentBase implements WalkthroughPlayer.WalkThroughListener,
        PreviewOverlay.PreviewListener {

    /**
     * The campaign being previewed. A refresh response for the same promotion id replaces it, and
     * a PROMOTION_CHOSEN broadcast resets it.
     */
    public WMPromotionObject promotion = null;
    public AppConfig currentUser;
    public SpotlightView highlightView = null;
    /**
     * Zero-based step chosen by the user, or null to use the campaign's own start step. Menus show
     * it as currentStep + 1.
     */
    public Integer currentStep = null;
    public OverlayPanelView overlay;
    /**
     * Copied into every automated step's paused flag when a walkthrough starts.
     */
    public boolean autoPause = false;
    /**
     * The labels currently in the admin menu. The click handler switches on menuItems[which], so
     * the array must stay in step with the list shown.
     */
    public String[] menuItems;
    public HashMap<String, String> languageMap;
    public String currentLanguage, selectedLanguage, campaignId;

    public PromotionPreviewController(SdkSession sdkContext) {
        super(sdkContext);
    }

    /**
     * Marks the bubble active, then refetches the promotion and offers the AutoSteps choice if it
     * has automated steps.
     */
    public PromotionPreviewController(SdkSession sdkContext, WalkthroughPromotion walkthrough) {
        super(sdkContext);
        this.promotion = walkthrough;
        dispatchPromotion(BubbleStateFactory.activeState());
        reloadCampaign(true);
    }

    /**
     * Chains to the plain constructor first, so nothing here reloads the campaign. Playback starts
     * straight away at startingStep.
     */
    public PromotionPreviewController(SdkSession sdkContext, WalkthroughPromotion walkthrough, int startingStep) {
        this(sdkContext);
        promotion = walkthrough;
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        // walkthrough.isSWT() is called before the null check below, so a null walkthrough throws
        // here rather than skipping the overlay.
        if(walkthrough.isSWT()){
            if (promotion != null && currentActivity != null) {
                overlay = new PreviewOverlay(currentActivity, promotion, this, canEditWalkthrough());
            }
        }
        recordPromotion(walkthrough);
        setStep(walkthrough, startingStep);
    }

    @Override
    public boolean hasActiveHandler() {
        if (overlay != null && overlay.isShown()) {
            overlay.hideAnimated(true);
            return true;
        }
        return super.hasActiveHandler();
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The overlay registration and bubble state apply only when the base class has a promotion
        // handler.
        if (super.getPromotionHandler() != null) {
            sdkContext.getOverlay().setActionListener(this);
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            // The campaign list activity has its own UI, so the walkthrough bubble is not pushed
            // while it is on top.
            if (promotion != null && !(currentActivity instanceof WMPromotionsActivity)) {
                dispatchPromotion(BubbleStateFactory.walkthroughSwtState(null));
            }
        }
        currentUser = SdkController.getInstance().getAppData();
        if (currentUser != null) {
            currentLanguage = SessionData.getInstance().getLanguage();
            // Dropped so the next language dialog fills the map from a fresh fetch.
            languageMap = null;
            campaignId = SessionData.getInstance().getUserToken();
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        clearOverlay();
        // Leaving preview re-applies the stored translation data, undoing any language picked
        // during preview.
        JSONObject translation = SecuredStorage.getInstance().loadJson("TRANSLATION_DATA");
        if (translation != null) {
            TextResolver.getInstance().loadTranslations(translation);
        }
    }

    /**
     * Goes back to the campaign list. loadCampaigns opens WMPromotionsActivity and queues a fresh
     * controller.
     */
    public final void closePreview() {
        dismissAllCampaigns();
        dispatchPromotion(BubbleStateFactory.idleState());
        loadCampaigns();
    }

    /**
     * Editing needs admin mode, a walkthrough that is not a connected campaign, and a loaded user.
     * It is refused when the campaign is active and the user is edit-locked or may not edit
     * published items. Any exception counts as "not allowed".
     */
    public final boolean canEditWalkthrough() {
        try {
            return sdkContext.getListeners().canEdit() &&
                    promotion != null && promotion.isWalkthrough() &&
                    !promotion.getPromotionEventsData().isConnectedCampaign() &&
                    currentUser != null &&
                    !((currentUser.isAccountApprovalEnabled() || !sdkContext.getListeners().canPublish()) && isWalkthroughActive());
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Same rule as canEditWalkthrough but with isWalkthroughPlaying. The cast assumes every
     * walkthrough promotion is a WalkthroughPromotion.
     */
    public final boolean canEditCurrentStep() {
        try {
            WMPromotionObject promotion = this.promotion;
            return sdkContext.getListeners().canEdit() && promotion != null &&
                    promotion.isWalkthrough() &&
                    !((WalkthroughPromotion) promotion).getPromotionEventsData().isConnectedCampaign() &&
                    currentUser != null &&
                    !((currentUser.isAccountApprovalEnabled() || !sdkContext.getListeners().canPublish()) && isWalkthroughPlaying());
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    public final void clearOverlay() {
        if (highlightView != null) {
            ViewUtils2.removeFromParent(highlightView);
            highlightView = null;
        }
    }

    //pick step dialog
    public final void showStartingStepDialog() {
        try {
            if (promotion instanceof WalkthroughPromotion) {
                Activity context = SdkController.getInstance().getCurrentActivity();
                if (context == null) {
                    return;
                }
                final NumberPicker picker = new NumberPicker(context);
                // The picker's 1..getStepCount() range is one-based. The OK handler subtracts 1,
                // so picking 3 stores currentStep = 2.
                picker.setMaxValue(((WalkthroughPromotion) promotion).getStepCount());
                picker.setMinValue(1);
                picker.setWrapSelectorWheel(false);
                picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                styleNumberPicker(picker);
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.addView(picker, new FrameLayout.LayoutParams(ViewHelper.parseDimension("width", "200px", 1), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
                builder.setView(frameLayout);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            currentStep = picker.getValue() - 1;
                            // false skips the AutoSteps mode dialog and restarts straight at the
                            // picked step.
                            reloadCampaign(false);
                            dialog.dismiss();
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                showTitledDialog(builder, "Go to Step", null);
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    /**
     * Recolours the selection divider through reflection on a private NumberPicker field. Any
     * failure is only logged and the picker keeps its default look.
     */
    public final void styleNumberPicker(NumberPicker picker) {
        int count = picker.getChildCount();
        // The loop body does not depend on i, so every pass sets the same field again. With zero
        // children nothing is styled.
        for (int i = 0; i < count; i++) {
            try {
                Field selectorWheelPaintField = picker.getClass()
                        .getDeclaredField("mSelectionDivider");
                selectorWheelPaintField.setAccessible(true);
                selectorWheelPaintField.set(picker, new ColorDrawable(Color.parseColor(Theme.PRIMARY_BLUE)));
                picker.invalidate();
            } catch (Exception ex) {
                WalkMeLog.error("Error while trying to access mSelectionDivider via Reflection. error: %s", ex.getMessage());
            }
        }
    }

    public final boolean isWalkthroughActive() {
        try {
            return promotion != null && promotion.isWalkthrough() && promotion.isActive();
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    public final boolean isWalkthroughPlaying() {
        try {
            WMPromotionObject currentPromotion = promotion;
            return currentPromotion != null && currentPromotion.isWalkthrough()
                    && currentPromotion.isActive();
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    //language
    public final void refreshLanguageAndCampaign() {
        try {
            if (currentUser != null && currentUser.isMultiLanguageEnabled() && (!TextUtils.isEmpty(selectedLanguage) || !TextUtils.isEmpty(campaignId))) {
                final ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    public void onError(JSONObject rtlError, Error error) {
                        WalkMeLog.error("Fetching multi language map - httpCallCompletedWithError");
                        reloadCampaign(true);
                    }

                    @Override
                    public void onResponse(JSONObject translation, Map<String, List<String>> headerFields) {
                        WalkMeLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (translation != null) {
                            TextResolver.getInstance().loadTranslations(translation);
                        }
                        reloadCampaign(true);
                    }
                };
                // An explicitly selected language takes priority over fetching by the user token.
                if (!TextUtils.isEmpty(selectedLanguage)) {
                    AnalyticsManager.getInstance().fetchLanguages(null, selectedLanguage, true, responseCallback);
                } else if (!TextUtils.isEmpty(campaignId)) {
                    AnalyticsManager.getInstance().getTranslations(campaignId, responseCallback);
                }
            } else {
                reloadCampaign(true);
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to get language anf refresh campaign");
            reloadCampaign(true);
        }
    }

    public final void showCantFindStepDialog() {
        final Activity context = SdkController.getInstance().getCurrentActivity();
        if (context != null && promotion instanceof WalkthroughPromotion) {
            AlertDialog.Builder b = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            // getCurrentStepId() is zero-based here, so +1 gives the step number shown to the user.
            b.setTitle("Can't Find Step - " + (((WalkthroughPromotion) promotion).getCurrentStepId() + 1));
            final PromotionStep redirectDismissRegex = ((WalkthroughPromotion) promotion).getCurrentStep();
            if (redirectDismissRegex != null && redirectDismissRegex.getElement() != null) {
                b.setMessage("Screen: " + redirectDismissRegex.getFilterView() + "\nText: " + redirectDismissRegex.getElement().getLabel());
            }
            if (canEditCurrentStep()) {
                b.setPositiveButton("Edit Walk-thru",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isWalkthroughPlaying()) {
                                    showPublishedWarning(context);
                                } else {
                                    if (!sdkContext.getListeners().isCautionAcknowledged()) {
                                        showEditCautionDialog(context);
                                    } else {
                                        showStepActionDialog(context);
                                    }
                                }
                            }
                        });
            }
            b.setNegativeButton("ok, got it",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Posted to the main looper because onStepShown may be called from a player thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(b);
                }
            });
        }
    }

    /**
     * Editing a live walkthrough first shows the published warning. Otherwise the caution dialog
     * is shown once, until acknowledged, and then the step action menu.
     */
    public final void editStep() {
        Activity context = SdkController.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        if (isWalkthroughPlaying()) {
            showPublishedWarning(context);
        } else {
            if (!sdkContext.getListeners().isCautionAcknowledged()) {
                showEditCautionDialog(context);
            } else {
                showStepActionDialog(context);
            }
        }
    }

    public final void showLanguageDialog() {
        try {
            final Activity activity = SdkController.getInstance().getCurrentActivity();
            // The builder is only shown later by LanguageDialogTask, after languages load. A null
            // activity makes its construction throw, and the exception is caught below.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
            PromotionManager promotionManager = new PromotionManager();
            promotionManager.fetchLanguages(sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken(),
                    new LanguageCallback(this, builder));
        } catch (Exception e) {
            WalkMeLog.error("");
        }

    }

    //==================================================================================
    //region Pending capture
    //==================================================================================
    public final void showPendingCapture() {
        final Activity context = SdkController.getInstance().getCurrentActivity();
        if (context != null && promotion instanceof WalkthroughPromotion) {
            AlertDialog.Builder b = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            b.setTitle("This Step is Pending Capture");
            PromotionStep redirectDismissRegex = ((WalkthroughPromotion) promotion).getCurrentStep();
            if (redirectDismissRegex != null) {
                b.setMessage("Capture an element for the step with text <<" + redirectDismissRegex.getDisplayText() + ">>");
            }
            if (canEditCurrentStep()) {
                // Captured now so the Capture button recaptures the step that was current when the
                // dialog opened.
                final int stepIndex = ((WalkthroughPromotion) promotion).getCurrentStepId();
                if (sdkContext.getListeners().canEdit()) {
                    b.setPositiveButton("Capture",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (promotion != null) {
                                        // Capture type 1 with the same from and to index
                                        // recaptures this step in place.
                                        enqueueAction(new ElementCaptureStep(sdkContext, (WalkthroughPromotion) promotion, stepIndex, stepIndex, 1, null));
                                        dismissAllCampaigns();
                                    }
                                }
                            });
                }
            }
            b.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            showDialog(b);
        }
    }

    //==================================================================================
    //region Dialogs
    //==================================================================================
    public final void showAdminActionDialog() {

        try {
            //select action
            final Activity context = SdkController.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            if (currentUser != null && currentUser.isMultiLanguageEnabled()) {
                // The order decides only display. Dispatch below matches on label text, and
                // "Refresh Campaign" is matched by prefix because of its step suffix.
                menuItems = new String[]{"Edit Walk-Thru",
                        "Refresh Campaign" + ((currentStep != null) ? " (step " + (currentStep + 1) + ")" : ""),
                        "Go to Step",
                        "Change Language",
                        "Preview Another Campaign",
                        "Stop Preview"
                };

            } else {
                menuItems = new String[]{"Edit Walk-Thru",
                        "Refresh Campaign" + ((currentStep != null) ? " (step " + (currentStep + 1) + ")" : ""),
                        "Go to Step",
                        "Preview Another Campaign",
                        "Stop Preview"
                };
            }
            // Without edit rights the menu drops "Edit Walk-Thru" and "Go to Step".
            if (!canEditCurrentStep()) {
                if (currentUser != null && currentUser.isMultiLanguageEnabled()) {
                    menuItems = new String[]{"Refresh Campaign" + ((currentStep != null) ? " (step " + (currentStep + 1) + ")" : ""),
                            "Change Language",
                            "Preview Another Campaign",
                            "Stop Preview"
                    };
                } else {
                    menuItems = new String[]{"Refresh Campaign" + ((currentStep != null) ? " (step " + (currentStep + 1) + ")" : ""),
                            "Preview Another Campaign",
                            "Stop Preview"
                    };
                }
            }
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (menuItems != null) {
                            switch (menuItems[which]) {
                                case "Edit Walk-Thru":
                                    editStep();
                                    break;
                                case "Stop Preview":
                                    stopPreview();
                                    break;
                                case "Preview Another Campaign":
                                    WalkMeLog.debug("showSelectAdminActionDialog - Back to Campaigns");
                                    closePreview();
                                    break;
                                case "Go to Step":
                                    showStartingStepDialog();
                                    break;
                                case "Change Language":
                                    WalkMeLog.debug("Change Language");
                                    showLanguageDialog();
                                    break;
                                default:
                                    if (menuItems[which].startsWith("Refresh Campaign")) {
                                        WalkMeLog.debug("showSelectAdminActionDialog - Refresh campaign");
                                        refreshLanguageAndCampaign();
                                    }
                                    break;
                            }
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            showTitledDialog(builder, "Preview", promotion != null ? getPromotionDescription(promotion) : "");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void showSimulateDialog() {
        try {
            final Activity context = SdkController.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            builder.setItems(new String[]{"Simulate as new user", "Simulate my past activity"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            WalkMeLog.debug("Simulate as new user");
                            // A random "simulate_" device id makes the restarted app look like a
                            // new user. The 150 ms delay lets the preference write run before the
                            // restart.
                            String userDeviceId = "simulate_" + UUID.randomUUID().toString();
                            AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", userDeviceId);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetAppForSimulate(SdkController.getInstance().getCurrentActivity());
                                }
                            }, 150);
                            break;
                        case 1:
                            WalkMeLog.debug("Simulate my past activity");
                            resetAppForSimulate(SdkController.getInstance().getCurrentActivity());
                            break;
                    }
                    dialog.dismiss();
                }
            });
            // Cancelling clears the simulation selections saved by the PROMOTION_CHOSEN broadcast
            // and returns to power mode.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AbbiPreferenceStore.getInstance().clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    AbbiPreferenceStore.getInstance().clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    AbbiPreferenceStore.getInstance().clearGoalNames();
                    dialog.dismiss();
                    enqueueAction(new PowerModeController(sdkContext));
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showTitledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void showEditCautionDialog(final Context context) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
        alert.setTitle("Edit with Caution!");
        alert.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        alert.setPositiveButton("Got it",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The flag is set before the step dialog, so later edits skip this
                            // caution.
                            sdkContext.getListeners().setCautionAcknowledged(true);
                            dialog.dismiss();
                            showStepActionDialog(context);
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alert);
            }
        });
    }

    public final void showPublishedWarning(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
        alert.setTitle("This Walk-Thru is published.");
        alert.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                            showStepActionDialog(context);
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alert);
            }
        });

    }

    //recapture
    public final void showStepActionDialog(final Context context) {
        if (promotion == null) {
            return;
        }
        // The cast runs before the isSWT check, so a promotion that is not a WalkthroughPromotion
        // throws here.
        final int stepIndex = ((WalkthroughPromotion) promotion).getCurrentStepId();
        // SWT campaigns skip the menu and go straight to recapturing the current step.
        if (promotion.isSWT()) {
            restartAtStep(stepIndex);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);

            // setting values of array in cases
            final String[] menuItems = new String[]{"Recapture step",
                    "Add step before",
                    "Add step after"
            };

            // When the current step cannot be recaptured, the first item is hidden. Indices are
            // shifted back in the click handler.
            builder.setItems(!promotion.isCurrentStepWT() ? Arrays.copyOfRange(menuItems, 1, menuItems.length) : menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        int stepIdx = stepIndex;
                        int captureType = 0;
                        if (promotion != null) {
                            // the list starts at "Add step before" when recapture is not offered
                            if (!promotion.isCurrentStepWT()) {
                                which = which + 1;
                            }
                            switch (which) {
                                case 0:
                                    WalkMeLog.debug("Recapture step");
                                    // Capture types used here: 1 recapture, 2 insert before, 3
                                    // insert after. Insert after targets stepIndex + 1.
                                    captureType = 1;
                                    break;
                                case 1:
                                    WalkMeLog.debug("Add step before");
                                    captureType = 2;
                                    break;
                                case 2:
                                    WalkMeLog.debug("Add step after");
                                    captureType = 3;
                                    stepIdx = stepIdx + 1;
                                    break;
                            }
                        }
                        dialog.dismiss();
                        if (promotion != null) {
                            if (promotion.isSWT()) {
                                enqueueAction(new ElementCaptureStep(sdkContext, (WalkthroughPromotion) promotion, stepIndex, stepIndex, 1, null));
                            } else {
                                enqueueAction(new ElementCaptureStep(sdkContext, (WalkthroughPromotion) promotion, stepIndex, stepIdx, captureType, null));
                            }
                            dismissAllCampaigns();
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showTitledDialog(builder, "Edit", promotion != null ? getPromotionDescription(promotion) : "");
                }
            });
        }
    }

    //auto steps
    public final void showAutoStepsDialog(final boolean isRefresh) {
        try {
            final Activity context = SdkController.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
            // Item index 0 plays automated steps straight through, and index 1 pauses on each one.
            builder.setItems(new String[]{"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            autoPause = false;
                            break;
                        case 1:
                            autoPause = true;
                            break;
                    }
                    dialog.dismiss();

                    if (promotion != null) {
                        startPromotion(promotion, isRefresh);
                    }
                }
            });
            // Only the refresh path gets Cancel. On first start the user must pick a mode before
            // the promotion starts.
            if(isRefresh){
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
            showTitledDialog(builder, "Choose AutoSteps preview mode", "");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void showErrorDialog(final String text) {
        final Activity context = SdkController.getInstance().getCurrentActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(context, Theme.DIALOG_THEME);
        alert.setTitle(text);
        alert.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        showDialog(alert);
    }
    //endregion

    //==================================================================================
    //region Private Utilities
    //==================================================================================
    public final void loadCampaigns() {
        if (sdkContext == null) {
            return;
        }
        PromotionManager promotionManager = new PromotionManager();
        promotionManager.fetchPromotions(null, sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken(), new PromotionManager.PromotionsListener() {
            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> campaigns) {
                // The cache is filled before the list activity opens, so it has data to show.
                PromotionStore.getInstance().setPromotions(campaigns);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = SdkController.getInstance().getCurrentActivity();
                        boolean isInAdminMode = sdkContext.getListeners().canEdit();

                        if (context != null) {
                            Intent intent = new Intent(context, WMPromotionsActivity.class);
                            intent.putExtra("activity_state", 1);
                            intent.putExtra("is_allow_to_edit", isInAdminMode);
                            context.startActivity(intent);
                        }

                        // A new bare controller is queued to handle the campaign the user picks
                        // from the list.
                        PromotionFragmentBase controller = new PromotionPreviewController(sdkContext);
                        enqueueAction(controller);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                if (error != null && error.getMessage() != null) {
                    // A 403 ends silently with no dialog. The message is parsed as an int, so a
                    // message that is not numeric throws NumberFormatException.
                    if (Integer.parseInt(error.getMessage()) == HttpURLConnection.HTTP_FORBIDDEN) {
                        return;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get campaigns");
                    }
                });
            }
        });

        promotionManager.fetchLabels(sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken(),
                new PromotionManager.LabelsListener() {
                    @Override
                    public void onLabelsLoaded(ArrayList<CapturedItem> elements) {
                        PromotionStore.getInstance().setSteps(elements);
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    public final void stopPreview() {
        WalkMeLog.debug("Stop preview");
        dismissAllCampaigns();
        enqueueAction(new PowerModeController(sdkContext));
    }

    /**
     * Builds a label such as "Tour" (2/5) for a walkthrough on its second of five. The step is
     * getCurrentStepId() + 1 over getStepCount().
     */
    public final String getPromotionDescription(WMPromotionObject promotion) {
        StringBuilder builder = new StringBuilder();
        builder.append("\"");
        try {
            builder.append(promotion.getName());
            builder.append("\"");
            if (promotion.isWalkthrough()) {
                WalkthroughPromotion walkthroughPromotion = ((WalkthroughPromotion) promotion);
                builder.append(" (");
                builder.append(walkthroughPromotion.getCurrentStepId() + 1);
                builder.append("/");
                builder.append(walkthroughPromotion.getStepCount());
                builder.append(") ");
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return builder.toString();
    }

    @Override
    public void onClose() {
        super.onClose();
        WMPromotionObject currentPromotion = PromotionManager3.getInstance().getCurrentPromotion();
        if (currentPromotion != null && currentPromotion.isWalkthrough()) {
            dispatchPromotion(BubbleStateFactory.walkthroughSwtState(new PromotionSnapshot((WalkthroughPromotion) currentPromotion, true, isNotSwtPromotion((WalkthroughPromotion) currentPromotion), false)));
        }
    }

    @Override
    public void onStart(WalkthroughPromotion walkthrough) {

    }
    //endregion

    //==================================================================================
    //region Walkthrough listener
    //==================================================================================
    public final void setStep(final WalkthroughPromotion walkthroughPromotion, int step) {
        PromotionManager3.getInstance().startWalkthrough(walkthroughPromotion, step);
    }

    @Override
    public void onStepShown(WalkthroughPromotion walkthroughPromotion, PromotionStep step) {
        // Step types three and four get no dialog. Type 6 is a step still awaiting capture, and
        // every other type means the element was not found.
        if (step.isStepTypeThree() || step.isStepTypeFour()) {
            // no dialog for these step types
        } else if (step.getStepType() == 6) {
            // The 500 ms delay gives the screen time to settle before the pending-capture dialog
            // opens.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPendingCapture();
                }
            }, 500);
        } else {
            showCantFindStepDialog();
        }
    }

    /**
     * True only when neither the given walkthrough nor the previewed promotion is SWT.
     */
    public final boolean isNotSwtPromotion(WalkthroughPromotion walkthrough) {
        return walkthrough != null && walkthrough.getCls() != PromotionClass.SWT &&
                !((promotion != null && promotion.getCls() == PromotionClass.SWT));
    }

    //auto steps
    @Override
    public void onStepUpdate(WalkthroughPromotion promotion, PromotionStep fromStep, PromotionStep toStep, WeakViewWrapper target) {
        final Activity context = SdkController.getInstance().getCurrentActivity();
        if (target == null || context == null) {
            return;
        }
        try {
            if (!toStep.hasAutomation() || !toStep.isAutomationPaused()) {
                return;
            }

            final Rect rect = new Rect();
            // Targets with an active state give their bounds from element data. Others use the
            // view's on-screen rect.
            if (target.hasActiveState()) {
                ElementInfo2 nativeElementInfo = target.getHost();
                if (nativeElementInfo != null) {
                    ElementInfo elementInfo = nativeElementInfo.getData();
                    if (elementInfo != null) {
                        UiElement elementBounds = elementInfo.getUiElement();
                        if (elementBounds != null) {
                            elementBounds.getFrame().round(rect);
                        }
                    }
                }
            } else {
                if (target.getView() != null) {
                    target.getView().getGlobalVisibleRect(rect);
                }
            }

            boolean webViewMode = SdkListeners.isDebugMode();

            final ViewGroup container;
            // In web-view mode the rect is moved into the web view container's coordinates, and
            // the spotlight is sized to that container rather than the whole window.
            if (webViewMode && target.getView() != null) {
                container = ViewUtils2.getFrontContentGroup();
                View webViewContainer = ViewUtils2.getWebViewContainer(target.getView());

                int[] coords = new int[2];
                webViewContainer.getLocationInWindow(coords);

                rect.left -= coords[0];
                rect.right -= coords[0];
                rect.top -= coords[1];
                rect.bottom -= coords[1];

                highlightView = new SpotlightView(context, rect, webViewContainer.getWidth(),
                        webViewContainer.getHeight(), null, true);
                highlightView.setLayoutParams(new RelativeLayout.LayoutParams(webViewContainer.getWidth(),
                        webViewContainer.getHeight()));
            } else {
                container = ViewUtils2.getDecorView(context);
                if (container != null) {
                    highlightView = new SpotlightView(context, rect, container.getWidth(),
                            container.getHeight(), null, true);
                }
            }

            // Adding the view is posted to the main thread. The touch listener is set right away,
            // and the view is attached on the UI pass.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (container != null) {
                            container.addView(highlightView);
                        }

                    } catch (Exception e) {
                        WalkMeLog.error("failed to add view " + e.getMessage());
                    }
                }
            });

            if (highlightView != null) {
                highlightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Raw coordinates are checked against the rect. In web-view mode the
                        // view-local coordinates are accepted too, because the rect was shifted
                        // into container space.
                        if (!rect.contains((int) event.getRawX(), (int) event.getRawY())
                                && (!webViewMode || !rect.contains((int) event.getX(), (int) event.getY()))) {
                            //return true to stop event
                            return true;
                        }
                        clearOverlay();
                        PromotionManager3.getInstance().resumeWalkthrough();
                        //pass touch to underlying view
                        return false;
                    }
                });
            }

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onStepEnd(WalkthroughPromotion walkthrough) {
    }

    //post actions
    @Override
    public void onHint(WalkthroughPromotion walkthrough, final String hint) {
        try {
            // Any non-zero value skips post-actions entirely. A non-empty hint connects to that
            // campaign, and otherwise the walkthrough's own post-actions run.
            if (walkthrough.countEditedSteps() != 0) {
                return;
            }
            if (!TextUtils.isEmpty(hint)) {
                PromotionManager3.getInstance().connectToCampaign(hint, walkthrough);
            } else {
                PromotionManager3.getInstance().handlePostActions(walkthrough);
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Dismisses running campaigns and queues a recapture (type 1) of the given step.
     */
    public final void restartAtStep(int stepIndex) {
        if (promotion != null) {
            dismissAllCampaigns();
            enqueueAction(new ElementCaptureStep(sdkContext, (WalkthroughPromotion) promotion, stepIndex, stepIndex, 1, null));
        }
    }

    @Override
    public void onStop(WalkthroughPromotion walkthrough) {

    }

    public final void recordPromotion(final WMPromotionObject p) {
        PromotionManager2.getInstance().storePromotion(p);
        PromotionManager2.getInstance().cachePromotion(p);
    }
    //endregion

    //==================================================================================
    //region restart/reset
    //==================================================================================
    public final void resetAppForSimulate(final Activity activity) {
        if (activity != null) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                if (packageManager != null) {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
                    if (launchIntent != null) {
                        // This fixed request code together with FLAG_CANCEL_CURRENT replaces any
                        // earlier pending simulate launch.
                        int SIMULATE_INTENT_ID = 223344;
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        final PendingIntent startedIntent = PendingIntent.getActivity(activity, SIMULATE_INTENT_ID, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // Above API 28 the app is relaunched by a tapped notification. Older
                        // versions schedule the launch with an alarm 100 ms ahead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            createSimulateChannel(activity);
                            Application app = SdkCore.getApplicationOrNull();
                            // 0 is used when no Application is available, and then the
                            // notification has no valid small icon.
                            int iconID = (app != null ? app.getApplicationInfo().icon : 0);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, "WalkMeSDK")
                                    .setSmallIcon(iconID)
                                    .setContentTitle("Start Simulate")
                                    .setContentText("Tap to open the app in Simulate mode")
                                    .setContentIntent(startedIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                            notificationManager.notify((int) (Math.random() * 1000), notificationBuilder.build());
                        } else {
                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, startedIntent);
                            }
                        }
                        // The process exits at once after scheduling the relaunch, and the
                        // restarted app picks up the simulate preferences.
                        Runtime.getRuntime().exit(0);
                    }
                }
            } catch (Exception e) {
                WalkMeLog.error("Error reset app for simulate: " + e.getMessage());
            }
        }
    }

    public final void createSimulateChannel(final Activity context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "WMSimulate";
            String description = "Acme start simulate mode";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must match the "WalkMeSDK" id used by the notification builder above.
            NotificationChannel channel = new NotificationChannel("WalkMeSDK", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    //endregion

    //==================================================================================
    //region Preview Listener
    //==================================================================================
    @Override
    public void onItemHighlighted(Integer id) {
        editStep();
    }

    @Override
    public void onItemClicked(Integer id) {
        // The clicked overlay item becomes the starting step for the reload.
        currentStep = id;
        refreshLanguageAndCampaign();
    }

    @Override
    public void onPreviewAnother() {
        closePreview();
    }

    @Override
    public void onReady() {
        super.onReady();
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        // On other screens a logged-out SWT preview shows the overlay, creating it once with
        // admin-mode edit rights. Everything else opens the admin menu.
        if (!(currentActivity instanceof WMPromotionsActivity) && currentActivity != null && promotion != null && promotion.getCls() == PromotionClass.SWT) {
            if (isLoggedOut()) {
                dispatchPromotion(BubbleStateFactory.emptyState());
                if(overlay == null) {
                    boolean isInAdminMode = sdkContext.getListeners().canEdit();
                    overlay = new PreviewOverlay(currentActivity, promotion, this, isInAdminMode);
                }
                overlay.show();
            } else {
                showAdminActionDialog();
            }
        } else if (!(currentActivity instanceof WMPromotionsActivity) && currentActivity != null) {
            showAdminActionDialog();
        }
    }

    @Override
    public void onStopPreview() {
        stopPreview();
    }

    @Override
    public void onChangeLanguage() {
        // Resets the bubble state before offering a new language. The language pick then reloads
        // the campaign.
        onDismissed();
        showLanguageDialog();
    }
    //endregion

    //==================================================================================
    //region onDismissed
    //==================================================================================
    @Override
    public void onDismissed() {
        // The walkthrough bubble is shown only while the overlay is hidden, so the two never
        // appear together.
        MappedViewListener state = !(overlay != null && overlay.isShown()) ? BubbleStateFactory.walkthroughSwtState(null) : BubbleStateFactory.emptyState();
        dispatchPromotion(state);
    }
    //endregion

    //==================================================================================
    //region onCampaignRefresh
    //==================================================================================
    @Override
    public void onRefreshCampaign() {
        WMPromotionObject wmPromotionObject = PromotionManager3.getInstance().getCurrentPromotion();
        // The chosen step is kept only while the same promotion is playing. A different promotion
        // starts from its default step.
        if (promotion != null && wmPromotionObject != null && !promotion.getPromotionId().equals(wmPromotionObject.getPromotionId())) {
            currentStep = null;
        }
        refreshLanguageAndCampaign();
    }
    //endregion

    //==================================================================================
    //region reload campaign
    //==================================================================================
    public final void reloadCampaign(final boolean autoSteps) {
        //remove old data
        dismissAllCampaigns();
        clearOverlay();

        PromotionManager promotionManager = new PromotionManager();
        addLoaderFragment();
        // A null promotion fetches without an id. CampaignRefreshCallback handles the result
        // either way.
        promotionManager.fetchPromotions(promotion != null ? promotion.getPromotionId() : null, sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken(), new CampaignRefreshCallback(this, autoSteps));
    }
    //endregion

    //==================================================================================
    //region start promotion
    //==================================================================================
    public final void startPromotion(WMPromotionObject promotion, boolean isRefresh) {
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        // The overlay is built only for SWT previews. The promotion is still played when building
        // it fails.
        if (currentActivity != null && this.promotion != null && this.promotion.getCls() == PromotionClass.SWT) {
            try {
                overlay = new PreviewOverlay(currentActivity, promotion, this, canEditWalkthrough());
                if (currentStep != null) {
                    ((PreviewOverlay) overlay).onItemClicked(currentStep);
                }
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        }

        recordPromotion(promotion);

        PromotionSnapshot snapshot = null;

        if (promotion instanceof WalkthroughPromotion) {
            //set auto pause pref
            WalkthroughPromotion currentWalkthrough = (WalkthroughPromotion) this.promotion;
            if (currentWalkthrough != null) {
                for (PromotionStep s : currentWalkthrough.getSteps()) {
                    if (s.hasAutomation()) {
                        s.setAutomationPaused(autoPause);
                    }
                }
            }

            WalkthroughPromotion wt = (WalkthroughPromotion) promotion;

            Integer startingStep = currentStep;
            if (startingStep == null) {
                // With no user pick, SWT walkthroughs start at their configured start step and
                // others at 0.
                startingStep = wt.isSWT() ? wt.getInitialStepId() : 0;
            }
            final int step = startingStep;

            PromotionStep loadedStep = wt.isSWT() ? wt.getStep(startingStep) : null;

            // Type five steps start 1 s later on the calling thread's looper. Looper.myLooper() is null
            // off a looper thread, and then the Handler constructor throws.
            if (loadedStep != null && loadedStep.isStepTypeFive()) {
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PromotionManager3.getInstance().startWalkthrough(wt, step);
                        PromotionManager3.getInstance().setWalkthroughListener(PromotionPreviewController.this);
                    }
                }, 1000);
            } else {
                PromotionManager3.getInstance().startWalkthrough(wt, startingStep);
                PromotionManager3.getInstance().setWalkthroughListener(PromotionPreviewController.this);
            }

            snapshot = new PromotionSnapshot((WalkthroughPromotion) promotion, false, isNotSwtPromotion((WalkthroughPromotion) promotion), isRefresh);
        } else {
            PromotionManager3.getInstance().presentCampaign(promotion,
                    promotion.getPromotionEventsData().getTrigger());
        }

        // Same exclusivity rule: the bubble carries the snapshot only while the overlay is hidden.
        if (!(overlay != null && overlay.isShown())) {
            dispatchPromotion(BubbleStateFactory.walkthroughSwtState(snapshot));
        } else {
            dispatchPromotion(BubbleStateFactory.emptyState());
        }
    }

    //==================================================================================
    //region play/pause
    //==================================================================================
    @Override
    public void onPlay(final WalkthroughPromotion promotion) {
        final PromotionSnapshot promotionSnapshot = new PromotionSnapshot(promotion, false, isNotSwtPromotion(promotion), false);
        if (overlay != null && overlay instanceof PreviewOverlay) {
            PromotionStep redirectDismissRegex = promotion.getCurrentStep();
            if (redirectDismissRegex != null) {
                ((PreviewOverlay) overlay).onItemClicked(redirectDismissRegex.getStepUuid());
            }
        }
        // The bubble is toggled off first, and the walkthrough state is dispatched on a later
        // main-loop pass.
        if (!(overlay != null && overlay.isShown())) {
            dispatchPromotion(BubbleStateFactory.toggleState(false));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MappedViewListener dispatchState = !(overlay != null && overlay.isShown()) ? BubbleStateFactory.walkthroughSwtState(promotionSnapshot) : BubbleStateFactory.emptyState();
                dispatchPromotion(dispatchState);
            }
        });
    }
    //endregion

    //==================================================================================
    //region custom functions
    //==================================================================================
    public final void savePromotionsSimulation(String simulatedPromotions) {
        AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", simulatedPromotions);
    }

    public final void saveGoalsSimulation(String simulateGoals) {
        AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", simulateGoals);
    }
    //endregion

    //==================================================================================
    //region broadCast
    //==================================================================================
    @Override
    public void onBroadcastEvent(String action, final Bundle extras) {
        super.onBroadcastEvent(action, extras);

        try {
            switch (action) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    //update overlay
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (overlay != null && promotion != null && promotion.getCls() == PromotionClass.SWT) {
                                    overlay.updateLayout();
                                }
                            } catch (Exception e) {
                                WalkMeLog.error(e.getMessage());
                            }
                        }
                    });
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    enqueueAction(new PowerModeController(sdkContext));
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    String[] promotions = extras.getStringArray("promotions");
                    long[] goalsIds = extras.getLongArray("goals");
                    int state = extras.getInt("state");
                    switch (state) {
                        case 1:
                            // Starts a single campaign only after the cache is filled. The 500 ms
                            // delay lets the list activity close.
                            if (promotions != null && promotions.length == 1 && PromotionStore.getInstance().getPromotions() != null) {
                                dispatchPromotion(BubbleStateFactory.activeState());
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        promotion = PromotionStore.getInstance().findPromotion(promotions[0]);
                                        if (promotion != null) {
                                            if (promotion.isCampaignHasAutoSteps()) {
                                                showAutoStepsDialog(false);
                                            } else {
                                                startPromotion(promotion, false);
                                            }
                                        }
                                    }
                                }, 500);
                            }
                            break;
                        case 2:
                            // The state 2 path saves the chosen campaigns and goals as
                            // comma-terminated lists, for example "a,b,". It then asks how to
                            // simulate.
                            BackgroundExecutor.executeParallelDelay(new Runnable() {
                                @Override
                                public void run() {
                                    StringBuilder promotionIds = new StringBuilder();
                                    if (promotions != null) {
                                        for (String id : promotions) {
                                            promotionIds.append(id);
                                            promotionIds.append(",");
                                        }
                                    }
                                    savePromotionsSimulation(promotionIds.toString());

                                    StringBuilder goalIds = new StringBuilder();
                                    if (goalsIds != null) {
                                        for (long goalId : goalsIds) {
                                            goalIds.append(goalId);
                                            goalIds.append(",");
                                        }
                                    }
                                    saveGoalsSimulation(goalIds.toString());

                                    showSimulateDialog();
                                }
                            }, 500);
                            break;
                        default:
                            break;
                    }
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    Handler handler = new Handler(Looper.getMainLooper());
                    String promotionId = extras.getString("walkme.sdk.PROMOTION_ID");
                    // Without a promotion id the whole broadcast is ignored.
                    if (TextUtils.isEmpty(promotionId)) {
                        return;
                    }
                    final WMPromotionObject chosen = PromotionStore.getInstance().findPromotion(promotionId);
                    MappedViewListener dispatchState = null;
                    if (chosen != null && chosen.isWalkthrough()) {
                        if (overlay != null && overlay instanceof PreviewOverlay && chosen instanceof WalkthroughPromotion) {
                            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) chosen;
                            PromotionStep redirectDismissRegex = walkthroughPromotion.getCurrentStep();
                            if (redirectDismissRegex != null) {
                                ((PreviewOverlay) overlay).onItemClicked(redirectDismissRegex.getStepUuid());
                            }
                        }
                        PromotionManager3.getInstance().setWalkthroughListener(PromotionPreviewController.this);
                        final PromotionSnapshot promotionSnapshot = new PromotionSnapshot((WalkthroughPromotion) chosen, false, isNotSwtPromotion((WalkthroughPromotion) chosen), true);
                        dispatchState = !(overlay != null && overlay.isShown()) ? BubbleStateFactory.walkthroughSwtState(promotionSnapshot) : BubbleStateFactory.emptyState();
                    } else {
                        dispatchState = !(overlay != null && overlay.isShown()) ? BubbleStateFactory.walkthroughSwtState(null) : BubbleStateFactory.emptyState();
                    }
                    dispatchPromotion(dispatchState);

                    // Connected campaigns are handed to the overlay so it can follow the linked
                    // promotion.
                    if (chosen != null && chosen.getPromotionEventsData().isConnectedCampaign()) {
                        if (overlay != null && overlay instanceof PreviewOverlay) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((PreviewOverlay) overlay).setConnectedPromotion(chosen);
                                    } catch (Exception e) {
                                        WalkMeLog.error("failed to setConnectedPromotion " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND":
                    final boolean foreground = extras.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Going to the background only hides the overlay. Returning to the
                            // foreground does not reopen it.
                            if (!foreground) {
                                if (overlay != null && overlay.isShown()) {
                                    overlay.hide();
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
