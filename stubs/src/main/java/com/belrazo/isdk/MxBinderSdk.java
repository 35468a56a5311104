/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the client API that the binder model and the meet SDK call.
 * The working part is impl.MxBinderSdkImpl.
 */
package com.belrazo.isdk;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.ILogger;

/**
 * One client of the binder server: JSON requests, subscriptions and reads of the properties the
 * server has sent to this client.
 */
public interface MxBinderSdk {

    /** State of the client's connection to the server. */
    enum ConnectionState {
        NONE, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING
    }

    /** Login state of the client's user. */
    enum UserState {
        NONE, ONLINE, OFFLINE
    }

    /** Answer to {@link #sendRequest}. */
    interface OnResponseListener {
        void onResponse(JsonResponse response, String requestId);
    }

    /** Answers to a subscription sent with {@link #sendLongRequest}. */
    interface OnSubscribeListener {
        /** The first answer. */
        void onExecute(JsonResponse response, String requestId);

        /** Each later push. */
        void onResponse(JsonResponse response, String requestId);
    }

    interface OnConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state);
    }

    interface OnUserStateListener {
        void onUserStateChanged(UserState state);
    }

    void init(BinderSdkConfig config);

    void cleanup();

    void setLogger(ILogger logger);

    void addConnectionStateListener(OnConnectionStateListener listener);

    void removeConnectionStateListener(OnConnectionStateListener listener);

    void addUserStateListener(OnUserStateListener listener);

    /** Sends a request; the listener (may be null) gets the answer. */
    void sendRequest(JsonRequest request, OnResponseListener listener);

    /** Sends a subscription; answers go to the listener registered under the request id. */
    void sendLongRequest(JsonRequest request);

    void registerSubscribeListener(String requestId, OnSubscribeListener listener);

    void unregisterSubscribeListener(String requestId);

    String getPropertyStringValue(String objectId, String itemId, String key);

    int getPropertyIntValue(String objectId, String itemId, String key);

    long getPropertyLongValue(String objectId, String itemId, String key);

    boolean getPropertyBoolValue(String objectId, String itemId, String key);

    /** The logged-in user's id, or "" when no user is logged in. */
    String getUserId();

    boolean isLoggedIn();

    boolean isSendNotificationOff(String binderId);

    void setSendNotificationOff(String binderId, boolean off);

    /** Folder where files to upload are copied before a request names them. */
    String getResourceTempFolder();
}
