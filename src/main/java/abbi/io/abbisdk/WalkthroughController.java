/*
 * Drives the editing and playback UI around a running walkthrough: it registers the walkthrough
 * with PromotionManager3 as its listener, then reacts to step callbacks with dialogs, a spotlight
 * over a paused target, or an EditingPanel step list. Edit choices from dialogs or the panel
 * become ElementCaptureStep, CaptureScreenState or PromotionPreviewController actions passed to
 * enqueueAction. The walkthrough, imageBytes and promotionView are shared by all handlers, and
 * highlightView tracks one spotlight at a time, cleared by removeHighlight before most new edit
 * actions. Bubble state goes out through dispatchPromotion, mostly empty while the panel is shown
 * and a step-count state otherwise.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashMap;

public class WalkthroughController extends PromotionFragmentBase implements WalkthroughPlayer.WalkThroughListener, EditingPanel.EditingListener {
    /**
     * The walkthrough being edited or played; null-checked throughout because the one-argument
     * constructor leaves it unset.
     */
    public WalkthroughPromotion walkthrough = null;
    public SpotlightView highlightView = null;
    /**
     * Null or an EditingPanel built for an SWT walkthrough; whether it is shown decides if bubble
     * dispatches send an empty state.
     */
    public OverlayPanelView promotionView;
    /**
     * Image data passed to each CaptureScreenState and ElementCaptureStep this controller creates;
     * the full constructor replaces the empty default.
     */
    public HashMap<String, byte[]> imageBytes = new HashMap<>();

    public WalkthroughController(SdkSession sdkSession) {
        super(sdkSession);
    }

    public WalkthroughController(SdkSession sdkSession, final WalkthroughPromotion walkthrough, final int selectedStep, boolean shouldSelect, HashMap<String, byte[]> imageBytes) {
        this(sdkSession);
        this.walkthrough = walkthrough;
        this.imageBytes = imageBytes;

        final Activity lastActivity = SdkController.getInstance().getCurrentActivity();
        // The panel is built only with a current activity and an SWT walkthrough; canEdit comes
        // from the session's UserSession, and shouldSelect marks selectedStep in the panel.
        if (lastActivity != null && walkthrough.isSWT() && this.walkthrough != null) {
            final boolean canEdit = sdkContext.getListeners().canEdit();
            final EditingPanel editingPanel = new EditingPanel(lastActivity, this.walkthrough, this, canEdit);
            promotionView = editingPanel;

            if (shouldSelect) {
                editingPanel.updateItemState(selectedStep, 0);
            }
        }
        // Stores and caches the walkthrough in PromotionManager2, then starts it in
        // PromotionManager3 at selectedStep with this controller as walkthrough listener.
        storePromotion(walkthrough);
        registerPromotion(walkthrough, selectedStep);
    }

    @Override
    public boolean hasActiveHandler() {
        if (promotionView != null && promotionView.isShown()) {
            promotionView.hideAnimated(true);
            return true;
        }
        return super.hasActiveHandler();
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();

        // The overlay action listener and bubble update run only when a promotion handler exists,
        // and the bubble only outside WMPromotionsActivity with a walkthrough set.
        if (getPromotionHandler() != null) {
            sdkContext.getOverlay().setActionListener(this);

            final Activity lastActivity = SdkController.getInstance().getCurrentActivity();
            if (walkthrough != null && !(lastActivity instanceof WMPromotionsActivity)) {
                WMPromotionObject promotion = PromotionManager3.getInstance().getCurrentPromotion();
                PromotionSnapshot ps = null;
                // The snapshot comes from PromotionManager3's current promotion, which may differ
                // from this.walkthrough, and only if that promotion is a walkthrough.
                if (promotion != null && promotion.isWalkthrough())
                    ps = new PromotionSnapshot((WalkthroughPromotion) promotion, false, true, false);

                // When the panel exists and a current step is known, the panel selects that step
                // by uuid and the snapshot is dropped, so the count state gets null.
                if (promotionView != null && promotionView instanceof EditingPanel) {
                    if (walkthrough != null && walkthrough.getCurrentStep() != null) {
                        final EditingPanel editingPanel = (EditingPanel) promotionView;
                        editingPanel.onItemClicked(walkthrough.getCurrentStep().getStepUuid());
                        ps = null;
                    }
                }
                // A shown panel gets an empty bubble state; otherwise the bubble shows the
                // walkthrough count state built from the snapshot.
                dispatchPromotion(promotionView != null && promotionView.isShown() ? BubbleStateFactory.emptyState() : BubbleStateFactory.walkthroughCountState(ps));
            }
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();

        removeHighlight();
    }

    /**
     * Detaches the tracked spotlight and forgets it; does nothing when none is tracked, so callers
     * may call it repeatedly.
     */
    public final void removeHighlight() {
        if (highlightView != null) {
            ViewUtils2.removeFromParent(highlightView);
            highlightView = null;
        }
    }

    /**
     * Queues a CaptureScreenState built from the walkthrough's name, promotion id and imageBytes;
     * nothing is queued when the walkthrough or its name is null, and errors are only logged.
     */
    public final void saveEdits() {
        try {
            if (walkthrough != null && walkthrough.getName() != null) {
                CaptureScreenState action = new CaptureScreenState(sdkContext, walkthrough.getName(), walkthrough.getPromotionId(), walkthrough, imageBytes);

                enqueueAction(action);
            }
        } catch (Exception ex) {
            WalkMeLog.error("Failed to save edits: %s", ex.getMessage());
        }
    }

    /**
     * Shows nothing without a current activity or walkthrough. Screen and text lines appear only
     * when the current step has an element, and the edit button, which opens showStepMenu, only
     * when canEdit.
     */
    public final void showCantFindStepDialog() {
        final Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity == null)
            return;

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
        if (walkthrough != null) {
            // getCurrentStepId() is zero-based, so +1 gives a one-based step number to show, e.g.
            // 0 shows "Step - 1".
            dialog.setTitle("Can't Find Step - " + (walkthrough.getCurrentStepId() + 1));
            PromotionStep redirectDismissRegex = walkthrough.getCurrentStep();
            if (redirectDismissRegex != null && redirectDismissRegex.getElement() != null) {
                dialog.setMessage("Screen: " + redirectDismissRegex.getFilterView() + "\nText: " + redirectDismissRegex.getElement().getLabel());
            }

            if (sdkContext.getListeners().canEdit()) {
                dialog.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showStepMenu(activity);
                    }
                });
            }

            dialog.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            showDialog(dialog);
        }
    }

    public final void showOnActivity() {
        final Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity != null) {
            showStepMenu(activity);
        }
    }

    public final void showCaptureDialog() {
        // Like showCantFindStepDialog, nothing is shown when no activity is current.
        final Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity == null)
            return;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
        dialog.setTitle("This Step is Pending Capture");
        // The message is left out when there is no current step.
        final PromotionStep redirectDismissRegex = walkthrough != null ? walkthrough.getCurrentStep() : null;
        if (redirectDismissRegex != null) {
            dialog.setMessage("Capture an element for the step with text <<" + redirectDismissRegex.getDisplayText() + ">>");
        }

        // Read once while building the dialog, so Capture targets the step current at that moment;
        // it defaults to 0 without a walkthrough.
        final int captureIndex = walkthrough != null ? walkthrough.getCurrentStepId() : 0;

        if (sdkContext.getListeners().canEdit()) {
            dialog.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (walkthrough != null) {
                        // Mode 1 with the same index twice, matching the recapture entry of
                        // showStepMenu; campaigns are dismissed even when no walkthrough exists.
                        enqueueAction(new ElementCaptureStep(sdkContext, walkthrough, captureIndex, captureIndex, 1, imageBytes));
                    }
                    dismissAllCampaigns();
                }
            });
        }

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showDialog(dialog);
    }

    /**
     * Saving goes through saveEdits; discarding queues a PromotionPreviewController for the
     * walkthrough. The dialog is posted to the main looper so showDialog runs there even if the
     * caller is on another thread.
     */
    public final void showUnsavedEditsDialog() {
        final Activity activity = SdkController.getInstance().getCurrentActivity();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
        dialog.setTitle("You Have Unsaved Edits");
        dialog.setMessage("Save your changes before you go. Unsaved changes will be lost");
        dialog.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveEdits();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (walkthrough != null) {
                    enqueueAction(new PromotionPreviewController(sdkContext, walkthrough));
                }
                dialog.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialog);
            }
        });
    }

    /**
     * Worked example: a walkthrough named Tour at step id 1 of 5 gives "Tour" (2/5) with a
     * trailing space; a non-walkthrough promotion gives just the opening quote.
     */
    public final String describeStep(final WMPromotionObject promotion) {
        final StringBuilder builder = new StringBuilder();
        builder.append("\"");
        try {
            if (promotion.isWalkthrough()) {
                final WalkthroughPromotion wt = (WalkthroughPromotion) promotion;

                builder.append(promotion.getName());
                builder.append("\"");
                builder.append(" (");
                builder.append(wt.getCurrentStepId() + 1);
                builder.append("/");
                builder.append(wt.getStepCount());
                builder.append(") ");
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getLocalizedMessage());
        }

        return builder.toString();
    }

    @Override
    public void onClose() {
        super.onClose();
        final WMPromotionObject promotion = PromotionManager3.getInstance().getCurrentPromotion();

        if (promotion != null && promotion.isWalkthrough()) {
            final WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
            final PromotionSnapshot ps = new PromotionSnapshot(walkthroughPromotion, true, false, false);
            dispatchPromotion(promotionView != null && promotionView.isShown() ? BubbleStateFactory.emptyState() : BubbleStateFactory.walkthroughCountState(ps));
        }
    }

    @Override
    public void onStart(WalkthroughPromotion wt) {

    }

    /**
     * Restarts PromotionManager3 at the given index on each call, as onItemClicked does for a
     * chosen step, and re-registers this controller as listener.
     */
    public final void registerPromotion(final WalkthroughPromotion walkthrough, final int index) {
        PromotionManager3.getInstance().startWalkthrough(walkthrough, index);
        PromotionManager3.getInstance().setWalkthroughListener(this);
    }

    @Override
    public void onStepShown(WalkthroughPromotion walkthrough, final PromotionStep step) {
        if (step.isStepTypeThree() || step.isStepTypeFour()) {
            return;
        }

        // Type 6 shows the capture dialog after a 500 ms delay on the main looper; every other
        // type reaches the can't-find dialog at once.
        if (step.getStepType() == 6) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCaptureDialog();
                }
            }, 500);
        } else {
            showCantFindStepDialog();
        }
    }

    @Override
    public void onStepUpdate(WalkthroughPromotion walkthrough, PromotionStep currentStep, PromotionStep nextStep, WeakViewWrapper target) {
        if (promotionView == null || !promotionView.isShown()) {
            dispatchPromotion(BubbleStateFactory.toggleState(false));
        }

        try {
            if (nextStep.hasAutomation() && nextStep.isAutomationPaused()) {
                // The old spotlight goes first, so this controller tracks one at a time.
                removeHighlight();
                final Activity activity = SdkController.getInstance().getCurrentActivity();
                if (activity == null)
                    return;

                // rect gets the target's frame from its host data when the target has an active
                // state, else the view's global visible rect; with no target it stays empty.
                final Rect rect = new Rect();
                if (target != null) {
                    if (target.hasActiveState()) {
                        if (target.getHost() != null && target.getHost().getData() != null && target.getHost().getData().getUiElement() != null) {
                            target.getHost().getData().getUiElement().getFrame().round(rect);
                        }
                    } else {
                        if (target.getView() != null)
                            target.getView().getGlobalVisibleRect(rect);
                    }
                }

                ViewGroup contentRoot = null;
                final boolean legacyLayout = ViewUtils2.isLegacyLayout();
                // Legacy layout: the spotlight is sized to the outermost child of the target view,
                // added to the front content group, and rect is shifted by that view's window
                // location.
                if (legacyLayout) {
                    if (target != null && target.getView() != null) {
                        contentRoot = ViewUtils2.getFrontContentGroup();
                        final android.view.View targetView = ViewUtils2.getOutermostChildView(target.getView());

                        int[] location = new int[2];
                        // If getOutermostChildView returns null this throws and is caught by the outer
                        // handler, so no highlight is added.
                        targetView.getLocationInWindow(location);

                        // Moves rect relative to targetView, e.g. a left edge of 300 with
                        // location[0] at 100 becomes 200.
                        rect.left -= location[0];
                        rect.right -= location[0];
                        rect.top -= location[1];
                        rect.bottom -= location[1];

                        highlightView = new SpotlightView(activity, rect, targetView.getWidth(), targetView.getHeight(), null, true);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetView.getWidth(), targetView.getHeight());
                        highlightView.setLayoutParams(params);
                    }
                } else {
                    // Otherwise the spotlight covers the whole decor view and rect keeps its
                    // original coordinates.
                    contentRoot = ViewUtils2.getDecorView(activity);
                    if (contentRoot != null) {
                        highlightView = new SpotlightView(activity, rect, contentRoot.getWidth(), contentRoot.getHeight(), null, true);
                    }
                }

                // The spotlight is attached only when both a root and a spotlight exist.
                if (contentRoot != null && highlightView != null) {
                    contentRoot.addView(highlightView);
                }

                if (highlightView != null) {
                    highlightView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            final int rawX = (int) motionEvent.getRawX();
                            final int rawY = (int) motionEvent.getRawY();

                            // A touch counts as inside rect by raw screen position, or in legacy
                            // layout also by position local to the spotlight, since rect was
                            // shifted into that frame.
                            boolean check = (rect.contains(rawX, rawY)) || (legacyLayout && rect.contains((int) motionEvent.getX(), (int) motionEvent.getY()));

                            // A hit removes the spotlight, resumes the walkthrough and returns
                            // false so the touch is not consumed; a miss returns true and swallows
                            // it.
                            if (check) {
                                removeHighlight();
                                PromotionManager3.getInstance().resumeWalkthrough();
                                return false;
                            }

                            return true;
                        }
                    });
                }

            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    @Override
    public void onStepEnd(WalkthroughPromotion walkthrough) {

    }

    @Override
    public void onHint(WalkthroughPromotion walkthrough, String resource) {
        try {
            // Post actions and campaign linking only run when countEditedSteps() is 0. A
            // non-empty resource connects to that campaign; otherwise the post actions of this
            // controller's own walkthrough run.
            if (walkthrough.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(resource)) {
                    PromotionManager3.getInstance().connectToCampaign(resource, walkthrough);
                } else {
                    PromotionManager3.getInstance().handlePostActions(this.walkthrough);
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onPlay(WalkthroughPromotion walkthrough) {
        PromotionSnapshot ps = new PromotionSnapshot(walkthrough, false, true, false);
        if (promotionView != null && promotionView instanceof EditingPanel && walkthrough.getCurrentStep() != null) {
            final EditingPanel editingPanel = (EditingPanel) promotionView;
            editingPanel.onItemClicked(walkthrough.getCurrentStep().getStepUuid());
            ps = null;
        }
        dispatchPromotion(promotionView != null && promotionView.isShown() ? BubbleStateFactory.emptyState() : BubbleStateFactory.walkthroughCountState(ps));
    }

    @Override
    public void onReady() {
        super.onReady();
        if (promotionView != null && isLoggedOut()) {
            dispatchPromotion(BubbleStateFactory.emptyState());
            promotionView.show();
        } else {
            showOnActivity();
        }
    }

    @Override
    public void onStop(WalkthroughPromotion walkthrough) {
    }

    /**
     * Builds the edit choices for the current step and maps the tapped entry to an action; errors
     * while building are only logged.
     */
    public final void showStepMenu(Context activity) {
        try {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
            final int index = walkthrough != null ? walkthrough.getCurrentStepId() : 0;
            final String[] options = new String[]{"Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"};

            // When the current step is not a WT step, "Recapture step" is dropped so the list
            // starts at "Add step before".
            final String[] string = walkthrough != null && !walkthrough.isCurrentStepWT() ? Arrays.copyOfRange(options, 1, options.length) : options;
            dialog.setItems(string,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface which, int item) {
                            int actualIndex = index;
                            // Shifts the tapped position back to the full list's numbering, e.g.
                            // tapping the first entry of the trimmed list gives item 1, add
                            // before.
                            if ((walkthrough == null || !walkthrough.isCurrentStepWT())) {
                                item++;
                            }

                            // Entries 0 to 2 queue an ElementCaptureStep with mode 1, 2 or 3; only
                            // add-after raises the second index, e.g. current step 4 queues index
                            // 4 with position 5.
                            if (item == 0) {
                                //Recap
                                WalkMeLog.debug("Recapture step");
                                if (walkthrough != null) {
                                    enqueueAction(new ElementCaptureStep(sdkContext, walkthrough, index, actualIndex, 1, imageBytes));
                                }
                            } else if (item == 1) {
                                WalkMeLog.debug("Add step before");
                                // Add new step before
                                if (walkthrough != null) {
                                    enqueueAction(new ElementCaptureStep(sdkContext, walkthrough, index, actualIndex, 2, imageBytes));
                                }
                            } else if (item == 2) {
                                WalkMeLog.debug("Add step after");
                                actualIndex++;
                                // Add new step after
                                if (walkthrough != null) {
                                    enqueueAction(new ElementCaptureStep(sdkContext, walkthrough, index, actualIndex, 3, imageBytes));
                                }
                            } else if (item == 3) {
                                WalkMeLog.debug("Save all edits");
                                //Save changes
                                saveEdits();
                                dismissAllCampaigns();
                            } else if (item == 4) {
                                WalkMeLog.debug("Discard all edits");
                                //Discard
                                dismissAllCampaigns();
                                showUnsavedEditsDialog();
                            }

                            // Whatever was chosen, the dialog and campaigns are dismissed and the
                            // spotlight removed.
                            which.dismiss();
                            dismissAllCampaigns();
                            removeHighlight();
                        }
                    });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Posted to the main looper with the title "Edit" and describeStep's text; without a
            // walkthrough nothing is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (walkthrough != null) {
                        showTitledDialog(dialog, "Edit", describeStep(walkthrough));
                    }
                }
            });
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    @Override
    public void onItemClicked(Integer item) {
        dismissAllCampaigns();
        removeHighlight();
        if (walkthrough != null) {
            registerPromotion(walkthrough, item);
        }
        if (promotionView != null && promotionView instanceof EditingPanel) {
            final EditingPanel editingPanel = (EditingPanel) promotionView;
            editingPanel.onItemClicked(item);
        }
    }

    @Override
    public void onDismissed() {
        dispatchPromotion(BubbleStateFactory.walkthroughCountState(null));
    }

    @Override
    public void onBroadcastEvent(String action, Bundle extras) {
        super.onBroadcastEvent(action, extras);

        switch (action) {
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {
                    final Activity activity = SdkController.getInstance().getCurrentActivity();
                    // After a configuration change a new EditingPanel replaces promotionView for
                    // an SWT-class walkthrough with a current step, and reselects that step.
                    if (activity != null && walkthrough != null && walkthrough.getCls() == PromotionClass.SWT && walkthrough.getCurrentStep() != null) {
                        final boolean canEdit = sdkContext.getListeners().canEdit();
                        final EditingPanel editingPanel = new EditingPanel(activity, walkthrough, this, canEdit);
                        promotionView = editingPanel;

                        editingPanel.onItemClicked(walkthrough.getCurrentStep().getStepUuid());
                    }
                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }

                break;
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A missing extra counts as foreground; going to the background hides a shown
                // panel, posted to the main looper.
                final boolean foreground = extras.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!foreground) {
                            if (promotionView != null && promotionView.isShown()) {
                                promotionView.hide();
                            }
                        }
                    }
                });
        }
    }

    @Override
    public void onSave() {
        saveEdits();
        dismissAllCampaigns();
        removeHighlight();
    }

    @Override
    public void onDiscard() {
        dismissAllCampaigns();
        showUnsavedEditsDialog();
        removeHighlight();
    }

    @Override
    public void onItemHighlighted(Integer item) {
        dismissAllCampaigns();
        removeHighlight();
        if (walkthrough != null) {
            enqueueAction(new ElementCaptureStep(sdkContext, walkthrough, item, item, 1, imageBytes));
        }
    }

    /**
     * Stores and then caches the promotion in PromotionManager2.
     */
    public final void storePromotion(WMPromotionObject walkthrough) {
        PromotionManager2.getInstance().storePromotion(walkthrough);
        PromotionManager2.getInstance().cachePromotion(walkthrough);
    }
}
