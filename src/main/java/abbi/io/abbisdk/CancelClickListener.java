package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. The parent argument is not kept.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(final LanguageDialogTask linkedParent) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
