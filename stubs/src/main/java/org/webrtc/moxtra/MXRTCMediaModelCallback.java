/*
 * Stand-in for the event interface of the maker's native audio engine (org.webrtc.moxtra, a WebRTC
 * build that cannot be had). Implemented by AudioProviderImpl.
 */
package org.webrtc.moxtra;

/**
 * Events of the audio engine, delivered on the main thread.
 */
public interface MXRTCMediaModelCallback {

    void onACStreamActivedSpeakers(long[] ssrcs);

    void onACStreamStatusJoined();

    void onACStreamStatusJoining();

    void onACStreamStatusLeft();

    void onACStreamStatusError(int error, int errorType);

    void onACNetworkIndication(int connType, int latency, int lossRate);

    void onACDeviceVolumeLevel(long speaker, long micphone);

    void onACRostersNetwork(MXRosterNetwork[] rosterNetworks);
}
