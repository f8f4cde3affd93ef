package com.pellalia.petzl.tools;

import android.util.Log;

/**
 * Log utils.
 */
public class LogUtils {

    /**
     * These are compile-time constants, so a level set to false has its Log call removed by the
     * compiler. Callers still build the message string.
     */
    private static final boolean VERBOSE = true;
    private static final boolean DEBUG = true;
    private static final boolean INFO = true;
    private static final boolean WARNING = true;
    private static final boolean ERROR = true;

    /**
     * Log message of type Debug for specific tag
     * @param tag Tag of log
     * @param message Message of log
     */
    public static void logDebug(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Log message of type Info for specific tag
     * @param tag Tag of log
     * @param message Message of log
     */
    public static void logInfo(String tag, String message) {
        if (INFO) {
            Log.i(tag, message);
        }
    }

    /**
     * Log message of type Error for specific tag
     * @param tag Tag of log
     * @param message Message of log
     */
    public static void logError(String tag, String message) {
        if (ERROR) {
            Log.e(tag, message);
        }
    }

    /**
     * Log message of type Warning for specific tag
     * @param tag Tag of log
     * @param message Message of log
     */
    public static void logWarning(String tag, String message) {
        if (WARNING) {
            Log.w(tag, message);
        }
    }

    /**
     * Log message of type Verbose for specific tag
     * @param tag Tag of log
     * @param message Message of log
     */
    public static void logVerbose(String tag, String message) {
        if (VERBOSE) {
            Log.v(tag, message);
        }
    }

}
