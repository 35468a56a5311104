package com.belrazo.meetsdk;

import com.belrazo.meetsdk.internal.MxLogger;

/**
 * Receives every log line the SDK writes. Set it with {@link MxSession#setLoggerListener}; that
 * works before {@link MxSession#initialize}.
 */
public interface LoggerListener {

    /**
     * Called for each log line, on the thread that logged it.
     *
     * @param level - the line's level
     * @param tag   - the tag of the class that logged it
     * @param msg   - the text
     */
    void onLog(MxLogger.LogLevel level, String tag, String msg);
}
