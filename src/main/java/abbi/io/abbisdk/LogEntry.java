/*
 * Holds one log record and renders it as a day-first timestamp, a colon, an "ERROR:" tag only for
 * Log.ERROR entries, and the message; other types leave the tag slot empty.
 */
package abbi.io.abbisdk;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry {
    public int type;
    public String message;
    public long timestampMillis;

    public LogEntry(int type, String message, long timestamp) {
        this.type = type;
        this.message = message;
        this.timestampMillis = timestamp;
    }

    @Override
    public String toString () {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        return String.format("%s : %s %s", DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString(),type == Log.ERROR ? "ERROR:" : "", message);
    }
}
