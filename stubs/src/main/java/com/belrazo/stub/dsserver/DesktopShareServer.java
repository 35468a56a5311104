// Stand-in for the desktop-sharing (DS) server, which cannot be had: a loopback websocket server
// (Java-WebSocket over TLS) that speaks the project's Dsdef messages. It answers start, join, leave
// and stop, relays sharing info, caches, blocks and mouse info from the presenter to the attendees,
// and answers DS_DATA_GET_CACHES from the caches it holds.
package com.belrazo.stub.dsserver;

import com.belrazo.binder.dsjava.Dsdef;
import com.google.protobuf.InvalidProtocolBufferException;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The DS server. Clients connect to wss://&lt;loopback&gt;:&lt;port&gt;/ds with an
 * "Authorization: MDS &lt;confId&gt;:&lt;token&gt;" header; each frame is one {@link Dsdef.DsData}.
 * A session is keyed by ds id; it keeps the last sharing info, the caches by index and the current
 * block at each position, so a late attendee gets the whole screen.
 */
public class DesktopShareServer extends WebSocketServer {
    private static final String PATH = "/ds";
    private static final String AUTH_SCHEME = "MDS ";

    private static DesktopShareServer instance;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    /**
     * Starts the server once, on the loopback address with an ephemeral port (or the port in
     * system property "isdk.ds.port"), and returns its port. Its TLS key is read from the key
     * store named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword).
     */
    public static synchronized int ensureStarted() {
        if (instance != null) {
            return instance.getPort();
        }
        int wanted = Integer.getInteger("isdk.ds.port", 0);
        DesktopShareServer server = new DesktopShareServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted));
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
        server.setReuseAddr(true);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
                throw new IllegalStateException("DS server did not start", server.startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the DS server", e);
        }
        instance = server;
        return server.getPort();
    }

    private DesktopShareServer(InetSocketAddress address) {
        super(address);
    }

    private static SSLContext sslContext() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("DS server key store not found: javax.net.ssl.trustStore=" + path);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(new File(path), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            // The first TLS provider, as the client's: under Robolectric that is Conscrypt, whose
            // provider breaks the JDK's own TLS set-up if that runs after it is installed.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the DS server key from " + path, e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String auth = handshake.getFieldValue("Authorization");
        if (!PATH.equals(handshake.getResourceDescriptor()) || !auth.startsWith(AUTH_SCHEME)
                || auth.length() == AUTH_SCHEME.length()) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unauthorized");
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = sessionOf(conn);
        if (session != null) {
            session.attendees.remove(conn);
            if (session.presenter == conn) {
                session.presenter = null;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Only binary DsData frames are spoken.
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        Dsdef.DsData data;
        try {
            data = Dsdef.DsData.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
        switch (data.getType()) {
            case DS_DATA_START:
                onStartRequest(conn, data);
                break;
            case DS_DATA_JOIN:
                onJoinRequest(conn, data);
                break;
            case DS_DATA_LEAVE:
                onLeaveRequest(conn, data);
                break;
            case DS_DATA_STOP:
                onStopRequest(conn, data);
                break;
            case DS_DATA_GET_CACHES:
                onGetCaches(conn, data);
                break;
            default:
                onPresenterData(conn, data);
                break;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    private void onStartRequest(WebSocket conn, Dsdef.DsData data) {
        if (data.getDsId().isEmpty()) {
            send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_FAILED));
            return;
        }
        Session session = session(data.getDsId());
        session.presenter = conn;
        session.attendees.remove(conn);
        conn.setAttachment(session.dsId);
        send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_SUCCESS));
    }

    /**
     * An attendee may join before the presenter has started; it then waits for the screen.
     */
    private void onJoinRequest(WebSocket conn, Dsdef.DsData data) {
        if (data.getDsId().isEmpty()) {
            send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_FAILED));
            return;
        }
        Session session = session(data.getDsId());
        session.attendees.add(conn);
        conn.setAttachment(session.dsId);
        send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_SUCCESS));
        if (session.sharingInfo != null) {
            send(conn, content(session.dsId, Dsdef.DsDataType.DS_DATA_CREATE_SHARINGINFO)
                    .setSharingInfo(session.sharingInfo).build());
        }
        if (!session.blocks.isEmpty()) {
            send(conn, content(session.dsId, Dsdef.DsDataType.DS_DATA_CREATE_BLOCKS)
                    .addAllBlocks(session.blocks.values()).build());
        }
        if (session.mouseInfo != null) {
            send(conn, content(session.dsId, Dsdef.DsDataType.DS_DATA_UPDATE_MOUSEINFO)
                    .setMouseInfo(session.mouseInfo).build());
        }
    }

    private void onLeaveRequest(WebSocket conn, Dsdef.DsData data) {
        Session session = sessions.get(data.getDsId());
        if (session != null) {
            session.attendees.remove(conn);
        }
        send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_SUCCESS));
    }

    /**
     * Only the session's presenter ends it; its attendees are told with a stop of their own.
     */
    private void onStopRequest(WebSocket conn, Dsdef.DsData data) {
        Session session = sessions.get(data.getDsId());
        if (session == null) {
            send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_NOT_FOUND));
            return;
        }
        if (session.presenter != conn) {
            send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_UNAUTHORIZED));
            return;
        }
        sessions.remove(session.dsId);
        send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_SUCCESS));
        Dsdef.DsData stopped = content(session.dsId, Dsdef.DsDataType.DS_DATA_STOP).build();
        for (WebSocket attendee : session.attendees) {
            send(attendee, stopped);
        }
    }

    /**
     * Answers with the held caches the blocks name, and the blocks themselves, so the attendee
     * can draw them.
     */
    private void onGetCaches(WebSocket conn, Dsdef.DsData data) {
        Session session = sessions.get(data.getDsId());
        if (session == null) {
            send(conn, reply(data, Dsdef.DsDataCode.DS_CODE_NOT_FOUND));
            return;
        }
        Dsdef.DsData.Builder answer = reply(data, Dsdef.DsDataCode.DS_CODE_SUCCESS).toBuilder();
        Set<Integer> added = new HashSet<Integer>();
        for (Dsdef.DsBlock block : data.getBlocksList()) {
            Dsdef.DsCache cache = session.caches.get(block.getCacheIndex());
            if (cache != null && added.add(block.getCacheIndex())) {
                answer.addCaches(cache);
            }
        }
        answer.addAllBlocks(data.getBlocksList());
        send(conn, answer.build());
    }

    /**
     * Sharing info, caches, blocks and mouse info from the presenter: kept, then relayed.
     */
    private void onPresenterData(WebSocket conn, Dsdef.DsData data) {
        Session session = sessions.get(data.getDsId());
        if (session == null || session.presenter != conn) {
            return;
        }
        if (data.hasSharingInfo()) {
            session.sharingInfo = data.getSharingInfo();
            // A new layout starts a new key frame.
            session.blocks.clear();
        }
        for (Dsdef.DsCache cache : data.getCachesList()) {
            session.caches.put(cache.getIndex(), cache);
        }
        for (Dsdef.DsBlock block : data.getBlocksList()) {
            session.blocks.put(block.getPosition(), block);
        }
        if (data.hasMouseInfo()) {
            session.mouseInfo = data.getMouseInfo();
        }
        Dsdef.DsData relayed = data.toBuilder().setCode(Dsdef.DsDataCode.DS_CODE_SUCCESS).build();
        for (WebSocket attendee : new ArrayList<WebSocket>(session.attendees)) {
            send(attendee, relayed);
        }
    }

    private Session session(String dsId) {
        Session session = sessions.get(dsId);
        if (session == null) {
            session = new Session(dsId);
            sessions.put(dsId, session);
        }
        return session;
    }

    private Session sessionOf(WebSocket conn) {
        Object dsId = conn.getAttachment();
        return dsId != null ? sessions.get(dsId) : null;
    }

    private static Dsdef.DsData reply(Dsdef.DsData request, Dsdef.DsDataCode code) {
        return Dsdef.DsData.newBuilder()
                .setType(request.getType())
                .setCode(code)
                .setDsId(request.getDsId())
                .setSequence(request.getSequence())
                .build();
    }

    private static Dsdef.DsData.Builder content(String dsId, Dsdef.DsDataType type) {
        return Dsdef.DsData.newBuilder()
                .setType(type)
                .setCode(Dsdef.DsDataCode.DS_CODE_SUCCESS)
                .setDsId(dsId);
    }

    private static void send(WebSocket conn, Dsdef.DsData data) {
        if (conn == null || !conn.isOpen()) {
            return;
        }
        try {
            conn.send(data.toByteArray());
        } catch (RuntimeException e) {
            // Closed meanwhile; onClose drops it from its session.
        }
    }

    /**
     * One sharing session: its presenter, attendees, and what a newcomer needs to see the screen.
     */
    private static final class Session {
        final String dsId;
        WebSocket presenter;
        final Set<WebSocket> attendees = new LinkedHashSet<WebSocket>();
        Dsdef.DsSharingInfo sharingInfo;
        final Map<Integer, Dsdef.DsCache> caches = new HashMap<Integer, Dsdef.DsCache>();
        final Map<Integer, Dsdef.DsBlock> blocks = new LinkedHashMap<Integer, Dsdef.DsBlock>();
        Dsdef.DsMouseInfo mouseInfo;

        Session(String dsId) {
            this.dsId = dsId;
        }
    }
}
