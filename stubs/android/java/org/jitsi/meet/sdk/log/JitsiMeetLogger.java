/*
 * Stand-in for the logger of the meeting SDK that JavaAudioRecordStateModule's application uses, with only the
 * error call that module makes, written to android.util.Log.
 */
package org.jitsi.meet.sdk.log;

import android.util.Log;

public class JitsiMeetLogger {

    private static final String TAG = "JitsiMeetLogger";

    public static void e(Throwable t, String message) {
        Log.e(TAG, message, t);
    }
}
