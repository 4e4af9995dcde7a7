/*
 * Runs the save step after an element, screen or walk-thru has been captured. It shows a name
 * dialog, or for walk-thru edits builds the payload directly. It then builds a JSON report from
 * the session data and sends it to the capture URL in the way the integer mode selects.
 * sendCapture keeps the payload, the updating flag and the screenshots in fields, so the retry
 * dialog can resend them and onResult can upload screenshots once the server replies. On success
 * the bubble is dimmed or highlighted, the screenshots are uploaded under an account- and
 * app-specific URL, and control passes to another controller. On failure a retry or locked dialog
 * appears, except when the error code is HTTP 403, which is ignored.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class CaptureScreenState extends PromotionFragmentBase implements PromotionManager.ResultListener {

    /**
     * Base URL for screenshot uploads, rebuilt in sendCapture from the app URL, account id and app
     * id; onResult and the recapture listener append element or promotion step paths to it.
     */
    public String screenshotUrl;
    /**
     * Screenshot bytes keyed by step number ("1", "2", ...) for new captures, by step UUID for
     * walk-thru updates, or by element id for element recaptures; sendCapture replaces it with the
     * map it is given.
     */
    public HashMap<String, byte[]> screenshots = new HashMap<>();
    public ServerClient requestQueue = new ServerClient();
    /**
     * The element being captured or recaptured; its id feeds "_id", and it also decides where
     * Cancel and a successful recapture navigate.
     */
    public ElementInfo2 target;
    public WalkthroughPromotion walkthrough;
    /**
     * The last JSON handed to sendCapture, kept so showRetryDialog can resend the same request.
     */
    public JSONObject payload;
    /**
     * Picks the dialog text, the JSON fields, the request kind and the flow after saving; the
     * walk-thru edit constructor fixes it at 5.
     */
    public int mode;
    /**
     * True while saving edits to an existing walk-thru; onResult reads it to choose between
     * highlight and dimmed and to choose the upload path, and registerTouchListener reads it to
     * decide whether to show the idle bubble.
     */
    public boolean updating;

    /**
     * mode and target are assigned before showNameDialog runs, because the dialog setup reads
     * this.mode.
     */
    public CaptureScreenState(SdkSession context, Object clientCtx, String screenName, int mode, ElementInfo2 target, HashMap<String, byte[]> screenshots) {

        super(context);

        this.mode = mode;
        this.target = target;

        showNameDialog(clientCtx, screenName, mode, target, screenshots);
    }

    /**
     * Saves edits to an existing walk-thru without showing a dialog. mode is set to 5 before
     * sending, so sendCapture uses sendCaptureResult, even though the report itself is built as
     * mode 1.
     */
    public CaptureScreenState(SdkSession sdkContext, String name, String id, WalkthroughPromotion promotion, HashMap<String, byte[]> screenshots) {

        super(sdkContext);

        walkthrough = promotion;
        mode = 5;
        saveWalkthroughEdits(promotion, name, id, screenshots);
    }

    @Override
    public void registerTouchListener() {

        super.registerTouchListener();
        // The idle bubble is shown only for new captures; a walk-thru update leaves the bubble as
        // it is.
        if (!updating) {
            dispatchPromotion(BubbleStateFactory.idleState());
        }
    }

    @Override
    public void unregisterListeners() {

        super.unregisterListeners();
    }

    /**
     * Retry resends the stored payload, updating flag and screenshots through sendCapture; Cancel
     * returns to PowerModeController. onError posts this to the main looper because it builds and
     * shows a dialog.
     */
    public final void showRetryDialog() {

        dispatchPromotion(BubbleStateFactory.idleState());
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkController.getInstance().getCurrentActivity(), Theme.DIALOG_THEME);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");
        builder.setPositiveButton("retry", (dialog, which) -> {
            dialog.dismiss();
            sendCapture(payload, updating, screenshots);
        });
        builder.setNegativeButton("cancel", (dialog, which) ->
        {
            try {
                enqueueAction(new PowerModeController(sdkContext));
                dialog.dismiss();
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        });
        showDialog(builder);
    }

    /**
     * Shown for error code "101". Its only button returns to PowerModeController, so nothing is
     * resent.
     */
    public final void showLockedDialog() {

        dispatchPromotion(BubbleStateFactory.idleState());
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkController.getInstance().getCurrentActivity(), Theme.DIALOG_THEME);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        builder.setNegativeButton("ok", (dialog, which) ->
        {
            try {
                enqueueAction(new PowerModeController(sdkContext));
                dialog.dismiss();
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        });
        showDialog(builder);
    }

    /**
     * Returns null when there is no current activity or the mode is unknown. Only the element
     * modes prefill defaultName; the walk-thru and screen fields receive null as their default.
     */
    public final ViewHelper.InputContainer createNameDialog(int mode, String defaultName) {

        Activity activity = SdkController.getInstance().getCurrentActivity();

        if (activity != null) {
            // Modes 0 and 3 are elements, 1, 5 and 6 walk-thrus, 2 and 4 screens
            switch (mode) {
                case 0:
                case 3:
                    return ViewHelper.createInputField(activity, "Element name", defaultName);

                case 1:
                case 5:
                case 6:
                    return ViewHelper.createInputField(activity, "Walk-Thru name", null);

                case 2:
                case 4:
                    return ViewHelper.createInputField(activity, "Screen Name", null);

                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Starts from the session JSON and adds name, value, category and type, plus _id, is_hybrid
     * and client_ctx when they apply. For screen modes the crc argument is replaced by the current
     * analytics view. type is 3 for modes 1 and 6, with convertToSWT true only for 6, and 1 for
     * every other mode. A JSON error is logged and the partly filled object is still returned.
     * Example: mode 0, name "Buy", target id "42" gives _id 42, category "element", type 1.
     */
    public final JSONObject buildReportJson(boolean isWalkthrough, String name, String crc, int mode, Object clientCtx, ElementInfo2 target) {

        String category = "";
        JSONObject result = SessionData.getInstance().toJson();

        try {
            switch (mode) {
                case 0:
                case 3:
                    if (target != null) {
                        if (target.getData() != null) result.put("is_hybrid", target.getData().isWebElement());
                        // A non-numeric id makes Long.valueOf throw; the catch below logs it, and
                        // name, value and category are then not added.
                        if (target.getId() != null) result.put("_id", Long.valueOf(target.getId()));
                    }
                    category = "element";
                    break;

                case 1:
                case 5:
                case 6:
                    category = "walkthrough";
                    break;

                case 2:
                case 4:
                    // clientCtx is converted to a number through its string form, so it must print
                    // as digits.
                    if (clientCtx != null) result.put("_id", Long.valueOf(String.valueOf(clientCtx)));
                    category = "view";
                    crc = AnalyticsManager.getInstance().getCurrentView();
                    break;

                default:
                    break;
            }

            result.put("name", name);
            result.put("value", crc);
            result.put("category", category);

            if ((mode == 1 || mode == 6)) {
                result.put("type", 3);
                result.put("convertToSWT", mode == 6);
            } else {
                result.put("type", 1);
            }

            // Walk-thru edits never carry client_ctx; captures add it whenever a context was
            // given.
            if (clientCtx != null && !isWalkthrough) {
                result.put("client_ctx", clientCtx);
            }
        } catch (Exception e) {
            WalkMeLog.error("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }

        return result;
    }

    /**
     * Builds the report as a mode-1 walk-thru (type 3) whose value is the CRC32 of the content
     * JSON. It then overwrites _id (0 when id is empty), context and content, with content sent as
     * UTF-8 Base64 without line wraps. It sends with updating true, so onResult takes the update
     * path.
     */
    public final void saveWalkthroughEdits(WalkthroughPromotion promotion, String promotionName, String id, HashMap<String, byte[]> screenshots) {

        JSONObject content = promotion.getContentJson();
        JSONObject json = buildReportJson(true, promotionName, Crc32Utils.computeCrc32(content.toString()), 1, null, null);

        if (json != null) {

            try {
                // Substitute id
                json.put("_id", TextUtils.isEmpty(id) ? 0L : Long.parseLong(id));

                // Substitute context
                json.put("context", promotion.getContext());

                // Substitute content
                json.put("content", Base64.encodeToString(content.toString().getBytes("UTF-8"), Base64.NO_WRAP));
                sendCapture(json, true, screenshots);

            } catch (Exception e) {

                WalkMeLog.error("Save WT edits exception. message: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onError(Error error) {
        // The error message is read as a numeric code: 403 is ignored, "101" opens the locked
        // dialog, and anything else, including a null error or message, opens the retry dialog.
        // Each dialog is posted to the main looper.
        if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != HttpURLConnection.HTTP_FORBIDDEN) {
            if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLockedDialog();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog();
                    }
                });
            }
        }
    }

    /**
     * A null name becomes "" and a longer one is cut to its first 50 characters. For mode 3 the
     * input is built but not placed in the dialog, so the dialog only asks for confirmation and
     * Add sends the prefilled name.
     */
    public final void showNameDialog(Object clientCtx, String name, int mode, ElementInfo2 target, HashMap<String, byte[]> screenshots) {

        AlertDialogWrapper dialog = createStepDialog(mode);

        if (name == null) {
            name = "";
        } else if (name.length() > 50) {
            name = name.substring(0, 50);
        }

        ViewHelper.InputContainer input = createNameDialog(mode, name);

        if (dialog != null && input != null && this.mode != 3) {
            dialog.setContentView(input.getLayout());
        }

        if (dialog != null) {

            // When input is null, result stays null and sendCapture ignores it, so Add only closes
            // the dialog. crc is the CRC32 of clientCtx's string, or null with no context; screen
            // modes replace it anyway.
            dialog.addButton("Add", (dialog1, which) ->
            {
                String crc = null;
                String text = input != null ? input.getEditText().getText().toString() : null;
                JSONObject result = null;

                if (input != null) {
                    if (clientCtx != null) crc = Crc32Utils.computeCrc32(clientCtx.toString());
                    result = buildReportJson(false, text, crc, mode, clientCtx, target);
                }

                dialog.dismissDialog();
                sendCapture(result, false, screenshots);
            });

            dialog.addButton("Cancel", (dialog1, which) ->
            {
                if (sdkContext != null) {
                    // Cancelling an element recapture with a known id returns to that element's
                    // screen; every other cancel returns to PowerModeController.
                    if (CaptureScreenState.this.mode == 3 && target != null && target.getId() != null) {
                        enqueueAction(new ElementViewScreen(sdkContext, target.getId()));
                    } else {
                        enqueueAction(new PowerModeController(sdkContext));
                    }
                }
            });
        }

        if (input != null) {
            // Disables the positive button while the field is empty and enables it once text is
            // typed.
            input.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (dialog != null) {
                        if (TextUtils.isEmpty(s)) {
                            dialog.disablePositiveButton();
                        } else {
                            dialog.enablePositiveButton();
                        }
                    }
                }
            });
        }

        if ((dialog != null) && (input != null)) {
            // Shown on the main looper. show receives whether the field is empty at that moment,
            // and configureDialog styles the underlying dialog only if one exists.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialog.show(input.getEditText().getText().toString().isEmpty());
                    if (dialog.getDialog() != null) {
                        configureDialog(dialog.getDialog());
                    }
                }
            });
        }
    }

    /**
     * A null result is dropped. Otherwise the bubble is switched at once, dimmed for new captures
     * and highlighted for updates. After 1000 ms the screenshots are uploaded and control moves
     * on. A new capture returns to PowerModeController. An update rebuilds the promotion from
     * data[0], uploads screenshots keyed by step UUID, stores the promotion and opens a preview at
     * its current step. Any exception is logged.
     */
    @Override
    public void onResult(JSONObject result) {
        if (result == null) {
            return;
        }
        // Shared with the delayed runnable, which uses it for every upload.
        PromotionManager manager = new PromotionManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSdkReady()) {
                    if (!updating) {
                        dispatchPromotion(BubbleStateFactory.dimmedState());
                    } else {
                        dispatchPromotion(BubbleStateFactory.highlightState());
                    }
                }
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!updating) {
                        if (screenshots != null && !screenshots.isEmpty()) {
                            if (mode == 6) {

                                // The saved promotion is the first element of the response's
                                // "data" array.
                                JSONObject data = (JSONObject) result.optJSONArray("data").get(0);
                                WMPromotionObject object = PromotionManager.createPromotion(data);

                                if (object != null && object.isSWT()) {
                                    WalkthroughPromotion promotion = (WalkthroughPromotion) object;
                                    int stepNumber = 1;

                                    // The nth step is paired with the screenshot under key "n". A
                                    // missing key gives null bytes, because HashMap.get returns
                                    // null for absent keys.
                                    for (PromotionStep step : promotion.getSteps()) {
                                        // Example: promotion id 7 and step UUID u give
                                        // screenshotUrl + "/promotion/7/step/u".
                                        String name = screenshotUrl + "/promotion/" + object.getPromotionId() + "/step/" + step.getStepUuid().toString();

                                        manager.uploadBytes(name, screenshots.get(Integer.toString(stepNumber)), step.getStepUuid().toString(), sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken());

                                        stepNumber++;
                                    }
                                }
                            } else {
                                if (mode == 0) {
                                    JSONObject data = (JSONObject) result.optJSONArray("data").get(0);
                                    // optLong yields 0 when "_id" is absent, which would send the
                                    // upload to /element/0.
                                    String id = Long.toString(data.optLong("_id"));
                                    if (screenshots != null && !screenshots.isEmpty()) {
                                        manager.uploadBytes(screenshotUrl + "/element/" + id, screenshots.get("1"), id, sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken());
                                    }
                                }
                            }
                        }
                        enqueueAction(new PowerModeController(sdkContext));
                    } else {
                        if (result != null) {
                            JSONObject data = (JSONObject) result.optJSONArray("data").get(0);
                            WMPromotionObject object = PromotionManager.createPromotion(data);
                            if (object instanceof WalkthroughPromotion) {
                                if (screenshots != null && !screenshots.isEmpty()) {
                                    Set<String> keySet = screenshots.keySet();
                                    for (String uuid : keySet) {
                                        String name = screenshotUrl + "/promotion/" + object.getPromotionId() + "/step/" + uuid;
                                        manager.uploadBytes(name, screenshots.get(uuid), uuid, sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken());
                                    }
                                }

                                // The stored promotion is replaced before the preview opens, so
                                // the preview shows the saved version.
                                PromotionStore.getInstance().updatePromotion(object);

                                walkthrough = (WalkthroughPromotion) object;

                                enqueueAction(new PromotionPreviewController(sdkContext, walkthrough, walkthrough.getCurrentStepId()));
                            }
                        } else {
                            if (walkthrough != null) {
                                walkthrough.clearTranslatableFields();
                                enqueueAction(new PromotionPreviewController(sdkContext, walkthrough, walkthrough.getCurrentStepId()));
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        }, 1000);
    }

    /**
     * Does nothing when there is no session or no result. Payload, updating and screenshots are
     * stored before sending, so a retry and onResult reuse them. screenshotUrl becomes appUrl +
     * "private/screenshot/account/<accountId>/apps/<appId>". With no capture URL it returns after
     * the bubble has already switched to plain active. The request kind follows the mode field,
     * not the updating flag.
     */
    public final void sendCapture(JSONObject result, boolean updating, HashMap<String, byte[]> screenshots) {

        if (sdkContext != null && result != null) {
            dispatchPromotion(BubbleStateFactory.plainActiveState());
            payload = result;
            this.updating = updating;
            this.screenshots = screenshots;
            screenshotUrl = requestQueue.getAppUrl() + "private/screenshot/account/" + sdkContext.getListeners().getAccountId() + "/apps/" + sdkContext.getListeners().getAppId();
            PromotionManager manager = new PromotionManager();
            String url = sdkContext.getListeners().getCaptureUrl();

            if (url == null) {
                return;
            }

            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 6:
                    manager.sendPostResult(url, result, this);
                    break;

                case 3:
                case 4:
                    try {
                        // Turns the collection URL into the item URL: "…/segmentations?a=1" with
                        // _id 42 becomes "…/segmentations/42?a=1". It also sets force to true.
                        // Exceptions from put are swallowed, so the request is still sent.
                        url = url.replace("segmentations?", "segmentations/" + result.optString("_id") + "?");
                        result.put("force", true);
                    } catch (Exception e) {
                    }
                    // Error handling matches onError. On success, an element recapture (mode 3)
                    // uploads each screenshot to /element/<key>, dims the bubble, and a second
                    // later reopens the element screen for target; a screen recapture falls
                    // through to the shared onResult.
                    manager.sendReCaptureResult(url, result, new PromotionManager.ResultListener() {
                        @Override
                        public void onError(Error error) {

                            if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != HttpURLConnection.HTTP_FORBIDDEN) {
                                if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLockedDialog();
                                        }
                                    });
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRetryDialog();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onResult(JSONObject result) {
                            if (mode == 3) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (CaptureScreenState.this.screenshots != null && !CaptureScreenState.this.screenshots.isEmpty()) {
                                            Set<String> keySet = CaptureScreenState.this.screenshots.keySet();
                                            for (String key : keySet) {
                                                if (sdkContext != null && sdkContext.getListeners() != null) {
                                                    String name = screenshotUrl + "/element/" + key;
                                                    manager.uploadBytes(name, CaptureScreenState.this.screenshots.get(key), key, sdkContext.getListeners().getAppId(), sdkContext.getListeners().getToken());
                                                }
                                            }
                                        }
                                        dispatchPromotion(BubbleStateFactory.dimmedState());
                                    }
                                });

                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (target != null) {
                                            enqueueAction(new ElementViewScreen(sdkContext, target));
                                        }
                                    }
                                }, 1000);
                            } else {
                                // Qualified with the outer class because this anonymous listener
                                // declares its own onResult.
                                CaptureScreenState.this.onResult(result);
                            }
                        }
                    });

                    break;

                case 5:
                    // Walk-thru edits go through sendCaptureResult, with this object as listener.
                    manager.sendCaptureResult(url, result, this);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns null for an unknown mode, in which case showNameDialog adds no buttons and shows
     * nothing. Modes 1 and 5 share a title; only modes 0, 3 and 4 get a second message line.
     */
    public final AlertDialogWrapper createStepDialog(int mode) {

        AlertDialogWrapper dialog = null;

        switch (mode) {
            case 4:
                dialog = new AlertDialogWrapper("Screen ReCaptured", "Enter your screen name");
                break;

            case 2:
                dialog = new AlertDialogWrapper("Enter your screen name");
                break;

            case 0:
                dialog = new AlertDialogWrapper("Element Captured", "Edit the element name");
                break;

            case 3:
                dialog = new AlertDialogWrapper("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;

            case 5:
                dialog = new AlertDialogWrapper("Walk-Thru Recorded");
                break;

            case 1:
                dialog = new AlertDialogWrapper("Walk-Thru Recorded");
                break;

            case 6:
                dialog = new AlertDialogWrapper("Smart Walk-Thru Recorded");
                break;

            default:
                break;
        }

        return dialog;
    }
}
