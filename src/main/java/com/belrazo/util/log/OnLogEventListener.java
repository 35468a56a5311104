package com.belrazo.util.log;

/**
 * Receives the lines written through {@link com.belrazo.util.log.internal.Log}, by level.
 */
public interface OnLogEventListener {

    void onDebug(String tag, String msg);

    void onWarn(String tag, String msg);

    void onError(String tag, String msg);
}
