/*
 * Stand-in for the edge server entry of the maker's native audio engine (org.webrtc.moxtra, a
 * WebRTC build that cannot be had). Plain holder; the field names are the engine's own.
 */
package org.webrtc.moxtra;

/**
 * One edge server of an audio conference.
 */
public class MXEdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;
}
