/*
 * Builds ObjectAnimators that show and hide SDK views by fading, by sliding, or by sliding while
 * fading. createTooltipAnimator is the entry point: it picks fade or slide from an AnimationConfig
 * type, resolves the AUTO direction (4) from a tooltip's placement or from the view's shape and
 * position, and then delegates to the in or out builders. Direction codes are 0 left, 1 top, 2
 * right and 3 bottom. Each in animator ends at translation 0 and each out animator starts there.
 * Enter animations decelerate, exit animations accelerate, and exits run shorter than their
 * matching enters.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.Tooltip;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * AnimationUtils - Collection of animation helpers for SDK views
 */

public class AnimationUtils {
    
    public static ObjectAnimator fadeIn(View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        );
        
        // Tooltip popups fade in over 700 ms and any other view over 200 ms.
        long durationMs = view instanceof Tooltip.TooltipPopup ? 700:200;
        
        objectAnimator.setDuration(durationMs);
        objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        
        return objectAnimator;
    }
    
    public static ObjectAnimator slideIn(View view, int direction) {
        long ANIMATION_DURATION = 300;
        Point screenSize = ViewUtils2.getWindowSize();
        // Full-window slide: the view is offset by the whole window width for left or right and by
        // the whole height for top or bottom, so it starts a full window length away from its
        // resting place.
        float distance = isHorizontalDirection(direction) ? screenSize.x : screenSize.y;
        return slideInAnimator(view, direction, ANIMATION_DURATION, distance, false);
    }
    
    public static ObjectAnimator slideInAnimator(View view, int direction, long ANIMATION_DURATION, float distance, boolean fadeIn) {
        PropertyValuesHolder slideHolder;
        // The view travels from -distance or +distance back to its laid-out position. Codes other
        // than 0 to 3, including an unresolved AUTO (4), slide in from the right like 2.
        switch (direction) {
            case 0: // LEFT
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, 0f);
                break;
            case 1: // TOP
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -distance, 0f);
                break;
            case 2: // RIGHT
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);
                break;
            case 3: // BOTTOM
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, 0f);
                break;
            default: // fallback horizontal
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);
                break;
        }
        
        // With fadeIn the alpha 0 to 1 holder shares this animator, so slide and fade use one
        // duration and interpolator.
        ObjectAnimator objectAnimator = fadeIn
                ? ObjectAnimator.ofPropertyValuesHolder(view, slideHolder, PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f))
                : ObjectAnimator.ofPropertyValuesHolder(view, slideHolder);
        
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        return objectAnimator;
    }
    
    public static int resolveDirection(View view, int animationDirection) {
        if (animationDirection != 4) return animationDirection; // not AUTO, return as-is
        
        Point screenSize = ViewUtils2.getWindowSize();
        
        // A view with no size yet skips the shape test and falls back to 0.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            int diffVertical = screenSize.x - view.getWidth();
            int diffHorizontal = screenSize.y - view.getHeight();
            
            // A vertical slide is picked when the view fills more of the width than the height.
            // Example: a 1080x1920 window and a 1000x300 view give 80 < 1620, so a view whose y is
            // at most 960 gets 1 (top) and one lower down gets 3 (bottom).
            if (diffVertical < diffHorizontal) {
                return (view.getY() > screenSize.y / 2) ? 3:1;
            }
        }
        
        return 0; // default LEFT
    }
    
    public static ObjectAnimator createTooltipAnimator(View view, AnimationConfig animationData, boolean isEnter) {
        
        // Returns null for a null view or an unknown animation type, so callers must check the
        // result before starting it.
        if (view == null) {
            return null;
        }
        
        if (animationData == null) {
            animationData = new AnimationConfig();
        }
        
        int animationType = animationData.getType();
        
        switch (animationType) {
            
            case 0: // ALPHA
                return isEnter ? fadeIn(view):fadeOut(view);
            
            case 1: // SLIDE
                int animationDirection = animationData.getDirection();
                
                // Tooltip popups resolve AUTO from their placement and get a short 100 px slide
                // combined with a fade. Other views slide the full window length without fading.
                if (view instanceof Tooltip.TooltipPopup) {
                    animationDirection = resolveTooltipDirection(view, animationDirection);
                    return isEnter
                            ? slideInWithFade(view, animationDirection)
                            : slideOutWithFade(view, animationDirection);
                } else {
                    animationDirection = resolveDirection(view, animationDirection);
                    return isEnter
                            ? slideIn(view, animationDirection)
                            : slideOut(view, animationDirection);
                }
            
            default:
                break;
        }
        
        return null;
    }
    
    public static boolean isHorizontalDirection(int direction) {
        return direction == 0 || direction == 2;
    }
    
    /**
     * True only for a slide config whose direction is top or bottom; fade configs and AUTO give
     * false.
     */
    public static boolean isVerticalTooltip(AnimationConfig animationData) {
        return animationData.getType() == 1
                && (animationData.getDirection() == 1 || animationData.getDirection() == 3);
    }
    
    public static ObjectAnimator fadeOut(View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
        );
        
        // Exits use an accelerating interpolator and run shorter than fadeIn's 200 or 700 ms.
        objectAnimator.setDuration(100);
        objectAnimator.setInterpolator(new FastOutLinearInInterpolator());
        
        return objectAnimator;
    }
    
    public static ObjectAnimator slideOut(View view, int direction) {
        long ANIMATION_DURATION = 250;
        Point screenSize = ViewUtils2.getWindowSize();
        float distance = isHorizontalDirection(direction) ? screenSize.x : screenSize.y;
        return slideOutAnimator(view, direction, ANIMATION_DURATION, distance, false);
    }
    
    public static ObjectAnimator slideOutAnimator(View view, int direction, long ANIMATION_DURATION, float distance, boolean fadeIn) {
        PropertyValuesHolder slideHolder;
        // Mirror of slideInAnimator: starts at translation 0 and ends at -distance or +distance,
        // and unknown codes leave to the right.
        switch (direction) {
            case 0: // LEFT
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
                break;
            case 1: // TOP
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);
                break;
            case 2: // RIGHT
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);
                break;
            case 3: // BOTTOM
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, distance);
                break;
            default: // fallback horizontal
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);
                break;
        }
        
        ObjectAnimator objectAnimator = fadeIn
                ? ObjectAnimator.ofPropertyValuesHolder(view, slideHolder, PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f))
                : ObjectAnimator.ofPropertyValuesHolder(view, slideHolder);
        
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.setInterpolator(new FastOutLinearInInterpolator());
        return objectAnimator;
    }
    
    public static ObjectAnimator slideInWithFade(View view, int direction) {
        long DURATION = 250;
        float DISTANCE = 100f;
        return slideInAnimator(view, direction, DURATION, DISTANCE, true);
    }
    
    public static ObjectAnimator slideOutWithFade(View view, int direction) {
        long DURATION = 200;
        float DISTANCE = 100f;
        return slideOutAnimator(view, direction, DURATION, DISTANCE, true);
    }
    
    public static int resolveTooltipDirection(View view, int animationDirection) {
        // Only AUTO (4) is resolved. The cast relies on the caller having checked instanceof
        // TooltipPopup, as createTooltipAnimator does.
        if (animationDirection != 4) return animationDirection;
        
        Tooltip.Placement p = ((Tooltip.TooltipPopup) view).getPlacement();
        // A popup with no placement keeps 4, which the slide builders treat like right (2).
        if (p == null) return animationDirection;
        
        // Each placement maps to the opposite side, and the popup starts 100 px toward that side.
        // BOTTOM gives 1, so it starts above and slides down; LEFT gives 2, so it starts to the
        // right and slides left.
        switch (p) {
            case BOTTOM:
                return 1;
            case LEFT:
                return 2;
            case TOP:
                return 3;
            default:
                return 0;
        }
    }
}
