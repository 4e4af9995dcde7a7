/*
 * Editor step that waits for the user to touch a screen element, turns it into a campaign step,
 * and then hands control to the walkthrough controller. For SWT campaigns, a captured element
 * updates an existing step looked up by id and may take a screenshot. For other campaigns, a step
 * is inserted into the step list or an existing one is replaced, depending on the mode. Touch
 * handling is split between the overlay, which reports captures through onViewCaptured, and the
 * observer, which is hidden while capture is active and shown again when listeners are removed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionStep;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Step that captures the element the user touches and stores it as a campaign step.
 */
public class ElementCaptureStep extends PromotionFragmentBase
    implements CaptureOverlay.OverlayCallback, StateListener {


  /**
   * Step screenshots keyed by the step index as a string. A non-null map passed to the constructor
   * replaces this one and is passed on to the next walkthrough controller.
   */
  public HashMap<String, byte[]> screenshots = new HashMap<>();
  public int stepIndex;
  /**
   * Insert position used by the non-SWT path; stepIndex selects the step being edited.
   */
  public int position;
  /**
   * Mode 1 modifies an existing step, modes 2 and 3 add a new one. Any other mode leaves the steps
   * unchanged.
   */
  public int insertMode;
  public WalkthroughPromotion campaign;
  public CaptureOverlay observer;


  public ElementCaptureStep(SdkSession sdkContext, WalkthroughPromotion promotion, int index,
      int insertPos, int mode, HashMap<String, byte[]> screenshots) {
    super(sdkContext);
    stepIndex = index;
    position = insertPos;
    insertMode = mode;
    campaign = promotion;
    observer = new CaptureTouchHandler(this);
    if (screenshots != null) {
      this.screenshots = screenshots;
    }

  }



  @Override
  public void onDataCaptured(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> ss) {
    // do nothing
  }

  @Override
  public void registerTouchListener() {
    super.registerTouchListener();
    // Hides the observer while this step owns touches; unregisterListeners shows it again.
    observer.onHide();
    if (isSdkReady()) {
      sdkContext.getOverlay().setActionListener(this);
      sdkContext.getOverlay().setPreciseCaptureListener(this);

      // The hint is dispatched only when the SDK is ready, the same condition under which the
      // overlay listeners are attached.
      dispatchPromotion(BubbleStateFactory.textHintState(false, "Capture step", true));
    }
  }

  @Override
  public void unregisterListeners() {
    super.unregisterListeners();
    observer.onShow();
    observer.setListener(null);
  }


  @Override
  public void onClose() {
    super.onClose();
    // Returns to the walkthrough at the same index when the campaign has steps. With no steps, it
    // falls back to the preview controller.
    if (campaign.getStepCount() > 0) {
      enqueueAction(
          new WalkthroughController(sdkContext, campaign, stepIndex, false,screenshots));
    } else {
      enqueueAction(new PromotionPreviewController(sdkContext, campaign, stepIndex));
    }
  }

  @Override
  public void dismiss() {
    // no-op
  }

  @Override
  public void onReady() {
    super.onReady();

    // In raw mode the step jumps straight to power mode. Otherwise an element already chosen
    // through the overlay's guide result is captured at once.
    if (ViewUtils2.isRawMode()) {
      enqueueAction(new PowerModeController(sdkContext));
    } else {
      ViewNavigator navigator = sdkContext.getOverlay().getGuideResult();
      if (navigator != null) {
        ElementInfo c = navigator.getElementInfo();
        View view = navigator.getView();
        if (c != null && view != null) {
          captureElement(c, view);
        }
      }
    }
  }

  @Override
  public void onStarted() {
    // no-op
  }

  @Override
  public void refresh() {
    dispatchPromotion(BubbleStateFactory.textHintState(true, "Capturing Element", true));

  }

  @Override
  public void show() {
    // no-op
  }

  @Override
  public void reset() {
    // no-op
  }

  @Override
  public void onFinished() {
    dispatchPromotion(BubbleStateFactory.textHintState(false, "Couldn't Capture", false));
    // Shows the failure hint, then restores the capture hint after 1000 ms on the current thread's
    // looper.
    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        dispatchPromotion(BubbleStateFactory.textHintState(false, "Capture step", true));
      }
    }, 1000);

  }


  @Override
  public void onViewCaptured(ElementInfo c, View view) {
    RectF viewFrame;
    // For web views the frame comes from the web element's own frame, because the view rectangle
    // would cover the whole page.
    if (view instanceof WebView && c != null && c.getUiElement() != null) {
      viewFrame = c.getUiElement().getFrame();
    } else {
      viewFrame = ViewUtils2.getViewRectOnScreen(view);
    }
    showOverlay(viewFrame);
    // The overlay is removed 100 ms after it is shown, so the highlight only flashes briefly.
    removeCustomViewDelayed(100);
    captureElement(c, view);
  }


  /**
   * Builds a walkthrough element from the touched view and updates the campaign, then enqueues a
   * walkthrough controller. It returns without doing anything when there is no current activity,
   * or when a web view lacks element info. On any exception the error is logged and no controller
   * is enqueued.
   */
  public final void captureElement(ElementInfo c, View view) {


    try {

      Activity activity = SdkController.getInstance().getCurrentActivity();
      if (activity == null) {
        return;
      }
      final WalkthroughElement el;
      if (view instanceof WebView) {
        if (c == null) {
          return;
        }
        UiElement hd = c.getUiElement();
        if (hd == null) {
          return;
        }

        el = new WalkthroughElement((WebView) view, activity, hd, hd.getAction(),
            hd.getLabel());

      } else {
        el = new WalkthroughElement(view, activity);
      }
      String tooltip = ViewUtils2.getViewText(view);
      if (TextUtils.isEmpty(tooltip)) {
        tooltip = "";
      }

      WalkthroughController action;

      if (campaign.isSWT()) {
        AppConfig config = SdkController.getInstance().getAppData();
        // A screenshot is taken unless the app's screenshot mode is "off". It is stored under the
        // current step index and replaces any earlier one.
        if (config != null && !config.getScreenshotMode().equals("off")) {
          byte[] screenshot = ViewHelper.takeScreenshot(ViewUtils2.getViewRectOnScreen(view));
          if (screenshot != null) {
            screenshots.put(String.valueOf(stepIndex), screenshot);
          }
        }
        boolean changed = captureStep(el, stepIndex, insertMode, tooltip);
        action = new WalkthroughController(sdkContext, campaign, stepIndex, changed, screenshots);
      } else {
        // The non-SWT path opens the walkthrough at the index returned by insertStep, which may be
        // adjusted from position.
        int index = insertStep(el, position, insertMode, tooltip);
        action = new WalkthroughController(sdkContext, campaign, index, false, screenshots);
      }
      enqueueAction(action);
    } catch (Exception e) {
      WalkMeLog.error(e.getLocalizedMessage());
    }
  }


  /**
   * Copies the original step's element settings into the captured element.
   */
  public final void copyStepData(WalkthroughElement el, PromotionStep origStep) {
    if (el != null && origStep != null) {

      if (origStep.getElement() != null) {

        if (origStep.getElement().hasScreenSize()) {
          el.setScreenWidth(origStep.getElement().getScreenWidth());
          el.setScreenHeight(origStep.getElement().getScreenHeight());
        }

        // A null or "pending" wrapper status is not copied, so the new element keeps its own
        // status.
        if (origStep.getElement().getWrapperStatus() != null && !origStep.getElement().getWrapperStatus()
            .equals("pending")) {
          el.setWrapperStatus(origStep.getElement().getWrapperStatus());
        }
        el.setPlacement(origStep.getElement().getPlacement());
        el.setOffset(origStep.getElement().getOffset());
      }
    }
  }

  /**
   * Adds or modifies a step of a non-SWT campaign.
   */
  public final int insertStep(WalkthroughElement el, int index, int mode, String title) {
    try {
      List<PromotionStep> steps = campaign.getSteps();
      // The template step is the one at stepIndex. If that step's type is not zero or one, the
      // first step of type zero or one in the list is used instead. When there is none, the
      // original step is kept.
      PromotionStep origStep = steps.get(stepIndex);

      if (!origStep.isStepTypeZeroOrOne()) {
        for (PromotionStep s : steps) {
          if (s.isStepTypeZeroOrOne()) {
            origStep = s;
            break;
          }
        }
      }

      if (mode == 1) {
        copyStepData(el, origStep);
      }
      PromotionStep step;
      step = new PromotionStep(origStep, el, title, mode);

      step.setMode(mode);

      String msg = null;

      switch (mode) {
        // Mode 3 appends when index is past the end and otherwise inserts at index. It then
        // returns index minus one. For example, index 2 in a list of 5 inserts at 2 and returns 1.
        case 3:
          step.setAutomationEnabled(false);
          if (index > steps.size()) {
            steps.add(step);
          } else {
            steps.add(index, step);
          }
          index--;
          msg = "Step Added";
          break;

        case 2:
          step.setAutomationEnabled(false);
          // Mode 2 clamps a negative index to 0 and inserts there, shifting later steps right.
          if (index < 0) {
            index = 0;
          }
          steps.add(index, step);
          msg = "Step Added";
          break;

        case 1:
          // Mode 1 replaces the step at index only when both steps have elements. Otherwise msg
          // stays null and no toast is shown.
          if (origStep.getElement() != null && step.getElement() != null) {

            if(origStep.getElement().hasScreenSize()){
              step.getElement().applyScreenWidth(origStep.getElement().getScreenWidth());
              step.getElement().setScreenHeight(origStep.getElement().getScreenHeight());
            }
            step.getElement().setWrapperStatus(origStep.getElement().getWrapperStatus());

            step.getElement().setPlacement(origStep.getElement().getPlacement());
            step.getElement().setOffset(origStep.getElement().getOffset());

            // save the modified step
            steps.set(index, step);
            msg = "Step Modified";
          }

          break;
      }

      showToast(msg);

    } catch (Exception e) {
      WalkMeLog.error(e.getLocalizedMessage());
    }

    // The possibly adjusted index is returned even after an exception, so the caller still gets a
    // position to open.
    return index;
  }

  public final void showToast(String s) {
    if (s != null) {
      Toast toast = Toast.makeText(SdkController.getInstance().getCurrentActivity(), s,
          Toast.LENGTH_SHORT);
      int height = ViewUtils2.getWindowSize().y;
      // Lifts the toast above centre by a sixth of the window height. For a height of 1200, it
      // sits 200 px up.
      toast.setGravity(Gravity.CENTER, 0, -(height / 6));
      toast.show();
    }
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    dispatchPromotion(BubbleStateFactory.navigateState(visible));
    if (visible) {
      observer.onShow();
    } else {
      observer.onHide();
    }
  }


  /**
   * Captures the element for an existing step of an SWT campaign.
   */
  public final boolean captureStep(WalkthroughElement el, Integer stepIdx, int mode, String title) {

    boolean stepChanged = true;
    String msg = null;
    try {
      // SWT steps are looked up by id, so stepIdx is a key here, not a list position.
      HashMap<Integer, PromotionStep> steps = campaign.getStepsById();
      PromotionStep origStep = steps.get(stepIdx);

      // An unknown id returns false before any toast and without changing the steps.
      if (origStep == null) {
        return false;
      }

      if (mode == 1) {
        copyStepData(el, origStep);
      }
      PromotionStep step = new PromotionStep(origStep, el, title, mode);

      step.setMode(mode);

      switch (mode) {
        case 1:
          if (origStep.getElement() != null && step.getElement() != null) {

            if(origStep.getElement().hasScreenSize()){
              step.getElement().applyScreenWidth(origStep.getElement().getScreenWidth());
              step.getElement().setScreenHeight(origStep.getElement().getScreenHeight());
            }

            step.getElement().setWrapperStatus(origStep.getElement().getWrapperStatus());

            step.getElement().setPlacement(origStep.getElement().getPlacement());
            step.getElement().setOffset(origStep.getElement().getOffset());

            // save the modified step
            steps.put(stepIdx, step);

            // A step that was still PENDING becomes a PROMOTION. Its step type is set to 1 if it
            // has a tooltip flag and 0 otherwise. An already-captured step is only reported as
            // modified and returns false.
            boolean captured = step.getCls() == PromotionClass.PENDING;

            stepChanged = captured;

            if (captured) {

              step.setCls(PromotionClass.PROMOTION);

              if (step.hasTooltipFlag()) {
                step.setStepType(1);
              } else {
                step.setStepType(0);
              }

              msg = "Step captured";
            } else {
              msg = "Step Modified";
            }
          } else {
            stepChanged = false;
          }
          break;

        default:
          // Only mode 1 is handled for SWT steps; every other mode returns false.
          stepChanged = false;
          break;
      }

    } catch (Exception e) {
      WalkMeLog.error(e.getLocalizedMessage());
      return false;
    }

    // Kept in a separate try so a toast failure cannot change the returned result.
    try {
      showToast(msg);
    } catch (Exception e) {
      WalkMeLog.error(e.getLocalizedMessage());
    }

    return stepChanged;
  }


}
