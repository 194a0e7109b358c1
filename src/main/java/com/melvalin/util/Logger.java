/*
 * Thin wrappers over android.util.Log for debug lines, error lines, and error lines with a
 * throwable. logAndReportException writes the same log line as logException.
 */
package com.melvalin.util;

import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class Logger {

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void logAndReportException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
