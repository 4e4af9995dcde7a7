/*
 * Shows a walkthrough promotion over the app. The constructor builds the mask and content views
 * from the promotion model and starts the entry animation; when accessibility is on, a click on
 * the target view completes the promotion. Taps are routed through handleTap, which completes,
 * cancels or passes them through, while tracker callbacks keep the highlight and the current
 * step's element in sync. A global layout listener on the content view repositions it on each
 * layout pass: it pins the view to the bottom of the visible area for input fields and flips its
 * side when it would cover the target. The listener removes itself once no further adjustment is
 * needed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.Component;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class PromotionOverlay extends PromotionOverlayView implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Lets a layout pass restart the animation only once, on the first pass that qualifies.
     */
    public boolean firstLayoutPending = true;

    public PromotionOverlay(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, PromotionCallbacks.Listener ctaListener) {
        super(context, layoutParams, promotion, ctaListener);

        // The cast runs outside the try block, so the promotion must be a WalkthroughPromotion or
        // the constructor throws.
        WalkthroughPromotion promo = (WalkthroughPromotion) promotion;
        addComponents(context);

        // The model's animation takes priority; the promotion's own animation is used only when
        // the model or its animation is absent.
        animationSpec = (promotionModel != null  && promotionModel.getAnimation() != null) ? promotionModel.getAnimation() : promo.getAnimation();
        startAnimation(animationSpec);
        try {
            AppConfig appConfig = SdkController.getInstance().getAppData();
            if (targetView != null && appConfig != null && appConfig.isAccessibilityEnabled()) {
                targetView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(view, event);
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            completePromotion();
                        }
                    }
                });
            }

            // Lifts the overlay above sibling views that share its elevation.
            ViewCompat.setTranslationZ(this, 1);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onViewMoved(int x, int y) {

        if (highlight != null) {
            highlight.refreshOverlay();
        }
    }

    @Override
    public void onWebBoundsChanged(RectF rect) {

        if (highlight != null) {
            highlight.updateRect(rect);
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // A swipe is handled like a tap with no target view.
        handleTap (null, event);
    }

    @Override
    public void onVisibilityChanged2(boolean isVisible) {
        super.onVisibilityChanged2(isVisible);
    }

    /**
     * A tap inside the content area does one of three things: it completes a highlight promotion,
     * refocuses an input target whose step is not yet valid, or completes the promotion when the
     * step data is missing or invalid. When both the step and its data are valid, the tap does
     * nothing. Outside the area, a step marked dismiss-on-any-tap cancels the promotion. In both
     * outside cases the result is the style's clickable flag, or false when there is no style.
     */
    @Override
    public boolean handleTap(View target, MotionEvent event) {
        WalkthroughPromotion wp = (WalkthroughPromotion)promotion;

        if (isTouchInside(event)) {
            if (promotionModel != null && promotionModel.isHighlight()) {
                //tap inside highlight
                completePromotion();

                return true;
            }

            if (!wp.isCurrentStepValid() && inputFocusable) {
                if (targetView != null) {
                    //if it is input field we reopen keyboard
                    focusEditText(targetView);
                }
            } else if (!wp.isCurrentStepValid() || wp.getCurrentStepData() == null || !wp.getCurrentStepData().isValid()) {
                //this is not edditText promo or edditText failed with promo.isValid() so we can complete the promo
                completePromotion();
            }

            //inside tap means we should not propogate the event under promosoe
            return false;
        }

        if (wp.getCurrentStep() != null && wp.getCurrentStep().getElement() != null &&
                wp.getCurrentStep().getElement().isDismissOnAnyTap()) {
            cancelPromotion();
            return promotionStyle != null && promotionStyle.isClickable();
        }

        return promotionStyle != null && promotionStyle.isClickable();
    }

    /**
     * Walks the model's components, looks each one's canvas up by id and skips any component
     * without a canvas. A mask component styles the overlay; a promotion component builds the
     * content view unless the layout is a tablet layout.
     */
    public final void addComponents(Context ctx) {

        try {
            if (promotionModel == null) {
                return;
            }

            for (Component component : promotionModel.getComponents()) {
                int canvasId = component.getCanvasId();
                WidgetContainer spec = promotionModel.getCanvas().get(canvasId);
                if (spec == null) {
                    continue;
                }

                WidgetStyle tooltipStyle = ViewStyleParser.parseStyle(spec.getStyle()) ;
                switch (component.getType()) {
                    case COMPONENT_TYPE_MASK:
                        applyStyle(tooltipStyle);
                        break;
                    case COMPONENT_TYPE_PROMOTION:
                        if (isTabletLayout)
                            continue;
                        overlayContent = createContentView(ctx);
                        if (overlayContent == null) {
                            // A null content view ends the whole method, so later components are
                            // not processed.
                            return;
                        }
                        hostRef = new WeakReference<>(overlayContent);
                        // Registers onGlobalLayout, which positions the content once it has been
                        // measured.
                        overlayContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
                        try {
                            if (promotionStyle != null && promotionStyle.getDropShadow() != null) {
                                // The shadow frame is added before the content, so it is drawn
                                // beneath it.
                                backgroundFrame = new FrameLayout(ctx);
                                PromotionViewFactory2.applyShadow(backgroundFrame, layoutParams, promotionStyle);
                                addView(backgroundFrame);
                            }
                        } catch (Exception e) {
                            WalkMeLog.error("failed to add shadow " + e.getMessage());
                        }
                        addView(overlayContent);
                        break;
                }
            }
        }  catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }




    @Override
    public void onTrackElementEditorAction(UiElement elm) {

        super.onTrackElementEditorAction(elm);
        // Completes the promotion on a keyboard action only for a web input whose element is a
        // keyboard-enter trigger; any other editor action just marks the keyboard visible.
        if (webContent != null && promotionModel != null && webContent.isInput() && promotionModel.getElement() != null && promotionModel.getElement().isKeyboardEnterTrigger()) {
            editorActionDone = true;
            completePromotion();
        } else {
            keyboardVisible = true;
        }
    }

    @Override
    public void onTrackElementChangedFrame(UiElement elm) {
        super.onTrackElementChangedFrame(elm);

        try {
            if (highlight != null) {
                highlight.updateRect(elm.getFrame());
            }

            // Keeps the current step's element up to date, so that onGlobalLayout reads the new
            // frame when the target is a web view.
            ElementInfo eInfo = ((WalkthroughPromotion)promotion).getCurrentStepData();
            if (eInfo != null) {
                eInfo.setUiElement(elm);
            }

        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    @Override
    public void onGlobalLayout()  {

        try {
            // The host is held weakly. Once it is gone, the pass does nothing and the listener
            // stays registered.
            if (hostRef == null || hostRef.get() == null) {
                return;
            }

            Activity current = SdkController.getInstance().getCurrentActivity();
            int statusBarHeight = 0;
            int titleBarHeight = 0;
            if (current != null) {
                statusBarHeight = ViewUtils2.getStatusBarHeight(current);
                View view = getParent() instanceof View ? (View) getParent() : current.getWindow().findViewById(android.R.id.content);
                // The title bar height is the parent's top minus the status bar height, clamped at
                // 0. For example, a top of 80 and a status bar of 24 give 56, while a top of 24
                // gives 0.
                titleBarHeight = view.getTop();
                titleBarHeight = titleBarHeight > statusBarHeight ? titleBarHeight - statusBarHeight : 0;
            }

            WalkthroughPromotion promo = (WalkthroughPromotion)promotion;
            boolean done = true;
            ElementInfo eInfo = promo.getCurrentStepData();
            // For a valid step, or a target that holds an EditText, done stays false. The listener
            // then keeps repositioning on later passes, for example as the keyboard opens or
            // closes.
            if (eInfo != null && eInfo.isValid() || targetView != null && ViewUtils2.findDescendantOfType(EditText.class, targetView) != null) {
                //this is real editText so just put on bottom
                if (promotionStyle != null && !TextUtils.isEmpty(promotionStyle.getLink()) && promotionStyle.getLink().equals("bottom")) {
                    Rect visibleThenDisplayFrame = ViewUtils.getVisibleDisplayRect(hostRef.get().getRootView());
                    // Pins the host to the bottom of the visible display frame. For example, a
                    // frame from 0 to 1200, a host height of 300 and a title bar of 0 give a y of
                    // 900.
                    hostRef.get().setY(visibleThenDisplayFrame.bottom - visibleThenDisplayFrame.top - hostRef.get().getHeight() + titleBarHeight);
                }
                done = false;
            }

            Rect visibleFrame = new Rect();
            hostRef.get().getGlobalVisibleRect(visibleFrame);
            // A host pushed above the screen is moved down to sit just below the title bar.
            if (visibleFrame.top < 0) {
                hostRef.get().setY(titleBarHeight);
            }

            //check intersect with text
            Rect targetFrame = new Rect();
            if (targetView != null) {
                // A web view's own rect does not locate the element, so the target rect comes from
                // the tracked element's frame; without that frame the target rect stays empty.
                if (targetView instanceof WebView) {
                    if (eInfo != null) {
                        UiElement bounds = eInfo.getUiElement();
                        RectF frame = bounds != null ? bounds.getFrame() : null;
                        if (frame != null) {
                            targetFrame = new Rect((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
                        }
                    }
                } else {
                    targetView.getGlobalVisibleRect(targetFrame);
                }
            }

            Rect visibleThenFrame = ViewUtils.getVisibleDisplayRect(hostRef.get().getRootView());
            // Reverse is true when the host fits wholly above the target, or wholly below it
            // within the visible display.
            boolean reverse = visibleFrame.height() + titleBarHeight <= targetFrame.top || targetFrame.bottom + visibleFrame.height() <= visibleThenFrame.bottom;
            // Shifts the host rect back inside the display while keeping its size. For example, a
            // left of -20 and a right of 280 become 0 and 300.
            if (visibleFrame.left < 0) {
                visibleFrame.right -= visibleFrame.left;
                visibleFrame.left = 0;
            }
            if (visibleFrame.top < 0) {
                visibleFrame.bottom -= visibleFrame.top;
                visibleFrame.top = 0;
            }
            if (visibleFrame.right > visibleThenFrame.right) {
                visibleFrame.left -= visibleFrame.right - visibleThenFrame.right;
                visibleFrame.right = visibleThenFrame.right;
            }
            if (visibleFrame.bottom > visibleThenFrame.bottom) {
                visibleFrame.top -= visibleFrame.bottom - visibleThenFrame.bottom;
                visibleFrame.bottom = visibleThenFrame.bottom;
            }

            // When Rect.intersect returns true, it also shrinks visibleFrame to the overlap. The
            // side flips only when reverse holds, the host still covers the target, and the
            // subtitle sets no vertical offset.
            if (promotionStyle != null && reverse && visibleFrame.intersect(targetFrame) && (TextUtils.isEmpty(promotionStyle.getSubtitle()) || ViewHelper.parseDimension("y", promotionStyle.getSubtitle(), 100) == 0)) {
                // An empty or "top" link becomes "bottom", and anything else becomes "top"; the
                // message and tooltip follow the same side.
                String link = TextUtils.isEmpty(promotionStyle.getLink()) || promotionStyle.getLink().equals("top") ? "bottom" : "top";
                promotionStyle.setLink(link);
                promotionStyle.setMessage(link);
                promotionStyle.setTooltip(link);
                // Only the rebuilt layout's params are copied onto the existing host. Done is
                // false, so the next pass checks the new position.
                PromotionLayout layout = createContentView(getContext());
                if (layout != null)
                    hostRef.get().setLayoutParams(layout.getLayoutParams());
                done = false;
            }  else if (done || animationSpec != null && !AnimationUtils.isVerticalTooltip(animationSpec)) {
                if (firstLayoutPending) {
                    firstLayoutPending = false;
                    startAnimation(animationSpec);
                }

            }

            if (done) {
                //calculate only one time
                hostRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }


}
