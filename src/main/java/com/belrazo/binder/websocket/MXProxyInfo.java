package com.belrazo.binder.websocket;

/**
 * Network proxy through which the desktop-sharing connection is made.
 */
public class MXProxyInfo {
    public String proxyHost;
}
