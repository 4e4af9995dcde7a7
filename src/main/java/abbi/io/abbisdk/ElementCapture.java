/*
 * Runs an element-capture mode. Once touch listeners are registered, it hooks the overlay's action
 * and precise-capture callbacks and shows a "Capturing Element" hint. A tapped view
 * (onViewCaptured) or the overlay's guide result (onReady) becomes a label and on-screen bounds.
 * captureElement turns those into an element record, may screenshot the bounds into capturedData,
 * and queues a CaptureScreenState action. When captureEnabled is true, a capture edits the stored
 * element for captureId instead of creating a new one, and closing the mode queues a
 * PowerModeController.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Element capture
 */
public class ElementCapture extends PromotionFragmentBase implements CaptureOverlay.OverlayCallback, StateListener {

    public String captureId;
    /**
     * When true, captureElement works in update mode on the stored element under captureId rather
     * than building a new one.
     */
    public boolean captureEnabled = false;
    /**
     * Screenshots keyed by captureId, or by "1" when captureId is empty; the whole map is handed
     * to each queued CaptureScreenState.
     */
    public HashMap<String, byte[]> capturedData = new HashMap<>();

    public CaptureOverlay captureController = new CaptureTouchHandler(this);

    public ElementCapture(SdkSession session) {
        super(session);
    }

    public ElementCapture(SdkSession session, String id, boolean isCaptured) {
        super(session);
        captureId = id;
        captureEnabled = isCaptured;
    }

    /**
     * Dispatches a hint state on the given instance; onFinished's delayed runnable uses it to
     * restore the capturing hint.
     */
    public static void forwardResult(ElementCapture captureMode, MappedViewListener hintState) {
        captureMode.dispatchPromotion(hintState);
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The capture controller stays hidden while this mode owns touches; unregisterListeners
        // shows it again.
        captureController.onHide();
        // Overlay callbacks and the hint are wired only when the SDK is ready; otherwise no
        // capture callbacks arrive.
        if (isSdkReady()) {
            sdkContext.getOverlay().setActionListener(this);
            sdkContext.getOverlay().setPreciseCaptureListener(this);
            dispatchPromotion(BubbleStateFactory.textHintState(false, "Capturing Element", true));
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        captureController.onShow();
        captureController.setListener(null);
    }

    @Override
    public void onClose() {
        super.onClose();
        enqueueAction(new PowerModeController(sdkContext));
    }

    @Override
    public void onViewCaptured(ElementInfo info, View v) {
        if (info == null) {
            return;
        }
        // The label comes from the UI element when there is one, otherwise from the view's text;
        // null is turned into "" before captureElement runs.
        String elementId = "";
        if (info.getUiElement() != null)
            elementId = info.getUiElement().getLabel();
        else {
            elementId = ViewUtils2.getViewText(v);
        }
        if (elementId == null) elementId = "";

        RectF bounds = ViewUtils2.getViewRectOnScreen(v);
        captureElement(info, elementId, bounds);
    }

    /**
     * Mode 0 creates a new element named by elementId, and mode 3 updates the stored one and keeps
     * its name as appId. In update mode, if captureId is null or has no stored element, nothing is
     * queued. Any exception is logged and swallowed.
     */
    public final void captureElement(ElementInfo info, String elementId, RectF bounds) {
        try {
            String appId = null;

            ElementInfo2 element;
            int mode = 0;
            if (captureEnabled) {
                ElementHolder old = PromotionStore.getInstance().findElement(captureId);
                if (captureId != null && old != null) {
                    element = old.getElement();
                } else {
                    element = null;
                }

                if (element == null) {
                    return;
                }
                // A new ElementInfo2 is built from the stored element, and then the freshly
                // captured info is applied to it.
                element = new ElementInfo2(element);
                element.setData(info);
                appId = element.getName();
                // updating an existing element
                mode = 3;
            } else {
                element = new ElementInfo2();
                element.setData(info);
                appId = elementId;
            }

            AppConfig appConfig = SdkController.getInstance().getAppData();
            // A screenshot is stored only when app config exists and its screenshot mode is not
            // "off".
            if (appConfig != null && !appConfig.getScreenshotMode().equals("off")) {
                capturedData.put(TextUtils.isEmpty(captureId) ? "1" : captureId, ViewHelper.takeScreenshot(bounds));
            }

            enqueueAction(new CaptureScreenState(sdkContext, info.toJson().toString(), appId, mode, element, capturedData));
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onDataCaptured(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> abbiId) {

    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // The navigate hint and the capture controller are switched together, so both follow the
        // same visibility.
        if (isVisible) {
            dispatchPromotion(BubbleStateFactory.navigateState(true));
        } else {
            dispatchPromotion(BubbleStateFactory.navigateState(false));
        }
        if (isVisible) {
            captureController.onShow();
        } else {
            captureController.onHide();
        }
    }

    /**
     * Dismiss, show, reset and onStarted do nothing in capture mode.
     */
    @Override
    public void dismiss() {

    }
    @Override
    public void show() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onReady() {
        super.onReady();
        // In raw mode, capture from the guide result is skipped and power mode is queued instead.
        if (ViewUtils2.isRawMode()) {
            enqueueAction(new PowerModeController(sdkContext));
        } else {
            ViewNavigator navigator = sdkContext.getOverlay().getGuideResult();
            // Stops when there is no guide result or element info, or when there is no view and
            // the element is not a web element; a web element may go on without a view.
            if (navigator == null || navigator.getElementInfo() == null || (navigator.getView() == null && !navigator.getElementInfo().isWebElement())) {
                return;
            }
            String elementId = "";
            RectF bounds;
            if (navigator.getElementInfo() != null
                    && navigator.getElementInfo().getUiElement() != null) {
                elementId = navigator.getElementInfo().getUiElement().getLabel();
                bounds = navigator.getElementInfo().getUiElement().getFrame();
            } else {
                elementId = navigator.getView() != null ? ViewUtils2.getViewText(navigator.getView()) : "";
                // A web element with neither a UI element nor a view is captured with an empty
                // RectF as its bounds.
                bounds = navigator.getView() != null ? ViewUtils2.getViewRectOnScreen(navigator.getView()) : new RectF();
            }
            captureElement(navigator.getElementInfo(), elementId, bounds);
        }
    }
    @Override
    public void refresh() {
        dispatchPromotion(BubbleStateFactory.textHintState(true, "Capturing Element", true));
    }


    @Override
    public void onFinished() {
        // Shows the failure hint, then restores the capturing hint after 1000 ms. The Handler is
        // built on the calling thread's Looper, so this must run on a thread that has one.
        dispatchPromotion(BubbleStateFactory.textHintState(false, "Couldn't Capture", false));
        Handler h = new Handler(Looper.myLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                forwardResult(ElementCapture.this, BubbleStateFactory.textHintState(false, "Capturing Element", true));
            }
        }, 1000);

    }
}
