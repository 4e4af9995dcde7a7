package abbi.io.abbisdk;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;

/**
 * Fills the language picker from the fetched map, whose keys are the display names. The current
 * language is coloured blue.
 */
public class LanguageDialogTask implements Runnable {

    public final LanguageCallback parent;
    public final HashMap languages;


    public LanguageDialogTask(final LanguageCallback parent, final HashMap models) {
        this.parent = parent;
        this.languages = models;
    }

    @Override
    public void run() {
        parent.controller.languageMap = languages;
        // The item order follows the HashMap's key order. The click listener keeps the same array,
        // so indices still match.
        SpannableString[] array = new SpannableString[parent.controller.languageMap.size()];
        int index = 0;
        for (String key : parent.controller.languageMap.keySet()) {
            array[index] = new SpannableString(key);
            if (key.equals(parent.controller.currentLanguage)) {
                array[index].setSpan(new ForegroundColorSpan(Color.parseColor(Theme.PRIMARY_BLUE)), 0, array[index].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index++;
        }
        parent.dialog.setItems(array, new LanguageItemClickListener(this, array));
        parent.dialog.setNegativeButton("Cancel", new CancelClickListener(this));
        parent.controller.showTitledDialog(parent.dialog, "Change Language", null);
    }
}
