// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Where to connect (ws:// or wss:// URL), through which proxy, and with which extra handshake
 * headers.
 */
public class WebSocketConnectConfig {
    private URI url;
    private boolean verifySecurityKey = true;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private List<HandshakeHeader> clientHeaders = new ArrayList<HandshakeHeader>();

    public WebSocketConnectConfig() {
    }

    /**
     * Whether the server's Sec-WebSocket-Accept is checked against the key sent. Java-WebSocket
     * always checks it, so only true is honoured.
     */
    public void setVerifySecurityKey(boolean verify) {
        verifySecurityKey = verify;
    }

    public boolean isVerifySecurityKey() {
        return verifySecurityKey;
    }

    public URI getUrl() {
        return url;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public List<HandshakeHeader> getClientHeaders() {
        return clientHeaders;
    }

    public void setClientHeaders(List<HandshakeHeader> clientHeaders) {
        this.clientHeaders = clientHeaders != null ? clientHeaders : new ArrayList<HandshakeHeader>();
    }
}
