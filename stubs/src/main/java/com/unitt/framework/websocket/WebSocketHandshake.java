// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The client side of the opening handshake: the config it is made for and the
 * Sec-WebSocket-Key it sends (random unless a subclass supplies one).
 */
public class WebSocketHandshake {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final WebSocketConnectConfig config;

    public WebSocketHandshake(WebSocketConnectConfig config) {
        this.config = config;
    }

    protected String getClientSecKey() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return Base64.getEncoder().encodeToString(nonce);
    }

    public WebSocketConnectConfig getServerConfig() {
        return config;
    }

}
