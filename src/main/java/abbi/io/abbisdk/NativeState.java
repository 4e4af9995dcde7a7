/*
 * Drives the simulation (power) mode screen state. When a promotion handler exists,
 * registerTouchListener subscribes to dispatched touches and sends a pulse promotion. Each touch
 * goes to gestureHandler, and a long press queues a PowerModeLogin action. onReady opens the
 * Simulate dialog. Its two options first clear the stored simulation data and dismiss campaigns,
 * then either queue a new session action or reset the session. Broadcast events open an error
 * dialog or a goal toast, and the toast appears only for names in goalNames, which the constructor
 * loads from the preference store.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

public class NativeState extends PromotionFragmentBase implements LongPressDetector.Listener {

	/**
	 * Receives every touch from onDispatchedTouchEvent and calls back onLongPress on this object.
	 */
	public LongPressDetector gestureHandler;


	/**
	 * Static entry used by the dialog's item listener, which passes the outer instance explicitly.
	 */
	public static void resetSimulation(NativeState state) {
		state.clearSimulationData();
	}


	@Override
	public void registerTouchListener() {
		super.registerTouchListener();

		// Without a handler nothing is subscribed, so no touches arrive and the long press can
		// never fire.
		if(getPromotionHandler() != null) {
			TouchEventDispatcher.getInstance().addListener(this);
			dispatchPromotion(BubbleStateFactory.pulseState());
		}
	}

	@Override
	public void unregisterListeners() {
		super.unregisterListeners();
	}

	public NativeState(SdkSession session) {
		super(session);
		this.gestureHandler = new LongPressDetector(this);
		try {
			// If the store throws, goalNames stays null and showGoalReachedToast treats every goal
			// as unknown.
			goalNames = AbbiPreferenceStore.getInstance().getGoalNames();
		} catch (Exception e) {
			WalkMeLog.error(e.getMessage());
		}
	}

	/**
	 * Only the values (goal names) are consulted; the Long keys are never read here.
	 */
	public HashMap<Long, String > goalNames;



	public final void showSimulateDialog() {
		Activity activity = SdkController.getInstance().getCurrentActivity();


		AlertDialog.Builder builder = new AlertDialog.Builder(activity,Theme.DIALOG_THEME);
		builder.setTitle("Simulate");

		String[] actionOptions = {"Stop simulate", "Exit Power Mode"};


		builder.setItems(actionOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				try {
					// Both options run these two cleanup steps first, so the chosen position only
					// decides what follows.
					resetSimulation(NativeState.this);
					dismissAllCampaigns();
					switch (position) {
						// Positions follow the actionOptions indexes: 0 is "Stop simulate", 1 is
						// "Exit Power Mode".
						case 0:
							WalkMeLog.debug("showSelectAdminActionDialog - Stop Simulate");
							enqueueAction(new WalkMeSession(sdkContext));
							break;
						case 1:
							WalkMeLog.debug("showSelectAdminActionDialog - Exit Power Mode");
							NativeState.this.resetSession();
							break;
					}
					di.dismiss();
				} catch (Exception e) {
					WalkMeLog.error(e.toString());
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				di.dismiss();
			}
		});

		showDialog(builder);
	}

	public final void clearSimulationData(){
		PromotionManager2.getInstance().clearCache();
		// The presence of the device id key is the only test for whether simulate data was stored.
		boolean simulateData = AbbiPreferenceStore.getInstance().getSharedString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID") != null;
		if (simulateData) { /*IF simulate data, clear them.*/
			AbbiPreferenceStore.getInstance().clearSimulateData();
		}

		// Remove the simulation keys in any case
		AbbiPreferenceStore.getInstance().clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
		AbbiPreferenceStore.getInstance().clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
		AbbiPreferenceStore.getInstance().clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
		AbbiPreferenceStore.getInstance().clearGoalNames();
	}

	public final void showGoalReachedToast(final String goalName) {
		// A null or empty name shows nothing.
		if (!TextUtils.isEmpty(goalName)) {
			// Names absent from goalNames are dropped, e.g. a goal reached outside the simulated
			// set.
			if (goalNames == null || !goalNames.containsValue(goalName)) {
				return;
			}

			// Posting to the main looper lets callers on any thread trigger the toast, which must
			// be shown on a looper thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						Activity act = SdkController.getInstance().getCurrentActivity();
						if(act != null) {
							Toast toast = Toast.makeText(act,
									"Reached Goal " + goalName,
									Toast.LENGTH_SHORT
							);
							// The y offset is a sixth of the window height, negated; for a 1200 px
							// high window it is -200, lifting the toast above the center.
							toast.setGravity(Gravity.CENTER, 0, -(ViewUtils2.getWindowSize().y / 6));
							toast.show();
						}
					}catch (Exception e){
						WalkMeLog.error(e.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void onBroadcastEvent(String event, Bundle extras) {
		super.onBroadcastEvent(event, extras);
		// Event names are matched by equality against the bus keys, and any other event is ignored
		// after the superclass handles it.
		if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(event)) {
			showErrorDialog(extras.getString("message"));
		} else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(event)) {
			showGoalReachedToast(extras.getString("goalName"));
		}
	}

	@Override
	public void onDispatchedTouchEvent(MotionEvent event) {
		gestureHandler.handleTouchEvent(event);
	}

	public void showErrorDialog(String errorMessage){
		Activity activity = SdkController.getInstance().getCurrentActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity,Theme.DIALOG_THEME);
		builder.setTitle("Campaign Segmentation Failed");
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				di.dismiss();
			}
		});
		WalkMeLog.debug("### simulate dialog show");
		// The builder is prepared on the calling thread and only the showing step is posted to the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showDialog(builder);
			}
		});

	}

	@Override
	public void onReady() {
		super.onReady();
		// The Simulate dialog opens each time this state becomes ready, after the superclass
		// setup.
		showSimulateDialog();
	}


	/**
	 * Queues the login action for power mode; no other input in this class queues it.
	 */
	@Override
	public void onLongPress() {
		// The long press is detected from touches forwarded in onDispatchedTouchEvent.
		enqueueAction(new PowerModeLogin(sdkContext));
	}

}
