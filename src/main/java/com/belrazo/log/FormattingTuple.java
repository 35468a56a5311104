package com.belrazo.log;

/**
 * Result of {@link MessageFormatter}: the formatted message and the throwable, if the last
 * argument was one that no placeholder consumed.
 */
public class FormattingTuple {

    private final String message;
    private final Throwable throwable;

    public FormattingTuple(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
