/*
 * Stand-in for the event interface of the maker's native video engine (com.belrazo.mxvideo, which
 * cannot be had). Implemented by MxVideoProviderImp.
 */
package com.belrazo.mxvideo;

/**
 * Events of the video engine, delivered on the main thread. Roster ids are participant ids.
 */
public interface IAVProviderSink {

    void onAVStatusNotification(IMXAVConfig.MXAVVideoStatus status, boolean broadcasted);

    void onAVStatusErrorNotification(int code, int codeType);

    void onAVVideoBroadcasted(boolean broadcasted, String rosterId);

    void onAVVideoBlockedStatus(boolean blocked, String rosterId);

    void onAVVideoSizeChanged(int width, int height, String rosterId);

    void onAVVideoActiveSpeakerChanged(String rosterId);

    void onAVVideoSpotlightChanged(String rosterId);

    void onAVVideoSelfVideoEnabled(boolean enabled);
}
