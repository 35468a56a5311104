package com.belrazo.binder.dsjava;

/**
 * Receives the events of a desktop-sharing websocket. The socket calls the no-reason forms; each
 * hands on to the form a subclass overrides, with the reason and this sink.
 */
public abstract class DSClientSocketSink {

    /**
     * Why a connection event happened; its ordinal is passed on as the close code.
     */
    public enum Reason {
        CONNECTED,
        DISCONNECTED
    }

    public void onConnect() {
        onConnect(Reason.CONNECTED, this);
    }

    public void onDisconnect() {
        onDisconnect(Reason.DISCONNECTED, this);
    }

    public void onReceive(byte[] data) {
        onReceive(data, this);
    }

    public void onPong(String msg) {
    }

    public void onProxyAuthorizationFailed() {
        onProxyAuthFailed(this);
    }

    public abstract void onConnect(Reason reason, DSClientSocketSink sink);

    public abstract void onDisconnect(Reason reason, DSClientSocketSink sink);

    public abstract void onReceive(byte[] data, DSClientSocketSink sink);

    public abstract void onProxyAuthFailed(DSClientSocketSink sink);
}
