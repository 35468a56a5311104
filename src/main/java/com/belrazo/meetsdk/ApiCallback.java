package com.belrazo.meetsdk;

/**
 * Answers an asynchronous SDK call: exactly one of the two methods is called, once, with the
 * result or with the reason it failed.
 *
 * @param <T> the result type; calls without a result use {@link Void} and complete with null
 */
public interface ApiCallback<T> {

    /**
     * Called when the operation succeeded.
     *
     * @param result the result, null for {@code ApiCallback<Void>}
     */
    void onCompleted(T result);

    /**
     * Called when the operation failed.
     *
     * @param error the error code and message, see {@link SessionError}
     */
    void onFailed(SessionError error);
}
