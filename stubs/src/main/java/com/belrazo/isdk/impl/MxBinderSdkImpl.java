/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had). One instance is one client with its own connection, user and
 * listeners; all clients of the process talk to the same in-process server, ServerStore. A second
 * participant of a meet is simply a second instance:
 *   MxBinderSdkImpl peer = new MxBinderSdkImpl(); peer.init(config);
 *   then LOGIN (or none, for an anonymous peer) and JOIN_MEET {meet_key} through peer.sendRequest.
 */
package com.belrazo.isdk.impl;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A client of the binder server. Answers come on the caller's thread before sendRequest or
 * sendLongRequest returns; pushes that a request causes come after its answer, before the outermost
 * call into any client returns. State listeners get the current state when they are added.
 */
public class MxBinderSdkImpl implements MxBinderSdk {
    private static final String TAG = "MxBinderSdkImpl";

    final String clientId;
    private BinderSdkConfig config;
    private String userId;
    private ConnectionState connectionState = ConnectionState.NONE;
    private UserState userState = UserState.NONE;
    private boolean cleanedUp;
    private final List<OnConnectionStateListener> connectionListeners = new ArrayList<>();
    private final List<OnUserStateListener> userListeners = new ArrayList<>();
    private final Map<String, OnSubscribeListener> subscribeListeners = new HashMap<>();
    private final Set<String> notificationOff = new HashSet<>();

    public MxBinderSdkImpl() {
        clientId = ServerStore.get().newId("CL");
    }

    @Override
    public void init(BinderSdkConfig config) {
        this.config = (config != null) ? config : new BinderSdkConfig();
        cleanedUp = false;
        // A domain under the reserved top-level name "invalid" (RFC 6761) never resolves, so such
        // a client keeps trying and stays CONNECTING; every other domain reaches this server.
        String host = getDomainHost();
        boolean unreachable = host.equals("invalid") || host.endsWith(".invalid");
        setConnectionState(unreachable ? ConnectionState.CONNECTING : ConnectionState.CONNECTED);
    }

    @Override
    public void cleanup() {
        cleanedUp = true;
        userId = null;
        userState = UserState.NONE;
        connectionState = ConnectionState.NONE;
        connectionListeners.clear();
        userListeners.clear();
        subscribeListeners.clear();
        ServerStore.get().removeClient(this);
    }

    @Override
    public void setLogger(ILogger logger) {
        Log.setLogger(logger);
    }

    @Override
    public void addConnectionStateListener(OnConnectionStateListener listener) {
        if (listener == null || cleanedUp) {
            return;
        }
        connectionListeners.add(listener);
        ServerStore store = ServerStore.get();
        store.enter();
        try {
            listener.onConnectionStateChanged(connectionState);
        } finally {
            store.exit();
        }
    }

    @Override
    public void removeConnectionStateListener(OnConnectionStateListener listener) {
        connectionListeners.remove(listener);
    }

    @Override
    public void addUserStateListener(OnUserStateListener listener) {
        if (listener == null || cleanedUp) {
            return;
        }
        userListeners.add(listener);
        listener.onUserStateChanged(userState);
    }

    @Override
    public void sendRequest(JsonRequest request, OnResponseListener listener) {
        if (request == null || cleanedUp) {
            return;
        }
        ServerStore store = ServerStore.get();
        store.enter();
        try {
            JsonResponse response = store.handle(this, request, false);
            Log.d(TAG, "sendRequest " + request.getType() + " -> " + response.getCodeType());
            if (listener != null && !cleanedUp) {
                listener.onResponse(response, request.getRequestId());
            }
        } finally {
            store.exit();
        }
    }

    @Override
    public void sendLongRequest(JsonRequest request) {
        if (request == null || cleanedUp) {
            return;
        }
        ServerStore store = ServerStore.get();
        store.enter();
        try {
            JsonResponse response = store.handle(this, request, true);
            Log.d(TAG, "sendLongRequest " + request.getType() + " -> " + response.getCodeType());
            OnSubscribeListener listener = subscribeListeners.get(request.getRequestId());
            if (listener != null && !cleanedUp) {
                listener.onExecute(response, request.getRequestId());
            }
        } finally {
            store.exit();
        }
    }

    @Override
    public void registerSubscribeListener(String requestId, OnSubscribeListener listener) {
        if (requestId == null || listener == null || cleanedUp) {
            return;
        }
        subscribeListeners.put(requestId, listener);
    }

    @Override
    public void unregisterSubscribeListener(String requestId) {
        subscribeListeners.remove(requestId);
        ServerStore.get().removeSubscription(this, requestId);
    }

    @Override
    public String getPropertyStringValue(String objectId, String itemId, String key) {
        Object value = property(objectId, itemId, key);
        return (value == null) ? "" : String.valueOf(value);
    }

    @Override
    public int getPropertyIntValue(String objectId, String itemId, String key) {
        return (int) getPropertyLongValue(objectId, itemId, key);
    }

    @Override
    public long getPropertyLongValue(String objectId, String itemId, String key) {
        Object value = property(objectId, itemId, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean getPropertyBoolValue(String objectId, String itemId, String key) {
        Object value = property(objectId, itemId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value instanceof String && Boolean.parseBoolean(((String) value).trim());
    }

    private Object property(String objectId, String itemId, String key) {
        if (cleanedUp || objectId == null || key == null) {
            return null;
        }
        return ServerStore.get().property(this, objectId, (itemId == null) ? "" : itemId, key);
    }

    @Override
    public String getUserId() {
        return (userId != null) ? userId : "";
    }

    @Override
    public boolean isLoggedIn() {
        return userId != null;
    }

    @Override
    public boolean isSendNotificationOff(String binderId) {
        return notificationOff.contains(binderId);
    }

    @Override
    public void setSendNotificationOff(String binderId, boolean off) {
        if (off) {
            notificationOff.add(binderId);
        } else {
            notificationOff.remove(binderId);
        }
    }

    @Override
    public String getResourceTempFolder() {
        String base = (config != null) ? config.cachePath : null;
        if (base == null || base.isEmpty()) {
            base = new File(System.getProperty("java.io.tmpdir"), "isdk-" + clientId).getPath();
        }
        File dir = new File(base, "tmp");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    // ---- used by ServerStore ----

    boolean isConnected() {
        return !cleanedUp && connectionState == ConnectionState.CONNECTED;
    }

    boolean isCleanedUp() {
        return cleanedUp;
    }

    String getLoggedInUserId() {
        return userId;
    }

    /** Host part of the domain this client was given, "localhost" when none. */
    String getDomainHost() {
        String url = (config != null) ? config.domainUrl : null;
        if (url == null || url.isEmpty()) {
            return "localhost";
        }
        String host = url.replaceFirst("^[a-zA-Z]+://", "");
        int end = host.indexOf('/');
        return (end >= 0) ? host.substring(0, end) : host;
    }

    void setUser(String userId) {
        this.userId = userId;
        UserState state = (userId != null) ? UserState.ONLINE : UserState.NONE;
        if (state != userState) {
            userState = state;
            for (OnUserStateListener l : new ArrayList<>(userListeners)) {
                l.onUserStateChanged(state);
            }
        }
    }

    /** Delivers one push to the listener registered under the subscription's request id. */
    void deliver(String requestId, JsonResponse push) {
        OnSubscribeListener listener = cleanedUp ? null : subscribeListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(push, requestId);
        }
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        for (OnConnectionStateListener l : new ArrayList<>(connectionListeners)) {
            l.onConnectionStateChanged(state);
        }
    }
}
