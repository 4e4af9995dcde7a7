/*
 * Builds a panel that slides down from above the window to show one walk-thru step: its title, its
 * screen filter or a countdown, its step text, its step number and a modified/new badge, over a
 * dimmed, clickable backdrop attached to the activity decor. The constructor builds the view tree
 * once and parks the panel 300dp above its resting place. bindStep fills the widgets from a
 * PromotionSnapshot and, for steps whose element reports isStepTypeThree, starts a half-second
 * handler tick that counts down in the screen value. show raises the editing flag, notifies the
 * listener, attaches the backdrop and animates both in. close, the close button and a backdrop tap
 * all run animateClose, which stops the timer, clears the flag, notifies the listener and slides
 * the panel back up before detaching the backdrop.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.Component;
import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.List;

/**
 * Only contentLayout and closeButton are children of this layout; backgroundLayout is built here
 * but lives in the activity decor while shown.
 */
public class StepEditPanel extends RelativeLayout {
	public Context context;

	// Widgets
	public LinearLayout contentLayout;
	public ImageButton closeButton;
	public TextView stepNumberLabel;
	public TextView modifiedBadge;
	public TextView walkThruTitle;
	public TextView screenLabel;
	public TextView screenValue;
	public TextView stepTextLabel;
	public TextView stepValue;
	public GradientDrawable badgeBackground;
	public RelativeLayout backgroundLayout;

	// State
	public boolean editing = false;
	/**
	 * The countdown starts at 600 ticks' worth, so a freshly bound wait step reads 5:00 and
	 * reaches 0:00 after 600 ticks (five minutes).
	 */
	public int elapsedSeconds = 0;
	/**
	 * Stays null until bindStep binds a wait step; stopTimer nulls it again. The runnable checks
	 * it before rescheduling, so clearing it ends the loop.
	 */
	public Handler handler;
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Counts half-second ticks, not seconds; bindStep resets the count when a
				// wait-for-timeout step is bound.
				elapsedSeconds++;
				if (screenValue != null) {
					screenValue.setText(formatRemaining(elapsedSeconds));
				}
				if (handler != null) {
					// Re-posts itself every 500 ms, so the tick keeps running until stopTimer
					// removes the pending callback and drops the handler.
					handler.postDelayed(timerRunnable, 500);
				}
			} catch (Exception e) {
				WalkMeLog.error(e.getMessage());
			}
		}
	};

	// Listener for edit state changes
	public interface EditStateListener {
		/**
		 * Receives true from show and false from stopTimer, which runs on every close and on
		 * dismiss.
		 */
		void onEditStateChanged(boolean isEditing);
	}

	public EditStateListener listener;

	// Constructor
	public StepEditPanel(Context context, EditStateListener listener) {
		super(context);
		this.context = context;
		setMainLayout(context);
		this.listener = listener;
	}

	private void setMainLayout(Context context) {
		// Content layout
		contentLayout = new LinearLayout(context);
		// The id is needed because the close button's layout rule places it BELOW this view.
		contentLayout.setId(R.id.abbi_walk_power_mode_square_layout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		contentLayout.setLayoutParams(contentParams);
		ViewCompat.setElevation(contentLayout, ViewUtils2.dpToPx(10));

		// Add top bar (step number + badge)
		LinearLayout topBarLayout = createTopBarLayout();
		LinearLayout titleLayout = createTitleLayout();
		RelativeLayout divider = createDivider();
		titleLayout.addView(divider);
		topBarLayout.addView(titleLayout);

		// Screen row
		LinearLayout screenRowLayout = createScreenRow();
		titleLayout.addView(screenRowLayout);

		contentLayout.addView(topBarLayout);

		// Step text section
		LinearLayout stepTextLayout = createStepTextLayout();
		contentLayout.addView(stepTextLayout);

		// Create close button and background layout after main content
		createCloseButton();
		createBackgroundLayout();

		// Add views
		addView(contentLayout);
		addView(closeButton);

		// Start off-screen
		this.setTranslationY(-ViewUtils2.dpToPx(300));
	}

	public final LinearLayout createTopBarLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.parseColor(Theme.OVERLAY_WHITE));
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewCompat.setPaddingRelative(layout, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(25),
				ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		layout.setLayoutParams(params);

		// Row for step number and badge
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		));

		// Step number label
		stepNumberLabel = new TextView(context);
		stepNumberLabel.setTextColor(Color.BLACK);
		stepNumberLabel.setTextSize(24);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		// Weight 1 lets the label take the leftover width, pushing the badge to the end of the
		// row.
		labelParams.weight = 1;
		stepNumberLabel.setLayoutParams(labelParams);
		row.addView(stepNumberLabel);

		// Modified badge
		badgeBackground = new GradientDrawable();
		// GradientDrawable takes the radius in pixels, so this is not scaled by density like the
		// dp values around it.
		badgeBackground.setCornerRadius(10);
		badgeBackground.setColor(Color.parseColor(Theme.PINK_RED));

		LinearLayout.LayoutParams paramsBad = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		paramsBad.gravity = Gravity.CENTER;
		modifiedBadge = new TextView(context);
		ViewUtils2.setViewBackground(modifiedBadge, badgeBackground);
		modifiedBadge.setLayoutParams(paramsBad);
		modifiedBadge.setTextColor(Color.WHITE);
		modifiedBadge.setGravity(Gravity.CENTER);
		modifiedBadge.setTextSize(15);
		modifiedBadge.setPadding(
				ViewUtils2.dpToPx(10), ViewUtils2.dpToPx(5),
				ViewUtils2.dpToPx(10), ViewUtils2.dpToPx(5)
		);
		// The badge is display-only and must not take clicks or focus from the panel.
		modifiedBadge.setClickable(false);
		modifiedBadge.setFocusableInTouchMode(false);
		modifiedBadge.setFocusable(false);
		modifiedBadge.setTypeface(null, android.graphics.Typeface.BOLD);
		row.addView(modifiedBadge);

		layout.addView(row);
		return layout;
	}

	public final LinearLayout createTitleLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		params.topMargin = ViewUtils2.dpToPx(23);
		layout.setLayoutParams(params);

		// Walk-Thru row
		LinearLayout walkThruRow = new LinearLayout(context);
		walkThruRow.setOrientation(LinearLayout.HORIZONTAL);
		walkThruRow.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		));

		TextView walkThruLabel = new TextView(context);
		walkThruLabel.setText("Walk-Thru:");
		walkThruLabel.setTextColor(Color.parseColor(Theme.GRAY_MID));
		walkThruLabel.setTextSize(15);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		);
		// Weight 1 lets the label absorb the spare width so the walk-thru title sits at the row's
		// end.
		labelParams.weight = 1;
		walkThruLabel.setLayoutParams(labelParams);
		walkThruRow.addView(walkThruLabel);

		walkThruTitle = new TextView(context);
		walkThruTitle.setTextColor(Color.BLACK);
		walkThruTitle.setTextSize(15);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		walkThruTitle.setLayoutParams(titleParams);
		walkThruRow.addView(walkThruTitle);

		layout.addView(walkThruRow);
		return layout;
	}

	public final LinearLayout createStepTextLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewCompat.setPaddingRelative(layout, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10),
				ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10));
		ViewCompat.setElevation(layout, ViewUtils2.dpToPx(7));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		layout.setLayoutParams(params);

		// Step text label
		stepTextLabel = new TextView(context);
		stepTextLabel.setText("Step text:");
		stepTextLabel.setTextColor(Color.BLACK);
		stepTextLabel.setTextSize(15);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		);
		labelParams.bottomMargin = ViewUtils2.dpToPx(10);
		stepTextLabel.setLayoutParams(labelParams);
		layout.addView(stepTextLabel);

		// Step text value
		stepValue = new TextView(context);
		stepValue.setTextColor(Color.BLACK);
		stepValue.setTextSize(18);
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		);
		stepValue.setLayoutParams(valueParams);
		layout.addView(stepValue);

		return layout;
	}

	public final RelativeLayout createDivider() {
		RelativeLayout divider = new RelativeLayout(context);
		divider.setBackgroundColor(Color.parseColor(Theme.DIVIDER_GRAY));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				ViewUtils2.dpToPx(3)
		);
		params.topMargin = ViewUtils2.dpToPx(10);
		divider.setLayoutParams(params);
		return divider;
	}

	public final LinearLayout createScreenRow() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		);
		params.bottomMargin = ViewUtils2.dpToPx(18);
		params.topMargin = ViewUtils2.dpToPx(7);
		layout.setLayoutParams(params);

		screenLabel = new TextView(context);
		screenLabel.setText("Screen:");
		screenLabel.setTextColor(Color.parseColor(Theme.GRAY_MID));
		screenLabel.setTextSize(15);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		// Same weighting as the walk-thru row: the label fills the width and the value is pushed
		// to the end.
		labelParams.weight = 1;
		screenLabel.setLayoutParams(labelParams);
		layout.addView(screenLabel);

		screenValue = new TextView(context);
		screenValue.setTextColor(Color.BLACK);
		screenValue.setTextSize(15);
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		screenValue.setLayoutParams(valueParams);
		layout.addView(screenValue);

		return layout;
	}

	public final void createBackgroundLayout() {
		backgroundLayout = new RelativeLayout(context);
		backgroundLayout.setBackgroundColor(Color.parseColor(Theme.OVERLAY_BLACK));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		);
		backgroundLayout.setLayoutParams(params);
		// The backdrop starts hidden; show sets alpha 0 and VISIBLE just before fading it in.
		backgroundLayout.setVisibility(View.INVISIBLE);
		// Being clickable and focusable lets the backdrop take taps instead of the activity views
		// beneath it, and each tap closes the panel.
		backgroundLayout.setClickable(true);
		backgroundLayout.setFocusable(true);
		backgroundLayout.setId(R.id.abbi_walk_power_mode_edit_background_layout);
		// Raises the backdrop in z order above decor siblings with lower z.
		ViewCompat.setTranslationZ(backgroundLayout, 4);
		backgroundLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WalkMeLog.debug("click on background in edit");
				close();
			}
		});
	}

	public final void createCloseButton() {
		closeButton = new ImageButton(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewUtils2.dpToPx(47),
				ViewUtils2.dpToPx(47)
		);
		// The negative top margin pulls the 47dp button 22dp up, so it straddles the bottom edge
		// of the content layout; the right margin insets it 22dp.
		params.setMargins(0, -ViewUtils2.dpToPx(22), ViewUtils2.dpToPx(22), 0);
		params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.BELOW, R.id.abbi_walk_power_mode_square_layout);
		closeButton.setLayoutParams(params);
		closeButton.setBackground(null);
		// View.setElevation exists only from API 21, so older devices get no shadow here.
		if (Build.VERSION.SDK_INT >= 21) {
			closeButton.setElevation(ViewUtils2.dpToPx(10));
		}

		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		int size = ViewUtils2.dpToPx(40);
		drawable.setSize(size, size);
		drawable.setColor(Color.parseColor(Theme.GRAY_DARK));

		ViewUtils2.setViewBackground(closeButton, drawable);
		AssetsCache.getInstance().loadImage(ImageUrls.closeIcon, closeButton);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
	}

	// Public methods
	public void show() {
		// Set before the animation starts, so isEditing already reports true while the panel
		// slides in.
		editing = true;
		if (listener != null) {
			listener.onEditStateChanged(true);
		}

		try {
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 0f, 1f);
			fadeIn.setDuration(300);

			// With a single value the animator starts from the current translationY (-300dp at
			// first, or wherever the last close left it) and ends at the current activity's top
			// inset.
			ObjectAnimator slideUp = ObjectAnimator.ofFloat(this, "translationY",
					ViewUtils2.getWindowTopInset(SdkController.getInstance().getCurrentActivity()));
			slideUp.setDuration(300);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(slideUp).with(fadeIn);

			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					WalkMeLog.debug("onAnimationStart open edit");
					// Needed because animateClose leaves the panel GONE, and a reused panel would
					// otherwise animate invisibly.
					StepEditPanel.this.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animator) {
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});

			Activity activity = SdkController.getInstance().getCurrentActivity();
			// Without a current activity the backdrop gets no parent; it is still made visible
			// below, but nothing shows it.
			if (activity != null) {
				ViewUtils2.addViewToDecor(activity, backgroundLayout, true);
			}

			if (backgroundLayout != null) {
				// Zeroing alpha before VISIBLE keeps the dark layer from flashing fully opaque
				// before the fade's first frame.
				backgroundLayout.setAlpha(0f);
				backgroundLayout.setVisibility(View.VISIBLE);
			}
			animatorSet.start();
		} catch (Exception e) {
			WalkMeLog.error(e.getMessage());
			// On any failure the backdrop is detached so a stranded dim layer cannot block the
			// app.
			ViewUtils2.removeFromParent(backgroundLayout);
		}
	}

	public void dismiss() {
		// Does nothing once editing is false. After animateClose has run stopTimer, this call is
		// skipped and the close animation's end handler detaches the backdrop instead.
		if (editing && backgroundLayout != null) {
			stopTimer();
			ViewUtils2.removeFromParent(backgroundLayout);
		}
	}

	public void close() {
		animateClose();
	}

	public boolean isEditing() {
		return editing;
	}

	public final void animateClose() {
		try {
			// Runs first so the editing flag and the listener change at once, not after the 300 ms
			// slide.
			stopTimer();

			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 1f, 0f);
			fadeOut.setDuration(300);

			// Slides up by the content height measured at close time. The panel is then hidden
			// with GONE when the animation ends.
			ObjectAnimator slideDown = ObjectAnimator.ofFloat(this, "translationY",
					-contentLayout.getHeight());
			slideDown.setDuration(300);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(slideDown).with(fadeOut);
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					WalkMeLog.debug("onAnimationEnd close edit");
					// The backdrop stays attached and keeps taking taps until the fade-out
					// finishes.
					ViewUtils2.removeFromParent(backgroundLayout);
					StepEditPanel.this.setVisibility(GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
			animatorSet.start();
		} catch (Exception e) {
			WalkMeLog.error(e.getMessage());
			ViewUtils2.removeFromParent(backgroundLayout);
		}
	}

	public final void stopTimer() {
		editing = false;
		if (handler != null) {
			handler.removeCallbacks(timerRunnable);
			handler = null;
		}
		if (listener != null) {
			// Fires whether or not the panel was editing, so repeated closes notify the listener
			// each time.
			listener.onEditStateChanged(false);
		}
	}

	public final String formatRemaining(int elapsed) {
		// Halving turns ticks into seconds with truncation. For elapsed 0: 600/2 = 300, giving
		// 5:00. For elapsed 1: 599/2 = 299, giving 4:59. For elapsed 125: 475/2 = 237, giving
		// 3:57. Past 600 the result clamps to 0:00.
		int remaining = (600 - elapsed) / 2;
		if (remaining < 0) remaining = 0;
		int minutes = remaining / 60;
		int seconds = remaining % 60;
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * A non-empty element name wins. Otherwise it returns the first non-empty text widget found in
	 * the canvas entry of a tooltip or promotion component, in component order. It returns "" when
	 * there is no element, no match, or any exception.
	 */
	public final String resolveStepText(PromotionSnapshot step) {
		try {
			if (step.getElement() != null && !TextUtils.isEmpty(step.getElement().getName())) {
				return step.getElement().getName();
			}

			if (step.getElement() != null) {
				for (Component component : step.getElement().getComponents()) {
					if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP
							|| component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
						int canvasId = component.getCanvasId();
						// Components whose canvas id has no container are skipped, and the search
						// moves to the next component.
						WidgetContainer container = step.getElement().getCanvas().get(canvasId);
						if (container != null) {
							List<ElementData> widgets = container.getWidgets();
							if (widgets != null) {
								for (ElementData widget : widgets) {
									if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
										return widget.getText();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WalkMeLog.error(e.getMessage());
		}
		return "";
	}

	/**
	 * Sets the title, then either the wait-step countdown or the screen and text rows, then the
	 * step number and badge. An exception at any point stops the remaining updates and leaves
	 * earlier fields as already set.
	 */
	public void bindStep(PromotionSnapshot step) {
		try {
			if (walkThruTitle != null) {
				walkThruTitle.setText(step.getName());
				// For linked, connect-to-campaign and safe-start triggers, the title becomes e.g.
				// "Intro (linked from Onboarding)", using the name of the promotion found by the
				// event label. If none is found it reads "Intro (linked from )".
				if(step.getEventType() == PromotionEvents.TriggerType.LINKED_PROMOTION
				|| step.getEventType() == PromotionEvents.TriggerType.CONNECT_TO_CAMPAIGN
						|| step.getEventType() == PromotionEvents.TriggerType.SAFE_START){
					// show if has connect to other campaign

					try{
						WMPromotionObject promotionObject = PromotionStore.getInstance().findPromotion(step.getEventLabel());
						String extra = "";
						if(promotionObject != null) extra = promotionObject.getName();

						String fullName = step.getName() + " (linked from "+extra+")";
						walkThruTitle.setText(fullName);
					}
					catch (Exception ex){
						WalkMeLog.error(ex.getMessage());
					}

				}
			}

			// Wait steps swap both labels, reset the count so the screen value reads 5:00, and
			// schedule the first tick 500 ms later on a new Handler. new Handler() binds to the
			// calling thread's looper, so this call needs a looper thread.
			if (step.getElement() != null && step.getElement().isStepTypeThree()) {
				if (screenLabel != null) screenLabel.setText("Wait for time out:");
				if (stepTextLabel != null) stepTextLabel.setText("Wait for:");
				elapsedSeconds = 0;
				if (screenValue != null) screenValue.setText(formatRemaining(elapsedSeconds));
				if (stepValue != null) stepValue.setText(step.getElement().getName());
				handler = new Handler();
				handler.postDelayed(timerRunnable, 500);
			} else {
				if (screenLabel != null) screenLabel.setText("Screen:");
				// The label says "Step name:" exactly when resolveStepText will return the element
				// name rather than widget text.
				if (stepTextLabel != null && step.getElement() != null) {
					stepTextLabel.setText(
							!TextUtils.isEmpty(step.getElement().getName()) ? "Step name:" : "Step text:"
					);
				}

				String stepText = resolveStepText(step);
				if (stepValue != null) {
					stepValue.setText(stepText);
				}
				if (screenValue != null && step.getElement() != null) {
					screenValue.setText(step.getElement().getFilterView());
				}
			}

			if (stepNumberLabel != null) {
				// The index is zero-based, so index 0 is shown as "Step 1".
				stepNumberLabel.setText("Step " + (step.getIndex() + 1));
			}

			String text = null;
			if (step.getElement() != null) {
				// Modification state: 0 unchanged, 1 modified, 2 and 3 shown as new
				switch (step.getElement().getMode()) {
					// Any mode other than 0 to 3 leaves the badge's text and visibility as the
					// previous binding left them.
					case 0:
						if (modifiedBadge != null) modifiedBadge.setVisibility(View.INVISIBLE);
						break;
					case 1:
						text = " Modified Step ";
						if (badgeBackground != null) {
							// The badge keeps one shared drawable; it is recoloured and reassigned
							// so the badge redraws with the new colour.
							badgeBackground.setColor(Color.parseColor(Theme.PINK_RED));
						}
						ViewUtils2.setViewBackground(modifiedBadge, badgeBackground);
						break;
					case 2:
					case 3:
						text = " New Step ";
						if (badgeBackground != null) {
							badgeBackground.setColor(Color.parseColor(Theme.PINK_ALT));
						}
						ViewUtils2.setViewBackground(modifiedBadge, badgeBackground);
						break;
				}
			}

			// Text is set only by modes 1 to 3, so only those reveal the badge.
			if (modifiedBadge != null && text != null) {
				modifiedBadge.setText(text);
				modifiedBadge.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			WalkMeLog.error(e.getMessage());
		}
	}
}
