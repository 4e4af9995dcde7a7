/*
 * Builds a themed dialog that cannot be cancelled, on the activity the SDK controller reports as
 * current, and keeps the created dialog so callers can later dismiss it or toggle its positive
 * button. Callers set the title, message, content view and buttons on the builder before calling
 * show(). show() creates the dialog, styles the list dividers and button colours, and displays it.
 * The enable, disable and dismiss methods act only once show() has set the dialog field; before
 * that they do nothing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class AlertDialogWrapper {

	/**
	 * Every setting must be applied here before show(), because show() creates the dialog from the
	 * builder's state at that moment.
	 */
	public final AlertDialog.Builder builder;

	public boolean hasPositiveButton;
	public AlertDialog dialog;

	public AlertDialogWrapper(String title) {

		this(title, null);
	}

	public AlertDialogWrapper(String title, String message) {

		Activity contextActivity = SdkController.getInstance().getCurrentActivity();
		// The dialog is bound to whichever activity the controller reports as current when the
		// wrapper is constructed.
		builder = new AlertDialog.Builder(contextActivity, Theme.DIALOG_THEME);
		builder.setTitle(title);
		builder.setMessage(message);
	}

	public static AlertDialog peekDialog(AlertDialogWrapper dialogWrapper) {

		return dialogWrapper.dialog;
	}

	public void dismissDialog(){

		try {

			if(this.dialog != null && this.dialog.isShowing()){

				this.dialog.dismiss();
			}
		} catch (Exception e) {

			WalkMeLog.error("dismiss() failed. message: %s", e.getMessage());
		}
	}

	public void setContentView(View contentView) {

		builder.setView(contentView);
	}

	public void addButton(String text, final DialogInterface.OnClickListener onClickListener){

		// The first button added becomes the positive button. Each later call replaces the
		// negative button, so a third call overwrites the second button's text and listener.
		if(!this.hasPositiveButton){

			this.hasPositiveButton = true;
			builder.setPositiveButton(text,onClickListener);
		}
		else{

			builder.setNegativeButton(text, onClickListener);
		}
	}

	public void show(final boolean disablePositiveButton){

		try {

			this.dialog = builder.create();

			ListView list = dialog.getListView();
			if (list != null) {
				list.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
				list.setDividerHeight(2);
			}

			// With both flags off, the back key and outside touches do not close the dialog; only
			// its buttons or dismissDialog() do.
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setCancelable(false);
			this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

					// Buttons are coloured in onShow because AlertDialog only creates its buttons
					// when the dialog is shown, and getButton returns null before then.
					if(peekDialog(AlertDialogWrapper.this) == null){

						return;
					}

					Button negativeButton = peekDialog(AlertDialogWrapper.this).getButton(AlertDialog.BUTTON_NEGATIVE);

					if (negativeButton != null) {
						negativeButton.setTextColor(Color.parseColor(Theme.TEXT_GRAY));
					}

					Button rateButton = peekDialog(AlertDialogWrapper.this).getButton(AlertDialog.BUTTON_POSITIVE);

					if (rateButton != null) {
						rateButton.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));
					}
				}
			});

			WalkMeLog.debug("getPromotions mSelectAdminDialog");
			dialog.show();

			// Disabling happens after dialog.show() for the same reason: before show() the
			// positive button does not exist yet, and the call would do nothing.
			if(disablePositiveButton){

				disablePositiveButton();
			}

		} catch (Exception ex) {

			WalkMeLog.printException(ex);
			WalkMeLog.error("Error: " + ex.getMessage());
		}
	}

	public AlertDialog getDialog(){

		return this.dialog;
	}

	public void disablePositiveButton(){

		if(this.dialog !=null && this.dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {

			this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	public void enablePositiveButton(){

		if(this.dialog !=null && this.dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {

			this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
	}
}
