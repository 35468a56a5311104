// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket;

import com.unitt.framework.websocket.simple.NetworkSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A client connection over Java-WebSocket. The network socket opens the TCP (or proxy tunnel)
 * and TLS connection; the handshake gives the config and the Sec-WebSocket-Key. The observer
 * hears exactly one of onClose or onError when the connection ends; an error also closes it.
 */
public class WebSocketClientConnection implements WebSocket {
    private final WebSocketObserver observer;
    private final NetworkSocket networkSocket;
    private final WebSocketConnectConfig config;
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile Client client;

    public WebSocketClientConnection(WebSocketObserver observer, NetworkSocket networkSocket,
                                     WebSocketConnectConfig config) {
        this.observer = observer;
        this.networkSocket = networkSocket;
        this.config = config;
    }

    protected WebSocketHandshake getHandshake() {
        return new WebSocketHandshake(config);
    }

    @Override
    public void open() {
        WebSocketHandshake handshake = getHandshake();
        WebSocketConnectConfig cfg = handshake.getServerConfig();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (HandshakeHeader header : cfg.getClientHeaders()) {
            headers.put(header.getKey(), header.getValue());
        }
        Client c = new Client(cfg.getUrl(), new KeyedDraft(handshake), headers);
        c.setSocketFactory(networkSocket.socketFactory(cfg, observer));
        client = c;
        c.connect();
    }

    @Override
    public void close() {
        Client c = client;
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void sendMessage(byte[] data) {
        Client c = client;
        if (c == null || !c.isOpen()) {
            return;
        }
        try {
            c.send(data);
        } catch (RuntimeException e) {
            // The connection closed meanwhile; its observer hears of that on its own.
        }
    }

    @Override
    public void ping(String message) {
        Client c = client;
        if (c == null || !c.isOpen()) {
            return;
        }
        PingFrame frame = new PingFrame();
        frame.setPayload(ByteBuffer.wrap(message != null ? message.getBytes(StandardCharsets.UTF_8) : new byte[0]));
        try {
            c.sendFrame(frame);
        } catch (RuntimeException e) {
            // Closed meanwhile, as above.
        }
    }

    private static String text(Framedata frame) {
        ByteBuffer payload = frame.getPayloadData();
        byte[] bytes = new byte[payload.remaining()];
        payload.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Sends the handshake's own Sec-WebSocket-Key, so the accept value is checked against it.
     */
    private static final class KeyedDraft extends Draft_6455 {
        private final WebSocketHandshake handshake;

        KeyedDraft(WebSocketHandshake handshake) {
            this.handshake = handshake;
        }

        @Override
        public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
            super.postProcessHandshakeRequestAsClient(request);
            String key = handshake.getClientSecKey();
            if (key != null && !key.isEmpty()) {
                request.put("Sec-WebSocket-Key", key);
            }
            return request;
        }

        @Override
        public Draft copyInstance() {
            return new KeyedDraft(handshake);
        }
    }

    private final class Client extends WebSocketClient {
        Client(URI uri, Draft draft, Map<String, String> headers) {
            super(uri, draft, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            String protocol = handshake.getFieldValue("Sec-WebSocket-Protocol");
            List<String> extensions = new ArrayList<String>();
            for (String ext : handshake.getFieldValue("Sec-WebSocket-Extensions").split(",")) {
                if (!ext.trim().isEmpty()) {
                    extensions.add(ext.trim());
                }
            }
            observer.onOpen(protocol, extensions);
        }

        @Override
        public void onMessage(String message) {
            observer.onReceiveData();
            observer.onTextMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            observer.onReceiveData();
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            observer.onBinaryMessage(data);
        }

        @Override
        public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata frame) {
            super.onWebsocketPing(conn, frame);
            observer.onReceiveData();
            observer.onPing(text(frame));
        }

        @Override
        public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
            observer.onReceiveData();
            observer.onPong(text(frame));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (ended.compareAndSet(false, true)) {
                observer.onClose(code, reason, null);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (ended.compareAndSet(false, true)) {
                observer.onError(ex);
            }
            close();
        }
    }
}
