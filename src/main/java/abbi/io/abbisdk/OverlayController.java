/*
 * Creates and owns the overlay views: a draggable bubble inside a full-screen container, a
 * caption, a guide view, a progress tracker and an edit panel. It attaches them to the current
 * activity's decor. refreshViewVisibility detaches the views and updateViewsForActivity reattaches
 * them, both on the main looper. One touch listener serves the bubble and the tracker: down
 * records start positions, move drags, and an up without a drag becomes a tracker toggle or a
 * bubble button click. Configuration-change events reset translations and re-fit the bubble and
 * tracker.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverlayController implements View.OnTouchListener, BubbleLayout.BubbleListener, StepEditPanel.EditStateListener, GuideView.CaptureRequestListener, EventBroadcaster.EventListener {

    public GuideView guideView;
    public RelativeLayout rootLayout;
    /**
     * Set by ACTION_MOVE once the finger passes the drag threshold and cleared on ACTION_UP, so a
     * drag is never also treated as a tap.
     */
    public AtomicBoolean dragged = new AtomicBoolean(false);
    public PromotionCallback actionListener;

    public BubbleLayout bubbleView;
    public CaptionView captionView;
    public ProgressTrackerView progressTrackerView;
    public StepEditPanel dialogView;
    public StateListener preciseCaptureListener;
    /**
     * Kept so updateViewsForActivity can hand the views to it again after reattaching; cleared
     * when editing ends.
     */
    public MappedViewListener dataSource;

    /**
     * Raw screen coordinates of the last ACTION_DOWN; each move is applied as an offset from
     * these.
     */
    public float touchStartX;
    public float touchStartY;

    /**
     * View positions captured at ACTION_DOWN; each ACTION_MOVE adds the finger offset to these.
     */
    public int bubbleStartX, bubbleStartY;
    public int progressStartY;

    /**
     * Mirrors the tracker's expanded state alongside progressTrackerView.toggleExpanded(). It
     * starts true, so the first layout uses the expanded margins.
     */
    public Boolean progressTrackerExpanded = true;

    public OverlayController() {
        this.actionListener = null;
        this.preciseCaptureListener = null;
        this.dataSource = null;
        // Views are created in a task posted to the main looper. If no Application is available
        // when it runs, none are created and every view field stays null, which the null checks
        // elsewhere allow.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Application contextWrapper = SdkCore.getApplicationOrNull();
                if (contextWrapper != null) {
                    createBubbleView(contextWrapper);
                    createCaptionView(contextWrapper);
                    createGuideView(contextWrapper);
                    createProgressTrackerView(contextWrapper);
                    createDialogView(contextWrapper);
                    // updateViewsForActivity posts its own task, so attaching runs only after all
                    // five views exist.
                    updateViewsForActivity();
                }
            }
        });

        // Only this key is handled in onBroadcastEvent2. Other events reaching it are ignored.
        EventBroadcaster.getInstance()
                .register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }

    /**
     * Only detaches: the views keep their state in the fields so updateViewsForActivity can attach
     * them again. The bubble leaves together with rootLayout.
     */
    public void refreshViewVisibility() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils2.removeFromParent(guideView);
                ViewUtils2.removeFromParent(captionView);
                ViewUtils2.removeFromParent(dialogView);
                ViewUtils2.removeFromParent(rootLayout);
                ViewUtils2.removeFromParent(progressTrackerView);
            }
        });
    }

    public void updateViewsForActivity() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkController.getInstance().getCurrentActivity();
                // With no current activity, nothing is attached, but the data source and bubble
                // checks below still run.
                if (activity != null) {
                    ViewUtils2.addViewToDecor(activity, guideView, true);
                    ViewUtils2.addViewToDecor(activity, captionView, false);
                    ViewUtils2.addViewToDecor(activity, dialogView, false);
                    ViewUtils2.addViewToDecor(activity, rootLayout, true);
                    ViewUtils2.addViewToDecor(activity, progressTrackerView, false);
                }

                if (dataSource != null) {
                    setDataSource(dataSource);
                }

                // A bubble with zero width or height has not been laid out yet, so its position
                // cannot be checked.
                if (bubbleView != null && bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0) {
                    keepBubbleInView();
                }
            }
        });
    }

    /**
     * If the bubble's top-left screen point lies outside the visible rectangle of the activity's
     * first root child, the bubble is centered on that rectangle. For example, with a visible rect
     * of 0,0 to 1080,1920 and a 200x100 bubble, it moves to x 440, y 910. Nothing moves when the
     * rect is empty or when the point is already inside.
     */
    public final void keepBubbleInView() {
        try {
            final Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }

            View currentActivityRootView = ViewUtils2.findRootView(activity);
            if (bubbleView != null && currentActivityRootView instanceof ViewGroup && (((ViewGroup) currentActivityRootView)).getChildCount() > 0) {
                View rootViewInActivity = ((ViewGroup) currentActivityRootView).getChildAt(0);
                int loc_for_bubble[] = new int[2];
                bubbleView.getLocationOnScreen(loc_for_bubble);
                Rect currentActivityRect = new Rect();
                rootViewInActivity.getGlobalVisibleRect(currentActivityRect);
                if (currentActivityRect.width() > 0 && currentActivityRect.height() > 0 && !currentActivityRect.contains(loc_for_bubble[0], loc_for_bubble[1])) {
                    bubbleView.setX(currentActivityRect.centerX() - bubbleView.getWidth() / 2);
                    bubbleView.setY(currentActivityRect.centerY() - bubbleView.getHeight() / 2);
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to handleWithPowerModeLayout " + ex.getMessage());
        }
    }

    /**
     * The bubble lives in a full-screen RelativeLayout, and that container, not the bubble, is
     * what gets attached and detached. This controller receives the bubble's callbacks and
     * touches, and the container is raised to translation Z 3.
     */
    public final void createBubbleView(Context c) {
        bubbleView = new BubbleLayout(c, this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout = new RelativeLayout(c);
        rootLayout.setLayoutParams(params);
        rootLayout.addView(bubbleView);
        rootLayout.setTag("WALKME_VIEW");
        bubbleView.setOnTouchListener(this);
        ViewCompat.setTranslationZ(rootLayout, 3);
    }

    /**
     * The guide view is given this controller as its listener and starts hidden.
     */
    public final void createGuideView(Context c) {
        guideView = new GuideView(c, this);
        guideView.setTag("WALKME_VIEW");
        guideView.setVisibility(View.GONE);
    }

    /**
     * layoutProgressTracker runs before the tracker is attached, so its margins come from the
     * current expanded flag and the bubble's present position.
     */
    public final void createProgressTrackerView(Context c) {
        progressTrackerView = new ProgressTrackerView(c);
        progressTrackerView.setTag("WALKME_VIEW");
        layoutProgressTracker();
        progressTrackerView.setOnTouchListener(this);
        ViewCompat.setTranslationZ(progressTrackerView, 2);

    }

    /**
     * The caption starts hidden, placed top-center just below the status bar.
     */
    public final void createCaptionView(Context c) {
        RelativeLayout.LayoutParams params = createBubbleLayoutParams(c);
        captionView = new CaptionView(c);
        captionView.setTag("WALKME_VIEW");
        captionView.setLayoutParams(params);
        ViewCompat.setTranslationZ(captionView, 3);
        captionView.setVisibility(View.GONE);
    }

    /**
     * The edit panel fills the screen, starts hidden, and has the highest translation Z of the
     * overlay views: 5, against 3 for the caption and bubble container and 2 for the tracker.
     */
    public final void createDialogView(Context c) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        dialogView = new StepEditPanel(c, this);
        dialogView.setLayoutParams(params);
        ViewCompat.setTranslationZ(dialogView, 5);
        dialogView.setVisibility(View.GONE);
    }

    /**
     * Wrap-content params, centered horizontally and aligned to the top, with a top margin equal
     * to the status bar height.
     */
    public final RelativeLayout.LayoutParams createBubbleLayoutParams(Context c) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.topMargin = ViewUtils2.getStatusBarHeight(c);
        return params;
    }

    /**
     * Returns null when the guide view was never created.
     */
    public ViewNavigator getGuideResult() {
        if (guideView != null) {
            return guideView.getResult();
        } else {
            return null;
        }
    }

    /**
     * The primary bubble action stops guide tracking; the secondary action starts it.
     */
    @Override
    public void onPrimaryClick() {
        if (guideView != null) {
            guideView.stopTracking();
        }
    }

    @Override
    public void onSecondaryClick() {
        if (guideView != null) {
            guideView.startTracking();
        }
    }

    /**
     * For level 0, the capture listener is refreshed on the calling thread whether or not capture
     * is enabled. The bubble's button state is then set on the main looper: 5 for level 0 enabled,
     * 6 for a higher level enabled, 7 for a higher level disabled. Level 0 disabled, or a negative
     * level, leaves the state unchanged.
     */
    @Override
    public void onCaptureRequested(int level, boolean enabled) {
        if (preciseCaptureListener != null && level == 0) {
            preciseCaptureListener.refresh();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bubbleView != null) {
                    if (level == 0 && enabled) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                    } else if (level > 0 && enabled) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                    } else if (level > 0 && !enabled) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                    }
                }
            }
        });

    }

    public void setActionListener(PromotionCallback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The listener is also handed to the bubble's capture buttons if they exist; a bubble created
     * later does not receive it from here.
     */
    public void setPreciseCaptureListener(StateListener preciseCaptureListener) {
        this.preciseCaptureListener = preciseCaptureListener;
        if (bubbleView != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(preciseCaptureListener);
        }
    }

    /**
     * Stores the source, then on the main looper passes each existing view to accept. The field is
     * read again inside the task, so if editing ends and clears it first, no view is passed. An
     * exception from accept skips the remaining views and is logged.
     */
    public void setDataSource(MappedViewListener dataSource) {
        this.dataSource = dataSource;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (OverlayController.this.dataSource != null) {
                        if (bubbleView != null) {
                            OverlayController.this.dataSource.accept(bubbleView);
                        }
                        if (guideView != null) {
                            OverlayController.this.dataSource.accept(guideView);
                        }
                        if (captionView != null) {
                            OverlayController.this.dataSource.accept(captionView);
                        }
                        if (progressTrackerView != null) {
                            OverlayController.this.dataSource.accept(progressTrackerView);
                        }
                        if (dialogView != null) {
                            OverlayController.this.dataSource.accept(dialogView);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        });
    }


    /**
     * A null key throws inside the outer try and is only logged. Any other key is ignored.
     */
    @Override
    public void onBroadcastEvent(final String event, Bundle data) {
        WalkMeLog.debug("onBroadcastEvent() called with key: %s", event);
        try {
            if (event.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Clearing the bubble's translation before re-fitting means
                            // keepBubbleInView checks its untranslated position. A visible tracker
                            // likewise loses its translation and gets fresh margins.
                            if (OverlayController.this.bubbleView != null) {
                                OverlayController.this.bubbleView.setTranslationX(0);
                                OverlayController.this.bubbleView.setTranslationY(0);
                            }
                            OverlayController.this.keepBubbleInView();
                            if (OverlayController.this.progressTrackerView != null &&
                                    OverlayController.this.progressTrackerView.getVisibility() == View.VISIBLE) {
                                OverlayController.this.progressTrackerView.setTranslationY(0);
                                OverlayController.this.progressTrackerView.setTranslationX(0);
                                OverlayController.this.layoutProgressTracker();
                            }
                        } catch (Exception ex) {
                            WalkMeLog.error("failed to handleWithPowerModeLayout " + ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            WalkMeLog.error("Failed to handle with broadcast event " + ex.getMessage());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Start points for both views are captured on every down, whichever view was touched,
            // because a move shifts the bubble and the collapsed tracker together.
            case MotionEvent.ACTION_DOWN: {
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                if (bubbleView != null) {
                    bubbleStartX = (int) bubbleView.getX();
                    bubbleStartY = (int) bubbleView.getY();
                }
                if (progressTrackerView != null) {
                    progressStartY = (int) progressTrackerView.getY();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // getAndSet both reads whether this gesture was a drag and resets the flag for the
                // next one; a dragged gesture fires no click.
                if (!dragged.getAndSet(false)) {
                    if (v == progressTrackerView) {
                        try {
                            // The toggle area comes from the tracker's start and end coordinates
                            // and is compared with the touch position relative to the touched view
                            // (getX/getY, not raw).
                            Rect rect = new Rect(progressTrackerView.getStartX(), progressTrackerView.getStartY(), progressTrackerView.getEndX(), progressTrackerView.getEndY());
                            if (progressTrackerView.getVisibility() == View.VISIBLE && rect.contains((int) event.getX(), (int) event.getY())) {
                                // Translation is cleared before toggling so layoutProgressTracker
                                // computes margins without the drag offset.
                                progressTrackerView.setTranslationY(0);
                                progressTrackerView.toggleExpanded();
                                progressTrackerExpanded = !progressTrackerExpanded;
                                layoutProgressTracker();
                            }
                        } catch (Exception ex) {
                            WalkMeLog.error("failed to handle with set new LayoutParams to mProgressTrackerView" + ex.getMessage());
                        }
                    } else if (bubbleView != null && actionListener != null) {
                        // Buttons are tested in order: main, secondary, then navigate. Each hit
                        // rect is compared with the touch position relative to the bubble, and the
                        // first hit fires its callback and ends the gesture. The main button must
                        // be enabled; the other two must be visible.
                        Rect hitRect = new Rect();
                        bubbleView.getMainBubbleView().getHitRect(hitRect);
                        if (bubbleView.getMainBubbleView().isEnabled() && hitRect.contains((int) event.getX(), (int) event.getY())) {
                            actionListener.onReady();
                            return true;
                        }
                        bubbleView.getSecondaryBubbleView().getHitRect(hitRect);
                        if (bubbleView.getSecondaryBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                            actionListener.onClose();
                            return true;
                        }
                        bubbleView.getNavigateBubbleView().getHitRect(hitRect);
                        if (bubbleView.getNavigateBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                            // Navigate passes true when that button's state is 2.
                            actionListener.onVisibilityChanged(bubbleView.getNavigateBubbleView().getState() == 2);
                            return true;
                        }
                    }
                }
                // Every up is consumed, whether or not anything fired.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // 50 raw pixels on either axis marks a drag; for example, a move of 30 right and
                // 60 down counts.
                if (Math.abs((event.getRawX() - touchStartX)) > 50 ||
                        Math.abs((event.getRawY() - touchStartY)) > 50) {
                    dragged.set(true);
                }
                // the expanded progress tracker itself is not draggable
                if (bubbleView == null || progressTrackerView == null || (v == progressTrackerView && progressTrackerExpanded)) {
                    return true;
                }
                // The bubble follows the finger from its down-time position: at x 100 with the
                // finger moved 40 right, it goes to x 140.
                bubbleView.setX((int) (bubbleStartX + (event.getRawX() - touchStartX)));
                bubbleView.setY((int) (bubbleStartY + (event.getRawY() - touchStartY)));
                // The collapsed tracker follows only vertically, keeping its distance from the
                // bubble.
                if (!progressTrackerExpanded) {
                    progressTrackerView.setY((int) (progressStartY + (event.getRawY() - touchStartY)));
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Closes the edit panel only while it is editing, and returns whether it did.
     */
    public boolean dismissDialog() {
        if (dialogView != null && dialogView.isEditing()) {
            dialogView.close();
            return true;
        }
        return false;
    }

    @Override
    public void onEditStateChanged(boolean editing) {
        // Ending an edit drops the data source, so later reattachments no longer pass views to it.
        if (!editing) {
            dataSource = null;
        }
    }

    /**
     * Margins on full-screen params set a vertical band for the tracker within a parent as tall as
     * the window. Expanded band: top is the status bar height minus the Y translation, which
     * cancels the drawn offset, and the band is 27 dp tall. Collapsed band: 20 dp tall, starting
     * 15 dp below the bubble's bottom. At density 2 with window height 1920 and bubble bottom 500,
     * the margins are top 530 and bottom 1350, leaving 40 px. Expanded with no Application, both
     * margins stay 0.
     */
    public final void layoutProgressTracker() {
        try {
            FrameLayout.LayoutParams progressTrackerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (progressTrackerExpanded) {
                Application contextWrapper = SdkCore.getApplicationOrNull();
                if (contextWrapper != null) {
                    progressTrackerLayoutParams.topMargin = ViewUtils2.getStatusBarHeight(contextWrapper) - (progressTrackerView != null ? (int) progressTrackerView.getTranslationY() : 0);
                    progressTrackerLayoutParams.bottomMargin = ViewUtils2.getWindowSize().y - ViewUtils2.dpToPx(20) - ViewUtils2.getStatusBarHeight(contextWrapper) - ViewUtils2.dpToPx(7) + (progressTrackerView != null ? (int) progressTrackerView.getTranslationY() : 0);
                }
            } else {
                int topMargin = (bubbleView != null ? (int) bubbleView.getY() + bubbleView.getHeight() : 0);
                progressTrackerLayoutParams.topMargin = topMargin + ViewUtils2.dpToPx(15);
                progressTrackerLayoutParams.bottomMargin = ViewUtils2.getWindowSize().y - ViewUtils2.dpToPx(20) - topMargin - ViewUtils2.dpToPx(15);
            }

            // With no tracker, the computed params are discarded.
            if (progressTrackerView != null) {
                progressTrackerView.setLayoutParams(progressTrackerLayoutParams);
            }
        } catch (Exception ex) {
            WalkMeLog.error("handleWithProgressTrackerLayout failed " + ex.getMessage());
        }
    }
}
