// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket;

/**
 * A client websocket connection. None of the methods throws; failures reach the observer.
 */
public interface WebSocket {
    /**
     * Starts connecting; the observer hears onOpen, or onError when it fails.
     */
    void open();

    void close();

    void sendMessage(byte[] data);

    void ping(String message);
}
