package abbi.io.abbisdk;

import android.content.DialogInterface;
import android.text.SpannableString;

public class LanguageItemClickListener implements DialogInterface.OnClickListener {

    public final LanguageDialogTask parent;
    public final SpannableString[] strings;


    public LanguageItemClickListener(final LanguageDialogTask parent, final SpannableString[] array) {
        this.parent = parent;
        this.strings = array;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (parent.parent.controller.languageMap != null) {
                // The map value for the picked name is the language used to fetch translations.
                // The display name is stored for highlighting next time.
                parent.parent.controller.selectedLanguage = parent.parent.controller.languageMap.get(strings[which].toString());
                parent.parent.controller.currentLanguage = strings[which].toString();
                //get translations per language
                if (parent.parent.controller.selectedLanguage != null) {
                    AnalyticsManager.getInstance().fetchLanguages(null, parent.parent.controller.selectedLanguage, true, new LanguageMapCallback(this));
                }
            }
            dialog.dismiss();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
