/*
 * A static logging front end. Each level method builds a tag from a fixed prefix and an optional
 * category, then passes it to log, which does nothing unless enabled is set. log finds the first
 * stack frame outside this class, adds the caller's class and method names, formats the message
 * with params when any are given and writes it to logcat. It passes the unformatted message to the
 * listener and keeps a formatted copy in logStore, which flush clears and getLogFile exports.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

public class WalkMeLog {

    /**
     * False by default. While it is false, log and printException do nothing.
     */
    public static boolean enabled;
    /**
     * Optional observer. It receives the message before params are formatted into it.
     */
    public static LogListener listener;

    /**
     * In memory log entries.
     */
    public static FileLogger logStore = new FileLogger();

    public static void flush() {
        logStore.clearEntries();
    }

    public static void debug(LogCategory tag, String msg, Object... params) {
        log("WalkMeSDK: " + tag + ": ", Log.DEBUG, msg, params);
    }

    public static void printException(Exception ex) {
        if (enabled) {
            ex.printStackTrace();
        }
    }

    public static void log(String tag, int priority, String msg, Object... params) {
        // Do not log something without msg.
        if (msg == null) return;

        if (enabled) {
            try {
                StackTraceElement caller = null;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

                // The search starts at index 2 and skips every frame of this class, so wrappers
                // such as error and info are passed over and the real caller is named.
                if (stackTrace.length > 2) {
                    // traverse stack until a caller that's not WalkMeLog
                    for (int i=2; i < stackTrace.length; i++) {
                        if (!stackTrace[i].getClassName().equals(WalkMeLog.class.getCanonicalName())) {
                            caller = stackTrace[i];
                            break;
                        }
                    }

                    // If every frame belongs to this class, nothing is logged at all.
                    if (caller == null) {
                        return;
                    }

                    // The tag is the prefix followed by the caller's full class name, and the
                    // message starts with the method name, as in "run(): text".
                    String componentNames = tag + caller.getClassName();
                    String methodName = caller.getMethodName() + "(): ";
                    String message = methodName + msg;

                    if (params != null && params.length > 0) {
                        // params decide whether String.format runs. With no params, a message
                        // containing a literal % is printed as it is; with params, the message
                        // must be a valid format string.
                        Log.println(priority, componentNames, String.format(message, params));
                    } else {
                        Log.println(priority, componentNames, message);
                    }

                    if (listener != null) {
                        listener.onLog(priority, componentNames, message);
                    }

                    logStore.addEntry(new LogEntry(priority, componentNames + ": " + ((params != null && params.length > 0) ? String.format(message, params) : message), System.currentTimeMillis()));
                } else {
                    // With too few frames no caller can be named, so the plain tag is used.
                    String message = "noMethodFound() " + msg;
                    if (params != null && params.length > 0) {
                        Log.println(priority, tag, String.format(message, params));
                    } else {
                        Log.println(priority, tag, message);
                    }

                    if (listener != null) {
                        listener.onLog(priority, tag, message);
                    }

                    logStore.addEntry(new LogEntry(priority, tag + ": " + ((params != null && params.length > 0) ? String.format(message, params) : message), System.currentTimeMillis()));
                }
            } catch (Exception e) {
                // Formatting or listener errors are written straight to logcat and never reach the
                // caller.
                Log.e(tag, "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + e.getMessage());
            }
        }
    }

    public interface LogListener {
        void onLog(int logPriority, String tag, String msg);
    }

    public static void debug(String msg, Object... params) {
        log("WalkMeSDK: ", Log.DEBUG, msg, params);
    }

    public static void printException(Throwable ex) {
        if (enabled) {
            ex.printStackTrace();
        }
    }

    /**
     * @return a File that can be used to view the log output.
     */
    public static File getLogFile() { return logStore.exportLog(); }

    public static void error(LogCategory tag, String msg, Object... params) {
        log("WalkMeSDK: "  + tag + ": ", Log.ERROR, msg, params);
    }

    public static void error(String msg, Object... params) {
        log("WalkMeSDK: ", Log.ERROR, msg, params);
    }

    public static void info(LogCategory tag, String msg, Object... params) {
        log("WalkMeSDK: " + tag + ": ", Log.INFO, msg, params);
    }

    public static void info(String msg, Object... params) {
        log("WalkMeSDK: ", Log.INFO, msg, params);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Provides tags for log categories.
     */
    public enum LogCategory {
        /**
         * The constructor argument is not stored, so tags print the constant's name through
         * toString.
         */
        FIND_ELEMENT("FIND_ELEMENT"),
        NETWORK("NETWORK"),
        SEGMENTATION("SEGMENTATION"),
        SWT("SWT");

        LogCategory(String val) {
        }
    }

    public static void verbose(LogCategory tag, String msg, Object... params) {
        log("WalkMeSDK: " + tag + ": ", Log.VERBOSE, msg, params);
    }

    public static void verbose(String msg, Object... params) {
        log("WalkMeSDK: ", Log.VERBOSE, msg, params);
    }

    public static void warn(String msg, Object... params) {
        log("WalkMeSDK: ", Log.WARN, msg, params);
    }
}
