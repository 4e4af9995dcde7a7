/*
 * Tracks whether a touch gesture has moved farther than the system touch slop since ACTION_DOWN,
 * using screen-relative raw coordinates. The moved flag persists across events and is cleared on
 * ACTION_UP.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TapDetector {
    public float downX, downY;
    public boolean moved = false;
    public int touchSlop;

    public final float getDeltaX(MotionEvent e) {
        return Math.abs(e.getRawX() - downX);
    }

    public final float getDeltaY(MotionEvent e) {
        return  Math.abs(e.getRawY() - downY);
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        // The slop is fetched lazily once an activity exists; while it is still 0, any movement
        // counts as moved.
        if(touchSlop == 0) {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if(activity != null) {
                touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            }
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(!moved) {
                    float dX = getDeltaX(motionEvent);
                    float dY = getDeltaY(motionEvent);
                    // Example: with slop 24, a down at (100,100) and a move to (110,130) give dY
                    // 30, above 24, so moved becomes true.
                    if (dX > touchSlop || dY > touchSlop) {
                        moved = true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:{
                if(!moved) {
                    return;
                }
                else {
                    moved = false;
                }
                break;
            }
        }

    }
}
