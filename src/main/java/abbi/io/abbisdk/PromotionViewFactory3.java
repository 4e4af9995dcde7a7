/*
 * Builds the overlay views for a promotion and attaches them to the window hierarchy. It chooses a
 * context and root: a walkthrough step's host window, or the current activity. It sizes and
 * offsets the overlay for phone or tablet and creates the class-specific root overlay, plus an
 * optional background mask on tablets. The root is raised above the content's highest elevation
 * and added to the content frame; extra overlays go into another window's content group.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class PromotionViewFactory3
{

	/**
	 * Returns null when the promotion has no class, there is no current activity or the class is
	 * unsupported. Otherwise it returns the list, which is empty if a walkthrough has no current
	 * step.
	 */
	public static List<OverlayView> createPromotionViews(
		WMPromotionObject object, final PromotionCallbacks.Listener ctaListener, final Completion completion)
	{
		PromotionClass cls = object.getCls();
		if (cls == null)
		{
			WalkMeLog.error("Promotion has no type, can't create new instance of promotion view");
			return null;
		}

		Activity currentActivity = SdkController.getInstance().getCurrentActivity();
		if (currentActivity == null)
		{
			return null;
		}

		final List<View> views = ViewUtils2.getWindowRootViews();

		View contextView =
			ViewUtils2
			.findTargetRootView(currentActivity, true);

		View groupTypeView = null;

		// For a WT step with a host view, the host's root view replaces the activity root, so the
		// overlay goes into the same window as the element it points to.
		if (cls == PromotionClass.WALKTHROUGH || cls == PromotionClass.SWT)
		{
			WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) object;
			if (walkthroughPromotion.isCurrentStepWT())
			{
				if (walkthroughPromotion.getHost() != null && walkthroughPromotion.getHost().getView() != null)
				{
					groupTypeView = walkthroughPromotion.getHost().getView();

					contextView = walkthroughPromotion.getHost().getView().getRootView();
				}
			}
		}

		Context context = contextView != null ? contextView.getContext() : currentActivity;

		boolean actionBar = ViewHelper.isActionBarActivity(currentActivity);
		boolean tablet = ViewUtils2.isTablet();

		ViewGroup contentFrame = contextView != null ? ViewUtils2.getContentGroup(contextView) : null;
		// The display size excludes system bars; offsetY starts at the window top inset only for
		// action-bar activities.
		Point displaySize = ViewUtils2.getViewSizeWithoutBars(contentFrame);

		int offsetY = actionBar ? ViewUtils2.getWindowTopInset(currentActivity) : 0;
		// On phones with several windows, a content frame whose context is not an Activity takes
		// its size and top offset from the visible display rect.
		if (!tablet && views.size() > 1)
		{
			if (contentFrame != null && !(contentFrame.getContext() instanceof Activity))
			{
				Rect visibleRect = ViewUtils.getVisibleDisplayRect(contentFrame);
				displaySize.set(visibleRect.width(), visibleRect.height());
				offsetY = visibleRect.top;
			}
		}

		// Tablets size from the content frame itself and drop the vertical offset. When the frame
		// is the host's root view, the decor view's parent is used instead.
		if (tablet)
		{
			if (groupTypeView != null && contentFrame == groupTypeView.getRootView())
			{
				View decorView = ViewUtils2.getDecorView(currentActivity);

				if (decorView != null && decorView.getParent() != null
					&& decorView.getParent() instanceof ViewGroup)
				{
					contentFrame = (ViewGroup) decorView.getParent();
				}
			}

			if (contentFrame != null)
			{
				displaySize.set(contentFrame.getWidth(), contentFrame.getHeight());
			}

			offsetY = 0;
		}

		RelativeLayout.LayoutParams rootLayoutParams;
		// Example: display 1080x1920 with offsetY 63 gives 1080x1983 with no margin for a
		// FrameLayout on API 23 or lower, and otherwise 1080x1920 with topMargin 63 and a left
		// margin from the landscape navigation bar.
		if ((contentFrame instanceof FrameLayout) && Build.VERSION.SDK_INT <= 23)
		{
			rootLayoutParams = new RelativeLayout.LayoutParams(
				displaySize.x, displaySize.y + offsetY);
		}
		else
		{
			int offsetX = ViewUtils2.getLandscapeNavBarOffset((Context) currentActivity);
			rootLayoutParams = new RelativeLayout.LayoutParams(
				displaySize.x, displaySize.y);
			rootLayoutParams.topMargin = offsetY;
			rootLayoutParams.leftMargin = offsetX;
		}

		OverlayView rootView = null;
		List<OverlayView> overlays = new ArrayList<>();
		switch (cls)
		{
			case SWT:
			case WALKTHROUGH:
				PromotionStep step = ((WalkthroughPromotion) object).getCurrentStep();
				// A null step creates no root view, so nothing is added to the content frame
				// below.
				if (step != null)
				{
					// WT steps use TooltipOverlay when the tooltip flag is set and
					// PromotionOverlay otherwise; non-WT steps render the step in PromotionView3.
					if (object.isCurrentStepWT())
					{
						rootView = step.hasTooltipFlag()
							? new TooltipOverlay(context, rootLayoutParams, object, ctaListener)
							: new PromotionOverlay(context, rootLayoutParams, object, ctaListener);
					}
					else
					{
						rootView = new PromotionView3(context, rootLayoutParams, step, ctaListener);
					}

					rootView.setListener(completion);

					if (tablet)
					{
						// Tablets start the root at elevation 100, which the max-elevation check
						// below can only raise.
						ViewCompat.setElevation(rootView, 100);
					}

					overlays.add(rootView);
				}

				// A full-window background is added only on tablets, only for WT steps with
				// several windows, and only when its mask is enabled. Its top margin matches the
				// action bar inset.
				if (tablet)
				{
					if (object.isCurrentStepWT())
					{
						if (views.size() > 1)
						{
							Point maskedDisplaySize = ViewUtils2.getWindowSize();
							RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
								maskedDisplaySize.x, maskedDisplaySize.y);
							if (actionBar)
							{
								backgroundLayoutParams.topMargin = ViewUtils2.getWindowTopInset(currentActivity);
							}
							PromotionView4 bgPromotion = new PromotionView4(context, object, backgroundLayoutParams);
							if (bgPromotion.isMaskEnabled())
							{
								overlays.add(bgPromotion);
							}
						}
					}
				}
				break;

			case LAUNCHER:
				rootView = new PromotionView2(context, rootLayoutParams, object, ctaListener);
				overlays.add(rootView);
				break;

			case PROMOTION:
				rootView = new PromotionView3(context, rootLayoutParams, object, ctaListener);
				overlays.add(rootView);

				if (contentFrame != null)
				{
					notifyAccessibilityFocus(contentFrame, rootView, object);
				}
				break;

			case SURVEY:
				rootView = new PromotionBackgroundView(context, rootLayoutParams, object, ctaListener);
				overlays.add(rootView);
				break;


			case NATIVE_SURVEY:
				rootView = new SurveyPromotionView(context, rootLayoutParams, object, ctaListener);
				overlays.add(rootView);

				if (contentFrame != null)
				{
					notifyAccessibilityFocus(contentFrame, rootView, object);
				}
				break;

			default:
				return null;
		}

		if (contentFrame != null && rootView != null)
		{
			// find max value in content frame elevations
			float maxElevation = ViewUtils.getMaxElevation(contentFrame);
			// Example: if the highest elevation in the frame is 8 and the root's is 0, the root
			// becomes 9 and draws above the content. Math.min caps the result at Float.MAX_VALUE.
			if (maxElevation > ViewCompat.getElevation(rootView))
			{
				ViewCompat.setElevation(rootView, Math.min(maxElevation + 1, Float.MAX_VALUE));
			}

			contentFrame.addView(rootView);
		}

		// Add complementary views
		if (overlays.size() > 1)
		{
			// index stays at the second-to-last window, so every extra overlay goes into that
			// window's content group, falling back to the activity's android.R.id.content. With
			// fewer than two windows, extra overlays are not attached.
			int index = views.size() - 2;
			for (int i = 1; i < overlays.size(); ++i)
			{
				OverlayView view = overlays.get(i);
				if (index >= 0)
				{
					View hintViewSibling = views.get(index);

					contentFrame = ViewUtils2.getContentGroup(hintViewSibling);
					if (contentFrame == null)
					{
						View decorView = currentActivity.getWindow().peekDecorView();
						if (decorView != null)
						{
							contentFrame = decorView.findViewById(android.R.id.content);
						}
					}

					if (contentFrame != null)
					{
						contentFrame.addView(view);
					}
				}
			}
		}

		return overlays;
	}

	/**
	 * Hides the app content from accessibility services, then moves accessibility focus to the
	 * overlay view found for the promotion id. Exceptions are logged rather than thrown.
	 */
	public static void notifyAccessibilityFocus(ViewGroup contentFrame, final OverlayView rootView, final WMPromotionObject promotion)
	{
		try
		{
			final AppConfig appConfig = SdkController.getInstance().getAppData();
			// Runs only when the app config enables accessibility and the session's accessibility
			// state equals enabled.
			if (appConfig != null && appConfig.isAccessibilityEnabled() && SessionData.getInstance().getAccessibilityState().equals("enabled"))
			{
				// The caller runs this before adding the root overlay, so child 0 is existing
				// content. An empty frame makes getChildAt return null, and the resulting
				// exception is logged.
				if (Build.VERSION.SDK_INT >= 19)
				{
					contentFrame.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); //make sse block user from interacting with anything be4 you take control
				}

				//Access to a view must be done from the main UI thread, hence use of handlers
				final Handler uiHandler = new Handler(Looper.getMainLooper());
				// The 300 ms delay lets the overlay, which the caller adds after this returns, be
				// attached before the focus event is sent.
				uiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							View focusView = ViewHelper.findFocusableView(rootView, promotion.getPromotionId());
							if (focusView != null)
							{
								focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							}
						}

						catch (Exception e)
						{
							WalkMeLog.error("failed to setImportantForAccessibility " + e.getMessage());
						}
					}
				}, 300);

			}
		}
		catch (Exception e)
		{
			WalkMeLog.error("failed to setImportantForAccessibility " + e.getMessage());
		}
	}
}
