/*
 * Plays a walk-through one step at a time, using list indices in linear mode or step ids when the
 * promotion is an SWT, with ActionStepRunner running each step and reporting back through the
 * StepListener callbacks. start() resets and picks the first step: linear mode uses
 * findStartStepIndex, while SWT mode evaluates a start condition per step in the background and
 * begins from the last one that holds. Steps advance through finishStep/advance, user choices
 * through onInput, and goToPrevious swaps back. The shared state is stepIndex and startStepIndex,
 * the current and previous steps, and the started, finished and done flags, which reset() clears
 * (except the done flag) whenever a walk-through starts, times out or ends. Listeners hear of
 * start, each play, step updates, hints and the end.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WalkthroughPlayer implements ActionStepRunner.StepListener {

    /**
     * Null until playFrom runs; most callbacks return at once while it is null, and reset() leaves
     * it set.
     */
    public WalkthroughPromotion mWtPromotionObject;

    public PromotionStep previousStep;
    public PromotionStep currentStep;
    /**
     * A list index in linear mode and a step id in SWT mode; startStepIndex keeps the first value
     * so callbacks can tell whether they are still on the starting step.
     */
    public int stepIndex;
    public int startStepIndex;
    public ArrayList<WalkThroughListener> listeners = new ArrayList<>();
    public boolean mPlayingStarted = false;
    public boolean mPlayingFinished = false;
    /**
     * Set when advance runs out of steps and cleared only by playFrom; reset() does not touch it,
     * so advance does nothing after the end until a new play.
     */
    public boolean mIsFinished = false;
    public boolean swtMode = false;

    public ActionStepRunner stepScheduler;
    /**
     * Every start-condition evaluator created in SWT mode is kept here.
     */
    public ArrayList<StepConditionEvaluator> pendingStepLookups = new ArrayList<>();

    public WalkthroughPlayer(WalkThroughListener walkthroughListener) {
        listeners.add(walkthroughListener);
        previousStep = null;
        currentStep = null;
        stepScheduler = new ActionStepRunner(this);
    }

    public void start(WalkthroughPromotion wtPromotionObject) {
        // Clears any step the runner still has pending from a previous walk-through before
        // playing.
        reset();
        if (wtPromotionObject != null) {
            try {
                playWalkThrough(wtPromotionObject);
            } catch (Exception e) {
                WalkMeLog.error("failed to start walkthrough " + e.getMessage());
            }
        } else
            WalkMeLog.error("playWalkThrough() failed with wt promotion object == null!!");
    }

    public final void playWalkThrough(WalkthroughPromotion wtPromotionObject) {
        try {
            if(wtPromotionObject.isSWT()){
                // SWT start lookups run off the calling thread after a 100 ms delay, so playback
                // begins asynchronously.
                BackgroundExecutor.executeParallelDelay(new Runnable() {
                    @Override
                    public void run() {
                        startFromStepId(wtPromotionObject);
                    }
                }, 100);
            }else {
                // A null result means no step fits the current screen, and nothing is played.
                Integer startStepIndex = findStartStepIndex(wtPromotionObject, true);
                if(startStepIndex != null) {
                    // The log shows the index one-based.
                    WalkMeLog.info("Walkthrough will start from relevant step index (%s)", startStepIndex + 1);
                    // A start past step 0 is tagged RELEVANT so reporting can tell it from a
                    // normal start.
                    wtPromotionObject.getStep(startStepIndex).getPromotionEventsData().setStepType(
                            startStepIndex > 0 ? PromotionEvents.StepType.RELEVANT : PromotionEvents.StepType.DEFAULT
                    );
                    playFrom(wtPromotionObject, startStepIndex);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to getStartStep " + e.getMessage());
        }

    }

    /**
     * SWT mode returns the initial step id. Linear mode returns the first step that is
     * ignore-screen (when fromBeginning), matches the current view filter, or is type two, and
     * that is either not type zero/one or has an element with a screen size in the current
     * orientation. E.g. if step 0's filter view is not current and step 1 is type two and not
     * zero/one, it returns 1. Returns null when none fits or on an exception.
     */
    public static Integer findStartStepIndex(WalkthroughPromotion wtPromotionObject, boolean fromBeginning) {

        try {
            if (wtPromotionObject.isSWT()) {
                return wtPromotionObject.getInitialStepId();
            } else {
                for (int i = 0; i < wtPromotionObject.getStepCount(); i++) {
                    PromotionStep step = wtPromotionObject.getStep(i);
                    final boolean hasElementFlags = step != null && step.getElement() != null && step.getElement().getFlags() != null && step.getElement().getFlags().isIgnoreScreen();
                    final boolean ignoreFilterView = (step != null && fromBeginning && hasElementFlags);
                    if (step != null && (ignoreFilterView || (step.getFilterView() != null && AnalyticsManager.getInstance().isCurrentView(step.getFilterView())) || step.isStepTypeTwo()) &&
                            (!step.isStepTypeZeroOrOne() || (step.getElement() != null && step.getElement().hasScreenSize() && ViewUtils2.getOrientation() == step.getElement().getOrientation()))) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }


        return null;
    }


    public final void startFromStepId(final WalkthroughPromotion wtPromotionObject) {

        try {
            final HashMap<String, Boolean> results = new HashMap<>();
            JSONObject conditions = wtPromotionObject.getStartPoint();
            if(conditions != null) {
                // The graph fixes the order of step ids, and that order decides which holding
                // condition wins.
                final FlowLayout flowGraph = new FlowLayout(wtPromotionObject.getStepsById(), wtPromotionObject.getInitialStepId(), 0, wtPromotionObject.getPromotionEventsData().isStartType());
                final List<Integer> nodeIds = flowGraph.getStepOrder();
                for (Integer nodeId : nodeIds) {
                    // Steps without a start condition get a null condition string.
                    String nodeCondition = conditions.optString(String.valueOf(nodeId), null);
                    StepConditionEvaluator evaluator = new StepConditionEvaluator(nodeCondition, String.valueOf(nodeId), new StepConditionEvaluator.Callback2() {
                        @Override
                        public void onResult(String value, String key) {
                            results.put(key, ExpressionEvaluator2.evaluate(value).getValue());
                            // Nothing is chosen until a result exists for as many ids as the graph
                            // listed; results are keyed by the id as a string.
                            if (results.size() == nodeIds.size()) {
                                // the last node whose condition holds wins
                                for (int j = nodeIds.size() - 1; j >= 0; j--) {
                                    Boolean result = results.get(String.valueOf(nodeIds.get(j)));
                                    if (result != null && result) {
                                        playFrom(wtPromotionObject, nodeIds.get(j));
                                        return;
                                    }
                                }
                                // No condition held, so the initial step plays.
                                playFrom(wtPromotionObject, wtPromotionObject.getInitialStepId());
                            }
                        }
                    });

                    pendingStepLookups.add(evaluator);
                    evaluator.evaluate(wtPromotionObject.getPromotionId());
                }
            } else {
                playFrom(wtPromotionObject, wtPromotionObject.getInitialStepId());
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to getStartFromStepId " + e.getMessage());
            // Any failure while setting up the lookups falls back to the initial step.
            playFrom(wtPromotionObject, wtPromotionObject.getInitialStepId());
        }
    }

    /**
     * startStepIndex is read as a list index in linear mode and as a step id in SWT mode, matching
     * how stepIndex is used afterwards.
     */
    public void playFrom(final WalkthroughPromotion wtObject, final Integer startStepIndex) {
        reset();
        if (wtObject != null) {
            swtMode = wtObject.isSWT();

            mIsFinished = false;
            mWtPromotionObject = wtObject;
            stepIndex = startStepIndex;
            this.startStepIndex = stepIndex;
            // The promotion's current step id is kept in step with stepIndex because getStep and
            // playStepAt read it from the promotion.
            currentStep = swtMode ? wtObject.getStepById(startStepIndex) : wtObject.getStep(startStepIndex);
            wtObject.setCurrentStepId(startStepIndex);
            playStep(currentStep);
        } else {
            WalkMeLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }

    }

    @Override
    public void onSuccess(StepResult data) {
        if (mWtPromotionObject == null) return;

        // onStart only fires while playback is still on the step it started from.
        if (stepIndex == startStepIndex) {
            for (WalkThroughListener listener : listeners) {
                listener.onStart(mWtPromotionObject);
                mPlayingStarted = true;

            }
        }
        // onStop goes out once per reset cycle, on the first success, because mPlayingFinished
        // stays true until reset().
        if (!mPlayingFinished) {
            for (WalkThroughListener listener : listeners) {
                listener.onStop(mWtPromotionObject);
                mPlayingFinished = true;
            }
        }
        for (WalkThroughListener listener : listeners) {
            // Step updates need both steps known; data is cast to WeakViewWrapper, and onScroll
            // passes null here.
            if (previousStep != null && currentStep != null)
                listener.onStepUpdate(mWtPromotionObject, previousStep, currentStep, (WeakViewWrapper) data);
        }
    }

    @Override
    public void onTimeout() {

        // After onStepShown and onStepEnd reach each listener, the player is reset.
        if (mWtPromotionObject == null) return;

        for (WalkThroughListener listener : listeners) {
            if (currentStep != null)
                listener.onStepShown(mWtPromotionObject, currentStep);
            listener.onStepEnd(mWtPromotionObject);
        }

        reset();
    }

    @Override
    public void onInput(StepResult data) {
        if (mWtPromotionObject == null)
            return;

        if (stepIndex == startStepIndex) {
            for (WalkThroughListener listener : listeners) {
                listener.onStart(mWtPromotionObject);
                mPlayingStarted = true;
            }
        }

        // Reported as a click with 0 for the last argument before the chosen branch plays.
        EventReporter.reportStepClick(mWtPromotionObject, currentStep, previousStep, 0);

        if (data != null) {
            // The chosen index goes to playStepAt, so in SWT mode it is taken as a step id.
            ChoiceMatcher match = (ChoiceMatcher) data;
            playStepAt(match.getChoiceIndex());
        }

    }

    @Override
    public void onNavigate() {
        if (mWtPromotionObject == null) return;
        // Listeners get the current step's connected campaign, or null when there is no current
        // step.
        String connectedCampaign = currentStep != null ? currentStep.getConnectedCampaign() : null;
        for (WalkThroughListener listener : listeners) {
            listener.onHint(mWtPromotionObject, connectedCampaign);
        }
    }

    @Override
    public void onWait() {
        // Waiting steps end like a finished step: reported, then advanced.
        finishStep();
    }

    @Override
    public void onScroll() {
        // A scroll counts as a success without a view result.
        onSuccess(null);
    }

    public void addListener(WalkThroughListener listener) {
        if (listener == null) return;
        // Null and duplicate listeners are ignored.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Same start notification as onSuccess, then reports a click and moves on through advance.
     */
    public final void finishStep() {
        if (mWtPromotionObject == null)
            return;
        if (stepIndex == startStepIndex) {
            for (WalkThroughListener listener : listeners) {
                listener.onStart(mWtPromotionObject);
                mPlayingStarted = true;

            }
        }
        EventReporter.reportStepClick(mWtPromotionObject, currentStep, previousStep, 0);
        advance();
    }

    public void playStep(PromotionStep step) {
        try {
            if (step == null || mWtPromotionObject == null) {
                WalkMeLog.error("PlayStep() called with empty step object or mWtPromotionObject is null");
                return;
            }
            // previousStep only moves when a different step plays or none was recorded; replaying
            // the same step keeps it, except on the first replay, where previousStep becomes that
            // step.
            if (currentStep != step || previousStep == null) {
                previousStep = currentStep;
            }
            currentStep = step;
            // Only these step type codes report an impression when played.
            if (currentStep.getStepType() == 3 || currentStep.getStepType() == 4 || currentStep.getStepType() == 5 || currentStep.getStepType() == 7) {
                EventReporter.reportStepImpression(mWtPromotionObject, currentStep, previousStep);
            }
            // The step is handed to the runner before listeners get onPlay.
            stepScheduler.runStep(step);
            for (WalkThroughListener listener : listeners) {
                listener.onPlay(mWtPromotionObject);
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to play step " + e.getMessage());
        }
    }

    /**
     * Linear mode returns stepIndex plus or minus one. SWT mode going forward returns the
     * promotion's current step's next id, or -1 if there is none; going back, or with no current
     * step, it returns currentStep's uuid, or -1 when currentStep is null.
     */
    public final int getAdjacentIndex(final boolean forward) {
        if (swtMode) {
            int adjacentIndex = -1;
            if (forward) {
                if (mWtPromotionObject != null && mWtPromotionObject.getCurrentStep() != null) {
                    return mWtPromotionObject.getCurrentStep().getNextStepId() != null ? mWtPromotionObject.getCurrentStep().getNextStepId() : adjacentIndex;
                }
            }
            return currentStep != null ? currentStep.getStepUuid() : adjacentIndex;
        } else {
            return forward ? stepIndex + 1 : stepIndex - 1;
        }
    }

    public PromotionStep getCurrentStep() {
        return currentStep;
    }

    public PromotionStep getPreviousStep() {
        return previousStep;
    }

    @Override
    public PromotionStep getStep() {
        if(mWtPromotionObject == null) return null;
        PromotionStep step = null;

        if (!swtMode) {
            // Linear mode looks one index past the promotion's current step id and returns null
            // past the end; SWT mode follows the next id and only accepts ids above 0.
            int stepIndex = mWtPromotionObject.getCurrentStepId() + 1;
            if (stepIndex < mWtPromotionObject.getStepCount()) {
                step = mWtPromotionObject.getStep(stepIndex);
            }
            return step;
        } else {
            PromotionStep currentStep = mWtPromotionObject.getCurrentStep();
            int nextStepId = currentStep != null ? (currentStep.getNextStepId() != null ? currentStep.getNextStepId() : -1) : -1;
            return nextStepId > 0 ? mWtPromotionObject.getStepById(nextStepId) : null;
        }
    }

    public void advance() {
        if (mWtPromotionObject == null) return;
        if (mIsFinished)
            return;
        // Before any start notification, advance replays the current step instead of moving on.
        if (!mPlayingStarted && currentStep != null) {
            playStep(currentStep);
        } else {
            int nextIndex = -1;
            boolean hasNext = false;
            if (swtMode) {
                if (mWtPromotionObject.getCurrentStep() != null) {
                    PromotionStep step = mWtPromotionObject.getCurrentStep();
                    // An SWT step can continue if it has a next-step map or a positive next id.
                    if (step.getNextStepMap() != null || (step.getNextStepId() != null && step.getNextStepId() > 0)) {
                        hasNext = true;
                        nextIndex = getAdjacentIndex(true);
                    }
                }
            } else if (stepIndex < mWtPromotionObject.getStepCount() - 1) {
                hasNext = true;
                nextIndex = stepIndex + 1;
            }
            if (hasNext) {
                stepIndex = nextIndex;
                playStepAt(stepIndex);
            } else {
                // End of the walk-through: listeners get a null hint, the done flag is set, and
                // state is reset.
                for (WalkThroughListener listener : listeners) {
                    listener.onHint(mWtPromotionObject, null);
                }
                mIsFinished = true;
                reset();
            }
        }
    }

    public void goToPrevious() {
        // Swaps current and previous so a second call goes forward again.
        if (previousStep != null) {
            PromotionStep tmp = currentStep;
            currentStep = previousStep;
            previousStep = tmp;

            Integer previous = getAdjacentIndex(false);
            if (!swtMode && mWtPromotionObject != null) {
                // Linear mode finds the index by identity, since stepIndex minus one may not be
                // where the previous step was.
                for (int i = 0; i < mWtPromotionObject.getStepCount(); i++) {
                    if (mWtPromotionObject.getStep(i) == currentStep) {
                        previous = i;
                        break;
                    }
                }
            }
            if (previous != null) {
                stepIndex = previous;
            }
            // The promotion's current step id follows stepIndex so later next-step lookups start
            // from the restored step.
            if (mWtPromotionObject != null)
                mWtPromotionObject.setCurrentStepId(stepIndex);
            playStep(currentStep);
        }
    }

    public void replayStep() {
        if (currentStep != null) {
            playStep(currentStep);
        }
    }

    public String getPromotionId() {
        if (mWtPromotionObject == null) {
            // An empty string stands for no promotion loaded.
            return "";
        }
        return mWtPromotionObject.getPromotionId();
    }

    public final void playStepAt(final int nodeId) {
        if (mWtPromotionObject == null) {
            WalkMeLog.error("playStepAtIndex() called with empty step object at index: " + nodeId);
            return;
        }

        // Nothing plays if the step is missing or the promotion has no current step.
        final PromotionStep step = swtMode ? mWtPromotionObject.getStepById(nodeId) : mWtPromotionObject.getStep(nodeId);
        if(step != null) {
            WalkthroughPromotion promotionObject = mWtPromotionObject;
            if(promotionObject != null && promotionObject.getCurrentStep() != null ) {
                // The step being left is tagged SKIPPABLE or DEFAULT according to its own
                // skippable flag before the new step plays.
                promotionObject.getCurrentStep().getPromotionEventsData().setStepType(
                        promotionObject.getCurrentStep().getPromotionEventsData().isSkippable() ?
                                PromotionEvents.StepType.SKIPPABLE : PromotionEvents.StepType.DEFAULT
                );
                stepIndex = nodeId;
                promotionObject.setCurrentStepId(nodeId);
                playStep(step);
            }
        }
    }

    public final void reset() {
        // Pending runner work is cleared first, so a step from the previous run cannot report into
        // the new one; the promotion, done flag, mode and listeners are kept.
        stepScheduler.clearPending();
        currentStep = null;
        previousStep = null;
        startStepIndex = 0;
        stepIndex = 0;
        mPlayingStarted = false;
        mPlayingFinished = false;
    }

    public void dispose() {
        reset();
    }

    /**
     * Callbacks the player raises as playback moves through its steps.
     */
    public interface WalkThroughListener {
        void onStart(WalkthroughPromotion wtPromotionObject);

        void onStepShown(WalkthroughPromotion wtPromotionObject, PromotionStep step);

        void onStepUpdate(WalkthroughPromotion wtPromotionObject, PromotionStep previousStep, PromotionStep currentStep, WeakViewWrapper result);

        void onHint(WalkthroughPromotion wtPromotionObject, String name);

        void onStop(WalkthroughPromotion wtPromotionObject);

        void onStepEnd(WalkthroughPromotion wtPromotionObject);

        void onPlay(WalkthroughPromotion wtPromotionObject);
    }

}
