/*
 * Passes debug, warning and error messages to one static listener and drops them when no listener
 * is set. A separate static log level, WARN by default, is stored and read back through its own
 * setter and getter.
 */
package com.belrazo.util.log.internal;

import com.belrazo.util.log.OnLogEventListener;

public class Log {

    /**
     * Shared by all callers. Setting it redirects every later message, and setting null silences
     * them again.
     */
    private static OnLogEventListener mListener;
    private static LogLevel mLogLevel = LogLevel.WARN;

    public static enum LogLevel {
        NONE,
        ERROR,
        WARN,
        DEBUG
    }

    public static void setOnLogEventListener(OnLogEventListener listener) {
        mListener = listener;
    }

    public static boolean isLogListenerSet() {
        return mListener != null;
    }

    /**
     * Forwards the tag and message unchanged. With no listener set, the call does nothing.
     */
    public static void d(String TAG, String message) {
        if (mListener != null) {
            mListener.onDebug(TAG, message);
        }
    }

    public static void w(String TAG, String message) {
        if (mListener != null) {
            mListener.onWarn(TAG, message);
        }
    }

    public static void e(String TAG, String message) {
        if (mListener != null) {
            mListener.onError(TAG, message);
        }
    }

    public static void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }


    public static LogLevel getLogLevel() {
        return mLogLevel;
    }
}
