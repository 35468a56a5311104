package com.belrazo.meetsdk.internal;

import android.util.Log;

import com.belrazo.meetsdk.LoggerListener;

/**
 * Log of the meetsdk code: writes each line to android.util.Log and hands it to the
 * {@link LoggerListener} set through {@link com.belrazo.meetsdk.MxSession#setLoggerListener}.
 */
public final class MxLogger {

    /**
     * Level of a log line.
     */
    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    private static volatile LoggerListener sListener;

    private MxLogger() {
    }

    public static void setLoggerListener(LoggerListener listener) {
        sListener = listener;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        notifyListener(LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        notifyListener(LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        notifyListener(LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        notifyListener(LogLevel.ERROR, tag, msg);
    }

    private static void notifyListener(LogLevel level, String tag, String msg) {
        LoggerListener listener = sListener;
        if (listener != null) {
            listener.onLog(level, tag, msg);
        }
    }
}
