/*
 * Turns touch events into one callback when a set number of fingers keeps moving on screen for a
 * set time. The first move with the required pointer count arms a delayed task on the main looper,
 * and a changed count or lifted finger cancels it. The task calls fire, which clears the armed
 * flag and notifies the listener. Delay and finger count are read once from SdkController at
 * construction.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class LongPressDetector {
    public interface Listener {
        void onLongPress();
    }

    public final int holdDelay;
    public final int fingerCount;
    public Handler handler;
    public Listener listener;
    /**
     * True while a delayed callback is pending; it keeps repeated move events from posting more
     * than one task.
     */
    public boolean fired;

    public LongPressDetector(Listener listener) {
        this.listener = listener;
        this.holdDelay = SdkController.getInstance().getPowerModeDuration();
        this.fingerCount = SdkController.getInstance().getPowerModeTaps();
    }

    public static void trigger(LongPressDetector target) {
        target.fire();
    }

    public final void fire() {
        // Cleared before notifying, so continued moves with the same finger count arm again and
        // fire once per holdDelay.
        fired = false;
        if (listener != null) {
            listener.onLongPress();
        }
    }

    public void handleTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            int fingers = event.getPointerCount();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (fingers == fingerCount && !fired) {
                        fired = true;
                        // A new Handler per arm; the removeCallbacksAndMessages(null) calls below
                        // clear every pending task on the handler created last.
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    trigger(LongPressDetector.this);
                                } catch (Exception ex) {
                                    WalkMeLog.error(ex.getMessage());
                                }
                            }
                        }, holdDelay);
                    }
                    if (fingers != fingerCount && fired) {
                        // finger count changed before the delay elapsed
                        fired = false;
                        if (handler != null)
                            handler.removeCallbacksAndMessages(null);
                    }
                    return;
                // Any other action, such as a down event, falls through the switch and changes
                // nothing.
                case MotionEvent.ACTION_UP:
                    fired = false;
                    if (handler != null)
                        handler.removeCallbacksAndMessages(null);
                    return;
            }
        } catch (Exception ex) {
            WalkMeLog.error("dispatchTouchEvent() exception at: %s", ex.getMessage());
        }
    }
}
