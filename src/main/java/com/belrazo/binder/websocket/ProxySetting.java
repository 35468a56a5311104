package com.belrazo.binder.websocket;

/**
 * Proxy used by the websocket connections; disabled unless the host sets it.
 */
public class ProxySetting {
    public static boolean isProxyEnabled;
    public static String proxyServer;
    public static int proxyPort;
    public static String proxyUserName;
    public static String proxyUserPassword;
}
