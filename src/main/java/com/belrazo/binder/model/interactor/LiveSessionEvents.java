/*
 * Subscribes to a single binder's live-session events and dispatches them to up to seven optional
 * listeners. A caller sets the listeners it wants, calls subscribeEvents to register a push
 * handler and send a long-lived SUBSCRIBE_BOARD request, and later calls cleanup to unsubscribe
 * and drop the listeners. Each pushed payload goes to handleSubscribedData, which reads either a
 * state value or a list of named events and calls the matching listener methods, sometimes on more
 * than one listener. Listener fields are read at dispatch time, so one that is null or cleared
 * simply misses events.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.internal.MxLogger;

import java.util.List;
import java.util.UUID;

public class LiveSessionEvents {
    private static String tag = LiveSessionEvents.class.getSimpleName();

    private MxBinderSdk sdk;
    private String binderId;
    /**
     * Non-null only while subscribed; cleanup uses it to decide whether an unsubscribe request
     * must be sent, and unsubscribeEvents resets it to null.
     */
    private String subscribedRequestId;

    private OnVoiceEventListener voiceListener;
    private OnVideoEventListener videoListener;
    private OnScreenShareEventListener screenShareListener;
    private OnSessionEventListener sessionListener;
    private OnConnectionEventListener connectionListener;
    private OnDocumentShareEventListener documentShareListener;
    private OnRecordEventListener recordListener;

    /**
     * Status values carried by MEET_DS_STATUS_UPDATED events; the dispatcher has branches for the
     * first four only, so a status of 30 produces no callback.
     */
    public static final int SCREEN_SHARE_STOPPED = 0;
    public static final int SCREEN_SHARE_STARTED = 10;
    public static final int SCREEN_SHARE_PAUSED = 20;
    public static final int SCREEN_SHARE_RESUMED = 25;
    public static final int SCREEN_SHARE_REMOTE_CONTROL = 30;

    public interface OnSessionEventListener {
        void onSessionReady();

        /**
         * Receives the elapsed_time value of MEET_ELAPSED_TIME events, read as an int and widened
         * to long.
         */
        void onSessionTimeEasped(long elapsedTime);

        void onSessionUpdated();

        void onSessionExpired();

        void onSessionEnded();

        /**
         * Called for MEET_PRESENTER_CHANGED and MEET_HOST_CHANGED; no details of the new presenter
         * or host are passed.
         */
        void onPresenterChange();

        void onHostChange();
    }

    public interface OnVoiceEventListener {
        void onAudioConfStarted();

        void onAudioConfUpdated();

        void onAudioConfEnded();

        void onAudioMutedByHost();

        void onAudioUnmutedByHost();
    }

    public interface OnVideoEventListener {
        void onVideoConfStarted();

        void onVideoConfUpdated();

        void onVideoConfEnded();
    }

    public interface OnScreenShareEventListener {
        void onScreenShareConfStarted();

        void onScreenShareConfUpdated();

        void onScreenShareConfEnded();

        /**
         * The page id comes from the event's page_id; onScreenShareStopped is also called with
         * null when page sharing stops.
         */
        void onScreenShareStarted(String pgItemId);

        void onScreenSharePaused();

        void onScreenShareResumed();

        void onScreenShareStopped(String pgItemId);
    }

    public interface OnConnectionEventListener {
        void onDisconnected();

        void onReconnected();

        void onReconnectingTimeout();
    }

    public interface OnDocumentShareEventListener {
        void onPageSharingSwitched();

        void onPageSharingStopped();

        /**
         * Coordinates come from the event's laser_px and laser_py values as longs, along with its
         * page_id.
         */
        void onLaserPointerCleared(String pageId);

        void onLaserPointerMoved(String pageId, long x, long y);
    }

    public interface OnRecordEventListener {
        /**
         * Receives the raw integer status of MEET_RECORDING_UPDATE events.
         */
        void onRecordStateChanged(int status);
    }

    /**
     * Combines five of the listener types but not the screen-share or record listeners; since each
     * setter takes one type, an implementing object must still be passed to every relevant setter
     * to receive events.
     */
    public interface OnAllSessionEventsListener
            extends OnSessionEventListener,
            OnVoiceEventListener,
            OnVideoEventListener,
            OnConnectionEventListener,
            OnDocumentShareEventListener {
    }


    /**
     * Only stores the SDK and binder id; nothing is received until subscribeEvents is called.
     */
    public LiveSessionEvents(MxBinderSdk sdk, String id) {
        MxLogger.w(tag, "binderId = " + id + " this=" + this);
        this.sdk = sdk;
        this.binderId = id;
    }

    /**
     * Unsubscribes only when a subscription is active, so calling cleanup twice sends a single
     * unsubscribe; afterwards all listeners are null and no callbacks are made.
     */
    public void cleanup() {
        MxLogger.w(tag, "cleanup mReqIdSubscribed=" + subscribedRequestId);
        if (subscribedRequestId != null) {
            unsubscribeEvents();
        }

        this.voiceListener = null;
        this.screenShareListener = null;
        this.sessionListener = null;
        this.connectionListener = null;
        this.documentShareListener = null;
        this.recordListener = null;
        this.videoListener = null;
    }

    public void setOnSessionEventCallback(OnSessionEventListener listener) {
        sessionListener = listener;
    }

    public void setOnVoiceEventCallback(OnVoiceEventListener listener) {
        voiceListener = listener;
    }

    public void setOnVideoEventCallback(OnVideoEventListener listener) {
        videoListener = listener;
    }

    public void setOnScreenShareEventCallback(OnScreenShareEventListener listener) {
        screenShareListener = listener;
    }

    public void setOnDocumentShareEventCallback(OnDocumentShareEventListener listener) {
        MxLogger.d(tag, "setOnDocumentShareEventCallback listener=" + listener);
        documentShareListener = listener;
    }

    public void setOnConnectionEventCallback(OnConnectionEventListener listener) {
        connectionListener = listener;
    }

    public void setOnRecordEventListener(OnRecordEventListener listener) {
        recordListener = listener;
    }

    /**
     * The request id is stored and the handler registered under it before the request is sent, so
     * pushes that arrive right after sendLongRequest find the handler; each call replaces
     * subscribedRequestId with a new id.
     */
    public void subscribeEvents() {
        MxLogger.d(tag, "subscribeEvents this=" + this);

        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        subscribedRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribedRequestId);
        req.setObjectId(binderId);

        sdk.registerSubscribeListener(subscribedRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // A successful push with no data is treated as the session being ready; one with
                // data is dispatched. A failure that is no longer pending is reported as the
                // session having ended.
                if (response.isRequestSuccess()) {
                    if (response.getDatas() == null) {
                        MxLogger.e(tag, "onExecute response.getDatas() IS NULL!");

                        // notify session ready
                        if (sessionListener != null) {
                            sessionListener.onSessionReady();
                        }
                    } else {
                        handleSubscribedData(response.getDatas());
                    }
                } else {
                    if (!response.isRequestPending()) {
                        MxLogger.e(tag, "onExecute response=" + response + " requestId=" + requestId);

                        if (sessionListener != null) {
                            MxLogger.e(tag, "onExecute think it is session ended!");
                            sessionListener.onSessionEnded();
                        }
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                MxLogger.d(tag, "onResponse response=" + response + " requestId=" + requestId);

                // A finished request has its data dispatched, where null data is only logged; any
                // other outcome is reported as the session having ended.
                if (response.isRequestDone()) {
                    handleSubscribedData(response.getDatas());
                } else {
                    MxLogger.e(tag, "onResponse response=" + response);

                    if (sessionListener != null) {
                        MxLogger.e(tag, "onResponse think it is session ended!");
                        sessionListener.onSessionEnded();
                    }
                }
            }
        });

        sdk.sendLongRequest(req);
    }

    public void unsubscribeEvents() {
        MxLogger.w(tag, "unsubscribeEvents");

        // The push handler is removed and the id cleared before the unsubscribe request goes out,
        // so no further events reach the listeners; the server's answer is only logged.
        sdk.unregisterSubscribeListener(subscribedRequestId);
        subscribedRequestId = null;

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestDone()) {
                    MxLogger.d(tag, "unsubscribeEvents onReponse response=" + response);
                } else {
                    MxLogger.e(tag, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    private void handleSubscribedData(JsonResponseData dataResp) {
        MxLogger.d(tag, "onSubscribed dataResp = " + dataResp + " this=" + this);

        if (dataResp == null) {
            MxLogger.e(tag, "onSubscribed dataResp IS NULL!");
            return;
        }

        // A payload with a state key is never scanned for events, even if it also has an event
        // key.
        if (dataResp.hasKey("state")) {
            String meetState = dataResp.stringValueWithKey("state");
            MxLogger.d(tag, "onSubscribed meetState= " + meetState);

            // Only MEET_STATE_UPTODATE signals readiness; the two board states and any other value
            // produce no callback.
            if ("BOARD_STATE_READY".equals(meetState)) {
                // nothing to do
            } else if ("BOARD_STATE_UPTODATE".equals(meetState)) {
                MxLogger.w(tag, "");
            } else if ("MEET_STATE_UPTODATE".equals(meetState)) {
                if (sessionListener != null) {
                    sessionListener.onSessionReady();
                }
            }
        } else if (dataResp.hasKey("event")) {
            // Events in one payload are dispatched in list order, each looked up by its name
            // value; unknown names fall through the switch with no effect.
            List<JsonResponseData> events = dataResp.datasWithKey("event");
            for (JsonResponseData event : events) {
                String eventName = event.stringValueWithKey("name");
                MxLogger.d(tag, "onSubscribed eventName= " + eventName + " this=" + this);

                // meet status
                switch (eventName) {
                    case "MEET_TELEPHONY_CONF_READY": {
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                    }
                    break;

                    case "MEET_RECORDING_UPDATE": {
                            int status = event.intValueWithKey("status");

                            if (recordListener != null) {
                                recordListener.onRecordStateChanged(status);
                            }
                    }
                    break;

                    case "MEET_ELAPSED_TIME": {
                            int elapsedTime = event.intValueWithKey("elapsed_time");

                            if (sessionListener != null) {
                                sessionListener.onSessionTimeEasped(elapsedTime);
                            }
                    }
                    break;

                    case "MEET_ENDED": {
                        if (sessionListener != null) {
                            sessionListener.onSessionEnded();
                        }
                    }
                    break;

                    case "MEET_EXPIRED": {
                        if (sessionListener != null) {
                            sessionListener.onSessionExpired();
                        }
                    }
                    break;

                    case "MEET_DISCONNECTED": {
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                    }
                    break;

                    // A reconnect timeout notifies the connection listener first and then reports
                    // the session as expired.
                    case "MEET_TIMEOUT": {
                        if (connectionListener != null) {
                            connectionListener.onReconnectingTimeout();
                        }

                        // a reconnecting timeout also expires the session
                        if (sessionListener != null) {
                            sessionListener.onSessionExpired();
                        }
                    }
                    break;

                    case "MEET_RECONNECTED": {
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                    }
                    break;

                    // voice
                    case "MEET_AUDIO_CONF_STARTED": {
                        if (voiceListener != null) {
                            voiceListener.onAudioConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                    }
                    break;

                    case "MEET_AUDIO_CONF_ENDED": {
                        if (voiceListener != null) {
                            voiceListener.onAudioConfEnded();
                        }

                    }
                    break;

                    case "MEET_AUDIO_CONF_UPDATED": {
                        if (voiceListener != null) {
                            voiceListener.onAudioConfUpdated();
                        }

                    }
                    break;

                    case "MEET_AUDIO_MUTED_BY_HOST": {
                        if (voiceListener != null) {
                            voiceListener.onAudioMutedByHost();
                        }
                    }
                    break;

                    case "MEET_AUDIO_UNMUTED_BY_HOST": {
                        if (voiceListener != null) {
                            voiceListener.onAudioUnmutedByHost();
                        }
                    }
                    break;

                    case "MEET_VIDEO_CONF_STARTED": {
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                    }
                    break;

                    case "MEET_VIDEO_CONF_ENDED": {
                        if (videoListener != null) {
                            videoListener.onVideoConfEnded();
                        }
                    }
                    break;
                    // Video-conference updates and the two annotation events are recognised but
                    // produce no callback.
                    case "MEET_VIDEO_CONF_UPDATED": {

                    }
                    break;
                    case "MEET_DS_CONF_UPDATED": {
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfUpdated();
                        }

                    }
                    break;
                    // desktop share
                    case "MEET_DS_STATUS_UPDATED": {
                        // Status and page id are read only when a screen-share listener is set.
                        if (screenShareListener != null) {
                            // The status is read as a long and narrowed to int, then matched
                            // against the constants; for example 20 calls onScreenSharePaused,
                            // while 30 or any unlisted value does nothing.
                            int status = (int) event.longValueWithKey("status");
                            String pageItemId = event.stringValueWithKey("page_id");

                            switch (status) {
                                case SCREEN_SHARE_STARTED:
                                    screenShareListener.onScreenShareStarted(pageItemId);
                                    break;
                                case SCREEN_SHARE_STOPPED:
                                    screenShareListener.onScreenShareStopped(pageItemId);
                                    break;
                                case SCREEN_SHARE_PAUSED:
                                    screenShareListener.onScreenSharePaused();
                                    break;
                                case SCREEN_SHARE_RESUMED:
                                    screenShareListener.onScreenShareResumed();
                                    break;
                            }
                        }

                    }
                    break;

                    case "MEET_DS_CONF_STARTED": {
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }

                    }
                    break;

                    case "MEET_DS_CONF_ENDED": {
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfEnded();
                        }
                    }
                    break;

                    // page sharing status
                    case "MEET_PAGE_SHARING_STOPPED": {
                        // Stopping page sharing is reported both as document sharing stopped and
                        // as a screen share stopped with a null page id.
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingStopped();
                        }

                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareStopped(null);
                        }
                    }
                    break;

                    case "MEET_PAGE_SHARING_SWITCHED": {
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingSwitched();
                        }
                    }
                    break;

                    // annotation status
                    case "MEET_ANNOTATION_ENABLED": {

                    }
                    break;

                    case "MEET_ANNOTATION_DISABLED": {

                    }
                    break;

                    // laser pointer

                    case "MEET_LASER_POINT_MOVED": {
                        // The page id and pointer coordinates are read only when a document-share
                        // listener is set.
                        if (documentShareListener != null) {
                            String pageId = event.stringValueWithKey("page_id");
                            long px = event.longValueWithKey("laser_px");
                            long py = event.longValueWithKey("laser_py");

                            documentShareListener.onLaserPointerMoved(pageId, px, py);
                        }
                    }
                    break;

                    case "MEET_LASER_POINT_CLEARED": {
                        if (documentShareListener != null) {
                            String pageId = event.stringValueWithKey("page_id");
                            documentShareListener.onLaserPointerCleared(pageId);
                        }

                    }
                    break;

                    case "MEET_PRESENTER_CHANGED": {
                        if (sessionListener != null) {
                            sessionListener.onPresenterChange();
                        }


                    }
                    break;

                    case "MEET_HOST_CHANGED": {
                        if (sessionListener != null) {
                            sessionListener.onHostChange();
                        }
                    }
                    break;
                }
            }

        }
    }
}
