package com.belrazo.binder.model.interactor;

/**
 * Base of the interactors: the asynchronous result callback that their operations report to.
 */
public interface Interactor {

    /**
     * Receives the result of one asynchronous operation: exactly one of the two methods is called.
     */
    interface Callback<T> {

        void onCompleted(T result);

        void onError(int errorCode, String message);
    }
}
