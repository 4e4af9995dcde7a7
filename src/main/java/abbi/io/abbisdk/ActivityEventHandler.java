/*
 * Intercepts an activity window's callbacks so SDK analytics and touch tracking see each event
 * before the superclass handler runs. Touches go first to TouchEventDispatcher, then to the tap
 * detector, then to the superclass. Touches on mapped views report the pager page or list
 * position. A layout listener is registered on attach and removed on detach. Back-key releases may
 * be consumed while the SDK is ready or a player is active.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class ActivityEventHandler extends WindowCallbackInterceptor implements CaptureViewsMapper.TouchCallback
{
	/**
	 * Receives every touch from forwardTouchEvent.
	 */
	public final TapDetector touchTracker;
	public ViewLayoutListener lifecycleHandler;

	public ActivityEventHandler(OnActionListener listener)
	{
		touchTracker = new TapDetector();

		// The layout listener is given this handler and the caller's action listener, and is
		// registered only later, in attachTo.
		lifecycleHandler = new ViewLayoutListener(this, listener);
	}

	@Override
	public void detachActivity(Activity activity)
	{
		super.detachActivity(activity);
	}

	/**
	 * Runs the tap detector inside a try, so any exception it throws is logged rather than
	 * escaping dispatchTouchEvent.
	 */
	public final void forwardTouchEvent(MotionEvent event)
	{
		try
		{
			touchTracker.onTouchEvent(event);
		}
		catch (Exception e)
		{
			WalkMeLog.error("dispatchTouchEvent() exception at: %s", e.getMessage());
		}
	}

	/**
	 * Called for touches on views mapped by CaptureViewsMapper. A ViewPager reports its current
	 * page and an AdapterView its selected position as transitions; any view then goes to
	 * ElementStateManager. Exceptions are logged.
	 */
	@Override
	public boolean onTouchAt(View view, int x, int y, boolean consume)
	{
		WalkMeLog.debug("on mapped view touch");
		WeakReference<View> refView = new WeakReference<View>(view);
		try
		{
			if(refView.get() instanceof ViewPager)
			{
				ViewPager viewPager = (ViewPager) refView.get();
				AnalyticsManager.getInstance().sendTabbedViewTransition(viewPager.getCurrentItem());
			}
			else if(refView.get() instanceof AdapterView<?>)
			{
				AdapterView<?> adapterView = (AdapterView<?>) refView.get();
				AnalyticsManager.getInstance().sendListViewTransition(adapterView.getSelectedItemPosition());
			}

			// Runs for every mapped view, including those that are neither a pager nor a list.
			ElementStateManager.getInstance().onViewInteracted(refView, x, y);

		}
		catch (Exception e)
		{
			WalkMeLog.error("onMappedViewTouch() exception at: %s", e.getMessage());
		}

		// Don't consume event
		return false;
	}

	@Override
	public void attachTo(Activity activity)
	{
		super.attachTo(activity);

		// Registration follows the superclass attach; detach unregisters after the superclass
		// detaches, so calls should pair on the same activity.
		lifecycleHandler.register(activity);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only a back-key release while the SDK has started is handled here; key-downs and other
		// keys go straight to the superclass.
		if (SdkController.getInstance().isStarted() &&
			event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			event.getAction() == KeyEvent.ACTION_UP)
		{
			// When SdkStateManager reports ready, the release is consumed here and no transition
			// is recorded.
			if (SdkStateManager.getInstance().isReady())
			{
				return true;
			}

			AnalyticsManager.getInstance().onViewTransition();

			// While the player is active, the press becomes a broadcast and does not reach the
			// activity; otherwise it is passed on after the transition is recorded.
			if (PromotionManager3.getInstance().isPlayerActive())
			{
					EventBroadcaster.getInstance().dispatch(
						"walkme.sdk.BACK_BUTTON_PRESSED", null);

					return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The dispatcher's result is not used, so only the superclass result decides whether the touch
	 * is consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		TouchEventDispatcher.getInstance().dispatchTouchEvent(e);

		forwardTouchEvent(e);

		return super.dispatchTouchEvent(e);
	}

	@Override
	public void detach(Activity activity)
	{
		super.detach(activity);
		lifecycleHandler.unregister(activity);
	}

	/**
	 * Preparing a menu panel counts as a view transition while the SDK has started.
	 */
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu)
	{
		if (SdkController.getInstance().isStarted())
		{
			AnalyticsManager.getInstance().onViewTransition();
		}

		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		WalkMeLog.debug("on window focus");

		// Losing focus tells the layout listener to recheck sizes; regaining focus counts as a
		// view transition once the SDK has started.
		if (!hasFocus)
		{
			lifecycleHandler.onLayoutSizeChanged();
		}
		else
		{
			if (SdkController.getInstance().isStarted())
			{
				AnalyticsManager.getInstance().onViewTransition();
			}
		}

		// The visibility change is reported for both gain and loss of focus, but only while there
		// is a current activity.
		if (SdkController.getInstance().getCurrentActivity() != null)
		{
			TouchEventDispatcher.getInstance().dispatchVisibilityChange(hasFocus);
		}
	}
}
