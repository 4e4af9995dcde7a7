/*
 * Turns touches on mapped views into captured element descriptions for a capture overlay. While
 * the overlay is hidden this handler is registered with CaptureViewsMapper and receives touches;
 * showing the overlay unregisters it. A touch either shows the overlay at the touch point or
 * starts a capture through ViewCapture, whose result is reported to the overlay's listener.
 */
package abbi.io.abbisdk;

import android.view.View;

public class CaptureTouchHandler extends CaptureOverlay implements CaptureViewsMapper.TouchCallback {

    public CaptureTouchHandler(OverlayCallback listener) {
        super(listener);
    }

    @Override
    public void onCaptureReady(View view, ElementInfo elementInfo, int width, int height, boolean success) {

    }

    @Override
    public void onDone() {
        // Finishing brings the overlay back, which also stops touch delivery through onShow.
        onShow();
    }

    @Override
    public boolean onTouchAt(final View v, int x, int y, boolean forceMobile) {
        try {
            // The view's touch tag picks the path. A tag of 2, or any positive tag on a view whose
            // root ViewUtils2 reports as a small window, shows the overlay. A missing or
            // non-positive tag captures directly. So does a positive tag other than 2 on a larger
            // window. Example: tag 1 on a small window shows the overlay, and tag 1 on a full
            // window captures.
            if (v.getTag(CaptureOverlay.touchTagKey) != null && (int) v.getTag(CaptureOverlay.touchTagKey) > 0 &&
                    ((int) v.getTag(CaptureOverlay.touchTagKey) == 2 || ViewUtils2.isSmallWindow(v.getRootView()))) {
                showOverlay(x, y, v, false);
            } else {
                createElement(x, y, v);
            }
        } catch (Exception e) {
            WalkMeLog.error("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }
        // Returns true even after an exception is logged, so the touch always counts as handled.
        return true;
    }

    @Override
    public void onHighlightTapped(int x, int y, View v) {
        createElement(x, y, v);
    }

    public void createElement(int x, int y, final View v) {
        try {
            ViewCapture.captureWithCallback(x, y, v, true, new ViewCapture.CaptureCallback() {
                @Override
                public void onCaptured(ElementInfo c) {
                    // A null capture is dropped without telling the listener, unlike onNoResult,
                    // which calls onFinished.
                    if (c == null) {
                        return;
                    }
                    try {
                        if (listener != null) {
                            listener.onViewCaptured(c, v);
                        }
                    } catch (Exception e2) {
                        WalkMeLog.error(e2.toString());
                    }
                }

                @Override
                public void onNoResult() {
                   if(listener!=null){
                       listener.onFinished();
                   }
                }
            });
            // onStarted is called only after captureWithCallback returns, so a callback that runs
            // synchronously reaches the listener before onStarted.
            if(listener!=null){
                listener.onStarted();
            }
        } catch (Exception e) {
            WalkMeLog.error("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        CaptureViewsMapper.getInstance().addCallback(this);
    }

    @Override
    public void onShow() {
        super.onShow();
        CaptureViewsMapper.getInstance().removeCallback(this);
    }
}
