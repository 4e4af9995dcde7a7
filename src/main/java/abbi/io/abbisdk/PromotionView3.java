/*
 * Overlay for one promotion step. It styles a backdrop from the step's primary canvas, can add the
 * step's content layout, close button and drop shadow, and reports taps and step progress to a
 * PromotionCallbacks listener. For type-two steps with a skippable element it registers a
 * WebBridge screen listener, so each screen change, like onReady, calls handleStep to submit the
 * next-step link. hide unregisters that listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WebBridge;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Promotion view for a styled promotion step, with an optional clickable backdrop, close button and shadow.
 * Skippable bridge steps advance on their own.
 */
public class PromotionView3 extends OverlayView {

    public PromotionStep promotion;
    public WidgetStyle style;
    public PromotionCallbacks.Listener eventListener;
    /**
     * Set only for skippable type-two steps; hide uses it to unregister.
     */
    public WMJsBridgeInterface.ScreenListener bridgeListener;

    public PromotionView3(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, PromotionCallbacks.Listener eventListener) {
        this(context, layoutParams, promotion, eventListener, true);
    }

    public PromotionView3(Context context, RelativeLayout.LayoutParams layoutparams, WMPromotionObject promotion, PromotionCallbacks.Listener eventListener, boolean includeCanvas) {
        super(context, layoutparams);
        // The promotion must be a PromotionStep, or the cast throws before anything is built.
        this.promotion = (PromotionStep) promotion;
        this.eventListener = eventListener;
        this.style = null;

        JSONObject json = this.promotion.getPrimaryCanvasJson();
        if (json != null) {
            this.style = ViewStyleParser.parseStyle(json);
        }

        if (this.style != null && this.style.isClickable()) {
            int bgc = Theme.SHADOW_COLOR;

            // The backdrop colour is the style's font family string parsed as a colour, with its
            // alpha scaled by the font weight parsed as a float. If either parse fails,
            // Theme.SHADOW_COLOR stays.
            if (style.getFontFamily() != null) {
                try {
                    bgc = ViewUtils2.scaleColorAlpha(Color.parseColor(style.getFontFamily()), Float.parseFloat(style.getFontWeight()));
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
            setBackgroundColor(bgc);

            final String link = TextUtils.isEmpty(this.promotion.getBackcoverCta()) ? "abbi://none" : this.promotion.getBackcoverCta();
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a touch down submits, with id -1 and the backdrop link. Returning true
                    // consumes every touch, so nothing under the backdrop receives it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !link.equals("abbi://none")) {
                        PromotionCallbacks.Listener listener = PromotionView3.this.eventListener;
                        if (listener != null) {
                            listener.onSubmitted(-1L, link, promotion.getPromotionId());
                        }
                    }
                    return true;
                }
            });
        } else {
            // A missing or non-clickable style gets a transparent background and no touch handler.
            setBackgroundColor(Color.TRANSPARENT);
        }

        if (includeCanvas) {
            if (style != null) {
                PromotionLayout layout = null;
                overlayContent = layout = new PromotionLayout(context, this.promotion, this.style, layoutparams, eventListener);
                if (style.isVisible()) {
                    CtaImageView imageButton = PromotionViewFactory2.createCloseButton(context, promotion.getPromotionId(), eventListener);
                    layout.addView(imageButton);
                }
            }
            try {
                // The shadow frame is added before the content so it is drawn beneath it. A
                // failure here is logged, and the content is still added.
                if (style != null && style.getDropShadow() != null) {
                    FrameLayout shadowFrame = new FrameLayout(context);
                    PromotionViewFactory2.applyShadow(shadowFrame, layoutParams, style);
                    this.backgroundFrame = shadowFrame;
                    addView(backgroundFrame);
                }
            } catch (Exception e) {
                WalkMeLog.error("failed to add shadow " + e.getMessage());
            }
            addView(overlayContent);
            startAnimation(this.promotion.getAnimation());
        }

        // Listen for next-step
        if (this.promotion.isStepTypeTwo() && this.promotion.getElement() != null && this.promotion.getElement().isSkippable()) {
            // onScreenChange is the only event acted on; the other callbacks are empty.
            bridgeListener = new WMJsBridgeInterface.ScreenListener() {

                @Override
                public void onScreenChange(String fullView) {
                    handleStep();
                }

                @Override
                public void onScreenElementsChangedVisibility(HashMap<String, WMJsBridgeInterface.ElementVisibility> elementsVisibility) {

                }

                @Override
                public void onScreenElementClicked(String screenName) {

                }

                @Override
                public void onBridgeUnloaded() {

                }
            };
            WebBridge.getInstance().addScreenListener(bridgeListener);
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (bridgeListener != null) {
            WebBridge.getInstance().removeScreenListener(bridgeListener);
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        handleStep();
    }

    public final void handleStep(){
        // if its a step-type 2 we dont wait for user interaction but next-step if possible.
        if (promotion != null && promotion.isStepTypeTwo()) {
            if (promotion.getElement() != null && promotion.getElement().isSkippable()) {
                StepElement element = promotion.getElement();
                if (eventListener != null) {
                    promotion.getPromotionEventsData().setSkippable(true);
                    eventListener.onSubmitted(element.getCtaId(), "abbi://wt/step", promotion.getPromotionId());
                }
            } else if (listener != null) {
                listener.onComplete();
            }
        }
    }
}
