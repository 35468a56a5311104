package com.belrazo.log;

import java.util.Arrays;

/**
 * Formats messages with {} placeholders (and \{} escapes) by the SLF4J rules; a trailing
 * Throwable that no placeholder consumes is returned as the tuple's throwable.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static FormattingTuple arrayFormat(String messagePattern, Object[] argArray) {
        String message = org.slf4j.helpers.MessageFormatter.arrayFormat(messagePattern, argArray, null).getMessage();
        Throwable throwable = null;
        if (argArray != null && argArray.length > 0 && argArray[argArray.length - 1] instanceof Throwable) {
            Object[] trimmed = Arrays.copyOf(argArray, argArray.length - 1);
            String withoutLast = org.slf4j.helpers.MessageFormatter.arrayFormat(messagePattern, trimmed, null).getMessage();
            // The same text without the last argument means no placeholder took it.
            if (message != null && message.equals(withoutLast)) {
                throwable = (Throwable) argArray[argArray.length - 1];
            }
        }
        return new FormattingTuple(message, throwable);
    }
}
