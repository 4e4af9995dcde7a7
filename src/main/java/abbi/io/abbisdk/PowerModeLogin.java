/*
 * Runs a two-stage login flow in dialogs on the current activity. registerTouchListener starts it,
 * showLoginDialog collects a username and password, and performLogin sends them through
 * PromotionManager while a loader is shown. handleLoginSuccess then does one of two things. It
 * either decodes a "b64" field into a linked promotion and opens the MFA code dialog, or it passes
 * the response to routeAfterLogin, which picks an integration screen or linked-promotion handling.
 * loadPromotion posts the MFA code with the session id that buildLoginParams stored on
 * sdkContext's listeners. Failures show dialogs that reopen the matching stage, and cancelling
 * either stage enqueues a new session action.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Relies on the base class for sdkContext, enqueueAction, the loader fragment and the dialog
 * helpers used throughout.
 */
public class PowerModeLogin extends PromotionFragmentBase {
    public PowerModeLogin(SdkSession context) {
        super(context);
}

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // The login dialog opens right after the base registration, so each call to
        // registerTouchListener shows a new credentials dialog.
        startLogin();
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }

    public final void startLogin() {
        showLoginDialog(new DialogUtils.DialogCallback() {
            @Override
            public void onDismiss() {
                try {
                    // Cancelling the credentials dialog hands control to a new session action
                    // built on the same sdkContext; a failure there is only logged.
                    enqueueAction(new WalkMeSession(sdkContext));
                } catch (Exception e) {
                    WalkMeLog.error("failed to cancelLogin " + e.getMessage());
                }
            }

            @Override
            public void onSubmit(String user, String password) {
                try {
                    dismissAllCampaigns();
                    performLogin(user, password, new PromotionManager.ResultListener() {
                        @Override
                        public void onResult(JSONObject response) {
                            WalkMeLog.debug("login onLoginSuccessfulResponse");
                            handleLoginSuccess(response);
                        }

                        @Override
                        public void onError(Error error) {
                            // Removing the loader and showing a dialog touch views, so this work
                            // is posted to the main looper rather than run on whatever thread
                            // delivers the error.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    WalkMeLog.debug("login onLoginErrorResponse");
                                    removeLoaderFragment();
                                    // A null error or a null message gives an empty string, which
                                    // showRetryLoginError replaces with "Please try again".
                                    showRetryLoginError("" + (error != null ? error.getMessage() : ""));
                                }
                            });

                        }
                    });
                }catch (Exception e){
                    WalkMeLog.error("failed to handle with doLogin "+ e.getMessage());
                }
            }
        });

    }

    /**
     * Second stage. An empty code reopens the dialog; otherwise the digits are
     * parsed and sent as an int.
     */
    public final void showMfaDialog(){
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        // The dialog is built on whichever activity SdkController reports as current at call time.
        AlertDialog.Builder mfa = new AlertDialog.Builder(currentActivity, Theme.DIALOG_THEME);
        mfa.setTitle("Multi Factor Authentication");

        final LinearLayout layout = new LinearLayout(currentActivity);

        int inputSidePx = ViewUtils2.dpToPx(24);
        int inputTopPx = 0;
        int inputBottomPx = ViewUtils2.dpToPx(8);

        layout.setPadding(inputSidePx, inputTopPx, inputSidePx, inputBottomPx);
        layout.setOrientation(LinearLayout.VERTICAL);


        TextView subHeading = new TextView(currentActivity);
        subHeading.setTextSize(15);
        subHeading.setLineSpacing(1.0f, 1.0f);
        subHeading.setText("Enter the 6-digit MFA code from your Google Authenticator");

        LinearLayout headerParams = new LinearLayout(currentActivity);

        headerParams.setPadding(4, 20, 0, 20);
        headerParams.addView(subHeading);
        layout.addView(headerParams);

        final EditText inputField = new EditText(currentActivity);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(inputField);

        ViewUtils2.setCursorColor(inputField, Color.GRAY);
        inputField.getBackground().mutate().setColorFilter(Color.parseColor(Theme.PRIMARY_BLUE), PorterDuff.Mode.SRC_ATOP);
        mfa.setView(layout);

        mfa.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dialog buttons set through the builder close the dialog on click, so an empty
                // code opens a fresh MFA dialog instead of leaving nothing on screen.
                if(!inputField.getText().toString().isEmpty()) {
                    // The code is sent as typed, so leading zeros stay.
                    loadPromotion(inputField.getText().toString());
                    dialog.dismiss();
                } else {
                    showMfaDialog();
                }
            }
        });

        mfa.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The loader that performLogin added is still showing during the MFA
                        // stage, so cancel removes it before a new session action is enqueued.
                        removeLoaderFragment();
                        dialog.dismiss();
                        enqueueAction(new WalkMeSession(sdkContext));
                    }
        });

        showDialog(mfa);
    }

    public final void showLoginDialog(final DialogUtils.DialogCallback callback) {
        AppConfig data = SdkController.getInstance().getAppData();
        String heading = "\nLogin";

        // Password version "2" changes only the heading here; in buildLoginParams the same check
        // decides whether the password is passed through ViewHelper.sha512Hex.
        if(data != null && data.getPasswordVersion().equals("2")) {
            heading = "\nWalkMe PowerMode Login";
        }

        // The username is prefilled with the value performLogin last stored under
        // POWER_MODE_USERNAME, so it survives a failed attempt.
        final EditText username = DialogUtils.createEditText(AbbiPreferenceStore.getInstance().getSharedString("WalkMeUser", "POWER_MODE_USERNAME"), "Username", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = DialogUtils.createEditText(null, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = DialogUtils.createLoginDialog(username, password, heading);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        configureDialog(dialog);

        // AlertDialog creates its buttons only when shown, which is why the button lookups come
        // after show().
        final Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setTextColor(Color.parseColor(Theme.GRAY_MID));
        // Login starts disabled and gray; the text watcher below enables it once both fields hold
        // text.
        submit.setEnabled(false);

        // Setting the button's own click listener replaces the dialog's built-in handling, so
        // dismissal must be done explicitly here.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    dismissAllCampaigns();
                    callback.onSubmit(username.getText().toString(), password.getText().toString());
                }catch(Exception e){
                    WalkMeLog.error("failed to handle with positive button "+ e.getMessage());
                }
            }
        });

        TextWatcher textWatcher=new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // One watcher serves both fields and checks both on every edit. For example,
                // username "a" with an empty password keeps Login disabled and gray, and typing
                // one password character turns it blue and enabled.
                if(!username.getText().toString().equals("") && !password.getText().toString().equals("")) {
                    submit.setEnabled(true);
                    submit.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));
                } else{
                    submit.setEnabled(false);
                    submit.setTextColor(Color.parseColor(Theme.GRAY_MID));
                }
            }
        };

        username.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);

        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setTextColor(Color.parseColor(Theme.TEXT_GRAY));
        negative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The callback runs before the dialog is dismissed, so onDismiss starts the new
                // session while the dialog is still up.
                callback.onDismiss();
                dialog.dismiss();
            }
        });
    }

    public final void showRetryLoginError(String message){
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity, Theme.DIALOG_THEME);
        alertDialog.setTitle("Failed to Login");
        // An empty message falls back to a generic prompt. OK restarts the flow at the credentials
        // dialog, not at MFA.
        alertDialog.setMessage(message.isEmpty() ? "Please try again" : message);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startLogin();
            }
        });

        // Only the display is posted to the main looper; the builder itself is configured on the
        // calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alertDialog);
            }
        });
    }

    //stage 1 login api
    public final void performLogin(final String user, final String password, PromotionManager.ResultListener listener){
        // The username is saved before the request goes out, so the next login dialog is prefilled
        // whether or not this attempt succeeds.
        AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "POWER_MODE_USERNAME", (Object) user);
        PromotionManager promotionManager = new PromotionManager();
        // The loader stays up until an error path or the MFA cancel removes it.
        addLoaderFragment();
        // Stage 1 passes null where loadPromotion passes the linked promotion decoded by
        // handleLinkedPromotions2.
        promotionManager.powerModeLogin(buildLoginParams(user, password), listener,null);
    }

    /**
     * Adds credentials to the SessionData JSON. Returns null when that JSON is null or a put
     * throws, and performLogin passes the result on as it is.
     */
    public final JSONObject buildLoginParams(String username, String password){
        JSONObject params = SessionData.getInstance().toJson();
        if(params!=null){
            try {
                String key = SdkListeners.getEncodedCredentials();
                AppConfig data = SdkController.getInstance().getAppData();

                // The encoded credentials become the session id on sdkContext's listeners.
                // buildPromotionParams reads that id back as x-abbi-key in stage 2.
                if(sdkContext!=null && key!= null) {
                    sdkContext.getListeners().setSessionId(key);
                }

                params.put("username", username);
                params.put("password", data != null && data.getPasswordVersion().equals("2") ? ViewHelper.sha512Hex(password) : password);
                // Without app data, the plain password is sent and the version is reported as "1".
                params.put("password_version", data != null ? data.getPasswordVersion() : "1");
                params.put("system_name",  "Android");
                params.put("x-abbi-key", key);
                return params;
            } catch (Exception e) {
                WalkMeLog.debug("parsing error. message: %s",e.getMessage());
            }
        }
        return null;
    }

    //stage 2 mfa api
    public final void loadPromotion(String id){
        // Needs the MFA url kept in the session at stage 1, so nothing is sent without sdkContext.
        if (sdkContext == null) return;
        // A new PromotionManager is created per request, as in performLogin, with no state kept
        // between the two stages.
        PromotionManager promotionManager = new PromotionManager();
        promotionManager.powerModeLogin(buildPromotionParams(id), new PromotionManager.ResultListener() {
            @Override
            public void onResult(JSONObject response) {
                // A successful MFA response goes straight to routing, so it never passes through
                // handleLoginSuccess's "mfa" check again.
                routeAfterLogin(response);
            }

            @Override
            public void onError(Error error) {
                // On failure the loader is removed, and showMfaError reopens the code dialog
                // rather than the credentials dialog.
                removeLoaderFragment();

                WalkMeLog.debug("content promotion of id returned " + "empty.");
                String errorMessage = "" + (error != null?error.getMessage() : "");
                showMfaError(errorMessage);
            }
        }, sdkContext.getListeners().getLinkedPromotion());
    }

    public final void showMfaError(String message){
        Activity currentActivity = SdkController.getInstance().getCurrentActivity();

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity, Theme.DIALOG_THEME);
        alertDialog.setTitle("Failed to Login");
        // An empty message falls back to "Please try again". OK reopens the MFA code dialog, so
        // the user retries only the second stage.
        alertDialog.setMessage(message.isEmpty() ? "Please try again" : message);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showMfaDialog();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alertDialog);
            }
        });
    }

    /**
     * Must only run with a non-null sdkContext, which loadPromotion checks before calling. Returns
     * null when the SessionData JSON is null or a put throws.
     */
    public final JSONObject buildPromotionParams(String id){
        JSONObject params = SessionData.getInstance().toJson();
        if(params!=null){
            try {
                params.put("code", id);
                params.put("x-abbi-key", sdkContext.getListeners().getSessionId());
                return params;
            } catch (Exception e) {
                WalkMeLog.debug("parsing error. message: %s",e.getMessage());
            }
        }
        return null;
    }

    //check user
    public final void routeAfterLogin(JSONObject response){
        if(response!= null){
            try {
                // The current time in milliseconds is stored on the response as login_time before
                // it is handed on.
                response.put("login_time", System.currentTimeMillis());
                JSONObject user = response.optJSONObject("user");
                JSONObject sdk = user.optJSONObject("sdk");

                // A missing sdk object or a missing is_integrated both count as integrated. Only
                // an explicit false, for example {"is_integrated":false,"integration_url":"u"},
                // opens an IntegrationScreen with url "u".
                boolean isIntegrated = sdk == null || sdk.optBoolean("is_integrated", true);

                // #1 check SDK object for un-integrated site
                if(!isIntegrated) {
                    String url = sdk.optString("integration_url");
                    enqueueAction(new IntegrationScreen(sdkContext, url, response));
                } else {
                    handleLinkedPromotions(response);
                }

            } catch (Exception e) {
                //error here means object does not exist. treat as if is_integrated == true
                handleLinkedPromotions(response);
                WalkMeLog.error(e.getMessage());
            }
        }
    }

    public final void handleLoginSuccess(JSONObject response) {
        try {
            if (response != null) {
                // optString gives "" for a missing key, so only a value containing "MFA", such as
                // "needs MFA", starts the second stage; anything else is routed at once.
                String mfaResponse = response.optString("mfa");

                if (mfaResponse != null && mfaResponse.contains("MFA")) {
                    handleLinkedPromotions2(response);
                } else {
                    routeAfterLogin(response);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("===ERR handleLoginSuccessful "+ e.getLocalizedMessage());
        }
    }

    public final void handleLinkedPromotions2(JSONObject response){
        try {
            // The "b64" text is Base64-decoded, read as UTF-8 and stored as the linked promotion
            // that loadPromotion later sends with the code.
            byte[] data = Base64.decode(response.optString("b64").getBytes(Charset.defaultCharset()), Base64.DEFAULT);
            String mfaPromotion = new String(data, "UTF-8");
            sdkContext.getListeners().addLinkedPromotion(mfaPromotion);

            // showMfaDialog builds views, so it is posted to the main looper. A decoding failure
            // skips the dialog and is only logged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMfaDialog();

                }
            });
        } catch (Exception e) {
            WalkMeLog.debug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), CampaignStore.class.getName(), Log.ERROR);
        }
    }
}
