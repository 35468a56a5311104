/*
 * Stand-in for the interface of the maker's native video engine (com.belrazo.mxvideo, which cannot
 * be had). Implemented by MXAVProvider.
 */
package com.belrazo.mxvideo;

import android.view.ViewGroup;

import com.belrazo.util.OnServerLogListener;

/**
 * Calls into the video engine. Results come back through IAVProviderSink.
 */
public interface IAVProvider {

    void setOnServerLogListener(OnServerLogListener listener);

    void joinVideo(IMXAVConfig.MXAVVideoConfConfig config, IMXAVConfig.MXNetworkProxy proxy);

    void leaveVideo();

    /**
     * Puts one participant's video in the spotlight for the whole conference; null cancels it.
     */
    void setSpotlight(String rosterId);

    void startMyVideo(int captureSource);

    void stopMyVideo();

    /**
     * Starts rendering a participant's video into a view.
     */
    void requestVideo(String rosterId, IMXAVConfig.MXAVMeetVideoQuality quality, ViewGroup view);

    void unRequestVideo(String rosterId, ViewGroup view);
}
