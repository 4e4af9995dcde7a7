/*
 * Stand-in for the storage class of the application that JavaAudioRecordStateModule belongs to, with only the
 * read that module makes: whether noise suppression is on, kept here in the app's SharedPreferences.
 */
package com.net2phone.huddle.storage;

import android.content.Context;

public class AsyncStorage {

    public static final String PREFS = "AsyncStorage";

    public static final String RNNOISE_ENABLED = "rnnoiseEnabled";

    private final Context context;

    public AsyncStorage(Context context) {
        this.context = context;
    }

    public boolean isRnnoiseEnabled() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(RNNOISE_ENABLED, false);
    }
}
