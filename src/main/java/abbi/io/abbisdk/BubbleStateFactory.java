/*
 * Builds MappedViewListener objects that each put the floating bubble UI into one display state.
 * Every factory returns a BaseBubbleState, mostly as an anonymous subclass, whose accept overloads
 * style a BubbleLayout, GuideView, CaptionView, ProgressTrackerView or StepEditPanel. The base
 * overloads hide or reset each view. Most overrides call super first and then reveal and style
 * only what their state needs, so views a state leaves alone stay hidden. Overrides that skip
 * super keep whatever the previous state set on properties they don't touch. Several states read
 * shared singletons, such as the current promotion, the current activity and raw or precise
 * capture mode, when accept runs rather than when the listener is built.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class BubbleStateFactory {

    /**
     * Upper bound, in characters, on caption text: textHintState and preciseCaptureState cut
     * longer text to its first maxTextLength characters, so a 60-character hint shows only its
     * first 50. It is public and not final, so a write from anywhere changes later truncation.
     */
    public static int maxTextLength = 50;

    /**
     * Read inside accept rather than when a listener is built, so a change to maxTextLength also
     * affects listeners that already exist.
     */
    public static int getMaxTextLength() {
        return maxTextLength;
    }

    /**
     * A BaseBubbleState with no overrides: applying it hides every view, re-enables the main
     * bubble and clears the bubble layout's transition.
     */
    public static MappedViewListener emptyState() {
        return new BaseBubbleState();
    }

    public static MappedViewListener idleState() {
        return new BaseBubbleState() {
            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
                super.accept(progressTrackerView);
                // The base overload hides the tracker first, then its progress is cleared so a
                // later state starts from an empty tracker.
                progressTrackerView.reset();
            }

            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                // The state value and the oval background both replace whatever the previous state
                // applied to the main bubble.
                mainBubble.setMainBubbleState(0);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.IDLE_BUBBLE));
            }
        };
    }

    public static MappedViewListener highlightState() {
        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                // Uses the same bubble state value as dimmedState but the pink colour, and unlike
                // dimmedState it hides the progress tracker through the base overload.
                mainBubble.setMainBubbleState(6);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.PINK));
            }
        };
    }

    public static MappedViewListener dimmedState() {
        return new BaseBubbleState() {


            // Overrides the base without calling super, so the progress tracker keeps the
            // visibility and progress from the previous state instead of being hidden.
            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
            }

            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.IDLE_BUBBLE));
            }
        };
    }

    public static MappedViewListener activeState() {
        return new BaseBubbleState() {
            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
                // Only delegates to the base, so the tracker is hidden in this state.
                super.accept(progressTrackerView);
            }

            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.ACTIVE_BUBBLE));
            }
        };
    }

    /**
     * Like activeState, but it sets no background, so the main bubble keeps the drawable from the
     * previous state, and the progress tracker is left as it was.
     */
    public static MappedViewListener plainActiveState() {
        return new BaseBubbleState() {

            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
            }

            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
            }
        };
    }

    public static MappedViewListener pulseState() {
        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                // Same active colour as activeState but a different bubble state value; the
                // progress tracker is hidden by the inherited overload.
                mainBubble.setMainBubbleState(5);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.ACTIVE_BUBBLE));
            }
        };
    }

    public static MappedViewListener badgeState(boolean walkthrough, boolean active) {
        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);

                // The main bubble always gets the active colour. active only chooses between two
                // bubble state values, and walkthrough decides whether the "!" badge appears.
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.ACTIVE_BUBBLE));

                TextView badge = bubble.getEditWtBadge();
                if (active) {
                    mainBubble.setMainBubbleState(1);
                } else {
                    mainBubble.setMainBubbleState(8);
                }
                if (walkthrough) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setTextColor(Color.parseColor(Theme.BADGE_TEXT));
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setText("!");

                    GradientDrawable gd = new GradientDrawable();
                    // A large corner radius on a small view rounds the badge into a circle or
                    // pill.
                    gd.setCornerRadius(100);
                    gd.setColor(Color.parseColor(Theme.BADGE_BACKGROUND));
                    // View.setBackground exists only from API 16, so on older devices the badge
                    // shows its text without this rounded background.
                    if (Build.VERSION.SDK_INT >= 16) {
                        badge.setBackground(gd);
                    }

                } else {
                    // The base overload already set the badge GONE; setting it here again keeps
                    // this branch independent of super.
                    badge.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * The snapshot passed in drives only the tracker and the step edit panel; the badge and the
     * step bubble depend on the current promotion read when accept runs.
     */
    public static MappedViewListener walkthroughCountState(PromotionSnapshot progress) {

        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(7);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.PINK));

                Activity currentActivity = SdkController.getInstance().getCurrentActivity();
                final TextView badge = bubble.getEditWtBadge();

                // Inside the promotions test screen the count badge is suppressed entirely.
                if (currentActivity instanceof WMPromotionsActivity) {
                    badge.setVisibility(View.GONE);
                } else {
                    WMPromotionObject promotion = PromotionManager3.getInstance().getCurrentPromotion();
                    if (promotion != null) {
                        // Only walkthroughs whose class is not SWT show the step bubble and the
                        // count.
                        if (promotion.isWalkthrough() && promotion.getCls() != PromotionClass.SWT) {
                            StepBubbleView stepBubble = bubble.getSecondaryBubbleView();
                            stepBubble.setVisibility(View.VISIBLE);
                            stepBubble.setState(4);
                            // The cast expects a WalkthroughPromotion whenever isWalkthrough is
                            // true. With a count of zero or below, the badge stays GONE as the
                            // base overload left it.
                            final int count = ((WalkthroughPromotion) promotion).getStepCount();
                            if (count > 0) {
                                GradientDrawable gd = new GradientDrawable();
                                gd.setCornerRadius(100);
                                gd.setColor(Color.WHITE);
                                badge.setTextColor(Color.parseColor(Theme.PINK));
                                if (Build.VERSION.SDK_INT >= 16) {
                                    badge.setBackground(gd);
                                }
                                badge.setVisibility(View.VISIBLE);
                                // The text is set through a main-looper Handler, so it is applied
                                // after the current message finishes rather than inside this call.
                                // count is final so the Runnable can capture it.
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        badge.setText(String.valueOf(count));
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
                super.accept(progressTrackerView);
                // The tracker shows only for a non-SWT walkthrough with a non-null snapshot; in
                // every other case it stays GONE from super.
                WMPromotionObject promotion = PromotionManager3.getInstance().getCurrentPromotion();
                if (promotion != null) {
                    if (promotion.isWalkthrough() && promotion.getCls() != PromotionClass.SWT) {
                        if (progress != null) {
                            progressTrackerView.setVisibility(View.VISIBLE);
                            progressTrackerView.updateProgress(progress);
                        }
                    }
                }
            }

            @Override
            public void accept(StepEditPanel stepEditPanel) {
                super.accept(stepEditPanel);
                // A null snapshot leaves the panel GONE from super; an inactive one is hidden and
                // then dismissed.
                if (progress != null) {
                    if (progress.isActive()) {
                        stepEditPanel.bindStep(progress);
                        stepEditPanel.show();
                    } else {
                        stepEditPanel.dismiss();
                    }
                }
            }
        };
    }

    /**
     * canNavigate true gives navigate and main states 3 and 10, false gives 2 and 9. The main
     * bubble is always drawn with the disabled colour.
     */
    public static MappedViewListener navigateState(boolean canNavigate) {
        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                // Does not call super, so the main bubble's enabled flag and the layout transition
                // stay as the previous state set them.
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                StepBubbleView stepBubble = bubble.getSecondaryBubbleView();

                StepBubbleView navigateBubble = bubble.getNavigateBubbleView();
                mainBubble.setVisibility(View.VISIBLE);

                bubble.getEditWtBadge().setVisibility(View.GONE);

                // The precise capture buttons are reset to state 0 and then hidden.
                bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                bubble.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                if (canNavigate) {
                    navigateBubble.setState(3);
                    mainBubble.setMainBubbleState(10);
                } else {
                    navigateBubble.setState(2);
                    mainBubble.setMainBubbleState(9);
                }

                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.DISABLED_BUBBLE));

                stepBubble.setVisibility(View.VISIBLE);
                stepBubble.setState(2);
            }

            @Override
            public void accept(GuideView guide) {
                // The guide shows only outside raw mode and only when navigation is blocked. It is
                // recentred in both cases.
                guide.setVisibility((!ViewUtils2.isRawMode() && !canNavigate) ? View.VISIBLE : View.GONE);
                guide.recenter();
            }

            @Override
            public void accept(CaptionView captionView) {
                // INVISIBLE rather than GONE keeps the caption's layout space while it is hidden.
                captionView.setVisibility(canNavigate ? View.INVISIBLE : View.VISIBLE);
            }
        };
    }

    /**
     * Produces the same view settings as navigateState(true): the same bubble states and colour,
     * guide GONE, caption INVISIBLE, and tracker and step panel hidden by the base overloads.
     */
    public static MappedViewListener offscreenState() {
        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                StepBubbleView stepBubble = bubble.getSecondaryBubbleView();

                StepBubbleView navigateBubble = bubble.getNavigateBubbleView();
                mainBubble.setVisibility(View.VISIBLE);

                bubble.getEditWtBadge().setVisibility(View.GONE);

                bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                bubble.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);

                navigateBubble.setState(3);
                mainBubble.setMainBubbleState(10);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.DISABLED_BUBBLE));
                stepBubble.setVisibility(View.VISIBLE);
                stepBubble.setState(2);
            }

            @Override
            public void accept(GuideView guide) {
                guide.setVisibility(View.GONE);
                guide.recenter();
            }

            @Override
            public void accept(CaptionView captionView) {
                captionView.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * text must be non-null, because the caption overload reads its length.
     */
    public static MappedViewListener textHintState(boolean canNavigate, String text, boolean isWalkthrough) {

        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                StepBubbleView stepBubble = bubble.getSecondaryBubbleView();

                StepBubbleView navigateBubble = bubble.getNavigateBubbleView();
                // The navigate bubble is shown with state 2 in both raw and normal mode.
                navigateBubble.setVisibility(View.VISIBLE);
                navigateBubble.setState(2);
                mainBubble.setVisibility(View.VISIBLE);

                bubble.getEditWtBadge().setVisibility(View.GONE);

                bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                // Raw mode shows the capture bubble with the secondary step bubble hidden.
                // Otherwise the main bubble is disabled and greyed when navigation is blocked.
                if (ViewUtils2.isRawMode()) {
                    mainBubble.setMainBubbleState(2);
                    ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.CAPTURE_BUBBLE));
                    stepBubble.setVisibility(View.GONE);
                } else {
                    mainBubble.setMainBubbleState(canNavigate ? 6 : 9);
                    ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(canNavigate ? Theme.CAPTURE_BUBBLE : Theme.DISABLED_BUBBLE));
                    mainBubble.setEnabled(canNavigate);
                    stepBubble.setVisibility(View.VISIBLE);
                    stepBubble.setState(2);
                    // A new LayoutTransition animates visibility changes among the bubble layout's
                    // children; states that call the base overload set it back to null.
                    LayoutTransition layoutTransition = new LayoutTransition();
                    bubble.setLayoutTransition(layoutTransition);
                }
            }

            @Override
            public void accept(GuideView guide) {
                if (ViewUtils2.isRawMode()) {
                    guide.setVisibility(View.GONE);
                } else {
                    guide.setVisibility(View.VISIBLE);

                    // The guide is recentred only when navigation is blocked; when navigation is
                    // allowed it keeps its position.
                    if (!canNavigate) {
                        guide.recenter();
                    }
                }

            }

            @Override
            public void accept(CaptionView captionView) {
                captionView.setVisibility(View.VISIBLE);
                // The caption is highlighted only outside walkthroughs.
                captionView.setHighlighted(!isWalkthrough);
                // Example: with the default limit of 50, a 70-character text becomes its first 50
                // characters, and text of 50 or fewer characters is shown unchanged.
                String hintText = text.length() > getMaxTextLength() ? text.substring(0, getMaxTextLength()) : text;
                captionView.setText(hintText);
            }
        };
    }

    /**
     * The two walkthrough booleans do different jobs: isWalkthrough decides whether the step
     * bubble shows, and isWalkthough decides caption highlighting. state is passed straight to the
     * precise capture buttons.
     */
    public static MappedViewListener preciseCaptureState(boolean canNavigate, boolean isWalkthrough, String text, int state, boolean isWalkthough) {

        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                StepBubbleView stepBubble = bubble.getSecondaryBubbleView();

                mainBubble.setVisibility(View.VISIBLE);

                StepBubbleView navigateBubble = bubble.getNavigateBubbleView();
                navigateBubble.setVisibility(View.VISIBLE);
                navigateBubble.setState(2);

                // Raw mode with precise capture turned off shows only the capture bubble, with the
                // step bubble and precise capture buttons hidden, whatever canNavigate is.
                if (ViewUtils2.isRawMode() && !ViewUtils2.isPreciseCaptureEnabled()) {
                    mainBubble.setMainBubbleState(3);
                    ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.CAPTURE_BUBBLE));
                    stepBubble.setVisibility(View.GONE);
                    bubble.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);

                } else {
                    mainBubble.setMainBubbleState(canNavigate ? 3 : 9);
                    mainBubble.setEnabled(canNavigate);

                    ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(canNavigate ? Theme.CAPTURE_BUBBLE : Theme.DISABLED_BUBBLE));
                    if (isWalkthrough) {
                        stepBubble.setVisibility(View.VISIBLE);
                        stepBubble.setState(2);
                    } else {
                        stepBubble.setVisibility(View.GONE);
                    }

                    LayoutTransition layoutTransition = new LayoutTransition();
                    bubble.setLayoutTransition(layoutTransition);

                    //Precise capture
                    bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(state);

                    // For button states 8 and 10 the levels are also set to 4, and the guide
                    // overload hides and recentres the guide for the same two values.
                    if (state == 8 || state == 10) {
                        bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                }

            }

            @Override
            public void accept(GuideView guide) {
                // Checks raw mode only, not whether precise capture is enabled, so in raw mode the
                // guide is hidden even when the buttons show.
                if (ViewUtils2.isRawMode()) {
                    guide.setVisibility(View.GONE);
                } else {

                    if (state == 8 || state == 10) {
                        guide.setVisibility(View.GONE);

                        guide.recenter();
                    } else {
                        guide.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void accept(CaptionView captionView) {
                // Unlike in textHintState, highlighting here follows the last parameter rather
                // than isWalkthrough.
                captionView.setHighlighted(!isWalkthough);
                captionView.setVisibility(View.VISIBLE);
                String hintText = text.length() > getMaxTextLength() ? text.substring(0, getMaxTextLength()) : text;
                captionView.setText(hintText);
            }
        };
    }

    public static MappedViewListener walkthroughSwtState(PromotionSnapshot progress) {

        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                super.accept(bubble);
                LoaderBubbleView mainBubble = bubble.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(4);
                ViewUtils2.setViewBackground(mainBubble, createOvalDrawable(Theme.ACTIVE_BUBBLE));

                WMPromotionObject current = PromotionManager3.getInstance().getCurrentPromotion();
                // The step bubble shows state 3 only for a current walkthrough promotion with a
                // persistent, non-SWT snapshot; otherwise it stays GONE from super.
                if (current != null && current.isWalkthrough() && progress != null && progress.isPersistent() && progress.getType() != PromotionClass.SWT) {
                    StepBubbleView stepBubble = bubble.getSecondaryBubbleView();
                    stepBubble.setVisibility(View.VISIBLE);
                    stepBubble.setState(3);
                }

            }

            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
                super.accept(progressTrackerView);
                if (progress != null) {
                    // SWT snapshots make the tracker INVISIBLE, which keeps its space. Other
                    // snapshots show it, reset it first when the snapshot asks, and then apply the
                    // progress, so the update lands on a cleared tracker.
                    if (progress.getType() == PromotionClass.SWT) {
                        progressTrackerView.setVisibility(View.INVISIBLE);
                    } else {
                        progressTrackerView.setVisibility(View.VISIBLE);
                        if (progress.needsReset()) {
                            progressTrackerView.reset();
                        }
                        progressTrackerView.updateProgress(progress);
                    }
                }
            }

            @Override
            public void accept(StepEditPanel stepEditPanel) {
                super.accept(stepEditPanel);
                if (progress != null) {
                    // The panel shows only for an active non-SWT snapshot; a null snapshot leaves
                    // it GONE from super.
                    if (progress.isActive() && progress.getType() != PromotionClass.SWT) {
                        stepEditPanel.bindStep(progress);
                        stepEditPanel.show();
                    } else {
                        stepEditPanel.dismiss();
                    }
                }
            }
        };
    }

    /**
     * Changes only the tracker label: true toggles its visibility and false forces it shown. The
     * bubble overload skips super and only makes the main bubble visible, and the panel overload
     * is empty, so both keep the rest of their previous state. Guide and caption use the base
     * overloads and are hidden.
     */
    public static MappedViewListener toggleState(boolean visible) {

        return new BaseBubbleState() {
            @Override
            public void accept(BubbleLayout bubble) {
                bubble.getMainBubbleView().setVisibility(View.VISIBLE);
            }

            @Override
            public void accept(ProgressTrackerView progressTrackerView) {
                if (visible) {
                    progressTrackerView.toggleLabelVisibility();
                } else {
                    progressTrackerView.showLabel();
                }
            }

            @Override
            public void accept(StepEditPanel stepEditPanel) {

            }
        };
    }

    // Hides every view; each state overrides what it shows.
    public static class BaseBubbleState implements MappedViewListener {

        /**
         * Builds a solid oval in the given colour. Color.parseColor throws
         * IllegalArgumentException for a string it cannot parse, and that exception leaves the
         * calling accept.
         */
        public GradientDrawable createOvalDrawable(String color) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor(color));
            return shape;
        }

        @Override
        public void accept(BubbleLayout bubbleLayout) {
            // Besides hiding each child, this re-enables the main bubble and clears the layout
            // transition, undoing the setEnabled(false) and LayoutTransition that textHintState
            // and preciseCaptureState install.
            bubbleLayout.getMainBubbleView().setVisibility(View.GONE);
            bubbleLayout.getMainBubbleView().setEnabled(true);
            bubbleLayout.getSecondaryBubbleView().setVisibility(View.GONE);
            bubbleLayout.getNavigateBubbleView().setVisibility(View.GONE);
            bubbleLayout.getEditWtBadge().setVisibility(View.GONE);

            bubbleLayout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            bubbleLayout.setLayoutTransition(null);
        }

        @Override
        public void accept(GuideView guide) {
            guide.setVisibility(View.GONE);
        }

        @Override
        public void accept(CaptionView captionView) {
            captionView.setVisibility(View.GONE);
        }

        @Override
        public void accept(ProgressTrackerView progressTrackerView) {
            progressTrackerView.setVisibility(View.GONE);
        }

        @Override
        public void accept(StepEditPanel stepEditPanel) {
            stepEditPanel.setVisibility(View.GONE);
        }
    }

}
