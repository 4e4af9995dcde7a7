/*
 * Finds the on-screen view for a promotion step and reports it through a StepCallback. bindItem
 * stores the callback, then picks an asynchronous lookup when the step element's data is a web
 * element and a synchronous one otherwise. Both paths pass an attached view to onResult and signal
 * failure with onFinished(false). The callback is held weakly, so each notification first checks
 * that it is still reachable, and a collected callback is skipped.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AdPresenter implements ItemBinder {
    /**
     * Stays null until bindItem runs; both load methods read it, so they depend on bindItem having
     * been called first.
     */
    public WeakReference<ActionStepRunner.StepCallback> listener;

    /**
     * Fixed values, 500 and 40, returned to whatever reads the ItemBinder retry settings.
     */
    @Override
    public int getRetryDelayMs() {
        return 500;
    }

    @Override
    public int getRetryCount() {
        return 40;
    }

    public final void loadAsync(PromotionStep step) {
        ElementInfo2 stepModel = step.getElement();
        // A step without an element starts no lookup, and no callback fires.
        if(stepModel == null) {
            return;
        }
        ViewFinder.findElementAsync(stepModel, true, new ViewFinder.FindCallback() {
            @Override
            public void onFound(WeakViewWrapper target) {
                try{
                    if(target != null) {
                        // A view that was found but is no longer attached is reported as a
                        // failure.
                        if(!target.isAttached()) {
                            if (listener != null && listener.get() != null) {
                                listener.get().onFinished(false);
                            }
                            return;
                        }
                        // When both data objects exist, the found host's UI element is copied onto
                        // the step's element data. The synchronous lookup below then runs against
                        // the current activity, and its result, not the async target, is what
                        // onResult receives.
                        ElementInfo actionHandler = stepModel.getData();
                        ElementInfo otherData = target.getHost().getData();
                        if(actionHandler != null && otherData != null) {
                            actionHandler.setUiElement(otherData.getUiElement());
                        }
                        StepElement stepElement = step.getElement();
                        if (stepElement != null) {
                            target = ViewFinder.findElement(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()),
                                    stepElement,true,true);
                            if (listener != null && listener.get() != null) {
                                listener.get().onResult(target);
                            }
                        }
                    }
                    else {
                        if (listener != null && listener.get() != null) {
                            listener.get().onFinished(false);
                        }
                    }
                } catch (Exception ex){
                    // Any exception while handling the found view also ends as onFinished(false).
                    if (listener != null && listener.get() != null) {
                        listener.get().onFinished(false);
                    }
                }
            }
        });
    }

    @Override
    public void bindItem(PromotionStep step, ActionStepRunner.StepCallback listener) {
        this.listener = new WeakReference<>(listener);
        ElementInfo2 target = step.getElement();
        if(target != null) {
            ElementInfo data = target.getData();
            // Web elements take the asynchronous path; every other element, including one without
            // data, is looked up synchronously.
            if(data != null && data.isWebElement()){
                loadAsync(step);
            }
            else {
                loadSync(step);
            }
        }
    }

    public final void loadSync(PromotionStep step) {
        try {
            StepElement stepElement = step.getElement();
            if(stepElement != null) {
                WeakViewWrapper target = ViewFinder.findElement(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()),
                        stepElement,true,true);
                // Only an attached view counts as a result; a null or detached view gives
                // onFinished(false).
                if(target != null && target.isAttached()) {
                    if (this.listener != null && this.listener.get() != null) {
                        this.listener.get().onResult(target);
                    }
                }
                else {
                    if (this.listener != null && this.listener.get() != null) {
                        this.listener.get().onFinished(false);
                    }
                }
            }
        }
        catch (Exception ex){
            // An exception here is only logged, so the callback receives neither onResult nor
            // onFinished.
            WalkMeLog.error(ex.toString());
        }
    }
}
