/*
 * Decides whether a touch sequence on a view is a swipe in a set direction and reports it to a
 * listener. The constructor turns a percentage sensitivity into velocity and distance thresholds.
 * onTouchEvent stores the down event, marks any move, and on up compares speed and distance in dp
 * against those thresholds before checking the direction. A touch outside the view's visible area
 * goes straight to the listener. Listener and view are held by weak reference, so the detector
 * does not keep them alive.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class TouchSwipeDetector {
  public WeakReference<SwipeListener> listener;
  public WeakReference<View> view;
  public float velocityThreshold, minVelocity = 0.5f, maxVelocity = 8.0f;
  public int distanceThreshold, minDistance = 10, maxDistance = 240;
  public MotionEvent downEvent = null;
  public String direction;
  public boolean swiping = false;


  public interface SwipeListener {
    void onSwipe(MotionEvent event);
  }

  public TouchSwipeDetector(int sensivity, String direction, View view, SwipeListener listener) {
    this.listener = new WeakReference<>(listener);
    this.view = new WeakReference<>(view);
    // For example, a sensitivity of 50 gives s 0.5, a velocity threshold of 0.5 + 7.5 × 0.5 = 4.25
    // px per ms, and a distance threshold of 10 + 230 × 0.5 = 125 dp.
    float s = sensivity / 100f;
    velocityThreshold = minVelocity + ((maxVelocity - minVelocity) * s);
    distanceThreshold = minDistance + (int) ((float)(maxDistance - minDistance) * s);
    this.direction = direction;
  }

  public void onTouchEvent(MotionEvent event){
    try {
      // Any action outside the view resets swiping and is forwarded as a copy. If the view has
      // been garbage-collected, this check is skipped and the event is treated as inside.
      if (view.get() != null && !isTouchInside(view.get(), event)) {
        swiping = false;
        if (listener.get() != null) {
          listener.get().onSwipe(MotionEvent.obtain(event));
        }
        return;
      }

      switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
          // A copy is kept because the framework reuses the MotionEvent object it passes in.
          downEvent = MotionEvent.obtain(event);
          swiping = false;
          return;

        case MotionEvent.ACTION_MOVE:
          swiping = true;
          return;

        case MotionEvent.ACTION_UP:
          if (swiping && downEvent != null) {
            // Speed is raw pixels per millisecond of event time. If down and up have the same
            // time, movement gives Infinity, which passes the check, and no movement gives NaN,
            // which fails it.
            float velocityX = Math.abs(downEvent.getRawX() - event.getRawX()) / (event.getEventTime() - downEvent.getEventTime());
            float velocityY = Math.abs(downEvent.getRawY() - event.getRawY()) / (event.getEventTime() - downEvent.getEventTime());
            int diffX = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawX() - event.getRawX()));
            int diffY = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawY() - event.getRawY()));

            // Passing either threshold on either axis is enough here; the switch below then
            // applies the direction.
            boolean valid = (velocityX > velocityThreshold || diffX > distanceThreshold) || (velocityY > velocityThreshold || diffY > distanceThreshold);

            if (valid) {
              if (listener.get() != null) {
                switch (direction) {
                  // Screen y grows downward, so top needs the up point above the down point, and
                  // the vertical distance must be larger than the horizontal one.
                  case "top":     valid = valid && (downEvent.getRawY() > event.getRawY()) && (diffX < diffY); break;
                  case "bottom":  valid = valid && (downEvent.getRawY() < event.getRawY()) && (diffX < diffY); break;
                  case "left":    valid = valid && (downEvent.getRawX() > event.getRawX()) && (diffX > diffY); break;
                  case "right":   valid = valid && (downEvent.getRawX() < event.getRawX()) && (diffX > diffY); break;
                  case "any_side": break;
                  // An unknown direction string never reports a swipe.
                  default:        valid = false; break;
                }
                if (valid) {
                  listener.get().onSwipe(MotionEvent.obtain(event));
                }
              }
            }
          }
          swiping = false;
          return;
        default:
          return;
      }
    } catch (Exception e) {
      WalkMeLog.error(e.getMessage());
    }
  }

  /**
   * A WebView always counts as inside. For other views, the raw screen coordinates are tested
   * against the view's global visible rectangle, and any exception gives false.
   */
  public final boolean isTouchInside(View v, MotionEvent event) {
    if (v == null) return false;
    try {
      if (v instanceof WebView) {
        return true; // accept web touch
      }
      Rect viewRect = new Rect();
      v.getGlobalVisibleRect(viewRect);
      return viewRect.contains((int)event.getRawX(), (int)event.getRawY());
    } catch (Exception e) {
      WalkMeLog.error(e.getMessage());
    }
    return false;
  }
}
