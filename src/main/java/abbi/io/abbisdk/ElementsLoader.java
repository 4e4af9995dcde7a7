/*
 * Builds the element list shown by the promotions activity. Rule goals are marked enabled when
 * they belong to the current view and are stored as hidden items, then each step is sorted into a
 * current-screen or other-screen group. pendingCount tracks steps not yet sorted: every branch of
 * processElement decrements it, and whichever decrement reaches zero, on the caller's thread or in
 * an async lookup callback, calls publishElements. That method rewrites the shared list with two
 * header rows, stores it in PromotionStore and starts WMPromotionsActivity. Broadcast events
 * received after registration enqueue follow-up actions.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElementsLoader extends PromotionFragmentBase {
    /**
     * Set to the step count by loadElements, then decremented once per step; publishing happens
     * when a decrement brings it to 0.
     */
    public int pendingCount;

    /**
     * Hidden goals are stored before the steps are loaded, so PromotionStore already has them when
     * the activity opens. Any exception is logged and stops the remaining setup.
     */
    public ElementsLoader(SdkSession sdkContext, List<ElementInfo2> elements, List<StringTriplet> rules) {
        super(sdkContext);
        try {
            List<ScreenGoal> goalItems = ScreenGoal.buildFromRuleGoals(rules);
            updateElements(goalItems);
            List<ElementHolder> steps = ScreenGoal.buildFromSteps(elements);
            loadElements(steps);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The loader subscribes to broadcasts and dispatches the idle bubble state only when a
        // promotion handler exists.
        if (getPromotionHandler() != null) {
            EventBroadcaster.getInstance().register(this);
            dispatchPromotion(BubbleStateFactory.idleState());
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }

    public final void openPromotionsActivity() {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        // This is read before the null check, so the listeners object must exist even when no
        // activity is current; with no activity nothing opens, though the list has already been
        // stored.
        boolean allowSimulate = sdkContext.getListeners().canEdit();
        if (activity != null) {
            Intent intent = new Intent(activity, WMPromotionsActivity.class);
            intent.putExtra("activity_state", 5);
            intent.putExtra("is_allow_to_edit", allowSimulate);
            activity.startActivity(intent);
        }
    }

    /**
     * Steps with no element, no data or data from another screen go straight to other. Web
     * elements are looked up asynchronously and join current whether or not a view is found; other
     * steps are looked up synchronously in the current activity. In both lookups the step is
     * enabled only when its view is found and attached.
     */
    public final synchronized void processElement(final ElementHolder element, final List<ElementHolder> current, final List<ElementHolder> other, final List<ElementHolder> elements) {
        try {
            ElementInfo2 elementToFind = element.getElement();
            if (elementToFind == null || elementToFind.getData() == null || !AnalyticsManager.getInstance().isCurrentView(elementToFind.getData().getScreenId())) {
                this.pendingCount--;
                other.add(element);
                if (this.pendingCount == 0) {
                    publishElements(elements, current, other);
                }
            } else if (elementToFind.getData() != null && elementToFind.getData().isWebElement()) {
                ViewFinder.findElementAsync(elementToFind, false, new ViewFinder.FindCallback() {
                    @Override
                    public void onFound(WeakViewWrapper targetView) {
                        synchronized (ElementsLoader.this) {
                            if (targetView != null) {
                                if (targetView.isAttached()) {
                                    element.setEnabled(true);
                                }
                                // The callback holds the same lock as processElement, so this
                                // decrement cannot overlap with one on the caller's thread.
                                ElementsLoader.this.pendingCount = ElementsLoader.this.pendingCount - 1;
                                current.add(element);
                                if (ElementsLoader.this.pendingCount != 0) {
                                    return;
                                }
                            } else {
                                ElementsLoader.this.pendingCount = ElementsLoader.this.pendingCount - 1;
                                current.add(element);
                                if (ElementsLoader.this.pendingCount != 0) {
                                    return;
                                }
                            }
                            // Reached only when this callback's decrement made pendingCount 0.
                            ElementsLoader.this.publishElements(elements, current, other);
                        }
                    }
                });
            } else {
                if (element.getElement() != null) {
                    WeakViewWrapper targetView = ViewFinder.findElement(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()), element.getElement(), false, true);
                    if (targetView != null && targetView.isAttached()) {
                        element.setEnabled(true);
                    }
                }
                this.pendingCount--;
                current.add(element);
                if (this.pendingCount == 0) {
                    publishElements(elements, current, other);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onBroadcastEvent(String eventName, Bundle params) {
        super.onBroadcastEvent(eventName, params);
        try {
            // Unknown event names are ignored; a null params bundle on either of the two events
            // that read it throws, and the exception is only logged.
            switch (eventName) {
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    enqueueAction(new PowerModeController(sdkContext));
                    return;
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    String screen = params.getString("screen");
                    enqueueAction(new CaptureScreenState(sdkContext, screen, null, 4, null, null));
                    return;
                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    String element = params.getString("element");
                    enqueueAction(new ElementViewScreen(sdkContext, element));
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Null input does nothing, and an empty list publishes at once with just the two header rows.
     * Example: A is on another screen, B is a native element on this screen and C is a web
     * element. A goes to other (count 2), B to current (count 1), and C's callback adds it and
     * reaches 0, giving Current header, B, C, Other header, A.
     */
    public final void loadElements(List<ElementHolder> elements) {
        if (elements != null) {
            try {
                List<ElementHolder> current = new ArrayList<>();
                List<ElementHolder> other = new ArrayList<>();
                int count = elements.size();
                this.pendingCount = elements.size();
                if (this.pendingCount != 0) {
                    for (int index = 0; index < count; index++) {
                        processElement(elements.get(index), current, other, elements);
                    }
                } else {
                    publishElements(elements, current, other);
                }
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        }
    }

    /**
     * elements is the same list the steps came from and is cleared and refilled in place, so
     * callers holding it see the published order: current header, current steps, other header,
     * other steps. Header rows wrap no element and carry the title "-1".
     */
    public final void publishElements(List<ElementHolder> elements, List<ElementHolder> current, List<ElementHolder> other) {
        ElementHolder currentLabel = new ElementHolder(null);
        elements.clear();
        currentLabel.setTitle("-1");
        currentLabel.setSubtitle("Current screen elements");
        elements.add(currentLabel);
        elements.addAll(current);
        ElementHolder otherLabel = new ElementHolder(null);
        otherLabel.setTitle("-1");
        otherLabel.setSubtitle("Other screen elements");
        elements.add(otherLabel);
        elements.addAll(other);
        PromotionStore.getInstance().setElements(elements);
        openPromotionsActivity();
    }

    /**
     * A goal is enabled only when its goal type names the current view; the others keep their
     * existing enabled value. Null input stores nothing.
     */
    public final void updateElements(List<ScreenGoal> hiddenItems) {
        if (hiddenItems != null) {
            for (int index = 0; index < hiddenItems.size(); index++) {
                if (AnalyticsManager.getInstance().isCurrentView(hiddenItems.get(index).getGoalType())) {
                    hiddenItems.get(index).setEnabled(true);
                }
            }
            PromotionStore.getInstance().setHiddenItems(hiddenItems);
        }
    }
}
