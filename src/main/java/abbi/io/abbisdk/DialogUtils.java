/*
 * Builds the SDK's own dialogs in code: a login form and a progress box, each returned as an
 * unshown AlertDialog.Builder themed with Theme.DIALOG_THEME, plus styled text fields to feed the
 * login form. Views are created on the current activity from SdkController, and only the progress
 * dialog falls back to another context when that is null. Callers pass in the EditText and
 * TextView instances and keep them, so they can read typed values or change the message after the
 * dialog is shown.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtils {
    /**
     * Callback pair: one method for a submit with the entered name and password, one for
     * dismissal; nothing in this class invokes it.
     */
    public interface DialogCallback {
        void onSubmit(String name, String pass);
        void onDismiss();
    }

    /**
     * Stacks the bold message, the name field and the password field vertically. The inputs are
     * added as given, so neither may already have a parent view.
     */
    public static AlertDialog.Builder createLoginDialog(EditText nameInput, EditText passInput, String mainMessage) {
        Activity activity = SdkController.getInstance().getCurrentActivity();

        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(ViewUtils2.dpToPx(24), 0, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(8));
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView messageLbl = new TextView(activity);
        messageLbl.setTextSize(20);
        messageLbl.setTypeface(null, Typeface.BOLD);
        messageLbl.setLineSpacing(1, 1);
        messageLbl.setText(mainMessage);
        messageLbl.setTextColor(Color.BLACK);

        LinearLayout messageLblLayout = new LinearLayout(activity);
        // The bottom padding is 60 raw pixels rather than dpToPx, so this gap varies with screen
        // density while the other paddings scale.
        messageLblLayout.setPadding(ViewUtils2.dpToPx(1), 0, 0, 60);
        messageLblLayout.setOrientation(LinearLayout.VERTICAL);
        messageLblLayout.addView(messageLbl);

        layout.addView(messageLblLayout);

        LinearLayout nameInputLayout = new LinearLayout(activity);
        nameInputLayout.setPadding(0, 0, 0, ViewUtils2.dpToPx(8));
        nameInputLayout.setOrientation(LinearLayout.VERTICAL);
        nameInputLayout.addView(nameInput);

        layout.addView(nameInputLayout);
        layout.addView(passInput);
        ViewUtils2.setUnderlineColor(passInput, Color.GRAY);

        AlertDialog.Builder loginDialog = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);
        loginDialog.setView(layout);
        // Both listeners are empty, so a tap only dismisses the dialog, as AlertDialog buttons do
        // by default; reading the inputs has to be wired up by the caller.
        loginDialog.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        loginDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return loginDialog;
    }

    /**
     * The message view is required, because it supplies the fallback context and is styled below.
     * The loader is optional and sits to the right of the message, in a horizontal row under the
     * logo.
     */
    public static AlertDialog.Builder createProgressDialog(TextView message, ProgressBar loader) {
        Context context;
        context = SdkController.getInstance().getCurrentActivity();
        if (context == null) {
            context = message.getContext();
        }
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(linearLayoutParams);
        // This padding of 100 and the top margin of 70 below are raw pixels, not dp.
        linearLayout.setPadding(100, 100, 100, 100);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView imageView = ViewHelper.createImageView(0, ImageUrls.logoTitle, imageParams, context);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lParams.topMargin = 70;
        LinearLayout layoutInner = new LinearLayout(context);
        layoutInner.setOrientation(LinearLayout.HORIZONTAL);
        layoutInner.setLayoutParams(lParams);

        message.setTextSize(18);
        message.setLineSpacing(1, 1);
        message.setTextColor(Color.BLACK);

        // A view can have only one parent, and addView throws if it already has one. Detaching
        // first lets the same message and loader be reused in a new dialog.
        if (message.getParent() != null) {
            ((ViewGroup) message.getParent()).removeView(message);
        }
        if (loader != null && loader.getParent() != null) {
            ((ViewGroup) loader.getParent()).removeView(loader);
        }
        layoutInner.addView(message);
        if (loader != null) {
            layoutInner.addView(loader);
        }

        linearLayout.addView(imageView);
        linearLayout.addView(layoutInner);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context,Theme.DIALOG_THEME);
        dialog.setView(linearLayout);
        return dialog;
    }

    /**
     * Returns an input of the given InputType with the placeholder as its hint. savedData is
     * filled in only when it is non-empty, so null or "" leaves the field blank.
     */
    public static EditText createEditText(String savedData, String placeHolder, int type) {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        EditText text = new EditText(activity);
        text.setInputType(type);
        text.setTextColor(Color.BLACK);
        text.setHintTextColor(Color.GRAY);
        try {
            text.setHint(placeHolder);
            if (!TextUtils.isEmpty(savedData)) {
                text.setText(savedData);
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.toString());
        }
        // mutate() gives this field its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        text.getBackground().mutate().setColorFilter(Color.parseColor(Theme.BORDER_LIGHT), PorterDuff.Mode.SRC_ATOP);
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // A focused field gets the primary blue tint, and an unfocused one returns to the
                // light border color.
                view.getBackground().mutate().setColorFilter( Color.parseColor(b? Theme.PRIMARY_BLUE: Theme.BORDER_LIGHT), PorterDuff.Mode.SRC_ATOP);
            }
        });
        ViewUtils2.setUnderlineColor(text, Color.GRAY);
        return text;
    }

}
