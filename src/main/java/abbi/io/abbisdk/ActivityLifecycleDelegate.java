/*
 * Forwards every activity lifecycle callback to a delegate that can be replaced. The constructor
 * registers the instance with the application at once. Callbacks that arrive before setDelegate,
 * or while the delegate is null, are dropped rather than queued.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleDelegate implements Application.ActivityLifecycleCallbacks
{
	public Application.ActivityLifecycleCallbacks delegate;

	public ActivityLifecycleDelegate(Application application)
	{
		application.registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Replaces the target for later callbacks; passing null stops forwarding but leaves this
	 * object registered with the application.
	 */
	public void setDelegate(Application.ActivityLifecycleCallbacks delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{
		if (delegate != null)
		{
			this.delegate.onActivityCreated(activity, bundle);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if (delegate != null)
		{
			this.delegate.onActivityDestroyed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (delegate != null)
		{
			this.delegate.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if (delegate != null)
		{
			this.delegate.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
		if (delegate != null)
		{
			this.delegate.onActivitySaveInstanceState(activity, bundle);
		}
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		if (delegate != null)
		{
			this.delegate.onActivityStarted(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (delegate != null)
		{
			this.delegate.onActivityStopped(activity);
		}
	}
}
