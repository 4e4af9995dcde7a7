/*
 * Shows one walkthrough step as a tooltip balloon anchored to a native view or a web element, and
 * completes or cancels the step from taps, accessibility clicks and web element events. The
 * constructor starts a timer that samples the anchor's window position every 100 ms. Once the
 * position has stayed still long enough, it runs processComponents on the main thread, starts the
 * step's animation and stops polling. processComponents sends tooltip components through
 * showComponent, buildTooltip and showTooltip, which pick the content widget, merge its style over
 * the canvas style, then build and show the Tooltip; mask components only get their style applied.
 * Web bridge callbacks later move, show, hide or finish that tooltip, and hide stops the timer and
 * removes it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WebBridge;
import abbi.io.abbisdk.model.Component;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.ui.tooltip.Tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TooltipOverlay extends PromotionOverlayView implements Tooltip.TooltipListener {
    /**
     * Default side of the anchor for the balloon; buildTooltip replaces it when the promotion
     * style names a placement.
     */
    public Tooltip.Placement tooltipPlacement = Tooltip.Placement.TOP;
    public Tooltip.TooltipPopup tooltip;
    /**
     * Number of consecutive timer samples in which the anchor's window position did not change;
     * any movement resets it to 0.
     */
    public int stableCount = 0;

    /**
     * Polling timer created in the constructor; cancelTimer stops it and sets it to null, so a
     * second cancelTimer call does nothing.
     */
    public Timer pollTimer;

    public TooltipOverlay(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion,
                          PromotionCallbacks.Listener listener) {
        super(context, layoutParams, promotion, listener);

        // Transparent so the host screen stays visible behind the overlay; only the tooltip and
        // any mask style draw.
        this.setBackgroundColor(Color.TRANSPARENT);
        final WalkthroughPromotion page = (WalkthroughPromotion) this.promotion;

        AppConfig app = SdkController.getInstance().getAppData();
        // Missing app data counts as accessibility disabled.
        final boolean isAccessibilityEnabled = app != null && app.isAccessibilityEnabled();
        if(isAccessibilityEnabled && this.targetView!= null)
        {
            // With accessibility on, a click reported through the accessibility framework on the
            // target view completes the step, the same as a direct tap on it.
            this.targetView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        completePromotion();
                    }
                }
            });
        }

        pollTimer = new Timer();
        // The task runs on the timer's own thread, first after 100 ms and then every 100 ms, until
        // cancelTimer runs.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try{

                    View anchor = targetView;
                    // Without a target view there is no position to wait for; the timer keeps
                    // firing and returns here each time.
                    if (anchor == null) return;

                    // the tooltip is shown once the anchor has stopped moving
                    int[] loc = ViewUtils.getWindowLocation(anchor);
                    // Compares with the previous sample. If the first sample differs from
                    // lastLocation the count is 0, and four more unchanged samples raise it to 1,
                    // 2, 3 and 4, so the tooltip appears after roughly 500 ms of stillness at the
                    // earliest.
                    int currentStableCount = loc[0] == TooltipOverlay.this.lastLocation[0] &&
                            loc[1] == TooltipOverlay.this.lastLocation[1] ? stableCount + 1 : 0;
                    stableCount = currentStableCount;
                    TooltipOverlay.this.lastLocation[0] = loc[0];
                    TooltipOverlay.this.lastLocation[1] = loc[1];


                    // Greater than 3 means four unchanged samples in a row, so a scrolling or
                    // animating anchor keeps delaying the tooltip.
                    if(stableCount > 3) {
                        // Tooltip creation and animation touch views, so they are posted to the
                        // main thread instead of running on the timer thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                processComponents();
                                // The step's own animation wins; the page animation is the
                                // fallback.
                                animationSpec = (promotionModel != null &&
                                        promotionModel.getAnimation() != null) ? promotionModel.getAnimation() : page.getAnimation();
                                startAnimation(animationSpec);
                            }
                        });

                        // Stops polling after one post so the tooltip is built only once; this run
                        // of the task still finishes.
                        cancelTimer();
                    }
                }catch (Exception e)
                {
                    WalkMeLog.error(e.toString());
                }
            }
        }, 100,100);

        // Raises the overlay's translation Z so it draws above sibling views with a lower
        // elevation.
        ViewCompat.setTranslationZ(this, 1);
    }

    @Override
    public void rescheduleRefresh() {
        // A refresh request ends the running campaign instead of rebuilding this tooltip.
        PromotionManager3.getInstance().stopCurrentCampaign();
    }

    public final void cancelTimer() {
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void onViewMoved(int x, int y) {
        // Movement reported before the tooltip exists is ignored; the stability timer places it
        // later.
        if(tooltip != null) {
            tooltip.updatePosition(x,y);
        }
    }

    @Override
    public void onTrackElementClicked(UiElement bounds) {
        super.onTrackElementClicked(bounds);

        // Only non-input web elements finish on click; inputs are finished by an editor action or
        // by tap handling. The listener for this element key is removed first, so later clicks on
        // it no longer reach this overlay.
        if(webContent != null && !webContent.isInput()) {
            WebBridge.getInstance().removeElementListener(bounds.getKey(), this);

            completePromotion();
        }
    }

    /**
     * Shows the tooltip for one canvas of the given step, after marking the promotion style as not
     * clickable.
     */
    public final void showComponent(PromotionStep promotion, int canvasId) {
        if(this.promotionStyle != null) {
            this.promotionStyle.setClickable("false");
        }

        WidgetContainer container = promotion.getCanvas().get(canvasId);
        // canvasId comes from a component; a missing canvas shows nothing.
        if(container == null) return;

        PromotionLayout customView = null;
        ElementData contentElement = null;
        AppConfig app = SdkController.getInstance().getAppData();
        boolean  isCustomBalloonEnabled = app != null && app.isCustomBalloonEnabled();
        // With custom balloons the body is a full content view, and only the first widget of type
        // "text" is kept, for its style; otherwise the first widget, whatever its type, supplies
        // both text and style.
        if(isCustomBalloonEnabled) {
            customView = this.createContentView(this.getContext());

            if(container.getWidgets() != null) {
                for(ElementData contentElementInfo : container.getWidgets()) {
                    if(contentElementInfo.getType().equals("text")) {
                        contentElement = contentElementInfo;
                        break;
                    }
                }
            }
        }
        else {
            if(container.getWidgets() != null) {
                contentElement = container.getWidgets().get(0);
            }
        }

        // contentElement can be null here, when there are no widgets or no text widget, and
        // buildTooltip then styles from the canvas style alone.
        buildTooltip(container.getStyle(), contentElement, customView);
    }

    public final void processComponents() {
        try {
            PromotionStep promotion = this.promotionModel;
            if(promotion == null) return;

            List<Component> components = promotion.getComponents();

            // Components are handled in list order; types other than tooltip and mask are skipped.
            for(Component component : components) {
                int canvasId = component.getCanvasId();
                WidgetContainer container = this.promotionModel.getCanvas().get(canvasId);
                if (container == null) {
                    continue;
                }

                WidgetStyle style = ViewStyleParser.parseStyle(container.getStyle());
                switch (component.getType()) {
                    case COMPONENT_TYPE_TOOLTIP:
                        this.showComponent(promotionModel, canvasId);
                        break;
                    case COMPONENT_TYPE_MASK:
                        // Mask components apply the canvas style to the overlay itself rather than
                        // building a balloon.
                        applyStyle(style);
                        break;
                }
            }
        }catch (Exception e)
        {
            // Any failure is logged, and components after the failing one are not processed.
            WalkMeLog.error(e.toString());
        }
    }

    @Override
    public void onWebBoundsChanged(RectF frame) {
        if (frame == null) {
            return;
        }

        if(tooltip != null) {
            // Casting truncates each edge toward zero, so a frame of (10.7, 20.2, 110.9, 60.5)
            // becomes Rect(10, 20, 110, 60); showTooltip instead rounds the initial frame.
            Rect elemRect = new Rect((int) frame.left, (int) frame.top,
                    (int) frame.right, (int) frame.bottom);
            tooltip.updateAnchorRect(elemRect);
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // A swipe is handled as a tap on the target, so it completes or cancels the step by the
        // same rules.
        this.handleTap(this.targetView, event); 
    }

    public final void setTooltipVisible(Boolean visible) {
        if(tooltip != null) {
            // INVISIBLE keeps the tooltip in its layout, so it can reappear in place when the
            // element becomes visible again.
            tooltip.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Resolves text, merged style, placement and size, then hands everything to showTooltip; any
     * exception is logged and no tooltip appears.
     */
    public final void buildTooltip(JSONObject componentStyle, ElementData contentElement, PromotionLayout customView) {
        boolean hasCustomView = customView != null;
        String text = null;
        // Text is read only when there is no custom view; a translated value is preferred, and an
        // empty translation falls back to the element's raw text.
        if(!hasCustomView && contentElement != null) {
            text = TextResolver.getInstance().translateField(contentElement.getTranslatableFields(), "text");
            if(TextUtils.isEmpty(text)) {
                text = contentElement.getText();
            }
        }

        try {
            // Each attribute below is taken from the content widget's style first, and from the
            // canvas style only when the content value is 0 or null.
            WidgetStyle contentStyle = contentElement != null
                    ? ViewStyleParser.parseStyle(contentElement.getStyle()) : ViewStyleParser.parseStyle(componentStyle);
            WidgetStyle commonStyle = ViewStyleParser.parseStyle(componentStyle);
            int borderWidth = contentStyle.getBorderWidth();
            // Only the fallback border width is capped: content 0 and canvas 80 give 60, while a
            // content width of 80 is kept as is.
            if(borderWidth == 0 && commonStyle.getBorderWidth() != 0) {
                borderWidth = Math.min(commonStyle.getBorderWidth(), 60);
            }

            double fontSize = contentStyle.getFontSize();
            if(fontSize == 0 && commonStyle.getFontSize() != 0) {
                fontSize = commonStyle.getFontSize();
            }

            Integer textColor = contentStyle.getTextColorValue();
            if(textColor == null && commonStyle.getTextColorValue() != null) {
                textColor = commonStyle.getTextColorValue();
            }

            String captionValue = contentStyle.getCaption();
            if(captionValue == null && commonStyle.getCaption() != null) {
                captionValue = commonStyle.getCaption();
            }

            Integer priority = null;
            if(this.promotionStyle != null) {
                String values = this.promotionStyle.getTooltip();
                if(!TextUtils.isEmpty(values)) {
                    // The style value is upper-cased into the enum name, so "bottom" gives BOTTOM;
                    // a value with no matching constant throws IllegalArgumentException, the catch
                    // below logs it and no tooltip is shown.
                    tooltipPlacement = Tooltip.Placement.valueOf(values.toUpperCase());
                }
                
                priority = this.promotionStyle.getPriority();
            }

            WidgetStyle.Gradient backgroundGradient = contentStyle.getBackgroundGradient();
            if(backgroundGradient == null && commonStyle.getBackgroundGradient() != null) {
                backgroundGradient = commonStyle.getBackgroundGradient();
            }

            WidgetStyle.Shadow dropShadow = contentStyle.getDropShadow();
            if(dropShadow == null && commonStyle.getDropShadow() != null) {
                dropShadow = commonStyle.getDropShadow();
            }

            Typeface typeface = PromotionViewFactory2.loadTypeface(this.getContext(), contentStyle);
            // Fallback to the common style
            if(typeface == null) {
                typeface = PromotionViewFactory2.loadTypeface(this.getContext(), commonStyle);
            }

            // Width and height are derived from the canvas style against the window size, with
            // zoom used for width and offset for height.
            Point terminalSize = ViewUtils2.getWindowSize();
            int componentWidth = ViewHelper.parseDimension("width", commonStyle.getZoom(), terminalSize.x);
            int componentHeight = ViewHelper.parseDimension("height", commonStyle.getOffset(), terminalSize.y);
            showTooltip(hasCustomView, text, borderWidth, textColor, fontSize, captionValue, customView, typeface, priority,
                    backgroundGradient, dropShadow, componentWidth, componentHeight);
        }catch (Exception e)
        {
            WalkMeLog.error(e.toString());
        }
    }

    public final void showTooltip(boolean hasCustomView, String text, int borderWidth, Integer textColor, double fontSize,
                             String captionValue, PromotionLayout customView, Typeface typeface, Integer priority,
                             WidgetStyle.Gradient backgroundGradient, WidgetStyle.Shadow dropShadow, int componentWidth, int componentHeight) {
        // Without a foreground activity the tooltip cannot be attached, so the step is reported
        // complete to the listener and nothing is built.
        if(SdkController.getInstance().getCurrentActivity() == null) {
            if(listener != null) {
                listener.onComplete();
            }
            return;
        }
        
        WalkthroughPromotion page = (WalkthroughPromotion) promotion;
        
        View anchor = targetView;
        if(anchor == null) {
            // Falls back to the host's view when no target view was resolved.
            if(page.getHost() != null) {
                anchor = page.getHost().getView();
            }
        }

        View view = anchor;
        // A WebView is never passed as the anchor view; web targets are positioned by
        // componentRect instead.
        if(view instanceof WebView) view = null;

        Rect componentRect = null;
        // Web element steps use the element's frame rounded to the nearest pixels, and a missing
        // frame leaves an empty Rect rather than null; native targets use the view's own rect.
        if(page.getCurrentStepData() != null && page.getCurrentStepData().isWebElement()) {
            UiElement elementInfo = page.getCurrentStepData().getUiElement();

            RectF elemFrame = elementInfo != null ? elementInfo.getFrame() : null;

            componentRect = new Rect();
            if (elemFrame != null) {
                elemFrame.round(componentRect);
            }
        }
        else if(view != null) {
            componentRect = ViewUtils2.getViewRect(anchor);
        }
        
        // In root-offset mode the rect is re-read from the anchor's global visible rect and
        // shifted into the content root's coordinates; for example, a top of 300 with the content
        // root at window y 80 becomes 220.
        if (anchor != null && componentRect != null && ViewUtils2.isTargetRootOffset()) {
            View decorView = null;
            anchor.getGlobalVisibleRect(componentRect);
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            
            if(currentActivity != null) {
                decorView = ViewUtils2.getFrontContentGroup();
                // best effort:
                if(decorView == null) {
                    // Without a front content group, the activity's android.R.id.content view is
                    // used; peekDecorView returns null instead of creating a decor view.
                    decorView = currentActivity.getWindow().peekDecorView();
                    if(decorView != null) {
                        decorView = decorView.findViewById(android.R.id.content);
                    }
                }

                if(decorView != null) {
                    int[] windowCoords = ViewUtils.getWindowLocation(decorView);
                    componentRect.left -= windowCoords[0];
                    componentRect.right -= windowCoords[0];
                    componentRect.top -= windowCoords[1];
                    componentRect.bottom -= windowCoords[1];
                    // Clearing view makes the adjusted rect the only anchor; if no content root is
                    // found, the rect stays in global coordinates and view stays set.
                    view = null;
                }
            }
        }

        Activity activity = SdkController.getInstance().getCurrentActivity();

        if(activity != null) {

            boolean isDismissOnAnyTap = true;
            if(page.getCurrentStep() != null && page.getCurrentStep().getComponents() != null) {
                // The hide-on-tap setting of the step's last component decides whether any tap
                // closes the tooltip; with no step or component list it defaults to true.
                isDismissOnAnyTap = page.getCurrentStep().getComponents().get(page.getCurrentStep().getComponents().size() - 1).isHideOnTap();
            }

            // The tooltip is built on the calling thread; showing it is posted to the UI thread
            // below.
            tooltip = Tooltip.make(
                    activity, new Tooltip.TooltipBuilder(101)
                            .contentView(hasCustomView ? customView : null)
                            .anchor(view, tooltipPlacement, priority)
                            .anchorRect(componentRect)
                            .outsideTouchable(false)
                            .closeOnTap(isDismissOnAnyTap)
                            .widgets(page.isNavigationHost())
                            .text(text)
                            .typeface(typeface)
                            .borderWidth(borderWidth)
                            .textSize(fontSize)
                            .caption(captionValue)
                            .textColor(textColor)
                            .animationDuration(300)
                            .animated(true)
                            .targetId(page.getHost() != null ? page.getHost().getView().getId() : 0)
                            .listener(this)
                            .backgroundGradient(backgroundGradient)
                            .dropShadow(dropShadow)
                            .width(componentWidth)
                            .height(componentHeight)
                            .build()
            );
        }

        // Same choice as in the constructor's timer task: the step animation first, then the
        // page's.
        this.animationSpec = this.promotionModel != null ? this.promotionModel.getAnimation() : null;
        if(animationSpec == null) {
            animationSpec = page.getAnimation();
        }

        if(activity != null) {
            final Activity finalActivity = activity; 
            finalActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the runnable runs, since hide may have removed and
                    // cleared the tooltip in the meantime.
                    if(TooltipOverlay.this.tooltip != null) {
                        TooltipOverlay.this.tooltip.show(TooltipOverlay.this, animationSpec);
                    }
                }
            });
        }
    }

    @Override
    public boolean handleTap(View view, MotionEvent event) {
        // A touch inside the target gives focus to a focusable native input, leaves web inputs to
        // the page, and otherwise completes the step; false is returned in every inside case.
        if (isTouchInside(event)) {
            if(inputFocusable) {
                if(targetView != null && !(targetView instanceof WebView)) {
                    this.focusEditText(targetView);
                }
            }
            else {
                this.completePromotion();
            }
            return false;
        } else {
            // A touch outside cancels the step only when its element allows dismissal on any tap;
            // either way the result is backgroundApplied.
            WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) this.promotion;
            PromotionStep redirectDismiss = walkthroughPromotion.getCurrentStep();
            if(redirectDismiss != null) {
                StepElement element = redirectDismiss.getElement();
                if(element != null && element.isDismissOnAnyTap()) {
                    this.cancelPromotion();
                    return this.backgroundApplied;
                }
            }
        }

        return this.backgroundApplied;
    }

    @Override
    public void onTrackElementFocusOut(UiElement bounds) {
        // Focus loss needs no tooltip-specific action beyond the base handling.
        super.onTrackElementFocusOut(bounds);
    }

    @Override
    public void onTrackElementEditorAction(UiElement bounds) {
        super.onTrackElementEditorAction(bounds);

        // A web input whose step element uses the keyboard Enter trigger completes the step and
        // records editorActionDone; any other editor action only marks the keyboard as visible.
        if (webContent != null && promotionModel != null && webContent.isInput() &&
                promotionModel.getElement() != null && promotionModel.getElement().isKeyboardEnterTrigger()) {
            editorActionDone = true;
            completePromotion();
        } else {
            keyboardVisible = true;
        }
    }

    @Override
    public void onTrackElementChangedVisibility(UiElement bounds) {
        super.onTrackElementChangedVisibility(bounds);
        
        // A null element or any state other than VISIBLE hides the tooltip.
        setTooltipVisible(bounds != null && bounds.getVisibleState() == View.VISIBLE);
    }

    @Override
    public void onTrackElementChangedFrame(UiElement bounds) {
        super.onTrackElementChangedFrame(bounds);
        // Frame changes reuse the web bounds path, which ignores a null frame.
        onWebBoundsChanged(bounds.getFrame());
    }

    /**
     * Shown and hidden notifications from the tooltip need no action here.
     */
    @Override
    public void onTooltipShown() {
    }

    @Override
    public void onTooltipHidden() {
    }

    @Override
    public void hide() {
        // The timer is stopped first so no further stability check can post a show after hide; a
        // show that was already posted can still run.
        cancelTimer();
        super.hide();

        try {
            // The tooltip is hidden, removed and dropped; a failure here is logged and does not
            // undo super.hide.
            if (this.tooltip != null) {
                this.tooltip.hide();
                this.tooltip.remove();
                this.tooltip = null;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
