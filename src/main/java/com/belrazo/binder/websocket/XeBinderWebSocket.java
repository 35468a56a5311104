/*
 * Wraps one client WebSocket connection and relays its lifecycle and binary traffic to a
 * DSClientSocketSink, using the shared reactor for keep-alive pings and delayed disconnect
 * notices. connect stores the sink, builds a connect config (optionally through a proxy and with
 * caller-supplied handshake headers), creates the socket and opens it. From then on the observer
 * forwards open, close, error, pong and binary events to the sink. Opening schedules the ping task
 * on the reactor, and close, error or disconnect removes it. send, disconnect and the ping all
 * lock on the socket object, so calls from caller threads and the reactor thread run one at a
 * time.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.dsjava.DSClientSocketSink;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;
import com.unitt.framework.websocket.HandshakeHeader;
import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;
import com.unitt.framework.websocket.WebSocketObserver;
import com.unitt.framework.websocket.simple.NetworkSocket;
import com.unitt.framework.websocket.simple.SimpleSocketFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XeBinderWebSocket {
    private static final Logger logger = LoggerFactory.getLogger(XeBinderWebSocket.class);

    /**
     * 10 bits gives a window of 2^10 = 1024 bytes, matching the 1K note.
     */
    public static final int MAX_CLIENT_WINDOW_BITS = 10;// 1K
    public static final int MAX_SERVER_WINDOW_BITS = 10;// 1K

    /**
     * Wall-clock milliseconds of the last onReceiveData callback; stays 0 until data first
     * arrives.
     */
    private long lastReceivingDataTime = 0;

    private DSClientSocketSink sink = null;

    /**
     * A times value of 0 becomes -1 inside the task, so it fires every 15000 ms until removed. Its
     * next fire time is counted from when this field was built, not from when it was scheduled: if
     * the socket opens more than 15 s after construction, the first ping goes out on the reactor's
     * next loop.
     */
    private XeBinderTimerTask pingTask = new XeBinderTimerTask("Ping", 15 * 1000, 0) {

        public void run() {

            sendPing();
        }
    };

    private WebSocket socket = null;
    /**
     * Each callback checks sink for null because clearSink can detach it while the socket is still
     * live.
     */
    private WebSocketObserver observer = new WebSocketObserver() {

        @Override
        public void onBinaryMessage(byte[] data) {

            logger.debug("On Binary Message: " + data.length + ", websocket=" + XeBinderWebSocket.this);
            if (sink != null) {
                sink.onReceive(data);
            }
        }

        @Override
        public void onClose(int aStatusCode, String aMessage, Exception aException) {

            logger.debug("On Close: status=" + aStatusCode + ", message=" + aMessage + ", exception=" + aException);
            // Stops pings before notifying the sink, so no ping fires on a closed socket.
            XeBinderReactor.getInstance().remove(pingTask);
            if (sink != null) {
                sink.onDisconnect();
            }
        }

        @Override
        public void onError(Exception e) {

            logger.error("onError, e=" + e.getMessage(), e);
            // Errors go through the same path as a close with status -1, so the sink sees a single
            // disconnect either way.
            onClose(-1, "onError", e);
        }

        @Override
        public void onOpen(String aProtocol, List<String> aExtensions) {

            if (sink != null) {
                sink.onConnect();
            }
            // The reactor's schedule skips a task already in its list, so a repeated open does not
            // add a second ping timer.
            XeBinderReactor.getInstance().schedule(pingTask);
        }

        @Override
        public void onPing(String message) {

            logger.debug("ping, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
        }

        @Override
        public void onPong(String message) {

            logger.debug("pong, msg=" + message + ", websocket=" + XeBinderWebSocket.this);
            if (sink != null) {
                sink.onPong(message);
            }
        }

        @Override
        public void onReceiveData() {

            logger.debug("receiving, websocket=" + XeBinderWebSocket.this);
            setLastReceivingDataTime(System.currentTimeMillis());
        }

        // Text frames are ignored; only binary frames reach the sink.
        @Override
        public void onTextMessage(String message) {

        }
        
        @Override
        public void onProxyAuthFailed() {
            logger.error("PROXY:websocket proxy authorization failed");
            if (sink != null) {
                sink.onProxyAuthorizationFailed();
            }
        }
    };

    public XeBinderWebSocket() {

    }

    public void clearSink() {

        sink = null;
    }

    public void connect(final String url, DSClientSocketSink aSink, final Map<String, String> httpHeaders) {

        sink = aSink;
        try {
            WebSocketConnectConfig lConfig = new WebSocketConnectConfig();
            lConfig.setVerifySecurityKey(true);
            lConfig.setUrl(new URI(url));
            logger.debug("CROSS DC: connecting to server url:" + url);
            // An enabled proxy with no server or a port of 0 or less aborts before any socket is
            // created. The sink is told through a one-shot timer (times 1) that fires about 3000
            // ms later on the reactor thread and is then dropped from the timer list.
            if(ProxySetting.isProxyEnabled){
                if ((ProxySetting.proxyServer == null) || (ProxySetting.proxyServer.length() == 0) || (ProxySetting.proxyPort <= 0)) {
                    logger.error("PROXY:websocket proxy server is null or invalid proxy port");
                    XeBinderTimerTask disconnectTask = new XeBinderTimerTask("onDisconnect", 3 * 1000, 1) {
                        
                        @Override
                        public void run() {
                            if (sink != null) {
                                sink.onDisconnect();
                            }
                            
                        }
                    };
                    XeBinderReactor.getInstance().schedule(disconnectTask);
                  return;
                }
                logger.debug("PROXY: stablish websocket connection with proxy server "+ProxySetting.proxyServer+":"+ProxySetting.proxyPort+" username:"+ProxySetting.proxyUserName);
                lConfig.setProxyHost(ProxySetting.proxyServer);
                lConfig.setProxyPort(ProxySetting.proxyPort);
                // Credentials are set only for a non-empty user name; the password is passed as
                // stored, even if null.
                if ((ProxySetting.proxyUserName != null) && (ProxySetting.proxyUserName.length() > 0)) {
                    lConfig.setProxyUserName(ProxySetting.proxyUserName);
                    lConfig.setProxyPassword(ProxySetting.proxyUserPassword);
                }
            }
            // When the caller supplies a key under the exact map key "Sec-WebSocket-Key", the
            // handshake must send that key instead of generating one, so a custom connection
            // replaces the factory-made one.
            boolean bNeedGenerateKey = true;
            if ((httpHeaders != null) && (httpHeaders.size() > 0)) {
                ArrayList<HandshakeHeader> headers = new ArrayList<HandshakeHeader>();
                for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
                    headers.add(new HandshakeHeader(header.getKey(), header.getValue()));
                }
                if(httpHeaders.containsKey("Sec-WebSocket-Key")){
                    bNeedGenerateKey = false;
                }
                lConfig.setClientHeaders(headers);
            } 

            if (bNeedGenerateKey) {
                socket = SimpleSocketFactory.create(lConfig, observer);
            } else {
                // The anonymous handshake returns the caller's key and reuses the same config for
                // the server side.
                socket = new WebSocketClientConnection(observer, new NetworkSocket(), lConfig) {
                    
                    protected WebSocketHandshake getHandshake(){
                        WebSocketHandshake handshake = new WebSocketHandshake(lConfig) {
                            protected String getClientSecKey(){
                                return httpHeaders.get("Sec-WebSocket-Key");
                            }
                            public WebSocketConnectConfig getServerConfig(){
                                return lConfig;
                            }
                        };
                        return handshake;
                    }
                };
            }
            socket.open();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            XeBinderTimerTask disconnectTask = new XeBinderTimerTask("onDisconnect", 3 * 1000, 1) {
                
                @Override
                public void run() {
                    if (sink != null) {
                        sink.onDisconnect();
                    }
                    
                }
            };
            XeBinderReactor.getInstance().schedule(disconnectTask);
        }
    }

    public void disconnect() {

        logger.debug("disconnect, ");
        // The ping is removed even when no socket was ever created, so disconnect is harmless
        // before connect.
        XeBinderReactor.getInstance().remove(pingTask);
        if (socket == null) {
            return;
        }
        synchronized (socket) {
            socket.close();
        }
    }

    public int send(byte[] data) {

        if (data == null || socket == null) {
            return 0;
        }
        synchronized (socket) {
            socket.sendMessage(data);
        }
        // Returns 0 whether or not anything was sent.
        return 0;
    }

    /**
     * Runs on the reactor thread through the ping timer's event, holding the wrapper's lock and
     * then the socket's lock.
     */
    private synchronized void sendPing() {

        synchronized (socket) {
            socket.ping("");
        }
    }

    public long getLastReceivingDataTime() {
    
        return lastReceivingDataTime;
    }

    /**
     * Called from the observer on the socket's callback thread; readers fetch the value through
     * the getter.
     */
    public void setLastReceivingDataTime(long lastReceivingDataTime) {
    
        this.lastReceivingDataTime = lastReceivingDataTime;
    }

}
