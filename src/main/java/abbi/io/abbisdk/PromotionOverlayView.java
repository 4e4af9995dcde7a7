/*
 * Dims the screen around a walkthrough step's target view and decides when that step is finished.
 * The constructor reads the target from the WalkthroughPromotion host and parses the step style.
 * It registers attach, pre-draw, global touch, keyboard and web-element listeners, binds the
 * target's EditText for input steps, and builds a swipe detector for swipe steps. Events then feed
 * completePromotion, completeIfReady or the skippable checks, and each of these reports through
 * promotionListener.onSubmitted or the inherited listener. hide() unregisters everything and puts
 * back the EditText listeners saved earlier. Subclasses supply tap handling and repositioning when
 * the target moves.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WebBridge;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One instance is registered with every event source, so each callback below reads the same shared
 * step state (promotionModel, targetView, inputFocusable, editorActionDone).
 */
public abstract class PromotionOverlayView extends OverlayView implements
        View.OnTouchListener,
        KeyboardVisibilityListener.KeyboardToggleListener,
        WMJsBridgeInterface.ElementListener,
        ViewTreeObserver.OnPreDrawListener,
        TextView.OnEditorActionListener,
        TouchSwipeDetector.SwipeListener,
        TouchEventDispatcher.EventListener {

    /**
     * Built only in applyStyle for a clickable style; onPreDraw asks it to refresh when the target
     * moves.
     */
    public SpotlightDrawable highlight;
    /**
     * Exists only for swipe steps that have a target view; onDispatchedTouchEvent feeds it, and
     * hide() sets it to null.
     */
    public TouchSwipeDetector touchTracker = null;
    /**
     * True only when applyStyle installed the spotlight with a non-transparent dim color.
     */
    public boolean backgroundApplied;
    /**
     * Taken from the step element's isInputStep; it gates EditText binding, the keyboard and focus
     * triggers, and listener restoration in hide().
     */
    public boolean inputFocusable = false;
    /**
     * Set once the enter-key trigger has completed the step, so a later focus loss or keyboard
     * close does not submit it a second time.
     */
    public boolean editorActionDone = false;
    /**
     * Used as it stands: it becomes false once the keyboard has been shown and returns to true
     * after a keyboard-close completion or a failed editor action. The keyboard-closed trigger
     * only fires while it is false.
     */
    public boolean keyboardVisible = true;
    public PromotionStep promotionModel;
    public PromotionCallbacks.Listener promotionListener;
    public WidgetStyle promotionStyle;
    public View.OnAttachStateChangeListener attachListener;
    public WMPromotionObject promotion;
    public boolean isTabletLayout;
    public UiElement webContent;
    /**
     * Height from the construction params, kept as the tablet fallback when onToggleSoftKeyboard
     * restores the overlay height.
     */
    public final int originalHeight;
    public WeakReference<PromotionLayout> hostRef;
    /**
     * Weak reference, so the overlay does not keep the app's own listener alive; hide() reinstalls
     * it.
     */
    public WeakReference<View.OnFocusChangeListener> savedFocusListener;
    /**
     * The app's own editor listener; onEditorAction calls it after handling the step, and hide()
     * reinstalls it.
     */
    public WeakReference<TextView.OnEditorActionListener> savedEditorListener;
    /**
     * Null when the host has no view, and set to null by hide(); most tracking below is skipped
     * while it is null.
     */
    public View targetView;
    /**
     * Screen position seen at the last pre-draw pass; onPreDraw diffs against it to find movement.
     */
    public int[] lastLocation = new int[2];

    /**
     * Called from onTouch only for ACTION_DOWN on non-swipe steps; its return value becomes
     * onTouch's result.
     */
    public abstract boolean handleTap(View view, MotionEvent event);

    /**
     * Receives the pixel shift between two pre-draw passes for a visible non-WebView target, e.g.
     * last [0,300] and new [0,250] give (0,-50).
     */
    public abstract void onViewMoved(int dx, int dy);

    /**
     * Receives the web element's frame shifted by the WebView's vertical movement.
     */
    public abstract void onWebBoundsChanged(RectF bounds);

    /**
     * Entry point for the delayed runnable posted by scheduleRefresh; it only forwards to
     * completeIfReady.
     */
    public static void refreshAfterDelay(PromotionOverlayView overlay) {
        overlay.completeIfReady();
    }

    public PromotionOverlayView(Context context,
                                RelativeLayout.LayoutParams params,
                                WMPromotionObject model,
                                PromotionCallbacks.Listener listener) {
        super(context, params);
        // Captured before any keyboard resize can change the layout height.
        originalHeight = params.height;
        promotionListener = listener;

        promotion = model;
        // Unchecked cast: a model that is not a WalkthroughPromotion throws ClassCastException
        // here.
        WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) model;
        if (walkthroughPromotion.getHost() != null) {
            targetView = walkthroughPromotion.getHost().getView();
        }
        isTabletLayout = ViewUtils2.isTablet();
        if (targetView != null) {// its exist
            // Seeds the baseline, so the first onPreDraw only reacts to real movement rather than
            // to the default [0,0].
            lastLocation = ViewUtils.getScreenLocation(targetView);
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A detached target usually means the screen changed; after a 50 ms delay
                    // completeIfReady decides between skip-submit and completion.
                    scheduleRefresh(v);
                }
            };
            targetView.addOnAttachStateChangeListener(attachListener);
            // onPreDraw now runs before each draw pass of the target's view tree, which is how
            // movement is detected.
            targetView.getViewTreeObserver().addOnPreDrawListener(this);
            // Any failure while reading web step data is swallowed and leaves webContent null, so
            // the web-specific paths stay off.
            try {
                if (walkthroughPromotion.getCurrentStepData() != null && walkthroughPromotion.getCurrentStepData().isWebElement()) {
                    this.webContent = walkthroughPromotion.getCurrentStepData().getUiElement();
                    // Subscribes to this element's bridge events (focus out, visibility) delivered
                    // to the onTrackElement* callbacks.
                    WebBridge.getInstance().addElementListener(this.webContent,this);
                }
            } catch (Exception exception) {
            }

        }
        // Global touch stream used only to drive swipe detection in onDispatchedTouchEvent.
        TouchEventDispatcher.getInstance().addListener(this);
        this.setOnTouchListener(this);
        // Stays null when there is no current step or no canvas JSON; createContentView then
        // returns null.
        promotionStyle = null;
        promotionModel = walkthroughPromotion.getCurrentStep();
        if (promotionModel != null) {
            JSONObject content = promotionModel.getPrimaryCanvasJson();
            if (content != null) {
                promotionStyle = ViewStyleParser.parseStyle(content);
            }
            if (promotionModel.getElement() != null) {
                inputFocusable = promotionModel.getElement().isInputStep();
            }
            // Precedence: an animation already set by the superclass wins, then the step's own,
            // then the promotion-wide one.
            if (this.animationSpec == null) {
                this.animationSpec = promotionModel.getAnimation();
                if (this.animationSpec == null) {
                    this.animationSpec = walkthroughPromotion.getAnimation();
                }
            }
        }
        AppConfig config = SdkController.getInstance().getAppData();
        // The per-promotion flag overrides the app config default, but focus is only requested
        // when a config exists.
        boolean requestAccessibilityFocus = (config != null && config.isAccessibilityFocusRequested());
        if (promotion.getIsRequestAccessibilityFocus() != null) {
            requestAccessibilityFocus = promotion.getIsRequestAccessibilityFocus();
        }
        if (config != null) {
            try {
                if (config.isAccessibilityEnabled() && requestAccessibilityFocus) {
                    //if accessibility is enable on device and if config default value true or promotion default value true
                    boolean isAccessibilityEnabled = SessionData.getInstance().getAccessibilityState().equals("enabled");
                    boolean canFocus = true;
                    if (isAccessibilityEnabled) {
                        // For input steps the overlay does not take focus, so the EditText and
                        // keyboard keep it.
                        if (promotion.isCurrentStepWT()) {
                            //if step is wt focus it is default
                            WalkthroughPromotion currentStep = (WalkthroughPromotion) promotion;
                            if (currentStep != null && inputFocusable) {
                                // if input step focus key board is first priority
                                canFocus = false;
                            }
                        }
                        if (canFocus) {
                            this.setFocusable(true);
                            this.setFocusableInTouchMode(true);
                            this.requestFocus();
                            this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            // Live regions need API level above 19; older devices get focus and
                            // the event without it.
                            if (Build.VERSION.SDK_INT > 19)
                                this.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                            this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }

                    }
                }
            } catch (Exception e) {
                WalkMeLog.error("can't requestfocus in accessibility" + e.getMessage());
            }
        }
        // Arrow placement: a tooltip of "top" (any case) gives "top", any other non-empty tooltip
        // gives "bottom"; with no tooltip an empty link defaults to "bottom", and a set link is
        // kept.
        if (promotion.isCurrentStepWT() && promotionStyle != null) {
            if (!TextUtils.isEmpty(promotionStyle.getTooltip())) {
                promotionStyle.setLink(promotionStyle.getTooltip().equalsIgnoreCase("top") ? "top" : "bottom");
            } else if (TextUtils.isEmpty(promotionStyle.getLink())) {
                this.promotionStyle.setLink("bottom");
            }
        }
        WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity());

        // Keyboard show/hide events for the current activity arrive at onToggleSoftKeyboard.
        KeyboardVisibilityListener.addListener(activityWeakReference, this);
        if (inputFocusable) {
            // targetView may be null here; bindEditText swallows the resulting failure and binds
            // nothing.
            bindEditText(targetView);
        }
        // The detector watches the target view with the step's sensitivity and direction and
        // reports back through the SwipeListener methods.
        if (targetView != null && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isSwipeStep()) {
            touchTracker = new TouchSwipeDetector(promotionModel.getElement().getSwipeSensitivity(), promotionModel.getElement().getSwipeDirection(), targetView, this);
        }
    }

    /**
     * Returns null when no style was parsed. Otherwise it wraps the step, style, layout params and
     * listener in a PromotionLayout, adding a close button only when the style is visible.
     */
    public PromotionLayout createContentView(Context context) {
        if (promotionStyle == null) {
            return null;
        }

        PromotionLayout host = new PromotionLayout(
                context,
                promotionModel,
                promotionStyle,
                layoutParams,
                promotionListener
        );
     
        if (promotionStyle.isVisible()) {
            host.addView(PromotionViewFactory2.createCloseButton(context, promotion.getPromotionId(), promotionListener));
        }
        return host;
    }

    /**
     * Posted to the main looper, so callers on any thread can use it. The dim color defaults to
     * the shadow color; when getFontFamily is set, it is parsed as a color and its alpha scaled by
     * getFontWeight parsed as a float, and any parse failure keeps the default.
     */
    public void applyStyle(final WidgetStyle widgetStyle) {
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable() {
            @Override
            public void run() {
                int customColor = Theme.SHADOW_COLOR;
                if (widgetStyle != null && widgetStyle.getFontFamily() != null) {
                    try {
                        customColor = ViewUtils2.scaleColorAlpha(Color.parseColor(widgetStyle.getFontFamily()), Float.parseFloat(widgetStyle.getFontWeight()));
                    } catch (Exception ihp) {
                    }
                }
                setBackgroundColor(customColor);

                WMPromotionObject wmPromotionObject = PromotionOverlayView.this.promotion;
                if (wmPromotionObject != null) {

                    SpotlightTarget spotlightTarget = ((WalkthroughPromotion) wmPromotionObject).getHost();
                    if (spotlightTarget != null) {
                        // The spotlight is only installed for clickable styles; an invalid current
                        // step refreshes the host first, so the cut-out uses fresh bounds.
                        if (widgetStyle != null && widgetStyle.isClickable()) {
                            if (!((WalkthroughPromotion) PromotionOverlayView.this.promotion).isCurrentStepValid()) {
                                spotlightTarget.refresh();
                            }
                            highlight = new SpotlightDrawable(spotlightTarget, widgetStyle);
                            ViewUtils2.setViewBackground(PromotionOverlayView.this, highlight);
                            // The spotlight drawable replaces the plain background, and this flag
                            // records whether a visible dim color is in use.
                            backgroundApplied = customColor != Color.TRANSPARENT;
                        }

                    }
                }


            }
        });

    }

    /**
     * Focuses the EditText found under contentRoot and opens the keyboard, forced in landscape and
     * implicit in portrait. It then stretches the overlay to MATCH_PARENT only when the input
     * method service was available. Failures are ignored.
     */
    public void focusEditText(View contentRoot) {
        try {
            View input = ViewUtils2.findDescendantOfType(EditText.class, contentRoot);
            if (input instanceof EditText) {
                EditText editText = (EditText) input;
                editText.requestFocus();
                editText.setOnEditorActionListener(this);
                Activity mActivity = ViewUtils2.getActivity(editText);
                if (mActivity != null) {
                    mActivity.getWindow()
                            .getAttributes().softInputMode =
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                }
                Application app = SdkCore.getApplicationOrNull();
                if (app != null) {
                    InputMethodManager imm = (InputMethodManager) app.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        if (ViewUtils2.isLandscape(contentRoot.getContext())) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                        } else {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Takes over the target's EditText for an input step. It auto-focuses and shows the keyboard
     * only for walkthrough steps with inputAutoFocus, saves the existing editor and focus
     * listeners, and installs this overlay's own ones.
     */
    public final void bindEditText(View contentRoot) {
        try {
            View input = ViewUtils2.findDescendantOfType(EditText.class, contentRoot);
            if (input instanceof EditText) {
                EditText editText = (EditText) input;

                //auto focus only for WT steps with inputAutoFocus
                boolean autoFocus = promotion instanceof WalkthroughPromotion && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isInputAutoFocus();
                if (autoFocus) {
                    editText.requestFocus();
                    Activity mActivity = null;
                    // Prefers the EditText's own activity context and falls back to the SDK's
                    // current activity.
                    if ((editText.getContext() instanceof Activity)) {
                        mActivity = (Activity) editText.getContext();
                    } else {
                        mActivity = SdkController.getInstance().getCurrentActivity();
                    }
                    if (mActivity != null) {
                        mActivity.getWindow()
                                .getAttributes().softInputMode =
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                        Application app = SdkCore.getApplicationOrNull();
                        if (app != null) {
                            InputMethodManager imm = (InputMethodManager) app.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                }
                // Saved before being overwritten, so onEditorAction can chain to them and hide()
                // can put them back.
                savedEditorListener = new WeakReference<>(ViewUtils2.getEditorActionListener(editText));
                savedFocusListener = new WeakReference<>(ViewUtils2.getFocusChangeListener(editText));
                editText.setOnEditorActionListener(this);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only focus loss matters; it completes the step when the element uses the
                        // focus-lost trigger and the enter key has not already done so.
                        if (hasFocus)
                            return;

                        if (inputFocusable && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isFocusLostTrigger())
                            if (!editorActionDone) {
                                completePromotion();
                            }

                    }
                });
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Posts on the view's own queue with a 50 ms delay; a null view schedules nothing.
     */
    public void scheduleRefresh(View v) {
        if (v != null)
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAfterDelay(PromotionOverlayView.this);
                }
            }, 50);
    }

    /**
     * Tracks the keyboard trigger and resizes the overlay. Trace: keyboard shown sets
     * keyboardVisible to false; a later hide with no editor action then completes the step when
     * the keyboard-closed trigger is set, and the resize is skipped. Otherwise the overlay bottom
     * is matched to the parent's visible display height.
     */
    @Override
    public void onToggleSoftKeyboard(boolean visible) {
        boolean isCompleted = false;

        if (this.keyboardVisible == false && visible == false && editorActionDone == false && inputFocusable) {
            //keyboard finished
            if (promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isKeyboardClosedTrigger()) {

                completePromotion();
                isCompleted = true;
                this.keyboardVisible = true;

            }
        }
        if (visible)
            this.keyboardVisible = false;
        if (isCompleted)
            return;
        try {
            if (getParent() instanceof ViewGroup) {
                Rect r = ViewUtils.getVisibleDisplayRect((ViewGroup) getParent());
                // Only resizes when the height actually differs, avoiding needless layout and
                // invalidation.
                if (getBottom() != getTop() + r.height()) {
                    setBottom(getTop() + r.height());
                    // On keyboard close outside fullscreen, the layout height is restored so the
                    // next layout pass covers the full screen again.
                    if (!visible && !ViewUtils2.isFullscreen()) {
                        Point size = ViewUtils2.getScreenSize(getContext());
                        // Tablets use the app root view's height, falling back to originalHeight
                        // when no activity or root view is found.
                        if (ViewUtils2.isTablet()) {


                            Activity act = SdkController.getInstance().getCurrentActivity();
                            if (act != null) {
                                View view = ViewUtils2.findTargetRootView(act, true);
                                if (view != null) {
                                    getLayoutParams().height = view.getHeight();
                                } else {
                                    getLayoutParams().height = this.originalHeight;
                                }
                            } else {
                                getLayoutParams().height = this.originalHeight;
                            }
                        } else {
                            // Phones use the screen size height; without it, real height minus top
                            // and status bar, e.g. 2400 - 0 - 80 = 2320.
                            getLayoutParams().height = size == null ? ViewUtils2.getRealScreenSize().y - getTop() - ViewUtils2.getStatusBarHeight(getContext()) : size.y;

                        }
                    }

                    invalidate();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }


    /**
     * Web-input counterpart of the EditText focus listener: completes on focus loss unless the
     * enter key already did.
     */
    @Override
    public void onTrackElementFocusOut(UiElement element) {
        if (webContent != null && webContent.isInput() && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isFocusLostTrigger())
            if (!editorActionDone) {
                completePromotion();
            }
    }

    /**
     * Swipe steps consume touches outside the target and let those inside pass through, so the
     * target receives the swipe. For other steps only ACTION_DOWN reaches handleTap; every other
     * action returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isSwipeStep()) {
                return !isTouchInside(event);
            }

        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        return handleTap(v, event);

    }

    /**
     * Intentionally empty; swipe completion is not handled in this class.
     */
    @Override
    public void onSwipe(MotionEvent event) {

    }

    /**
     * For swipe steps every globally dispatched event is fed to the detector; errors are logged
     * and dropped.
     */
    @Override
    public void onDispatchedTouchEvent(MotionEvent event) {
        try {

            if (promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isSwipeStep()) {

                if (touchTracker != null) {
                    touchTracker.onTouchEvent(event);
                }

            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Reruns the delayed readiness check against the current target.
     */
    public void rescheduleRefresh() {
        scheduleRefresh(targetView);
    }

    /**
     * A skippable walkthrough step is submitted with its element's CTA id and value. Otherwise the
     * inherited listener is told the step completed. Any exception, including a null
     * promotionListener, is swallowed.
     */
    public final void completeIfReady() {
        try {
            if (promotion != null && promotion.isCurrentStepWT() && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isSkippable()) {
                StepElement element = promotionModel.getElement();
                promotionListener.onSubmitted(element.getCtaId(), element.getCta(), promotion.getPromotionId());
                return;
            } else if (listener != null) {
                listener.onComplete();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Hit-tests a touch against the target. The coordinate system depends on isTargetRootOffset:
     * view-relative getX/getY when true, raw screen coordinates otherwise. A WebView target with a
     * known web element tests against the element's frame; all others test against the global
     * visible rect. Errors count as outside.
     */
    public boolean isTouchInside(MotionEvent event) {
        try {
            if (targetView == null) {
                return false;
            }
            boolean isRawTouch = ViewUtils2.isTargetRootOffset();
            int x = (int) (isRawTouch ? event.getX() : event.getRawX());// compatible with all screen orientation
            int y = (int) (isRawTouch ? event.getY() : event.getRawY());// compatible with all screen orientation
            if (targetView instanceof WebView) {
                ElementInfo elementInfo = ((WalkthroughPromotion) promotion).getCurrentStepData();
                if (elementInfo != null) {
                    UiElement bounds = elementInfo.getUiElement();
                    if (bounds != null) {
                        return bounds.getFrame().contains(x, y);
                    }
                }
            }
            Rect visibleArea = new Rect();
            targetView.getGlobalVisibleRect(visibleArea);
            return visibleArea.contains(x, y);
        } catch (Exception ex) {
            return false;
        }
    }

    public void cancelPromotion() {
        if (promotionListener != null)
            promotionListener.onSubmitted(-1L, "abbi://cancel", promotion.getPromotionId());
    }

    /**
     * Unregisters the web listener only while the step is still valid and web content exists, and
     * drops the touch listener so later taps do not reach handleTap. It then submits the element's
     * CTA; a step without an element submits nothing.
     */
    public void completePromotion() {
        try {
            WalkthroughPromotion tmp = (WalkthroughPromotion) promotion;
            //if web content not destroyed
            if (tmp != null && tmp.isCurrentStepValid() && webContent != null) {
                WebBridge.getInstance().removeElementListener(webContent.getKey(), this);
            }
            this.setOnTouchListener(null);
        } catch (Exception e) {

        }
        if (promotionListener != null && promotionModel != null) {
            StepElement stepElement = promotionModel.getElement();
            if (stepElement != null) {
                promotionListener.onSubmitted(stepElement.getCtaId(), stepElement.getCta(), promotion.getPromotionId());
            }
        }
    }

    /**
     * Runs on a background executor. For skippable steps it submits the skip when the target is
     * null, its window is GONE, the overlay is detached, or a fresh lookup returns a wrapper whose
     * view is gone. The events data is marked skippable before submitting.
     */
    @Override
    public void onVisibilityChanged2(final boolean visible) {
        //visibility check for skippable step
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                boolean shouldSubmit = false;
                StepElement element = promotionModel != null ? promotionModel.getElement() : null;
                if (element != null && element.isSkippable()) {
                    View target = targetView;
                    //current step is skippable and we are going next step
                    if (target == null || target.getWindowVisibility() == View.GONE || getParent() == null) {
                        shouldSubmit = true;
                    } else {
                        //check if step target can still be found
                        Activity activity = SdkController.getInstance().getCurrentActivity();
                        if (activity != null) {
                            WeakViewWrapper stepTarget = ViewFinder.findElement(new WeakReference<Activity>(activity), element, false, false);
                            // A null lookup result does not count as missing; only a wrapper with
                            // a cleared view triggers the skip.
                            if (stepTarget != null && stepTarget.getView() == null) {
                                shouldSubmit = true;
                            }
                        }
                    }
                    //submit
                    if (shouldSubmit && promotionModel != null && promotionListener != null) {
                        promotionModel.getPromotionEventsData().setSkippable(true);
                        StepElement tmp = element;
                        promotionListener.onSubmitted(tmp.getCtaId(), tmp.getCta(), promotion.getPromotionId());

                    }
                }
            }
        });

    }

    /**
     * Runs before each draw of the target's tree and acts only when its screen position changed. A
     * WebView shifts the web element's frame by the vertical delta; a visible view reports the
     * delta to onViewMoved. A hidden view reschedules the readiness check unless the step is a
     * swipe step or has no element. Always returns true so drawing proceeds.
     */
    @Override
    public boolean onPreDraw() {
        try {
            if (targetView != null) {
                int[] newLocation =
                        ViewUtils.getScreenLocation(targetView);
                if (!java.util.Arrays.equals(lastLocation, newLocation)) {
                    if (targetView instanceof WebView) {
                        RectF newBounds = null;
                        if (this.webContent != null) {
                            newBounds = webContent.getFrame();
                        }
                        if (newBounds != null) {
                            float newDeltaY = newLocation[1] - lastLocation[1];
                            newBounds.offset(0, newDeltaY);
                            onWebBoundsChanged(newBounds);
                        }
                    } else {
                        boolean isVisible = ViewFinder.isViewVisible(targetView);
                        if (isVisible) {
                            int deltaX = newLocation[0] - lastLocation[0];
                            int deltaY = newLocation[1] - lastLocation[1];
                            onViewMoved(deltaX, deltaY);
                        } else if (promotionModel != null && (promotionModel.getElement() == null || promotionModel.getElement().isSwipeStep())) {

                        } else {
                            rescheduleRefresh();
                        }
                    }
                    // The spotlight cut-out follows the target after any detected move.
                    if (highlight != null)
                        highlight.refreshOverlay();
                    // Stores a copy as the new baseline, so the next frame diffs against this
                    // position.
                    lastLocation = Arrays.copyOf(newLocation, newLocation.length);
                }
            }
            return true;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return true;
    }


    /**
     * With the enter-key trigger, any editor action completes the step. In landscape, done, next,
     * go and search also close the keyboard first. Without the trigger, the keyboard flag is
     * reset. The saved app listener is always called afterwards, and false is returned so default
     * IME handling continues.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            if (inputFocusable && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isKeyboardEnterTrigger()) {
                if (ViewUtils2.isLandscape(v.getContext())) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        KeyboardVisibilityListener.forceCloseKeyboard(v);
                    }
                }
                editorActionDone = true;
                completePromotion();
            } else
                //failed submitted
                this.keyboardVisible = true;
        } catch (Exception th) {
            //ignore
        }
        if (savedEditorListener != null) {
            if (savedEditorListener.get() != null) {
                try {
                    savedEditorListener.get().onEditorAction(v, actionId, event);
                } catch (Exception ex) {
                    WalkMeLog.error("failed to call onEditorAction " + ex.getMessage());
                }
            }
        }
        return false;
    }

    @Override
    public void onReady() {
        // Readiness is only checked when a target view exists; without one the step waits for
        // other events.
        super.onReady();
        if (this.targetView != null)
            completeIfReady();
    }

    /**
     * Tears down in reverse of the constructor: global touch, swipe detector, web bridge,
     * keyboard, pre-draw and attach listeners. Input steps then get their saved EditText listeners
     * back. targetView is cleared last, so later callbacks become no-ops. Any Throwable is logged.
     */
    @Override
    public void hide() {
        super.hide();
        try {
            TouchEventDispatcher.getInstance().removeListener(this);
            touchTracker = null;
            if (this.webContent != null) {
                WebBridge.getInstance().removeElementListener(this.webContent.getKey(),this);
                this.webContent = null;
            }
            KeyboardVisibilityListener.removeListener(this);
            // Listener removal and restoration are skipped when the target or its observer is
            // already gone.
            if (targetView != null && targetView.getViewTreeObserver() != null) {
                targetView.getViewTreeObserver().removeOnPreDrawListener(this);
                targetView.removeOnAttachStateChangeListener(attachListener);
                attachListener = null;
                if (inputFocusable) {
                    View input =
                            ViewUtils2.findDescendantOfType(EditText.class, targetView);
                    if (input instanceof EditText) {
                        EditText editText = (EditText) input;
                        editText.setOnEditorActionListener(savedEditorListener != null ? savedEditorListener.get() : null);
                        editText.setOnFocusChangeListener(savedFocusListener != null ? savedFocusListener.get() : null);
                    }
                }
                this.targetView = null;
            }
        } catch (Throwable ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    @Override
    public void onTrackElementClicked(UiElement element) {
    }

    @Override
    public void onTrackElementChangedFrame(UiElement element) {
    }

    @Override
    public void onTrackElementEditorAction(UiElement element) {
    }

    /**
     * A web element turning GONE stops tracking it, then either skip-submits a skippable
     * walkthrough step or reports completion through the inherited listener; other visibility
     * states are ignored.
     */
    @Override
    public void onTrackElementChangedVisibility(UiElement element) {
        if (element != null && element.getVisibleState() == View.GONE) {
            WebBridge.getInstance().removeElementListener(element.getKey(),this);
            if (promotion != null && promotion.isCurrentStepWT() && promotionModel != null && promotionModel.getElement() != null && promotionModel.getElement().isSkippable()) {
                StepElement element1 = promotionModel.getElement();
                promotionListener.onSubmitted(element1.getCtaId(), element1.getCta(), promotion.getPromotionId());
                return;
            } else {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

}
