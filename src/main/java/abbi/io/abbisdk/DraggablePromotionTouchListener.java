/*
 * Lets a user drag a promotion view with a finger, moving a sibling frame layout along with it
 * when there is one. On release it either snaps the view back along the configured docking axis or
 * leaves it where it was dropped, and stores the resulting position as percentage offsets on the
 * promotion. When the dismiss action is "drag", a round close target rises from the bottom of the
 * window during the drag. Entering that target vibrates once, and lifting the finger over it
 * reports a close to the listener. Positions recorded on ACTION_DOWN are the reference for the
 * MOVE, UP and CANCEL events that follow in the same gesture.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DraggablePromotionTouchListener implements View.OnTouchListener {

    public WMPromotionObject promotion;
    public String dragAxis;
    public String action;
    public View view;
    /**
     * Held weakly so this touch listener does not keep the callback object alive; it may have been
     * cleared by release time, which is checked before use.
     */
    public WeakReference<PromotionCallbacks.Listener> listenerRef;
    /**
     * Positions of the view and companion at ACTION_DOWN; each move sets position to down position
     * plus finger delta, so the view follows the finger without accumulating drift.
     */
    public int downViewX, downViewY, downCompanionX, downCompanionY;
    /**
     * Finger position on screen at ACTION_DOWN, the origin for every drag delta.
     */
    public float downRawX, downRawY;
    public ImageView closeButton;
    /**
     * True once the finger has passed the 50 px threshold in the current gesture; cleared on
     * release so a press without dragging is not consumed.
     */
    public AtomicBoolean moved = new AtomicBoolean(false);
    /**
     * Lets the vibration fire once per entry into the close circle; reset whenever a move lands
     * outside it.
     */
    public boolean vibrateReady = true;
    public Context context;
    public View companionView;

    public DraggablePromotionTouchListener(Context context, WMPromotionObject promotion, View view, PromotionCallbacks.Listener listener, WidgetStyle style) {
        this.promotion = promotion;
        this.view = view;
        this.listenerRef = new WeakReference<>(listener);
        this.context = context;
        // Both docking and dismiss action come from the promotion, which must be a
        // DraggableMessage or this cast throws.
        this.dragAxis = ((DraggableMessage) promotion).getDocking();
        this.action = ((DraggableMessage) promotion).getDismissAction();
    }

    /**
     * Builds the translucent grey oval with a red stroke and a red-tinted cancel icon that serves
     * as the drop target. It uses the application context when the SDK has one and the current
     * activity otherwise. Returns null when neither exists or construction throws, so callers must
     * check for null.
     */
    public static ImageView createCloseButton() {
        ImageView imageView = null;
        try {
            Context current;
            Application app = SdkCore.getApplicationOrNull();
            if (app != null)
                current = app.getApplicationContext();
            else
                current = SdkController.getInstance().getCurrentActivity();
            
            if (current != null) {
                ImageView ret = new ImageView(current);
                imageView = ret;
                GradientDrawable closeStyle = new GradientDrawable();
                closeStyle.setColor(Color.LTGRAY);
                closeStyle.setShape(GradientDrawable.OVAL);
                closeStyle.setStroke(5, Color.RED);
                ret.setAlpha(.4f);
                ViewUtils2.setViewBackground(ret, closeStyle);
                ret.setColorFilter(Color.RED);
                AssetsCache.getInstance()
                        .loadImage(ImageUrls.cancelWhiteIcon, ret);
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return imageView;
    }
    /**
     * Hit test in screen coordinates: the drawing rect is shifted by the view's on-screen location
     * so it can be compared with MotionEvent raw coordinates, which are also screen-relative.
     */
    public final boolean isInsideView(View circle, int rawX, int rawY) {
        Rect viewRect = new Rect();
        int[] location = new int[2];
        circle.getDrawingRect(viewRect);
        circle.getLocationOnScreen(location);
        viewRect.offset(location[0], location[1]);
        return viewRect.contains(rawX, rawY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A frame layout placed first in the same parent moves together with the promotion view
        if(this.view.getParent()!=null && ((ViewGroup)this.view.getParent()).getChildAt(0) instanceof FrameLayout)
            this.companionView = ((ViewGroup)this.view.getParent()).getChildAt(0);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downViewX = (int) view.getX();
                downViewY = (int) view.getY();
                if(companionView!=null) {
                    downCompanionX = (int) companionView.getX();
                    downCompanionY = (int) companionView.getY();
                }
                // Returning false leaves the press to the view's own touch handling, so a tap
                // without a drag still behaves normally.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                try {
                    // Nothing moves until the finger has travelled more than 50 px on either axis;
                    // after that the full delta is applied, so with a down at rawX 100 and the
                    // finger at 160 the view jumps to downViewX + 60.
                    if ((Math.abs(event.getRawX() - downRawX) > 50f) || (Math.abs(event.getRawY() - downRawY) > 50f)) {
                        moved.set(true);
                        view.setX((int) (downViewX + (event.getRawX() - downRawX)));
                        view.setY((int) (downViewY + (event.getRawY() - downRawY)));
                        if(companionView!=null) {
                            companionView.setX((int) (downCompanionX + (event.getRawX() - downRawX)));
                            companionView.setY((int) (downCompanionY + (event.getRawY() - downRawY)));
                        }
                        // The close target is created lazily, once per drag, and only for the
                        // "drag" dismiss action.
                        if(closeButton==null&&action!=null) {
                            if (action.equals("drag")) {
                                closeButton = createCloseButton();
                                if(closeButton!=null) {
                                    RelativeLayout.LayoutParams circleParam = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(70), ViewUtils2.dpToPx(70));
                                    // Centres the 70 dp circle horizontally (half the window width
                                    // minus its 35 dp radius) and starts it at the bottom edge of
                                    // the window, just out of sight.
                                    closeButton.setX(ViewUtils2.getWindowSize().x / 2f - ViewUtils2.dpToPx(35));
                                    closeButton.setY(ViewUtils2.getWindowSize().y);
                                    if (view.getParent() != null) {
                                        // The parent is cast to RelativeLayout, so the promotion
                                        // view must sit directly inside one.
                                        RelativeLayout parent = (RelativeLayout) view.getParent();
                                        parent.addView(closeButton, circleParam);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                            parent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                    }
                                    // Slides the circle up 105 dp over 500 ms, which leaves 35 dp
                                    // of space below its 70 dp height.
                                    closeButton.animate().y(closeButton.getY() - ViewUtils2.dpToPx(105)).setDuration(500).start();
                                }
                            }
                        }
                        if(closeButton!=null&&isInsideView(closeButton, (int) event.getRawX(), (int) event.getRawY())) {
                            if (vibrateReady) {
                                try {
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator v1 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        if (v1 != null)
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                v1.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            else
                                                v1.vibrate(350);
                                    }
                                    // Set even when the permission is missing, so the check is not
                                    // repeated until the finger leaves the circle.
                                    vibrateReady = false;
                                }
                                catch (Exception e) {
                                    WalkMeLog.error("can't handle with vibrate "+ e.getMessage());
                                }
                            }
                        }
                        else
                            vibrateReady = true;
                    }
                }
                catch (Exception e) {
                    WalkMeLog.error("Cant handle Action Move "+e.getMessage());
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                try {
                    // getAndSet also clears the flag for the next gesture; a release without a
                    // drag falls through and returns false, leaving it to the view as a normal
                    // tap.
                    if (moved.getAndSet(false)) {
                        if (action != null && action.equals("drag") && closeButton != null) {
                            // Only a real lift counts as dismissal; a cancelled gesture over the
                            // circle just removes it.
                            if (event.getAction() == MotionEvent.ACTION_UP && isInsideView(closeButton, (int) event.getRawX(), (int) event.getRawY())) {
                                WalkMeLog.debug("I'm in the x circle - dismiss campaign");
                                if (listenerRef != null && listenerRef.get() != null)
                                    listenerRef.get().onSubmitted(-1L, "abbi://close", promotion.getPromotionId());
                            }
                            if (view.getParent() != null) {
                                ((RelativeLayout) view.getParent()).removeView(closeButton);
                                closeButton = null;
                            }
                        }
                        if (dragAxis != null) {
                            switch (dragAxis) {
                                // Docked horizontally, the view keeps the vertical drop position
                                // and animates back to its starting x. The x offset is saved from
                                // downViewX because the animation has only just started and getX
                                // still holds the dropped position.
                                case "horizontal": {
                                    view.setY((int) (downViewY + (event.getRawY() - downRawY)));
                                    view.animate().x(downViewX).setDuration(500).start();
                                    if(companionView!=null) {
                                        companionView.setY((int) (downCompanionY + (event.getRawY() - downRawY)));
                                        companionView.animate().x(downCompanionX).setDuration(500).start();
                                    }
                                    ((DraggableMessage) promotion).setOffsetX(ViewHelper.toPercent(downViewX, "x"));
                                    ((DraggableMessage) promotion).setOffsetY(ViewHelper.toPercent(view.getY(), "y"));
                                    break;
                                }
                                // Mirror of the horizontal case: x keeps the drop position and y
                                // animates back to where the drag began.
                                case "vertical": {
                                    view.setX((int) (downViewX + (event.getRawX() - downRawX)));
                                    view.animate().y(downViewY).setDuration(500).start();
                                    if(companionView!=null) {
                                        companionView.setX((int) (downCompanionX + (event.getRawX() - downRawX)));
                                        companionView.animate().y(downCompanionY).setDuration(500).start();
                                    }
                                    ((DraggableMessage) promotion).setOffsetX(ViewHelper.toPercent(view.getX(), "x"));
                                    ((DraggableMessage) promotion).setOffsetY(ViewHelper.toPercent(downViewY, "y"));
                                    break;
                                }
                                // Both axes snap back to the start, so the stored offsets are left
                                // unchanged.
                                case "both": {
                                    view.animate().x(downViewX).setDuration(500).start();
                                    view.animate().y(downViewY).setDuration(500).start();
                                    if(companionView!=null) {
                                        companionView.animate().x(downCompanionX).setDuration(500).start();
                                        companionView.animate().y(downCompanionY).setDuration(500).start();
                                    }
                                    break;
                                }
                                // With no docking the view stays where it was dropped, and that
                                // position becomes the stored offset.
                                case "none":
                                    ((DraggableMessage) promotion).setOffsetX(ViewHelper.toPercent(view.getX(), "x"));
                                    ((DraggableMessage) promotion).setOffsetY(ViewHelper.toPercent(view.getY(), "y"));
                            }
                        }
                        // Consumes the release after a drag so it is not also handled as a click.
                        return true;
                    }
                }
                catch (Exception e) {
                    WalkMeLog.error("Can't handle Action Up" + e.getMessage());
                }
                break;
            }
        }

        return false;
    }

}
