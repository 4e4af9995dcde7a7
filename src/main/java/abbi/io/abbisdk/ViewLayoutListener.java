/*
 * Watches an activity's root view for layout changes. When the size check passes, it makes
 * CaptureViewsMapper rescan views and then invokes the weakly held action listener. The
 * constructor registers the touch callback with the mapper. register records the window size once,
 * refreshes the mapper and attaches to the root view; unregister detaches from it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewLayoutListener implements View.OnLayoutChangeListener {

    public WeakReference<OnActionListener> listenerRef;
    public Point lastSize;

    public ViewLayoutListener(CaptureViewsMapper.TouchCallback callback, OnActionListener listener) {
        listenerRef = new WeakReference<>(listener);
        CaptureViewsMapper.getInstance().addCallback(callback);
    }

    public void onLayoutSizeChanged() {
        CaptureViewsMapper.getInstance().rescanViews();
        // The listener is held weakly. Once it has been collected, only the rescan happens.
        if (listenerRef.get() != null) {
            listenerRef.get().onAction();
        }
    }

    public void register(Activity activity) {
        // The window size is captured on the first register only; later calls keep that value.
        if (this.lastSize == null) {
            this.lastSize = ViewUtils2.getWindowSize();
        }
        View view = ViewUtils2.findRootView(activity);
        if (view != null) {
            CaptureViewsMapper.getInstance().refresh();
            view.addOnLayoutChangeListener(this);
        }
    }

    public void unregister(Activity activity) {
        View view = ViewUtils2.findRootView(activity);
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // change of width and height compared to the previous layout
        int widthDelta = right - left - (oldRight - oldLeft);
        int heightDelta = bottom - top - (oldBottom - oldTop);
        try {
            if (lastSize != null) {
                // Fires when either delta is zero or the pair differs from lastSize. For example,
                // a width change of 100 and a height change of 50 against a lastSize of 1080x1920
                // fires. Only nonzero deltas exactly equal to lastSize are skipped, and nothing
                // fires before register has set lastSize.
                if (widthDelta == 0 || heightDelta == 0 || widthDelta != lastSize.x || heightDelta != lastSize.y) {
                    onLayoutSizeChanged();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("error: %s", e.getMessage());
        }
    }
}
