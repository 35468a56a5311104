// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket;

import java.util.List;

/**
 * Events of a websocket connection, called on the connection's own thread.
 */
public interface WebSocketObserver {
    void onOpen(String protocol, List<String> extensions);

    void onTextMessage(String message);

    void onBinaryMessage(byte[] data);

    void onClose(int statusCode, String message, Exception exception);

    void onError(Exception exception);

    void onPing(String message);

    void onPong(String message);

    /**
     * Called for every frame received, before the frame's own event.
     */
    void onReceiveData();

    /**
     * The proxy refused the credentials (HTTP 407 to CONNECT).
     */
    void onProxyAuthFailed();
}
