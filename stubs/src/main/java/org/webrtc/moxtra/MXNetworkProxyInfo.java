/*
 * Stand-in for the proxy settings of the maker's native audio engine (org.webrtc.moxtra, a WebRTC
 * build that cannot be had). The SDK never fills it in, so it carries nothing.
 */
package org.webrtc.moxtra;

/**
 * Network proxy to reach the audio servers through; empty means a direct connection.
 */
public class MXNetworkProxyInfo {

    public MXNetworkProxyInfo() {
    }
}
