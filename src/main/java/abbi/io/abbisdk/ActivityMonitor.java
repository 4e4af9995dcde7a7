/*
 * Gates activity tracking behind a flag and forwards activity start and end events to an
 * ActivityEventHandler that this monitor owns. While trackingEnabled is false, start and end
 * events are only logged. stopTracking also detaches the handler from the activity that
 * SdkController reports as current. onAction reports a view transition to AnalyticsManager and,
 * during an active session, asks the handler to refresh its views.
 */
package abbi.io.abbisdk;

import android.app.Activity;

public class ActivityMonitor implements OnActionListener {

    public boolean trackingEnabled = true;

    /**
     * The handler receives this monitor, which serves as its OnActionListener. Every use below
     * checks the handler for null first.
     */
    public ActivityEventHandler tracker = new ActivityEventHandler(this);

    public void trackActivity(Activity target) {
        if (tracker != null)
            tracker.detachActivity(target);
    }
    public void enableTracking() {
        trackingEnabled = true;
    }

    public void stopTracking() {
        WalkMeLog.debug( "stopTracking() called");
        trackingEnabled = false;
        if (tracker != null) {
            // Detaches only from the activity SdkController reports as current. With no current
            // activity, only the flag changes.
            Activity target = SdkController.getInstance().getCurrentActivity();
            if (target != null) {
                tracker.detach(target);
            }
        }
    }

    public void onActivityStarting(Activity activity) {
        String activityClazz = activity.getClass().getCanonicalName();
        if (!trackingEnabled) {
            WalkMeLog.verbose("activityStarting() tracking for %s disabled.", activityClazz);
            return;
        }

        if (tracker != null) tracker.attachTo(activity);
        WalkMeLog.verbose("activityStarting() called for %s", activityClazz);
    }

    public void onActivityEnding(Activity activity) {
        String activityClazz = activity.getClass().getCanonicalName();
        if (!trackingEnabled) {
            WalkMeLog.debug("activityEnding() tracking for %s disabled.", activityClazz);
            return;
        }
        WalkMeLog.verbose("activityEnding() called for %s", activityClazz);
        if (tracker!= null) tracker.detach(activity);
    }

    @Override
    public void onAction() {
        try {
            Activity currentActivity =  SdkController.getInstance().getCurrentActivity();
            // Without a current activity nothing below runs, not even the analytics view
            // transition.
            if(currentActivity == null ) {
                WalkMeLog.warn( "couldn't find instance of current activity. UI won't be updated.");
                return;
            }

            AnalyticsManager.getInstance().onViewTransition();

            if (SessionData.getInstance().hasActiveSession()) {
                if (tracker != null) {
                    tracker.refreshViews();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error( "something went wrong. error: %s", e.getMessage());
        }
    }
}
