// Stand-in for the unitt websocket library (com.unitt.framework.websocket), which no registry serves:
// a small replacement that hands on to org.java-websocket:Java-WebSocket, with only the members called.
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the network connection of a websocket: TCP to the server, or a CONNECT tunnel through
 * the configured proxy (with Basic credentials when a user name is set), then TLS for wss://
 * with the host name checked against the certificate. Trust comes from the JVM's default
 * (javax.net.ssl.trustStore).
 */
public class NetworkSocket {
    private static final int CONNECT_TIMEOUT_MS = 15000;

    public NetworkSocket() {
    }

    /**
     * A factory whose no-argument createSocket() returns the connected socket for this config.
     * A 407 from the proxy is told to the observer before the failure is thrown.
     */
    public SocketFactory socketFactory(final WebSocketConnectConfig config, final WebSocketObserver observer) {
        return new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                return connect(config, observer);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return connect(config, observer);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return connect(config, observer);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return connect(config, observer);
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return connect(config, observer);
            }
        };
    }

    Socket connect(WebSocketConnectConfig config, WebSocketObserver observer) throws IOException {
        URI uri = config.getUrl();
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);

        Socket socket = new Socket();
        String proxyHost = config.getProxyHost();
        if (proxyHost != null && !proxyHost.isEmpty()) {
            socket.connect(new InetSocketAddress(proxyHost, config.getProxyPort()), CONNECT_TIMEOUT_MS);
            try {
                tunnel(socket, host, port, config, observer);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        } else {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        }
        if (!secure) {
            return socket;
        }
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        return ssl;
    }

    private void tunnel(Socket socket, String host, int port, WebSocketConnectConfig config,
                        WebSocketObserver observer) throws IOException {
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        String user = config.getProxyUserName();
        if (user != null && !user.isEmpty()) {
            String password = config.getProxyPassword() != null ? config.getProxyPassword() : "";
            String credentials = Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            request.append("Proxy-Authorization: Basic ").append(credentials).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        // Read the reply head byte by byte, so nothing after it is taken from the tunnel.
        InputStream in = socket.getInputStream();
        String statusLine = readLine(in);
        String line;
        do {
            line = readLine(in);
        } while (!line.isEmpty());
        String[] parts = statusLine.split(" ");
        int status = parts.length > 1 ? parseStatus(parts[1]) : -1;
        if (status == 407) {
            observer.onProxyAuthFailed();
            throw new IOException("proxy authorization failed: " + statusLine);
        }
        if (status != 200) {
            throw new IOException("proxy CONNECT failed: " + statusLine);
        }
    }

    private static int parseStatus(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("proxy closed the connection");
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
