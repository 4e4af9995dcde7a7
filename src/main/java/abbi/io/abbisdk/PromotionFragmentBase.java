/*
 * Base for the SDK's state actions. It holds the session, listens on the event bus, and provides
 * helpers for dialogs, the error-border overlay and a loading fragment. The constructor registers
 * for the bus keys. onBroadcastEvent re-shows the tracked dialog after a configuration change, and
 * dismisses all campaigns after a data fetch or token expiry, resetting the session in the expiry
 * case. Moving to another state goes through enqueueAction, which hands a new instance to the
 * session config. UI work is posted to the main looper; the posted tasks and listeners share state
 * through presentedDialog, dismissedForFocus and customView.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class PromotionFragmentBase implements TouchEventDispatcher.EventListener, EventBroadcaster.EventListener, PromotionCallback {

    /**
     * The same tag is used to add the loader fragment and to find it for removal, so both sides
     * must agree on it.
     */
    public static String loaderFragmentTag = "WALKME_FRAGMENT_LOADER";
    /**
     * The session that supplies the overlay, listeners and config. isSdkReady checks whether it
     * currently has an overlay.
     */
    public SdkSession sdkContext;
    /**
     * The dialog being shown. It is set in onShow and configureDialog, and cleared on cancel or on
     * a dismiss that is not a focus re-show.
     */
    public AlertDialog presentedDialog;
    /**
     * Set just before a dismiss that is followed at once by show(). The dismiss listener then
     * keeps presentedDialog and resets the flag instead of clearing the dialog.
     */
    public boolean dismissedForFocus = false;
    /**
     * The border view that showOverlay adds to the decor view. It is removed by the next
     * showOverlay or by removeCustomViewDelayed.
     */
    public View customView;

    /**
     * Registers for fourteen bus keys until unregisterListeners runs. This class's
     * onBroadcastEvent acts on four of them: configuration changed, data fetched, and the two
     * token-expiry keys.
     */
    public PromotionFragmentBase(SdkSession context) {
        this.sdkContext = context;
        EventBroadcaster.getInstance().register(this,
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "walkme.sdk.KEY_SEND_LOGS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.KEY_SYNC_APP",
                "walkme.sdk.IS_APP_FOREGROUND",
                "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN"
                );

    }

    public static String getLoaderFragmentTag() {
        return loaderFragmentTag;
    }

    /**
     * The && short-circuits, so dismissDialog runs only when an overlay exists. The call returns
     * that result and also dismisses as a side effect.
     */
    public boolean hasActiveHandler() {
        return isSdkReady() && sdkContext.getOverlay().dismissDialog();
    }

    /**
     * All four clean-up calls share one try, so an exception from an earlier call skips the later
     * ones; it is logged.
     */
    public void dismissAllCampaigns() {
        try {
            PromotionManager2.getInstance().clearCurrentPromotion();
            PromotionManager2.getInstance().clearConnectedPromotion();
            PromotionManager3.getInstance().clearPendingStep();
            PromotionManager3.getInstance().destroyAllCampaigns();
        } catch (Exception e) {
            WalkMeLog.error("dismissAllActiveCampaigns " + e.getMessage());
        }
    }

    public void registerTouchListener() {
        TouchEventDispatcher.getInstance().addListener(this);
    }

    /**
     * Undoes the constructor and registerTouchListener. The overlay's listeners are cleared only
     * when an overlay exists, because getOverlay is reached only after the isSdkReady check.
     */
    public void unregisterListeners() {
        TouchEventDispatcher.getInstance().removeListener(this);
        EventBroadcaster.getInstance().unregister(this);
        if (isSdkReady()) {
            sdkContext.getOverlay().setActionListener(null);
            sdkContext.getOverlay().setPreciseCaptureListener(null);
        }
    }

    /**
     * Releases the session and clears its token before moving to a fresh WalkMeSession state built
     * on the same session object.
     */
    public void resetSession() {
        sdkContext.release();
        sdkContext.getListeners().clearToken();
        WalkMeSession signalAction = new WalkMeSession(sdkContext);
        enqueueAction(signalAction);
    }

    public OverlayController getPromotionHandler() {
        return sdkContext.getOverlay();
    }

    public boolean isSdkReady() {
        return sdkContext.hasOverlay();
    }

    /**
     * Fragment transactions are built inside a task posted to the main looper. With no current
     * activity the task returns without doing anything.
     */
    public void addLoaderFragment() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkController.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    LoadingFragment loadingFrag = new LoadingFragment();
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);


                    // commit() throws IllegalStateException once the activity has saved its state.
                    // That exception lands in the catch below and is logged, so no loader is
                    // added.
                    fragmentManager.beginTransaction().add(android.R.id.content, loadingFrag, getLoaderFragmentTag()).commit();
                    fragmentTransaction.commitAllowingStateLoss();

                } catch (Exception e) {
                    WalkMeLog.error(" addLoaderFragment failed :  " + e.getMessage());

                }
            }
        });
    }

    /**
     * Posted to the main looper like the add, so the two tasks run in the order they were posted.
     */
    public void removeLoaderFragment() {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkController.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }

                    FragmentManager fragmentManager = activity.getFragmentManager();
                    fragmentManager.executePendingTransactions(); // a pending add of the loader is found and removed too
                    Fragment loaderFragment = fragmentManager.findFragmentByTag(getLoaderFragmentTag());


                    // Null when no loader is present, in which case there is nothing to remove.
                    if (loaderFragment != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        WalkMeLog.debug("remove fragment with tag  = ");

                        fragmentTransaction.remove(loaderFragment).commit();
                    }
                } catch (Exception e) {
                    WalkMeLog.error(" removeLoaderFragment failed :  " + e.getMessage());

                }
            }
        });
    }

    public boolean isLoggedOut() {
        return !ViewUtils2.isLoggedIn();
    }


    @Override
    public void onClose() {

    }

    /**
     * Runs on the main thread after delayMillis. The view is removed only if it is still attached,
     * and nulling customView stops a later showOverlay from removing it again.
     */
    public void removeCustomViewDelayed(int delayMillis) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (customView != null && customView.getParent() != null) {
                        ((ViewGroup) customView.getParent()).removeView(customView);
                        customView = null;
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.toString());

                }
            }
        }, delayMillis);
    }

    /**
     * Does nothing while there is no overlay.
     */
    public void dispatchPromotion(MappedViewListener element) {
        if (isSdkReady())
            sdkContext.getOverlay().setDataSource(element);

    }

    /**
     * A null title skips the custom title in showStyledDialog, so the builder's own title and
     * message are shown.
     */
    public void showDialog(AlertDialog.Builder alert) {

        showTitledDialog(alert, null, null);

    }

    /**
     * Black title colour.
     */
    public void showTitledDialog(AlertDialog.Builder dialog, String title, String message) {
        showStyledDialog(dialog, title, message, Color.BLACK);
    }

    /**
     * Dismisses the previous dialog first so that only one dialog is tracked at a time. The new
     * one is built from the builder, styled, made non-cancelable, shown, and then passed to
     * configureDialog.
     */
    public void showStyledDialog(AlertDialog.Builder builder, String title, String message, int color) {

        try {


            if (presentedDialog != null && presentedDialog.isShowing()) {
                presentedDialog.dismiss();
            }


            final AlertDialog dialog = builder.create();

            ListView lv = dialog.getListView();
            if (lv != null) {
                try {
                    // Layout and text direction calls need API 17 (JELLY_BEAN_MR1); older devices
                    // skip them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        lv.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    WalkMeLog.error("" + e.getMessage());

                }
                lv.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
                lv.setDividerHeight(2);
            }
            // Neither an outside touch nor the back key can close the dialog; only its buttons
            // can.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);


            // AlertDialog creates its buttons during show, so recolouring them must wait for
            // onShow; before that, getButton would return null.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    presentedDialog = dialog;
                    Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    if (negative != null)
                        negative.setTextColor(Color.parseColor(Theme.TEXT_GRAY));
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null)
                        positive.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));
                }
            });


            // The message is placed in the custom title only when a title exists; with an empty
            // title the builder's layout is left untouched.
            if (!TextUtils.isEmpty(title)) {

                LinearLayout titleLay = new LinearLayout(SdkController.getInstance().getCurrentActivity());
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        titleLay.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        titleLay.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    WalkMeLog.error("" + e.getMessage());

                }
                int padding = ViewUtils2.dpToPx(5);
                titleLay.setPadding(padding, padding, padding, padding);
                titleLay.setOrientation(LinearLayout.VERTICAL);


                LinearLayout textLayout = new LinearLayout(SdkController.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int margin = ViewUtils2.dpToPx(5);
                // The left margin is 10 dp and the other three are 5 dp.
                textLayoutParam.setMargins(ViewUtils2.dpToPx(10), margin, margin, margin);

                textLayout.setLayoutParams(textLayoutParam);
                textLayout.setOrientation(LinearLayout.VERTICAL);


                TextView alertTitle = new TextView(SdkController.getInstance().getCurrentActivity());
                alertTitle.setTextSize(20);
                alertTitle.setLineSpacing(1, 1);

                alertTitle.setText(title);
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextColor(color);
                textLayout.addView(alertTitle);


                if (!TextUtils.isEmpty(message)) {
                    TextView alertMessage = new TextView(SdkController.getInstance().getCurrentActivity());
                    alertMessage.setTextSize(18);
                    alertMessage.setLineSpacing(1, 1);

                    alertMessage.setText(message);
                    textLayout.addView(alertMessage);
                }
                titleLay.addView(textLayout);
                dialog.setCustomTitle(titleLay);
            }


            // show() must come first, because configureDialog needs the window's decor view, and
            // peekDecorView returns null until the decor has been created.
            dialog.show();
            configureDialog(dialog);
        } catch (Exception e) {
            WalkMeLog.error("setDialogStyle " + e.getMessage());
        }
    }

    /**
     * The styling pass runs 50 ms later on the main thread and walks the dialog layout found under
     * the decor view. The dismiss listener set here keeps presentedDialog across a focus re-show;
     * a cancel clears it.
     */
    public void configureDialog(final AlertDialog dialog) {
        try {
            View dialogView = null;
            if (dialog.getWindow() != null) {

                dialogView = dialog.getWindow().peekDecorView();

            }
            // Tag the dialog's decor view as an SDK view
            if (dialogView != null) {

                dialogView.setTag("WALKME_VIEW");
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final View dialogView = dialog.getWindow().peekDecorView();
                        if (dialogView != null) {
                            final View decorView = ViewUtils2.findDialogLayout(new WeakReference<View>(dialogView));
                            if (decorView != null) {
                                styleViewTree(decorView);
                            }

                        }
                    } catch (Exception e) {
                        WalkMeLog.error("" + e.getMessage());
                    }
                }
            }, 50);


            presentedDialog = dialog;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Example: on a configuration change the flag is set and dismiss() runs; this
                    // branch resets the flag and keeps presentedDialog, so the following show()
                    // still has the dialog tracked.
                    if (dismissedForFocus) {
                        dismissedForFocus = false;
                    } else {
                        presentedDialog = null;
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    presentedDialog = null;
                }
            });


        } catch (Exception e) {

        }
    }

    /**
     * Replaces any earlier border so that at most one customView sits in the decor. The rectangle
     * is drawn with ERROR_LIGHT_RED and 10 as the third argument.
     */
    public void showOverlay(final RectF rect) {


        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    Activity activity = SdkController.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    // peekDecorView returns null before the window's decor exists; in that case
                    // nothing is drawn.
                    View decor = activity.getWindow().peekDecorView();

                    if (decor != null) {
                        ViewGroup root = (ViewGroup) decor;

                        if (customView != null && customView.getParent() != null) {
                            ((ViewGroup) customView.getParent()).removeView(customView);
                            customView = null;
                        }

                        customView = ViewUtils2.createBorderLayout(rect, Color.parseColor(Theme.ERROR_LIGHT_RED),
                                10);

                        root.addView(customView);
                    }

                } catch (Exception e1) {
                   WalkMeLog.error(e1.toString());
                }

            }
        });

    }

    /**
     * Walks the tree depth-first. Each TextView leaf, Buttons included since Button extends
     * TextView, has white text turned black and is forced to left-to-right on API 17+. Views that
     * are neither TextViews nor ViewGroups are left alone.
     */
    public final void styleViewTree(View view) {

        if (view instanceof TextView) {
            try {
                final TextView textView = (TextView) view;
                if (textView.getCurrentTextColor() == Color.WHITE) {
                    textView.setTextColor(Color.BLACK);

                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    textView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                }
            } catch (Throwable e) {
                WalkMeLog.error("" + e.getMessage());

            }
            return;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                styleViewTree(child);
            }
        }


    }

    /**
     * Each key gets its own if-block, and key can equal at most one literal, so an early return
     * inside one block cannot skip another block that would have matched.
     */
    @Override
    public void onBroadcastEvent(String key, Bundle bundle) {
        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(key)) {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (presentedDialog != null) {
                                try {
                                    // show() sits in finally, so the dialog comes back even when
                                    // dismiss() throws.
                                    dismissedForFocus = true;
                                    presentedDialog.dismiss();
                                } catch (Exception e) {
                                    WalkMeLog.error("focus change on presented alert:  " + e);
                                } finally {
                                    presentedDialog.show();
                                }


                            }
                        } catch (Exception e) {

                            WalkMeLog.error(e.getMessage());

                        }
                    }
                });


            } catch (Exception e) {
                WalkMeLog.error("something went wrong with configuration change " + e.getMessage());
            }

        }


        if ("walkme.sdk.DATA_FETCHED".equals(key)) {

            // Acts only when the SDK is not idle and not in native state.
            if (!SdkStateManager.getInstance().isNotIdleState() || SdkStateManager.getInstance().isNativeState()) {
                return;
            }
            PromotionManager2.getInstance().clearCache();
            dismissAllCampaigns();


        }

        if ("BUS_KEY_TOKEN_EXPIRED".equals(key)) {


            // An idle SDK ignores expiry. Otherwise campaigns are torn down before the session is
            // reset.
            if (!SdkStateManager.getInstance().isNotIdleState()) {
                return;
            }
            dismissAllCampaigns();
            resetSession();
        }

        if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(key)) {


            if (!SdkStateManager.getInstance().isNotIdleState()) {
                return;
            }
            dismissAllCampaigns();
            resetSession();
            // After the reset, the login prompt is posted to the main looper because it builds and
            // shows a dialog.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    showLoginDialog("Token Expired", "Your login has expired. Please re-login in order to continue using Power Mode");
                }
            });
        }


    }

    /**
     * Because showDialog passes no title, the builder's title and message are the ones shown. The
     * dialog cannot be cancelled, so the user has to choose Cancel, which only dismisses, or
     * Login, which moves to the PowerModeLogin state.
     */
    public final void showLoginDialog(String title, String message) {

        try {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            AlertDialog.Builder loginAlertDialog = new AlertDialog.Builder(activity, Theme
                    .DIALOG_THEME);
            loginAlertDialog.setTitle(title);
            loginAlertDialog.setMessage(message);
            loginAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            loginAlertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    enqueueAction(new PowerModeLogin(sdkContext));
                }
            });

            showDialog(loginAlertDialog);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {


    }

    @Override
    public void onVisibilityChanged2(final boolean visible) {
        // The overlay is refreshed only when it exists and the SDK is not idle.
        if (!isSdkReady() || !SdkStateManager.getInstance().isNotIdleState())
            return;
        sdkContext.getOverlay().updateViewsForActivity();

    }

    @Override
    public void onDispatchedTouchEvent(MotionEvent event) {

    }

    /**
     * Order matters here. The session is parsed first when a response is present. Then the
     * promotion cache is cleared, the three simulation values in the WalkMeUser preferences are
     * removed, the loader is taken down and campaigns are dismissed. Only after all that does
     * control pass to PowerModeController.
     */
    public void handleLinkedPromotions(JSONObject response) {

        try {
            if (response != null)
                sdkContext.getListeners().parseSession(response);

            ABBI.setFlag(1739);
            PromotionManager2.getInstance().clearCache();
            AbbiPreferenceStore preferences = AbbiPreferenceStore.getInstance();
            preferences.clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            preferences.clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
            preferences.clearSharedValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
            removeLoaderFragment();
            dismissAllCampaigns();
            enqueueAction(new PowerModeController(sdkContext));
        } catch (Exception e) {
            WalkMeLog.debug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager2.class.getName(), Log.ERROR);

        }
    }

    /**
     * Hands the new action to the session config as its state. Any exception is logged and not
     * rethrown, so callers cannot tell whether the change took effect.
     */
    public void enqueueAction(PromotionFragmentBase action) {
        try {
            sdkContext.getConfig().setState(action);
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());

        }
    }


    @Override
    public void onReady() {

    }

}
