/*
 * Runs an action step whose outcome comes from the host app: for a scroll action with a callback,
 * it passes campaign details and the action's parameters to the registered campaign-info listener
 * and then waits for its response. The state fields decide what each bindItem call does. The first
 * call starts the action and returns onFinished(false), and later calls keep returning
 * onFinished(false) until the response arrives. After that, handleResult turns the response into
 * an element index or ends the step.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.WalkMeLog.LogCategory.SWT;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionStep;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SwtActionStep implements ItemBinder {

    public String actionType;
    public boolean waitingForResult = false;
    /**
     * Set inside the listener's response callback. result is assigned before this flag, so once
     * bindItem reads true the response is already in place.
     */
    public AtomicBoolean resultReceived = new AtomicBoolean(false);
    public Object result = null;

    /**
     * The step reports 30 retries to its runner, spaced 1000 ms apart.
     */
    @Override
    public int getRetryCount() {
        return 30;
    }

    @Override
    public int getRetryDelayMs() {
        return 1000;
    }

    /**
     * The step, its element and the element data must all exist, or the method returns without
     * calling back. Any exception ends the step with onFinished(true).
     */
    public final void handleResult(ActionStepRunner.StepCallback callback, Object res) {
        try {
            WalkMeLog.debug(SWT, "SwtActionStep - start handling with the result");
            if ("scroll".equals(actionType)) {
                PromotionStep step = callback.getStep();
                if (step == null) return;
                ElementInfo2 smodel = step.getElement();
                if (smodel == null) return;
                ElementInfo info = smodel.getData();
                if (info == null) return;

                // A null result finishes the step; an Integer result becomes the element index and
                // the runner moves on. Any other result type also finishes the step.
                if (res == null) {
                    WalkMeLog.debug(SWT, "SwtActionStep - res is null");
                    callback.onFinished(true);
                } else if (res instanceof Integer) {
                    WalkMeLog.debug(SWT, "SwtActionStep - res is " + res + ", set index");
                    // For example, a response of 4 sets the element index to 4 before
                    // onResult(null).
                    info.setIndex((int) res);
                    callback.onResult(null);
                } else {
                    WalkMeLog.debug(SWT, "SwtActionStep - unexpected result type " + res);
                    callback.onFinished(true);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(SWT, "SwtActionStep handleWithResults failed " + e.getMessage());
            callback.onFinished(true);
        }
    }


    @Override
    public void bindItem(final PromotionStep step, final ActionStepRunner.StepCallback callback) {
        try {
            WalkMeLog.debug(SWT, "SwtActionStep - doAction is waiting for result : " + waitingForResult);
            // Once the listener has been called, every later call skips the action data. It ends
            // with onFinished(false) while no response has arrived, and hands the stored response
            // to handleResult once it has.
            if (waitingForResult) {

                if (!resultReceived.get()) {
                    callback.onFinished(false);
                    return;
                }

                handleResult(callback, this.result);
                return;
            }
           /*
            {
                    "type": "scroll",
                    "value": "ELEMID,index",
                    "sub_type": "callback"
            }
           */

            JSONObject values = step.getActionData();
            // For example, value "ELEMID,index" splits into two parameters. No action data, an
            // empty value, another type or sub type, or no registered listener all fall through to
            // onResult(null) below.
            if (values != null) {
                actionType = values.optString("type");
                String subType = values.optString("sub_type");
                String value = values.optString("value");
                if (!TextUtils.isEmpty(value)) {
                    String[] params = value.split(",");

                    // only a scroll action with a user callback is handled
                    if ("scroll".equals(actionType) && "callback".equals(subType)) {
                        WalkMeLog.debug(SWT, "SwtActionStep type is : " + "scroll step with callback");
                        ABBI.WMCampaignInfoListener userListener = SdkListeners.getCampaignInfoListener();
                        if (userListener != null) {
                            // The campaign info holds the session JSON, the promotion's value and
                            // long from PromotionManager2, its id, its class display name, and new
                            // HashMap copies of the session and promotion attributes.
                            WMCampaignInfo campaignInfo = new WMCampaignInfo(SessionData.getInstance().toJson(),
                                    PromotionManager2.getInstance().getPromoValue(step.getPromotionId()),
                                    String.valueOf(PromotionManager2.getInstance().getLong(step.getPromotionId())),
                                    step.getPromotionId(),
                                    step.getCls() != null
                                            ? step.getCls().getDisplayName()
                                            : null,
                                    new HashMap(SessionData.getInstance().getPromotions().getSessionAttributes()),
                                    new HashMap(SessionData.getInstance().getPromotions().getAttributes()));
                            userListener.onCampaignAction(campaignInfo, actionType, params, response -> {
                                WalkMeLog.debug(SWT, "SwtActionStep - onActionCompleted with result "+response);
                                result = response;
                                resultReceived.set(true);
                            });

                            // The flag is set after the listener call returns. A response
                            // delivered during that call is still stored and is handled on the
                            // next bindItem.
                            waitingForResult = true;
                            WalkMeLog.debug(SWT, "SwtActionStep - user callback was called");
                            callback.onFinished(false);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(SWT, "SwtActionStep doAction failed - " + e.getMessage());
        }

        // Reached by every path that did not return earlier, including logged exceptions. The
        // runner is told to move on with onResult(null).
        WalkMeLog.debug(SWT, "SwtActionStep - move to next step, one of the params is missed" );
        callback.onResult(null);
    }
}
