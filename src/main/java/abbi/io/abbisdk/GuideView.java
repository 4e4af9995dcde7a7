/*
 * A full-screen overlay for picking a view precisely. A draggable cursor reports positions, a
 * worker thread hit-tests the current activity's views at that point, and a ViewNavigator locates
 * the element and reports back through onView. onView draws a red border around the view,
 * translucent when the view is not clickable, and passes the navigator's depth state to the
 * CaptureRequestListener. Tapping the overlay moves the cursor there and asks for a capture.
 * startTracking and stopTracking move the navigator up or down. Adding and removing the highlight
 * are posted to the main looper, while hit-testing runs on the worker.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class GuideView extends RelativeLayout implements DraggableImageView.PositionListener, View.OnTouchListener, ViewNavigator.ViewCallback {

    /**
     * onPositionChanged calls it with 0 and whether the view has a parent view; onView calls it
     * with the navigator depth and whether that depth is in range.
     */
    public interface CaptureRequestListener {

        void onCaptureRequested(int captureMode, boolean viewCapture);
    }

    /**
     * The worker thread, named "PreciseCapture", that runs the hit-test for each position.
     */
    public WorkerThread log;
    public DraggableImageView cursor;
    public ViewNavigator resultView;
    /**
     * Created lazily on the main thread in onView; onDone removes it from its parent and sets it
     * to null.
     */
    public BorderView highlight;
    public CaptureRequestListener listener;

    /**
     * setClickable together with an onTouch that returns true makes the overlay consume the
     * touches it receives.
     */
    public GuideView(Context context, CaptureRequestListener listener) {

        super(context);

        setClickable(true);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        cursor = new DraggableImageView(context, this);
        resultView = new ViewNavigator(this);

        addView(cursor);

        setOnTouchListener(this);

        this.listener = listener;
        log = new WorkerThread("PreciseCapture", true);
    }

    /**
     * The parent is checked again inside the runnable, because the highlight can be removed or
     * replaced between posting and running.
     */
    @Override
    public void onDone() {

        if (highlight != null && highlight.getParent() != null) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (highlight != null && highlight.getParent() != null) {
                            ((ViewGroup) highlight.getParent()).removeView(highlight);
                            highlight = null;
                        }
                    } catch (Exception e1) {
                        WalkMeLog.error(e1.getMessage());
                    }
                }
            });
        }
    }

    /**
     * x and y are raw screen coordinates. Nothing happens without a current activity or a
     * clickable view at that point. The listener is called from the worker thread.
     */
    @Override
    public void onPositionChanged(final int x, final int y, final boolean capture) {

        log.post(new Runnable() {
            @Override
            public void run() {

                SdkController tracker = SdkController.getInstance();
                Activity activity = tracker.getCurrentActivity();

                if (activity == null) {
                    return;
                }

                View rootView = ViewUtils2.findRootView(activity);
                View foundView = null;
                if (rootView != null) {
                    foundView = ViewHitTester.findClickableViewAt(new WeakReference<ViewGroup>((ViewGroup) rootView), x, y);
                }

                if (foundView != null) {

                    if (capture) {
                        listener.onCaptureRequested(0, foundView.getParent() != null && foundView.getParent() instanceof View);
                    }

                    resultView.locate(new WeakReference<View>(foundView), x, y, capture);
                }
            }
        });
    }

    @Override
    public void onView(WeakReference<View> view, RectF rec, final boolean clickable) {

        // Proceeds when there is a live view or a rectangle; a live view's window position
        // overrides rec. Example: a view at (100, 200) sized 50×30 gives RectF(100, 200, 150,
        // 230).
        if (view.get() != null || rec != null) {
            // Compute the rectangle from the view's on-screen position when a view is given
            if (view.get() != null) {
                int[] pos = ViewUtils.getWindowLocation(view.get());
                int x = pos[0];
                int y = pos[1];
                rec = new RectF(x, y, x + view.get().getWidth(), y + view.get().getHeight());
            }
            String color = Theme.ERROR_LIGHT_RED;
            if (!clickable) {
                // The 7D alpha prefix makes the border translucent
                color = color.replace("#", "#7D");
            }
            final int borderColor = Color.parseColor(color);
            // A redraw is posted only when no highlight exists yet, the rectangle changed, or the
            // colour changed between clickable and not clickable.
            if (highlight == null || (highlight.getRect() != null && rec != null && !highlight.getRect().equals(rec)) || borderColor != highlight.getColor()) {

                final RectF rect = rec;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (highlight == null) {
                                highlight = new BorderView(getContext(), 10);
                            }

                            if (rect != null) {

                                highlight.setBorderColor(borderColor);
                                highlight.setRect(rect);

                                if (highlight.getParent() == null) {
                                    addView(highlight);
                                }
                            }
                        }
                        catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
            }
            // Reported for every non-empty result, even when the highlight stays unchanged.
            listener.onCaptureRequested(resultView.getDepth(), resultView.isWithinDepth());
        }
    }

    public void startTracking() {

        resultView.moveUp();
    }

    public void stopTracking() {

        resultView.moveDown();
    }

    /**
     * Centres the cursor, removes the highlight and resets the navigator so the next pick starts
     * fresh.
     */
    public void recenter() {

        cursor.setX((getWidth() - cursor.getWidth()) / 2.0f);
        cursor.setY((getHeight() - cursor.getHeight()) / 2.0f);

        onDone();

        resultView.reset();
    }

    public ViewNavigator getResult() {

        // Returns null unless the navigator resolves an element.
        return resultView != null && resultView.resolveElement() ? resultView : null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Raw coordinates are used so the tap matches the screen-space hit-test.
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();

            cursor.setCenterPosition(x, y);
            onPositionChanged(x, y, true);
        }

        return true;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);

        if (visibility != View.VISIBLE) {
            onDone();
        }
    }
}
