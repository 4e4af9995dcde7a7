/*
 * Drives the on-screen capture bubble during a walk-through capture session, reacting to the
 * capture overlay's callbacks and to SDK overlay events by dispatching capture states through
 * dispatchPromotion. registerTouchListener hides the capture controller and, once the SDK is
 * ready, routes the SDK overlay's action and precise-capture events to this object;
 * unregisterListeners shows the controller again and detaches its listener. Two flags gate
 * behaviour: selectionActive, set by show() and cleared by onStarted(), stops onViewCaptured from
 * redrawing the highlight; paused, mirrored from onVisibilityChanged, stops onReady from ending
 * capture. Captured steps end in onDataCaptured, which enqueues a CaptureScreenState, or a
 * PowerModeController when nothing was captured.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CaptureWalkThrough extends PromotionFragmentBase implements CaptureOverlay.OverlayCallback, StateListener {

    /**
     * True from show() until onStarted(); while set, onViewCaptured keeps the current highlight
     * and bubble text.
     */
    public boolean selectionActive = false;
    public boolean captureStarted = false;
    public boolean paused = false;
    public CaptureOverlay captureController = new HybridStepOverlay(this);

    public CaptureWalkThrough(SdkSession context) {
        super(context);
    }


    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The controller is hidden whether or not the SDK is ready; the listeners and the capture
        // bubble are only set up when isSdkReady() holds.
        captureController.onHide();
        if (isSdkReady()) {
            sdkContext.getOverlay().setActionListener((PromotionCallback) this);
            sdkContext.getOverlay().setPreciseCaptureListener((StateListener) this);
            dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,false,"Capturing Smart Walk-Thru", 9, true));
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        // Reverses registerTouchListener: the controller is shown again before its listener is
        // cleared.
        captureController.onShow();
        captureController.setListener(null);
    }


    @Override
    public void onClose() {
        super.onClose();
        // Closing this fragment hands control to a PowerModeController on the action queue.
        enqueueAction(new PowerModeController(sdkContext));
    }

    @Override
    public void onViewCaptured(final ElementInfo captured, final View view) {
        captureStarted = true;
        // The label prefers the captured element's non-empty description and falls back to the
        // view's name; sub turns a null name into an empty string so the bubble never gets null.
        final String targetName = captured != null && !TextUtils.isEmpty(captured.getDescription()) ? captured.getDescription() : ViewUtils2.getViewName(view);
        final String sub = targetName != null ? targetName : "";
        if(!selectionActive) {
            // For a WebView with a known DOM element, the highlight uses that element's frame
            // instead of the whole WebView rectangle.
            showOverlay(view instanceof WebView && captured != null && captured.getUiElement() != null ? captured.getUiElement().getFrame() : ViewUtils2.getViewRectOnScreen(view));
            removeCustomViewDelayed(50);
            dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,true,sub, 8, true));
        }
    }

    @Override
    public void onDataCaptured(ArrayList<WalkthroughElement> nodeList, HashMap<String, byte[]> nodeViews) {
        // A null or empty node list skips the capture screen and returns to PowerModeController.
        if(nodeList != null && nodeList.size() != 0) {
            JSONArray mappedTree = new JSONArray();
            for (WalkthroughElement node : nodeList ) {
                // Each node is serialised on its own, so one node that fails toJson() is logged
                // and left out while the rest are still sent.
                try {
                    mappedTree.put(node.toJson());
                } catch (Exception e) {
                    WalkMeLog.error(e.toString());
                }
            }
            enqueueAction(new CaptureScreenState(sdkContext, mappedTree, null, 6, null, nodeViews));
        } else {
            enqueueAction(new PowerModeController(sdkContext));
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // paused takes the visible flag directly: true shows the offscreen bubble and the
        // controller, false restores the capture bubble and hides the controller.
        paused = visible;
        if(paused) {
            dispatchPromotion(BubbleStateFactory.offscreenState());
            captureController.onShow();
        }
        else {
            dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,false,"Capturing Smart Walk-Thru", 9, true));
            captureController.onHide();
        }
    }

    @Override
    public void dismiss() {
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,false,"Capturing Smart Walk-Thru", 9, true));
    }


    @Override
    public void onReady() {
        super.onReady();
        // The main bubble's tap (stop capture) ends the capture unless paused; onDone hands the steps to onDataCaptured.
        if(!paused) {
            captureController.onDone();
        }
    }

    @Override
    public void onStarted() {
        selectionActive = false;
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,false,"Capturing Smart Walk-Thru", 9, true));
    }

    @Override
    public void refresh() {
        // Same bubble as the idle capture state except for the numeric code passed.
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,false,"Capturing Smart Walk-Thru", 11, true));
    }

    @Override
    public void show() {
        try {
        // xx and yy stay 0 unless a WebView element's bounds are known; then they are the offset
        // of the frame's center from the WebView's screen origin, e.g. a center x of 300 with the
        // WebView at x=100 gives xx=200.
        int xx = 0;
        int yy = 0;
        captureStarted = true;
        ViewNavigator priorityItem = sdkContext.getOverlay().getGuideResult();
        if (priorityItem != null && priorityItem.getView() instanceof WebView) {
            final WebView webView = (WebView) priorityItem.getView();
            int[] location = new int[2];
            webView.getLocationOnScreen(location);
            UiElement bounds = priorityItem.getElementInfo() != null && priorityItem.getElementInfo().getUiElement() != null ? priorityItem.getElementInfo().getUiElement() : null;
            if (bounds != null) {
                xx = (int) bounds.getFrame().centerX() - location[0];
                yy = (int) bounds.getFrame().centerY() - location[1];
            }
        }
        // Set before the bubble and controller update so that onViewCaptured ignores touches until
        // onStarted() clears it.
        selectionActive = true;
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted, true, "Interact within selection to continue", 10, true));
        // The controller is only armed when the guide result has a view; otherwise only the bubble
        // text changes.
        if(priorityItem != null && priorityItem.getView() != null)
            captureController.onCaptureReady(priorityItem.getView(), priorityItem.getElementInfo(), xx, yy, false);
    } catch(Exception ex) {
        // Any failure is only logged; selectionActive may already be true at that point.
        WalkMeLog.error(ex.getMessage());
    }

    }

    @Override
    public void reset() {
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,true,"Capturing Smart Walk-Thru", 8, true));
    }

    @Override
    public void onFinished() {
        // Shows the failure text with its last flag false, then after 1000 ms posts on the calling
        // thread's looper to restore the normal capture text.
        dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,true,"Couldn't Capture", 8, false));
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchPromotion(BubbleStateFactory.preciseCaptureState(captureStarted,true,"Capturing Smart Walk-Thru", 8, true));
            }
        }, 1000);
    }

}
