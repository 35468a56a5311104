// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;

/**
 * Makes client connections with a plain network socket and a generated handshake key.
 */
public class SimpleSocketFactory {
    public static WebSocket create(WebSocketConnectConfig config, WebSocketObserver observer) {
        return new WebSocketClientConnection(observer, new NetworkSocket(), config);
    }
}
