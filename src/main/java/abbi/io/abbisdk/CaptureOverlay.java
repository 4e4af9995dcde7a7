/*
 * Lays a capture overlay over the current activity: a dimming layer on the decor view, a
 * full-screen touch layer painted with a spotlight cut around a chosen view, and a round button
 * placed below or above that spotlight. Touches outside the spotlight are consumed. A touch inside
 * it removes the layers, tags the view, calls onHighlightTapped and marks the event as ignored.
 * The button tears the overlay down and calls showOverlay again on the highlighted view's parent,
 * so each press widens the selection by one level. State lives in public fields that each
 * showOverlay call replaces.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CaptureOverlay implements VoidCallback {

    public RelativeLayout touchLayout;
    public RelativeLayout dimLayout;
    public OverlayCallback listener;
    public SpotlightTarget highlight;
    public ImageButton captureButton;
    public ViewGroup rootView;

    /**
     * Used for the button's width, height and corner radius; half the size as radius makes the
     * background a circle.
     */
    public int buttonSize = ViewUtils2.dpToPx(30);
    /**
     * Tag key set to 2 on a view whose spotlight was tapped.
     */
    public static final int touchTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    public CaptureOverlay(OverlayCallback listener) {
        this.listener = listener;
    }

    public abstract void onCaptureReady(View triggerElement, ElementInfo screenInfo, int x, int y, boolean findAllChildElements);

    /**
     * Called from the touch listener after both layers are detached, with the coordinates first
     * given to showOverlay and the view that was highlighted.
     */
    public abstract void onHighlightTapped(int x, int y, View triggerView);

    /**
     * Does nothing when no activity is current, so no fields change in that case.
     */
    public void showOverlay(final int x, final int y, View view, final boolean findAllChildElements) {
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        final View originalView = view;
        // The spotlight keeps the original view's visible rectangle but moves it into the
        // outermost child view's window origin. For example, a visible left of 120 with that view
        // at window x 20 gives left 100.
        view = ViewUtils2.getOutermostChildView(view);

        int[] viewLocation     = new int[2];
        view.getLocationInWindow(viewLocation);
        Rect originalRect = new Rect();
        originalView.getGlobalVisibleRect(originalRect);
        originalRect.left -= viewLocation[0];
        originalRect.right -= viewLocation[0];
        originalRect.top -= viewLocation[1];
        originalRect.bottom -= viewLocation[1];

        highlight     = new SpotlightTarget(currentActivity, originalView, new RectF(originalRect));
        highlight.setLeft(originalRect.left);
        highlight.setTop(originalRect.top);
        SpotlightDrawable spotlightDrawable = new SpotlightDrawable(highlight);

        touchLayout = new RelativeLayout(currentActivity);
        // All three overlay views carry the same tag.
        touchLayout.setTag("WALKME_VIEW");

        try {
            // Forcing left-to-right keeps setX and setY positions from being mirrored under a
            // right-to-left locale; any failure is logged and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                touchLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
        }

        dimLayout = new RelativeLayout(currentActivity);
        dimLayout.setTag("WALKME_VIEW");
        // Black at alpha 200 of 255, so the screen behind is dimmed but still visible.
        dimLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        ViewGroup dimRootViewGroup = ViewUtils2.getDecorView(currentActivity);
        // Without a decor view the overlay runs with no dim layer.
        if (dimRootViewGroup != null) {
            dimRootViewGroup.addView(dimLayout);
        }

        RelativeLayout.LayoutParams touchLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                touchLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
        }

        touchLayout.setLayoutParams(touchLayoutParams);
        ViewUtils2.setViewBackground(touchLayout, spotlightDrawable);

        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTapped = false;
                try {
                    // Until rootView is assigned, every touch is consumed.
                    if (rootView == null || highlight == null) {
                        return true;
                    }

                    // Touches outside the spotlight are consumed and leave the overlay in place.
                    if (!highlight.getBounds().contains(event.getX(), event.getY())) {
                        return true;
                    }

                    if (touchLayout != null && touchLayout.getParent() != null) {
                        ((ViewGroup)touchLayout.getParent()).removeView(touchLayout);
                    }

                    if (dimLayout != null && dimLayout.getParent() != null) {
                        ((ViewGroup)dimLayout.getParent()).removeView(dimLayout);
                    }
                    
                    originalView.setTag(touchTagKey, 2);

                    onHighlightTapped(x, y, originalView);

                    isTapped = true;

                    // The button is a child of the touch layer, so it is removed from that layer
                    // and the field is cleared; this lets the next showOverlay create a fresh
                    // button.
                    if (captureButton != null) {
                        ((ViewGroup)captureButton.getParent()).removeView(captureButton);
                        captureButton = null;
                    }

                    CaptureViewsMapper.getInstance().markIgnored(event);
                }
                catch(Exception e) {
                    WalkMeLog.error(e.getMessage());
                }

                // A tap on the highlight is passed through only when child elements are being collected
                return !findAllChildElements || !isTapped;
            }
        });
        // Whenever the touch layer is detached, by any path, the dim layer is removed with it.
        touchLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (dimLayout != null && dimLayout.getParent() != null) {
                    ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                }
            }
        });

        // The front root view is preferred, with the decor view as fallback. Adding the touch
        // layer as the last child, with elevation 100, puts it above its siblings for drawing and
        // touch.
        rootView = (ViewGroup)ViewUtils2.getFrontRootView();
        if (rootView == null) {
            rootView = ViewUtils2.getDecorView(currentActivity);
        }

        if (rootView != null) {
            int insertAt = rootView.getChildCount();
            rootView.addView(touchLayout, insertAt);
            ViewCompat.setElevation(touchLayout, 100);
        }

        // The field persists across calls. A showOverlay call made while a button still exists
        // builds no new one.
        if (captureButton == null) {
            captureButton = ViewHelper.createImageButton(0, ImageUrls.capturePlusIcon, currentActivity.getApplicationContext());
            captureButton.setId(R.id.abbi_walk_me_capture_plus_button);
            captureButton.setTag("WALKME_VIEW");
            GradientDrawable circle = new GradientDrawable();
            circle.setColor(Color.parseColor(Theme.ERROR_LIGHT_RED));
            circle.setCornerRadius(buttonSize / 2);
            captureButton.setBackground(circle);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                WalkMeLog.error(e.getMessage());
            }

            captureButton.setLayoutParams(layoutParams);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Acts only while the highlighted view has a parent. It removes the dim
                        // layer, the button and the touch layer, then rebuilds the overlay around
                        // that parent. Exceptions are dropped silently.
                        if (highlight != null && highlight.getView() != null) {
                            if (highlight.getView().getParent() != null) {
                                if (dimLayout != null && dimLayout.getParent() != null) {
                                    ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                                }

                                if (captureButton != null) {
                                    ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                                }

                                if (rootView != null) {
                                    rootView.removeView(touchLayout);
                                }
                                captureButton = null;

                                if (highlight.getView() != null) {
                                    showOverlay(x, y, (View)highlight.getView().getParent(), findAllChildElements);
                                }
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }
            });

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    captureButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                WalkMeLog.error(e.getMessage());
            }

            // Placement is checked against the height of the outermost child view.
            positionButton(captureButton, highlight.getBoundsRect(), view);
            touchLayout.addView(captureButton);
        }
    }

    public void setListener(OverlayCallback listener) {
        this.listener = listener;
    }

    /**
     * Centres the button horizontally on the bounds and puts it below them when it fits, otherwise
     * above. With bottom 500, buttonSize 90 px, radius 10 and root height 1000: 500+90+20=610 is
     * less than 1000, so y=520. If it does not fit, y=top-90-20.
     */
    public final void positionButton(View button, Rect bounds, View root) {
        float x = bounds.centerX() - (buttonSize / 2);
        float y;
        int radius = 0;
        if (highlight != null) {
            radius = highlight.getRadius();
        }

        if (bounds.bottom + buttonSize + (radius*2) < root.getHeight()) {
            y = bounds.bottom + (radius*2);
        } else {
            y = bounds.top - buttonSize - (radius*2);
        }

        button.setX(x);
        button.setY(y);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onShow() {

    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onHide() {

    }

    /**
     * The button goes with the touch layer because it is that layer's child. Detaching the touch
     * layer also fires the listener that removes the dim layer.
     */
    public void removeOverlays() {
        if (dimLayout != null && dimLayout.getParent() != null) {
            ((ViewGroup)dimLayout.getParent()).removeView(dimLayout);
        }

        if (rootView != null && touchLayout != null && touchLayout.getParent() != null) {
            rootView.removeView(touchLayout);
        }
    }

    /**
     * Listener for capture results; this class only stores it.
     */
    public interface OverlayCallback {
        void onViewCaptured(ElementInfo screenInfo, View triggerElement);
        void onDataCaptured(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> widgetData);
        void onStarted();
        void onFinished();
    }
}
