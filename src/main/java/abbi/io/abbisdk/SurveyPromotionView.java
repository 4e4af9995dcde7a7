/*
 * Shows a survey promotion whose form fields report their values and validity back to this view.
 * Field values are gathered in surveyValues and each field's validity in ctaEnabledStates. Every
 * Enableable registered through onError is switched to the combined state of the fields whenever
 * onPayload or onError runs. When a text field appears, the window is switched to ADJUST_RESIZE
 * and the view is nudged above the keyboard. A CTA click closes the keyboard, restores the saved
 * input mode, copies the values into the session for submit CTAs and reports the submission.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SurveyPromotionView extends PromotionView3 implements SdkEventListener, KeyboardVisibilityListener.KeyboardToggleListener {
    
    /**
     * Starts at ADJUST_RESIZE, which also serves as the marker that no other mode has been saved
     * yet.
     */
    public int originalSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    
    /** Map key is ctaId, value is the ctaState (true if enabled) */
    public Map<Long, Boolean> ctaEnabledStates;
    
    /**
     * Enableables registered through onError, held weakly and switched on or off together.
     */
    public List<WeakReference<Enableable>> listeners;
    
    public HashMap<String, Object> surveyValues = null;
    /**
     * Pixels the view was moved up to clear the keyboard. They are added back, and the field reset
     * to 0, when the keyboard hides.
     */
    public int keyboardShift = 0;
    
    public SurveyPromotionView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject promotion, PromotionCallbacks.Listener promotionCallbacks) {
        super(context,params,promotion,promotionCallbacks, false);
        
        // Without a style no content is built, so the view stays empty and no animation starts.
        if (style == null) {
            return;
        }
        
        overlayContent = new PromotionLayout(context, this.promotion, style, params, this);
        
        if (style != null && style.isVisible()) {
            CtaImageView ctaView = PromotionViewFactory2.createCloseButton(context, promotion.getPromotionId(), this);
            this.overlayContent.addView(ctaView);
        }
        //Shadow
        try {
            // The shadow frame is added before the content, so it comes first in child order.
            if (style != null && style.getDropShadow()!=null) {
                backgroundFrame = new FrameLayout(context);
                PromotionViewFactory2.applyShadow(backgroundFrame, layoutParams, style);
                this.addView(backgroundFrame);
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to add shadow "+ ex.getMessage());
            
        }
        
        this.addView(overlayContent);
        
        startAnimation(this.promotion.getAnimation());
    }
    
    /**
     * Depth-first search for the focused EditText under v; returns null when none is focused. The
     * loop also ends once a nested group has returned a match.
     */
    public static EditText findEditText(ViewGroup v){
        EditText returnValue = null;
        try {
            for (int i = 0; i < v.getChildCount() && returnValue == null; i++) {
                View child = v.getChildAt(i);
                if (child instanceof EditText && child.isFocused()) {
                    returnValue = (EditText) child;
                    break;
                }
                
                if (child instanceof ViewGroup && ((ViewGroup)child).getChildCount() > 0) {
                    returnValue = findEditText((ViewGroup)child);
                }
            }
        }catch (Exception ex){
            WalkMeLog.error("failed to getEditTextView"+ ex.getMessage());
        }
        return returnValue;
    }
    
    @Override
    public void onValueChanged(int step, Integer index, int length) {
        if (eventListener!=null) {
            eventListener.onValueChanged(step, index, length);
        }
    }
    
    public final void putSurveyValue(long ctaId, Object value,String type) {
        if (this.surveyValues == null) {
            this.surveyValues = new HashMap<>();
        }
        // Example: promotion "p1", ctaId 7 and type "text" give the key survey_p1_7_text. A later
        // value for the same key replaces the earlier one.
        String name = "survey_" + promotion.getPromotionId() + "_" + ctaId + "_"+type;
        this.surveyValues.put(name, value);
    }
    
    @Override
    public void onSubmitted(long stepId, String stepCta, String promotionId) {
        if (eventListener != null) {
            eventListener.onSubmitted(stepId,stepCta,promotionId);
        }
    }
    
    @Override
    public void onPayload(FormField question) {
        // Null values are ignored. Validity is updated only after onPayloadUpdated has created the
        // state map.
        if (question.getValue() == null){
            return;
        }
        putSurveyValue(question.getCtaId(), question.getValue(), question.getType());
        if (ctaEnabledStates != null) {
            ctaEnabledStates.put(question.getCtaId(), question.isValid());
            setListenersEnabled(allCtasEnabled());
        }
    }
    
    @Override
    public void onError(Enableable question) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // The new Enableable gets the current combined state right away.
        listeners.add(new WeakReference<>(question));
        setListenersEnabled(allCtasEnabled());
    }
    
    @Override
    public void onCtaClicked(PromotionCallbacks cta) {
        
        //close keyboard
        try {
            
            // The keyboard is closed and this listener is dropped on every CTA click, not just on
            // submits.
            KeyboardVisibilityListener.forceCloseKeyboardDeferred();
            KeyboardVisibilityListener.removeListener(this);
            
            Activity current = SdkController.getInstance().getCurrentActivity();
            if (current != null && originalSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                //set original SoftInputMode after close Keyboard
                current.getWindow().setSoftInputMode(originalSoftInputMode);
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to initialize KeyboardUtils "+ ex.getMessage());
        }
        
        if (cta.getCta()!=null &&cta.getCta().startsWith("abbi://submit")  && !SdkStateManager.getInstance().isWebState() && surveyValues != null && !surveyValues.isEmpty()) {
            try {
                SessionData.getInstance().getPromotions().putAll(surveyValues);
            } catch (Exception ex) {
                WalkMeLog.error("failed to set value "+ ex.getMessage());
                
            }
        }
        // Every CTA click is reported as a submission with this promotion's id.
        if (eventListener != null) {
            eventListener.onSubmitted(cta.getCtaId(),cta.getCta(),promotion.getPromotionId());
        }
    }
    
    @Override
    public void onFieldChanged(int step, Integer index, int length) {
        if (eventListener!=null) {
            eventListener.onFieldChanged(step, index, length);
        }
    }
    
    @Override
    public void onPayloadUpdated(FormField question) {
        question.setListener(this);
        
        if (ctaEnabledStates == null) {
            ctaEnabledStates = new HashMap<>();
        }
        
        // A field's latest validity replaces any earlier one under its ctaId.
        ctaEnabledStates.put(question.getCtaId(), question.isValid());
        
        // A valid field does not re-enable the CTAs here; that happens through onPayload via
        // allCtasEnabled.
        if (!question.isValid()) {
            // a field that is not valid disables the ctas
            setListenersEnabled(false);
        }
        
        if (question instanceof EditText) {
            try {
                //set SoftInputMode while the keyboard is open
                Activity current = SdkController.getInstance().getCurrentActivity();
                if (current != null) {
                    // The mode is saved before it is first changed so onCtaClicked can restore it.
                    if (originalSoftInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        originalSoftInputMode = current.getWindow().getAttributes().softInputMode;
                    }
                    //Set SOFT_INPUT_ADJUST_RESIZE in case the original mode is not ADJUST_RESIZE
                    if (originalSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        current.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            } catch (Exception ex) {
                WalkMeLog.error("failed to get and modify SoftInputMode "+ ex.getMessage());
                
            }
            // A keyboard listener is added on each EditText update.
            KeyboardVisibilityListener.addListener(new WeakReference<Activity>(SdkController.getInstance().getCurrentActivity()),this);
        }
    }
    
    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        try {
            if (isVisible) {
                Rect actionButtonHeight = new Rect();
                EditText v = findEditText((ViewGroup) this);
                if (v != null) {
                    v.getGlobalVisibleRect(actionButtonHeight);
                    // Example: a screen height of 2000 and a keyboard of 800 leave 1200 visible. A
                    // focused field whose bottom is at 1350 gives a shift of 150, animated up over
                    // 200 ms.
                    if (actionButtonHeight.bottom > ViewUtils2.getRealScreenSize().y - KeyboardVisibilityListener.getKeyboardHeight()) {
                        keyboardShift = actionButtonHeight.bottom - (ViewUtils2.getRealScreenSize().y - KeyboardVisibilityListener.getKeyboardHeight());
                        animate().y(getY() - keyboardShift).setDuration(200).start();
                    }
                }
            } else {
                // Hiding moves the view back at once, without animation.
                setY(getY() + keyboardShift);
                keyboardShift = 0;
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }
    
    public final void setListenersEnabled(boolean enabled) {
        if (listeners != null) {
            // References whose Enableable has been collected are skipped.
            for (WeakReference<Enableable> l : listeners) {
                if (l.get() != null) {
                    l.get().setIsEnabled(enabled);
                }
            }
        }
    }
    
    /**
     * True when no state is tracked yet or no field is marked false; null entries count as
     * enabled.
     */
    public final boolean allCtasEnabled() {
        if (ctaEnabledStates == null) {
            return true;
        }
        
        Set<Long> idsSet = ctaEnabledStates.keySet();
        for (Long id : idsSet) {
            Boolean isEnabled = ctaEnabledStates.get(id);
            if ((isEnabled != null) && !isEnabled) {
                return false;
            }
        }
        return true;
    }
}
