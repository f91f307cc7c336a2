/*
 * Static helpers that write messages to the Android log at debug, info or error priority,
 * prefixing each with the calling thread's name.
 */
package com.zenbelio.connact.utils;

import android.util.Log;

/**
 * Logger
 * <p/>
 * Convenience methods for logging a message to LogCat.
 */
public class Logger {

    public static void d(String tag, String msg) {
        logMsg(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        logMsg(Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        logMsg(Log.ERROR, tag, msg);
    }

    private static void logMsg(int priority, String tag, String msg) {
        // Example: on thread "main", message "done" is logged as "[main] done".
        Log.println(priority, tag, "[" + getThreadName() + "] " + msg);
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    public static void e(String tag, String msg, Throwable e) {
        logMsg(Log.ERROR, tag, msg);
        // The stack trace is logged as a second, separate entry after the message.
        logMsg(Log.ERROR, tag, Log.getStackTraceString(e));
    }
}
