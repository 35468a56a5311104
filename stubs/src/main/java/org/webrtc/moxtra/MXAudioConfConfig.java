/*
 * Stand-in for the audio conference settings of the maker's native audio engine (org.webrtc.moxtra,
 * a WebRTC build that cannot be had). Plain holder, filled by AudioProviderImpl.
 */
package org.webrtc.moxtra;

import java.util.ArrayList;
import java.util.List;

/**
 * Where and as whom to join an audio conference.
 */
public class MXAudioConfConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String rosterId;
    public String zone;
    public int udpPort;
    public int tcpPort;

    /**
     * Edge servers near the user, in the order they were added.
     */
    public final List<MXEdgeServerInfo> edgeServers = new ArrayList<>();

    public void addEdgeServer(MXEdgeServerInfo edgeServer) {
        edgeServers.add(edgeServer);
    }
}
