package com.belrazo.log;

import com.belrazo.log.impl.AndroidLoggerFactory;

/**
 * Hands out {@link Logger}s that write to android.util.Log, tagged with the class's simple name.
 */
public final class LoggerFactory {

    /** android.util.Log rejects tags longer than this before API 26. */
    private static final int MAX_TAG_LENGTH = 23;

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        String tag = clazz.getSimpleName();
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        return AndroidLoggerFactory.getLogger(tag);
    }
}
