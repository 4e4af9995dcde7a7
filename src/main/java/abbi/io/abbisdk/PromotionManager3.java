/*
 * Decides which campaign is on screen, using one lazily created instance that holds three display
 * slots: a regular presenter, a launcher presenter and a walkthrough player. Once the data-fetched
 * broadcast has arrived, a self-reposting refresh task on the dispatcher calls decide. decide
 * tries, in order, active promotions, a queued walkthrough, a campaign requested through
 * setCampaignContext and then static campaigns that pass filter and capping checks. Bus broadcasts
 * are posted to the same dispatcher, where they stop, detach or replay the slots. Presenter and
 * walkthrough callbacks report impressions and clicks and move the walkthrough between steps, all
 * sharing the public mutable fields below.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionEvents.TriggerType;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PromotionManager3 implements EventBroadcaster.EventListener, WalkthroughPlayer.WalkThroughListener, PromotionPresenter.PromotionListener {

    /**
     * Monitor for the double-checked creation in getInstance.
     */
    public static final Object LOCK = new Object();
    /**
     * Volatile, so a thread that reads a non-null reference also sees a fully built manager
     * without taking LOCK.
     */
    public static volatile PromotionManager3 instance;

    /**
     * Both broadcast handling in onBroadcastEvent and every run of the refresh task are posted
     * here.
     */
    public WorkerThread dispatcher;

    /**
     * Slot for non-launcher promotions, walkthrough steps included; startPromotion destroys the
     * old presenter before replacing it, and static campaigns are not tried while it is non-null.
     */
    public PromotionPresenter currentPlayer;
    /**
     * Separate slot for launcher promotions, so a launcher can stay up while currentPlayer
     * changes; stopLauncher is where it is destroyed.
     */
    public PromotionPresenter launcherPlayer;
    /**
     * Non-null while a walkthrough runs, and decide returns early while it exists;
     * stopCurrentCampaign disposes it and handlePostActions clears it when the promotion ids
     * match.
     */
    public WalkthroughPlayer walkthroughPlayer;
    /**
     * Requested start step from setCampaignContext; null or negative means start from the
     * beginning, and decide clears it once the pending campaign is presented.
     */
    public Integer pendingStepIndex = null;
    /**
     * Walkthrough queued by startWalkthrough while a regular player was showing; decide retries it
     * on a pass where currentPlayer is null.
     */
    public WalkthroughPromotion pendingStep;

    /**
     * Id of the last promotion presented from the filtered key loop; while a launcher is up,
     * presentActivePromotions re-checks this id's filter to decide whether to hide it.
     */
    public String lastPromotionId = "";
    // stays true until the data fetched event arrives
    public AtomicBoolean dataFetched = new AtomicBoolean(true);
    /**
     * Copied with sourceId onto the pending promotion's event data, as label and subtitle, by
     * presentPendingCampaign.
     */
    public String campaignSource = "";
    public String sourceId = "";


    /**
     * Non-launcher promotion being presented; cleared by stopCurrentCampaign and onCtaClicked, and
     * shown again on return to the foreground when no walkthrough runs.
     */
    public WMPromotionObject currentPromotion;
    /**
     * Campaign requested by setCampaignContext; null or empty means no request, and decide clears
     * it once presentPendingCampaign succeeds.
     */
    public String pendingCampaignId;
    /**
     * Trigger for the pending campaign; presentPendingCampaign does nothing while it is null.
     */
    public TriggerType launchType;

    /**
     * Set by a configuration change; the next decide pass that reaches it calls restorePending
     * once and resets it.
     */
    public boolean needsRefresh = false;
    /**
     * Self-reposting decide task; setting it to null, as cancelRefresh does, stops the reposting
     * after the run in progress.
     */
    public Runnable refreshTask = null;
    /**
     * Keeps a second static campaign from starting while one is being drawn; set in
     * presentStaticCampaigns, cleared by onCtaClicked, stopCurrentCampaign, a screen change with a
     * player up, or a failure in presentPendingCampaign.
     */
    public boolean isDrawing = false;

    /**
     * Registers for the five keys in registerBusListeners and creates the dispatcher that their
     * handling and the refresh loop are posted to.
     */
    public PromotionManager3() {
        registerBusListeners();
        dispatcher = new WorkerThread("PPD");
    }

    /**
     * The unsynchronized read serves the common case; the second read under LOCK stops two threads
     * that both saw null from each building a manager.
     */
    public static PromotionManager3 getInstance() {
        PromotionManager3 result = instance;
        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new PromotionManager3();
                }
            }
        }
        return result;
    }

    @Override
    public void onClose() {
        // The regular presenter is torn down; a running walkthrough replays its step only when a
        // current activity exists to host it.
        stopCurrentPlayer();
        if (walkthroughPlayer != null) {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                walkthroughPlayer.replayStep();
            }
        }
    }
    public void setWalkthroughListener(WalkthroughPlayer.WalkThroughListener listener) {
        // Has no effect when no walkthrough runs, and the listener goes with the player once
        // stopCurrentCampaign or handlePostActions drops it.
        if (walkthroughPlayer != null) {
            walkthroughPlayer.addListener(listener);
        }
    }

    @Override
    public void onStart(WalkthroughPromotion promotion) {
        // sendImpression reports a walkthrough's impression once per promotion object, so replays
        // do not repeat it.
        sendImpression(promotion);
        if (!SdkStateManager.getInstance().isWebState()) {
            notifyCampaignPresented(promotion);
            AppConfig appConfig = SessionData.getInstance().getConfiguration();
            // The display is counted here only when the footprint flag is off; onStop counts it
            // when the flag is on, and a null configuration counts at neither point.
            if (appConfig != null && !appConfig.isUpdateSwtFootprint()) {
                EventReporter.incrementDisplayCount(promotion);
            }
        }
    }

    @Override
    public void onStepShown(WalkthroughPromotion promotion, PromotionStep step) {
    }

    @Override
    public void onStepUpdate(final WalkthroughPromotion promotion, final PromotionStep previousStep, PromotionStep currentStep, WeakViewWrapper stepTarget) {
        // A located target decides how the step plays; without one, only a step whose getStepType
        // is 2 is reported and started.
        if (stepTarget != null) {
            // Automated steps are not started here; StepHighlightTask taps the target and advances
            // the walkthrough after the automation delay.
            if (currentStep.hasAutomation()) {
                currentStep.getPromotionEventsData().setStepType(PromotionEvents.StepType.AUTOMATE_STEP);
                scheduleStepHighlight(promotion, currentStep, stepTarget);
            } else if (stepTarget.hasActiveState()) {
                // Element-based targets wait 300 ms on the main thread and read the element bounds
                // when the delay ends.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playStepWithElement(promotion, stepTarget);
                    }
                }, 300);
            } else if (stepTarget.getView() != null) {
                playStepWithView(promotion, stepTarget);
            } else {
                WalkMeLog.error(WalkMeLog.LogCategory.SWT, "onMoveFromStepToStepWithElement(): failed to play step !!!");
            }

            // Runs after every branch above, the failed one included, so the count and step
            // impression are recorded even when nothing played.
            currentStep.getPromotionEventsData().setMaxCount(currentStep.getPromotionEventsData().getMaxCount() + 1);
            EventReporter.reportStepImpression(promotion, currentStep, previousStep);
        } else {
            if (currentStep.getStepType() == 2) {
                EventReporter.reportStepImpression(promotion, currentStep, previousStep);
                startPromotion(promotion);
            }
        }
    }

    public final void scheduleStepHighlight(WalkthroughPromotion promotion, PromotionStep currentStep, WeakViewWrapper stepTarget) {
        // Paused automation posts nothing, so the step stays until something else moves the
        // walkthrough; otherwise the step's delay is used in milliseconds on the main looper.
        if (!currentStep.isAutomationPaused()) {
            new Handler(Looper.getMainLooper()).postDelayed(new StepHighlightTask(this, stepTarget, currentStep, promotion), currentStep.getAutomationDelay());
        }
    }

    public final void playStepWithView(WalkthroughPromotion promotion, WeakViewWrapper stepTarget) {
        // Spotlights the whole target view; with no current activity or no view the promotion
        // keeps its previous host and still starts, and any exception, even from startPromotion,
        // is only logged.
        try {
            View targetView = stepTarget.getView();
            ElementInfo elementInfo = stepTarget.getHost().getData();
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            if (currentActivity != null && targetView != null) {
                promotion.setHost(new SpotlightTarget(currentActivity, targetView));
            }
            promotion.applyStepState(elementInfo);
            startPromotion(promotion);
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    public final void playStepWithElement(WalkthroughPromotion promotion, WeakViewWrapper stepTarget) {
        // Spotlights the element's frame within the view; if the host has no element data, neither
        // state nor host changes and the promotion still starts.
        try {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            ElementInfo elementInfo = stepTarget.getHost().getData();
            if (elementInfo != null) {
                promotion.applyStepState(elementInfo);
                UiElement bounds = elementInfo.getUiElement();
                if (bounds != null && currentActivity != null && stepTarget.getView() != null) {
                    promotion.setHost(new SpotlightTarget(currentActivity, stepTarget.getView(), bounds.getFrame()));
                }
            }
            startPromotion(promotion);
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }


    }


    @Override
    public void onHint(final WalkthroughPromotion promotion, String cta) {
        try {
            // In web state the dismissal notice and any follow-up are skipped.
            if (!SdkStateManager.getInstance().isWebState()) {
                notifyCampaignDismissed(promotion.getPromotionId());
                // A non-empty cta links straight to another campaign; otherwise the promotion's
                // own post actions run after a delay.
                if (!TextUtils.isEmpty(cta)) {
                    connectToCampaign(cta, promotion);
                } else {
                    handlePostActions(promotion);
                }
            }
        } catch (Exception x) {
            WalkMeLog.error(WalkMeLog.LogCategory.SWT, "Failed to handle post actions: " + x.getLocalizedMessage());
        }
        // Outside the try, so the click is reported even when dismissal handling fails.
        EventReporter.reportPromotionClick(promotion, "abbi://ok");
    }

    public final void notifyCampaignPresented(WMPromotionObject promotion) {
        // Nothing is built without a listener; the listener gets both attribute maps copied into
        // new HashMaps, and a null display name when the promotion has no class.
        ABBI.WMCampaignInfoListener campaignInfoListener = SdkListeners.getCampaignInfoListener();
        if (campaignInfoListener != null) {
            final JSONObject json = SessionData.getInstance().toJson();
            WMCampaignInfo campaignInfo = new WMCampaignInfo(json, null, null, promotion.getPromotionId(), (promotion.getCls() != null) ? promotion.getCls().getDisplayName() : null, new HashMap<>(SessionData.getInstance().getPromotions().getSessionAttributes()), new HashMap<>(SessionData.getInstance().getPromotions().getAttributes()));
            campaignInfoListener.onCampaignPresented(campaignInfo);
        }
    }

    public void reportStepProgress(WMPromotionObject promotion, int contentItemsCount, int index, int progress) {
        // Positions of the player's current and previous steps in the step list, e.g. steps [a, b,
        // c] with current b and previous a give 1 and 0; they stay null for non-walkthroughs or
        // with no player, and indexOf gives -1 for a step not in the list.
        Integer currentIndex = null;
        Integer previousIndex = null;
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
            if (walkthroughPlayer != null) {
                currentIndex = walkthroughPromotion.getSteps().indexOf(walkthroughPlayer.getCurrentStep());
                previousIndex = walkthroughPromotion.getSteps().indexOf(walkthroughPlayer.getPreviousStep());
            }
        }
        EventReporter.reportSlideChanged(promotion, currentIndex, previousIndex, contentItemsCount, index, progress);
    }

    @Override
    public void onCtaClicked(final WMPromotionObject promotion, final String ctaType, final long buttonId) {
        // The drawing guard and current promotion are cleared before the CTA is handled, so the
        // next decide pass may present again.
        isDrawing = false;
        currentPromotion = null;
        // Only onClickHandled tears the walkthrough down through stopCurrentCampaign; the other
        // callbacks stop just the presenter.
        CampaignPresenter.handleClick(buttonId, ctaType, promotion, new CampaignPresenter.PromotionClickListener() {

            @Override
            public void onStepForward() {
                if (promotion.isWalkthrough()) {
                    try {
                        if (walkthroughPlayer != null) {
                            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
                            PromotionStep currentStep = walkthroughPlayer.getCurrentStep();
                            if (currentStep != null) {
                                // The reason is 1 when the current step is skippable and 0
                                // otherwise.
                                int skipReason = currentStep.getPromotionEventsData().isSkippable() ? 1 : 0;
                                EventReporter.reportStepClick(walkthroughPromotion, currentStep, walkthroughPlayer.getPreviousStep(), skipReason);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Runs even when reporting failed above, since that exception is swallowed.
                    stopCurrentPlayer();
                    if (walkthroughPlayer != null) {
                        walkthroughPlayer.advance();
                    }
                }
            }

            @Override
            public void onClickHandled(String url) {
                try {
                    if (promotion.isWalkthrough()) {
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepClick((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error("Failed to send Step Clk " + e.getMessage());
                }
                if (launcherPlayer != null) {
                    dismissLauncherIfNeeded(url, promotion);
                }
                // Clears currentPromotion, isDrawing and any walkthrough player as well as the
                // presenter.
                stopCurrentCampaign();
                EventReporter.reportPromotionClickWithId(promotion, buttonId, url);

                // For campaigns that are not start type, a never or maybe answer is recorded with
                // setPromoValue under the promotion id.
                if (!promotion.getPromotionEventsData().isStartType()) {
                    if (url.equals("abbi://never") || url.equals("abbi://maybe")) {
                        PromotionManager2.getInstance().setPromoValue(promotion.getPromotionId());
                    }
                }

                // notifyCampaignDismissed reads getPromoValue for this id and calls the listener
                // only when a value is found.
                if (SdkListeners.getCampaignInfoListener() != null) {
                    notifyCampaignDismissed(promotion.getPromotionId());
                }
            }

            @Override
            public void onPromotionOpened(String str) {
                try {
                    if (promotion.isWalkthrough()) {
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepClick((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error("Failed to send Step Clk " + e.getMessage());
                }

                EventReporter.reportPromotionClickWithId(promotion, buttonId, str);
                // Only the presenter is stopped here; a running walkthrough player is kept.
                stopCurrentPlayer();
                if (SdkListeners.getCampaignInfoListener() != null) {
                    notifyCampaignDismissed(promotion.getPromotionId());
                }
            }

            @Override
            public void onStepBack() {
                if (promotion.isWalkthrough()) {
                    try {
                        if (walkthroughPlayer != null) {
                            EventReporter.reportStepClick((WalkthroughPromotion) promotion, walkthroughPlayer.getCurrentStep(), walkthroughPlayer.getPreviousStep(), 0);
                        }
                    } catch (Exception e) {
                    }
                    stopCurrentPlayer();
                    if (walkthroughPlayer != null) {
                        // Moves the walkthrough back one step once the presenter is gone.
                        walkthroughPlayer.goToPrevious();
                    }
                }
            }
        });
    }


    public final void notifyCampaignDismissed(final String promoID) {

        // Work is handed to BackgroundExecutor.executeParallel, so the listener may be called
        // after this method returns.
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    ABBI.WMCampaignInfoListener campaignInfoListener = SdkListeners.getCampaignInfoListener();
                    if (campaignInfoListener != null) {
                        JSONObject json = SessionData.getInstance().toJson();
                        String clickId = PromotionManager2.getInstance().getPromoValue(promoID);
                        // With no stored value for the id nothing is sent; the stored value and
                        // the long for the id become the info's second and third fields.
                        if (clickId != null) {
                            long l = PromotionManager2.getInstance().getLong(promoID);
                            WMPromotionObject promotion = PromotionManager2.getInstance().getPromotion(promoID);
                            WMCampaignInfo campaignInfo = new WMCampaignInfo(
                                    json,
                                    PromotionManager2.getInstance().getPromoValue(promoID),
                                    String.valueOf(l),
                                    promoID,
                                    (promotion != null && promotion.getCls() != null) ? promotion.getCls().getDisplayName() : null,
                                    new HashMap<>(SessionData.getInstance().getPromotions().getSessionAttributes()),
                                    new HashMap<>(SessionData.getInstance().getPromotions().getAttributes())
                            );
                            campaignInfoListener.onCampaignDismissed(
                                    campaignInfo
                            );
                        }

                    }
                } catch (Exception e) {
                    // Any failure while building the info or inside the listener is logged, not
                    // thrown.
                    WalkMeLog.error("failed to call to CampaignListener " + e.getMessage());
                }
            }
        });
    }

    public final void dismissLauncherIfNeeded(String str, WMPromotionObject promotion) {
        try {
            // A null url throws here and is only logged by the catch below.
            if (launcherPlayer != null && str.equals("abbi://close")) {
                PromotionManager2.getInstance().setPromoSession(promotion.getPromotionId());
                PromotionManager2.getInstance().clearCurrentPromotion();
                stopLauncher();
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }


    /**
     * Stores the launch request for decide to pick up and stops whatever is showing. A
     * non-walkthrough campaign displaced by an API trigger is first reported as cancelled.
     */
    public void setCampaignContext(String campaignId, TriggerType type, String source, String id, Integer stepIndex) {
        // These fields wait for presentPendingCampaign on a later decide pass.
        pendingCampaignId = campaignId;
        launchType = type;
        campaignSource = source;
        sourceId = id;
        pendingStepIndex = stepIndex;

        if (type == PromotionEvents.TriggerType.TRIGGER_API && currentPromotion != null && !currentPromotion.isWalkthrough()) {
            EventReporter.reportPromotionClickWithId(currentPromotion, -1, "abbi://cancel");
        }
        // Disposing the walkthrough here lets decide reach the pending campaign, since it returns
        // early while walkthroughPlayer exists.
        stopCurrentCampaign();
    }


    @Override
    public void onBroadcastEvent(final String key, final Bundle bundle) {
        // Handling runs on the dispatcher, the same one the refresh passes are posted to, rather
        // than on the broadcasting thread.
        dispatcher.post(new Runnable() {

            @Override
            public void run() {

                WalkMeLog.debug("onBroadcastEvent() run() = called with key: %s", key);
                switch (key) {

                    case "walkme.sdk.DATA_FETCHED":
                        // Clearing the flag lets decide run its passes.
                        dataFetched.set(false);
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        WalkMeLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // The restore itself waits for the next decide pass.
                        needsRefresh = true;
                        stopCurrentPlayer();
                        stopLauncher();
                        // A running walkthrough rebuilds its current step after the configuration
                        // change; without one PromotionManager2 updates its flags.
                        if (walkthroughPlayer != null) {
                            try {
                                walkthroughPlayer.replayStep();
                            } catch (Exception e) {
                                WalkMeLog.error("Walkthrough player config " + e.getMessage());
                            }
                        } else {
                            PromotionManager2.getInstance().updateFlags();
                        }
                        break;
                    case "walkme.sdk.SCREEN_CHANGED":
                        WalkMeLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");
                        // Views are detached and isDrawing reset only when a presenter is showing;
                        // the launcher is stopped on every screen change.
                        if (currentPlayer != null) {
                            currentPlayer.detachViews();
                            stopCurrentPlayer();
                            isDrawing = false;
                        }
                        stopLauncher();
                        break;
                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        stopCurrentCampaign();
                        break;
                    case "walkme.sdk.IS_APP_FOREGROUND":
                        // A missing extra counts as foreground, and a move to the background
                        // changes nothing here.
                        boolean isForeground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                        if (isForeground) {
                            // Back in the foreground a walkthrough replays its step; without one,
                            // a non-walkthrough currentPromotion is shown again through
                            // startPromotion.
                            if (walkthroughPlayer != null) {
                                stopCurrentPlayer();
                                try {
                                    walkthroughPlayer.replayStep();
                                } catch (Exception e) {
                                    WalkMeLog.error("Walkthrough player foreground " + e.getMessage());
                                }
                            } else {
                                if (currentPromotion != null && !currentPromotion.isWalkthrough()) {
                                    startPromotion(currentPromotion);
                                }
                            }
                        }
                        break;
                    default:
                        WalkMeLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                }
            }
        });
    }

    /**
     * Returns false and queues the promotion as pendingStep when a regular player is showing.
     * decide retries it once that player is gone. If a walkthrough player already exists, nothing
     * starts and the method returns false.
     */
    public boolean startWalkthrough(WalkthroughPromotion promotion, Integer stepIndex) {
        try {
            if (currentPlayer != null) {
                // stopCurrentCampaign also disposes any walkthrough player, so the queued
                // walkthrough can start fresh when decide retries it.
                stopCurrentCampaign();
                pendingStep = promotion;
                return false;
            }

            if (walkthroughPlayer == null) {
                walkthroughPlayer = new WalkthroughPlayer(this);
                // A non-negative index resumes there, e.g. 2 calls playFrom at index 2; null or -1
                // starts from the beginning.
                if (stepIndex != null && stepIndex >= 0) {
                    walkthroughPlayer.playFrom(promotion, stepIndex);
                } else {
                    walkthroughPlayer.start(promotion);
                }
                // currentPromotion is set only after the player has been started.
                currentPromotion = promotion;
                return true;
            }

        } catch (Exception e) {
            WalkMeLog.error(" failed to start at step : " + stepIndex + " with error: " + e.getMessage());
        }

        return false;
    }

    public boolean presentCampaign(WMPromotionObject promotion, TriggerType triggerType) {
        // The trigger is stored first so every path below reports it.
        promotion.getPromotionEventsData().setTrigger(triggerType);
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
            boolean success = tryStartFromPendingStep(walkthroughPromotion);
            // Start-type promotions fall back to startWalkthrough at step 0 only when the
            // pending-step attempt returns false.
            return !success && promotion.getPromotionEventsData().isStartType() ? startWalkthrough(walkthroughPromotion, 0) : success;
        }

        // Launchers are held by PromotionManager2 as its current promotion and leave
        // currentPromotion unchanged; other promotions become currentPromotion here.
        if (promotion.isLauncher()) {
            PromotionManager2.getInstance().setCurrentPromotion(promotion);
        } else {
            PromotionManager2.getInstance().setConnectedPromotion(promotion);
            currentPromotion = promotion;
        }
        if (!SdkStateManager.getInstance().isWebState()) {
            notifyCampaignPresented(promotion);
        }
        startPromotion(promotion);
        // Returns true once started, even when web state skipped the listener.
        return true;
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onStop(WalkthroughPromotion promotion) {
        AppConfig appConfig = SessionData.getInstance().getConfiguration();
        // Counts the display when the walkthrough stops, the counterpart of the footprint check in
        // onStart.
        if (appConfig != null && !SdkStateManager.getInstance().isWebState() && appConfig.isUpdateSwtFootprint()) {
            EventReporter.incrementDisplayCount(promotion);
        }
    }

    public void handlePostActions(final WMPromotionObject promotion) {
        // Runs 500 ms later on the background executor, reading the captured promotion then.
        BackgroundExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promotion != null) {
                        // Every action of type post_action named SAFE_START with a non-null CTA
                        // calls connectToCampaign, in list order.
                        for (int i = 0; i < promotion.getActions().size(); i++) {
                            PromotionAction action = promotion.getActions().get(i);
                            if (action.getType() != null && action.getType().equals("post_action")) {
                                String promotionId = promotion.getPromotionId();
                                String actionName = action.getAction();
                                if (actionName != null && actionName.equals("SAFE_START")) {
                                    String cta = action.getCta();
                                    WalkMeLog.info("Campaign %s has post action CTA %s", promotionId, cta);
                                    if (cta != null) {
                                        connectToCampaign(cta, promotion);
                                    }
                                }
                            }
                        }
                        try {
                            // The player is cleared only when it belongs to this promotion, so a
                            // walkthrough started since then for another id is kept.
                            if (walkthroughPlayer != null && promotion.isWalkthrough()
                                    && promotion.getPromotionId().equals(walkthroughPlayer.getPromotionId())) {
                                walkthroughPlayer = null;
                            }
                        } catch (Exception e) {
                            WalkMeLog.error("Walkthrough player finish " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        }, 500L);
    }

    public void reportStepInteraction(WMPromotionObject promotion, int contentItemsCount, int index, int progress) {
        // Same index lookup as reportStepProgress, but it reports a slide impression instead of a
        // slide change.
        Integer currentIndex = null;
        Integer previousIndex = null;
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;
            if (walkthroughPlayer != null) {
                currentIndex = walkthroughPromotion.getSteps().indexOf(walkthroughPlayer.getCurrentStep());
                previousIndex = walkthroughPromotion.getSteps().indexOf(walkthroughPlayer.getPreviousStep());
            }
        }
        EventReporter.reportSlideImpression(promotion, currentIndex, previousIndex, contentItemsCount, index, progress);
    }

    public void connectToCampaign(String cta, WMPromotionObject promotion) {
        // A promotion URL stops the current campaign and then links only when this promotion has a
        // class; a safe-start URL queues a pending promotion under the SWT class name; any other
        // cta is ignored.
        if (CampaignPresenter.isPromotionUrl(cta)) {
            stopCurrentCampaign();
            PromotionClass cls = promotion.getCls();
            if (cls != null) {
                CampaignPresenter.handleLinkedPromotion(cta, TriggerType.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), cls.getDisplayName());
            }
        } else if (CampaignPresenter.isSafeStartUrl(cta)) {
            stopCurrentCampaign();
            CampaignPresenter.handlePendingPromotion(cta, TriggerType.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(),
                    PromotionClass.SWT.getDisplayName());
        }
    }

    @Override
    public void onStepEnd(WalkthroughPromotion promotion) {
        // Outside web state, ending a walkthrough tears down the presenter, currentPromotion and
        // the walkthrough player.
        if (!SdkStateManager.getInstance().isWebState()) {
            stopCurrentCampaign();
        }
    }

    public final void sendImpression(WMPromotionObject promotion) {
        try {
            // Walkthroughs and launchers report once per promotion object, guarded by its sent
            // flag; other promotions report on every call, and errors are swallowed.
            if (promotion.isWalkthrough() || promotion.isLauncher()) {
                if (promotion.wasImpressionSent()) {
                    return;
                }
                promotion.setImpressionSent();
            }
            EventReporter.reportPromotionImpression(promotion);
        } catch (Exception e) {

        }
    }

    public void destroyAllCampaigns() {
        // Order is regular campaign, then all web views, then the launcher; a failure part way
        // skips the remaining steps and is logged.
        try {
            stopCurrentCampaign();
            WebViewManager.getInstance().destroyAll();
            stopLauncher();
        } catch (Exception e) {
            WalkMeLog.error("failed to destroyAllCampaigns " + e.getMessage());
        }
    }

    @Override
    public void onPlay(WalkthroughPromotion promotion) {
        WalkMeLog.info(WalkMeLog.LogCategory.SWT, "Trying to play promotion: " + promotion.getPromotionId() + ", step: " + promotion.getCurrentStepId());

    }

    public final void startPromotion(WMPromotionObject promotion) {
        PromotionPresenter player = null;
        // Launchers and other promotions use separate slots, and the old presenter in the chosen
        // slot is destroyed before the new one is built.
        if (promotion.isLauncher()) {
            stopLauncher();
            launcherPlayer = new PromotionPresenter(promotion, this);
            player = launcherPlayer;
        } else {
            stopCurrentPlayer();
            currentPlayer = new PromotionPresenter(promotion, this);
            player = currentPlayer;
        }
        player.show();
        Bundle bundle = new Bundle();
        bundle.putString("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
        // Tells bus listeners which promotion has just started.
        EventBroadcaster.getInstance().dispatch("walkme.sdk.KEY_SHOUTOUT_STARTED", bundle);
        // Walkthrough impressions and display counts come from onStart and onStop instead, so
        // steps are not counted here.
        if (!promotion.isWalkthrough()) {
            sendImpression(promotion);
            EventReporter.incrementDisplayCount(promotion);
        }
        PromotionUtils.markPromotionSeen(promotion);
    }

    public void stopCurrentCampaign() {
        // Leaves the launcher alone; clearing isDrawing lets presentStaticCampaigns show again.
        stopCurrentPlayer();
        currentPromotion = null;
        isDrawing = false;
        if (walkthroughPlayer != null) {
            walkthroughPlayer.dispose();
            walkthroughPlayer = null;
        }
    }

    public final boolean tryStartFromPendingStep(WalkthroughPromotion promotion) {
        // With a non-negative pending index the matching step is marked as selected, looked up by
        // id for SWT promotions and by position otherwise, e.g. 3 gives getStepById(3) or
        // getStep(3).
        if (pendingStepIndex != null && pendingStepIndex >= 0) {
            WMPromotionObject step = null;
            if (promotion.isSWT()) {
                step = promotion.getStepById(pendingStepIndex);
            } else {
                step = promotion.getStep(pendingStepIndex);
            }
            if (step != null) {
                step.getPromotionEventsData().setStepType(PromotionEvents.StepType.SELECTED_STEP);
            }
        }
        // The index, null included, is passed on unchanged; the return value below does not depend
        // on what startWalkthrough returns.
        startWalkthrough(promotion, pendingStepIndex);
        return true;
    }

    public final void stopLauncher() {
        if (launcherPlayer != null) {
            launcherPlayer.destroy();
            launcherPlayer = null;
        }
    }

    public final void stopCurrentPlayer() {
        if (currentPlayer != null) {
            currentPlayer.destroy();
            currentPlayer = null;
        }
    }


    public WMPromotionObject getCurrentPromotion() {
        return currentPromotion;
    }


    public boolean isPlayerActive() {
        return currentPlayer != null;
    }

    public boolean isLauncherActive() {
        return launcherPlayer != null;
    }


    public void resumeWalkthrough() {
        if (walkthroughPlayer != null) {
            walkthroughPlayer.advance();
        }
    }


    public final void registerBusListeners() {
        // These are the keys onBroadcastEvent handles; any other key reaches its default log.
        EventBroadcaster.getInstance().register(this,
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.SCREEN_CHANGED",
                "walkme.sdk.PROMOTION_CALL_DISMISS",
                "walkme.sdk.IS_APP_FOREGROUND");
    }

    public final boolean hasPendingCampaign() {
        // Null and empty ids both mean no request.
        return !TextUtils.isEmpty(pendingCampaignId);
    }

    public synchronized void scheduleRefresh() {
        // Synchronized so two callers cannot both start a loop; a call while a task exists does
        // nothing.
        if (refreshTask == null) {
            refreshTask = new Runnable() {

                @Override
                public void run() {
                    decide();
                    // Reposts 1000 ms after each pass ends, e.g. a 200 ms pass starts the next
                    // about 1200 ms after it began; the null check lets cancelRefresh end the
                    // loop.
                    if (refreshTask != null) {
                        dispatcher.postDelayed(refreshTask, 1000);
                    }
                }
            };
            dispatcher.post(refreshTask);
        }
    }


    public void cancelRefresh() {
        refreshTask = null;
        // Also stops the dispatcher that broadcast handling is posted to.
        dispatcher.quitThread();
    }

    public void clearPendingStep() {
        pendingStep = null;
    }


    public final void decide() {
        // Nothing happens until the data-fetched broadcast clears the flag.
        if (dataFetched.get()) {
            WalkMeLog.verbose("decide() stopped. data wasn't fetched yet.");
            return;
        }
        // Active promotions are tried on every pass, before the checks below.
        presentActivePromotions();

        // A queued walkthrough is retried once the regular presenter is gone, and the pass ends
        // here either way.
        if (pendingStep != null && currentPlayer == null) {
            if (tryStartFromPendingStep(pendingStep)) {
                pendingStep = null;
            }
            return;
        }


        // A running walkthrough blocks pending and static campaigns.
        if (walkthroughPlayer != null) {
            try {
                WalkMeLog.verbose("decide() stopped. WalkThrough: " + walkthroughPlayer.getPromotionId() + " is running.");
            } catch (Exception e) {
                WalkMeLog.error("" + e.getMessage());
            }
            return;
        }

        if (currentPlayer == null && hasPendingCampaign()) {
            // On success the request is consumed; on failure it stays for the next pass and static
            // campaigns still get a turn.
            if (presentPendingCampaign()) {
                pendingCampaignId = null;
                pendingStepIndex = null;
                return;
            }
        }

        // Runs once per configuration change, after the pending request has had its turn.
        if (needsRefresh) {
            PromotionManager2.getInstance().restorePending();
            needsRefresh = false;
        }


        // Static campaigns are tried only when no regular presenter is showing.
        if (currentPlayer == null) {
            presentStaticCampaigns();
        }
    }

    public final void presentActivePromotions() {
        try {
            List<String> activePromoKeys = PromotionManager2.getInstance().getPromoKeys();
            // Works only when there are active keys or in web state; any exception is dropped
            // silently.
            if (!activePromoKeys.isEmpty() || SdkStateManager.getInstance().isWebState()) {
                if (launcherPlayer == null) {
                    // When ready, PromotionManager2's current promotion is shown with its own
                    // stored trigger; otherwise the first key whose filter passes is shown as
                    // STATIC and kept in lastPromotionId.
                    if (PromotionUtils.isReady()) {
                        WMPromotionObject promotion = PromotionManager2.getInstance().getCurrentPromotion();
                        if (promotion != null) {
                            presentCampaign(promotion, promotion.getPromotionEventsData().getTrigger());
                        }
                    } else {
                        for (String promoId : activePromoKeys) {
                            if (PromotionEvaluator.getInstance().evalPromotionFilter(promoId)) {
                                WMPromotionObject promotion = PromotionManager2.getInstance().getPromotion(promoId);
                                if (promotion != null) {
                                    lastPromotionId = promotion.getPromotionId();
                                    presentCampaign(promotion, TriggerType.STATIC);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With a launcher up, it is hidden and stopped once not ready and the last
                    // presented promotion's filter no longer passes.
                    if (!PromotionUtils.isReady() && !PromotionEvaluator.getInstance().evalPromotionFilter(lastPromotionId)) {
                        PromotionManager2.getInstance().setWalkthroughHidden(true);
                        stopLauncher();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public final boolean presentPendingCampaign() {
        try {
            if (!TextUtils.isEmpty(pendingCampaignId)) {
                WMPromotionObject promotion = PromotionManager2.getInstance().getPromotion(pendingCampaignId);
                // In web state the promotion is looked up in PromotionStore instead.
                if (SdkStateManager.getInstance().isWebState()) {
                    promotion = PromotionStore.getInstance().findPromotion(pendingCampaignId);
                }
                // Without a promotion or a trigger, false leaves the request in place for the next
                // pass.
                if (promotion != null && launchType != null) {
                    promotion.getPromotionEventsData().setLabel(campaignSource);
                    promotion.getPromotionEventsData().setSubtitle(sourceId);
                    return presentCampaign(promotion, launchType);
                }
            }
        } catch (Exception e) {
            // A failure drops the whole request so it is not retried on every pass.
            WalkMeLog.error("Error: " + e.getMessage());
            pendingCampaignId = null;
            isDrawing = false;
            pendingStepIndex = null;
        }
        return false;
    }

    public final void presentStaticCampaigns() {
        try {
            // Keys are walked in list order and at most one is acted on: capped keys and keys
            // failing their filter are skipped, and the first passing key ends the pass.
            List<String> staticCampaignKeys = PromotionManager2.getInstance().getPromoKeysList();
            if (staticCampaignKeys.isEmpty()) {
                return;
            }

            for (String campaignKey : staticCampaignKeys) {
                if (!PromotionUtils.isWithinCapping(campaignKey, ImpressionTracker.getInstance().getCapping())) {
                    WalkMeLog.debug("tried to present campaign " + campaignKey + " but capping is not valid");
                    continue;
                }

                if (PromotionEvaluator.getInstance().evalPromotionFilter(campaignKey)) {
                    boolean isOverlayVisible = SdkController.getInstance().isOverlayVisible();
                    // If a presenter is showing, an overlay is visible or a draw is under way, the
                    // whole pass stops rather than trying later keys.
                    if (currentPlayer == null && !isOverlayVisible && !isDrawing) {
                        WMPromotionObject promotion = PromotionManager2.getInstance().getPromotion(campaignKey);
                        // Recorded before the null check, so it is set even when no promotion
                        // object is found.
                        PromotionManager2.getInstance().setPromoValue(campaignKey);
                        if (promotion != null) {
                            if (promotion.isWalkthrough()) {
                                WalkthroughPromotion walkthrough = ((WalkthroughPromotion) promotion);
                                // A walkthrough starts only with steps and a findable start step;
                                // otherwise the pass ends without trying later keys.
                                if (walkthrough.getStepCount() > 0) {
                                    if (WalkthroughPlayer.findStartStepIndex(walkthrough, false) != null) {
                                        tryStartFromPendingStep(walkthrough);
                                    }
                                }
                            } else {
                                // Set before presenting, so later passes skip static campaigns
                                // until a click, screen change or stopCurrentCampaign clears it.
                                isDrawing = true;
                                presentCampaign(promotion, TriggerType.STATIC);
                            }
                        }
                        break;
                    } else {
                        WalkMeLog.debug("decide() stopped. %s is set to true.",
                                "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + isOverlayVisible
                                + " || mIsInProcessOfDrawingPromotion = " + isDrawing);
                        return;
                    }
                } else {
                    WalkMeLog.debug(WalkMeLog.LogCategory.SEGMENTATION, "tried to present campaign " + campaignKey + " but the evaluation is false");
                }
            }

        } catch (Exception e) {
            WalkMeLog.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
    }
}
