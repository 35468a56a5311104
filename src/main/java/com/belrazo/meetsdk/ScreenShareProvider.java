package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

/**
 * Represents a session screen share provider.
 */
public interface ScreenShareProvider {
    /**
     * Only stops caused by another participant are reported; stopping via quitShare or
     * forceEndShare has its own callback.
     */
    interface OnScreenShareEventListener {
        /**
         * Called when screen share is stopped by other participant.
         */
        void onScreenShareStopped(ScreenShareProvider screenShareProvider);
    }

    /**
     * Creates a new instance of a screen share fragment.
     * @return a fragment instance
     */
    Fragment createScreenShareFragment();

    /**
     * @see MxSession#quitSession(ApiCallback)
     *
     * Quit this screen share panel and leave it sharing on another device.
     */
    void quitShare(ApiCallback<Void> callback);

     /**
     * @see MxSession#forceEndSession(ApiCallback)
     *
     * Stop the screen sharing.
     */
    void forceEndShare(ApiCallback<Void> callback);
}
