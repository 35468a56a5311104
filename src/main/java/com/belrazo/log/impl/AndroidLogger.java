/*
 * Implements the project's Logger interface on top of android.util.Log, tagging every entry with
 * the tag given at construction. Each level's methods pass the matching Android priority constant
 * to one of two helpers: plain messages go straight to output, while format-and-argument variants
 * are first expanded by MessageFormatter.arrayFormat, which can also pull a trailing throwable out
 * of the arguments. Both helpers first ask Log.isLoggable for the tag and priority, so suppressed
 * levels cost no formatting. printMessage appends the throwable's stack trace text before writing
 * a single entry.
 */
package com.belrazo.log.impl;

import com.belrazo.log.FormattingTuple;
import com.belrazo.log.Logger;
import com.belrazo.log.MessageFormatter;

class AndroidLogger implements Logger {

    /**
     * Used both as the Android log tag and as the key for the per-tag level check.
     */
    protected String tag;

    AndroidLogger(String tag) {
        this.tag = tag;
    }

    // --------------------------------------------------------------
    // Trace Level Logging
    // --------------------------------------------------------------

    public boolean isTraceEnabled() {
        // The trace level maps to Android's VERBOSE, the lowest priority.
        return isLoggable(android.util.Log.VERBOSE);
    }

    public void trace(String msg) {
        // Plain messages skip MessageFormatter, so any braces in msg are printed literally.
        logWithThrowable(android.util.Log.VERBOSE, msg, null);
    }

    public void trace(String format, Object arg) {
        // One- and two-argument overloads are packed into the varargs array, so every format
        // variant shares one code path.
        logFormatted(android.util.Log.VERBOSE, format, arg);
    }

    public void trace(String format, Object arg1, Object arg2) {
        logFormatted(android.util.Log.VERBOSE, format, arg1, arg2);
    }

    public void trace(String format, Object... argArray) {
        logFormatted(android.util.Log.VERBOSE, format, argArray);
    }

    public void trace(String msg, Throwable t) {
        logWithThrowable(android.util.Log.VERBOSE, msg, t);
    }

    // --------------------------------------------------------------
    // Debug Level Logging
    // --------------------------------------------------------------

    public boolean isDebugEnabled() {
        // Android's default threshold for a tag is INFO, so unless the tag's level is lowered,
        // debug and trace calls return early.
        return isLoggable(android.util.Log.DEBUG);
    }

    public void debug(String msg) {
        logWithThrowable(android.util.Log.DEBUG, msg, null);
    }

    public void debug(String format, Object arg) {
        logFormatted(android.util.Log.DEBUG, format, arg);
    }

    public void debug(String format, Object arg1, Object arg2) {
        logFormatted(android.util.Log.DEBUG, format, arg1, arg2);
    }

    public void debug(String format, Object... argArray) {
        logFormatted(android.util.Log.DEBUG, format, argArray);
    }

    public void debug(String msg, Throwable t) {
        logWithThrowable(android.util.Log.DEBUG, msg, t);
    }

    // --------------------------------------------------------------
    // Info Level Logging
    // --------------------------------------------------------------

    public boolean isInfoEnabled() {
        return isLoggable(android.util.Log.INFO);
    }

    public void info(String msg) {
        logWithThrowable(android.util.Log.INFO, msg, null);
    }

    public void info(String format, Object arg) {
        logFormatted(android.util.Log.INFO, format, arg);
    }

    public void info(String format, Object arg1, Object arg2) {
        logFormatted(android.util.Log.INFO, format, arg1, arg2);
    }

    public void info(String format, Object... argArray) {
        logFormatted(android.util.Log.INFO, format, argArray);
    }

    public void info(String msg, Throwable t) {
        logWithThrowable(android.util.Log.INFO, msg, t);
    }

    // --------------------------------------------------------------
    // Warn Level Logging
    // --------------------------------------------------------------

    public boolean isWarnEnabled() {
        return isLoggable(android.util.Log.WARN);
    }

    public void warn(String msg) {
        logWithThrowable(android.util.Log.WARN, msg, null);
    }

    public void warn(String format, Object arg) {
        logFormatted(android.util.Log.WARN, format, arg);
    }

    public void warn(String format, Object arg1, Object arg2) {
        logFormatted(android.util.Log.WARN, format, arg1, arg2);
    }

    public void warn(String format, Object... argArray) {
        logFormatted(android.util.Log.WARN, format, argArray);
    }

    public void warn(String msg, Throwable t) {
        logWithThrowable(android.util.Log.WARN, msg, t);
    }

    // --------------------------------------------------------------
    // Error Level Logging
    // --------------------------------------------------------------

    public boolean isErrorEnabled() {
        return isLoggable(android.util.Log.ERROR);
    }

    public void error(String msg) {
        logWithThrowable(android.util.Log.ERROR, msg, null);
    }

    public void error(String format, Object arg) {
        logFormatted(android.util.Log.ERROR, format, arg);
    }

    public void error(String format, Object arg1, Object arg2) {
        logFormatted(android.util.Log.ERROR, format, arg1, arg2);
    }

    public void error(String format, Object... argArray) {
        logFormatted(android.util.Log.ERROR, format, argArray);
    }

    public void error(String msg, Throwable t) {
        logWithThrowable(android.util.Log.ERROR, msg, t);
    }

    // --------------------------------------------------------------
    // Helper Methods
    // --------------------------------------------------------------

    private void logFormatted(int priority, String format, Object... argArray) {
        if (isLoggable(priority)) {
            // The formatter fills placeholders from argArray in order; a throwable left over as
            // the last argument comes back through getThrowable and is printed as a stack trace.
            FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
            printMessage(priority, ft.getMessage(), ft.getThrowable());
        }
    }

    private void logWithThrowable(int priority, String message, Throwable throwable) {
        if (isLoggable(priority)) {
            printMessage(priority, message, throwable);
        }
    }

    private boolean isLoggable(int level) {
        // Android decides per tag whether the priority is at or above that tag's configured level.
        return android.util.Log.isLoggable(tag, level);
    }

    private void printMessage(int level, String message, Throwable throwable) {
        if (throwable != null) {
            // The stack trace goes on a new line after the message, so the message and its trace
            // appear as one log entry.
            message += '\n' + android.util.Log.getStackTraceString(throwable);
        }
        // println writes at the given priority directly, so one method serves all five levels.
        android.util.Log.println(level, tag, message);
    }
}
