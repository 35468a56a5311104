/*
 * Stand-in for the configuration types of the maker's native video engine (com.belrazo.mxvideo,
 * which cannot be had). Plain holders and enums.
 */
package com.belrazo.mxvideo;

/**
 * Configuration types of the video engine.
 */
public interface IMXAVConfig {

    /**
     * Where and as whom to join a video conference.
     */
    class MXAVVideoConfConfig {
        public String meetId;
        public String serverAddr;
        public String token;
        public String rosterId;
        public int udpPort;
        public int tcpPort;
        public boolean isBroadcast;
        public boolean isPresenter;
        public MXAVMeetVideoQuality quality;
    }

    /**
     * Network proxy to reach the video servers through; the SDK passes none.
     */
    class MXNetworkProxy {
        public MXNetworkProxy() {
        }
    }

    /**
     * Status of this client in the video conference.
     */
    enum MXAVVideoStatus {
        kAVVideoStatusJoined,
        kAVVideoStatusLeft
    }

    /**
     * Quality a remote video is received in.
     */
    enum MXAVMeetVideoQuality {
        Low,
        Standard,
        High
    }
}
