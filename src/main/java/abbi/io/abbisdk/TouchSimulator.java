package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fakes a tap by dispatching down, move and up events, in that order, at the same view-local
 * point. Each event takes the current uptime as its down time and a time 200 ms later as its event
 * time.
 */
public class TouchSimulator {
    public static void simulateTouch(View view, float x, float y) {
        MotionEvent event;

        int[] eventActions = {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP
        };

        for (int action : eventActions) {

            event = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 200,
                    action,
                    x,
                    y,
                    0);

            view.dispatchTouchEvent(event);

        }
    }
}
