/*
 * Subscribes to join-status updates for one meet and turns each pushed update into roster and
 * meet-state callbacks. init must run before subscribe, because subscribe reads the stored meet
 * and delivers to the stored callback. subscribe registers a listener under a fresh request id and
 * then sends a long request. unsubscribe sends the matching UNSUBSCRIBE request with that same id,
 * removes the listener and clears the id, so a second unsubscribe does nothing until the next
 * subscribe.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {

    private static final Logger logger = LoggerFactory.getLogger(MeetStatusInteractorImpl.class);
    private MxBinderSdk sdk = null;
    private UserBinder meet = null;

    /**
     * Non-null only between subscribe and unsubscribe; it both keys the registered listener and
     * identifies the subscription to the server.
     */
    private String subscribeRequestId = null;
    private MeetStatusInteractor.OnMeetStatusCallback callback = null;

    public MeetStatusInteractorImpl() {
        this.sdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserBinder meet, MeetStatusInteractor.OnMeetStatusCallback callback) {
        this.meet = meet;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribeRequestId);
        req.addDataItem("meet_key", meet.getSessionKey());
        logger.info("subscribe(), req={}", req);
        // Registering before sendLongRequest means a handler is already in place when the first
        // reply for this id arrives.
        sdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Replies that are not SUCCESS, and replies without data, are ignored; no error
                // reaches the callback.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();

                    if (data == null) {
                        return;
                    }
                    // Rosters
                    List<JsonResponseData> dataRosters = data.datasWithKey("rosters");
                    if (dataRosters != null) {
                        for (JsonResponseData item : dataRosters) {
                            String id = item.stringValueWithKey("id");
                            String operation = item.stringValueWithKey("operation");

                            // A SessionRoster is built for every roster item, even one whose
                            // operation is neither ADD nor DELETE; such a roster is simply
                            // dropped.
                            SessionRoster roster = new SessionRoster(sdk, meet.getBinderId(), id);
                            // Operations are compared as exact strings; any other value produces
                            // no callback.
                            if ("ADD".equals(operation)) {
                                if (callback != null) {
                                    callback.onUserRosterEnter(roster);
                                }
                            } else if ("DELETE".equals(operation)) {
                                if (callback != null) {
                                    callback.onUserRosterLeft(roster);
                                }
                            }
                        }
                    }

                    // Event
                    List<JsonResponseData> dataEvents = data.datasWithKey("event");
                    if (dataEvents != null) {
                        for (JsonResponseData item : dataEvents) {
                            String eventName = item.stringValueWithKey("name");

                            // Only these two event names map to callbacks and any other name is
                            // ignored; rosters in the same reply are reported before events.
                            if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onUserNotJoin();
                                }
                            } else if ("MEET_ENDED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onMeetEnded();
                                }
                            }
                        }
                    }
                }
            }
        });
        // Sent as a long request; its replies arrive at the listener registered above under the
        // same request id.
        sdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Skips everything when no subscription is active, so unsubscribe without a prior
        // subscribe, or twice in a row, sends nothing.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscribeRequestId);
            req.addDataItem("meet_key", meet.getSessionKey());
            // No listener is passed, so the outcome of the unsubscribe request is not observed.
            sdk.sendRequest(req, null);

            sdk.unregisterSubscribeListener(subscribeRequestId);
            // Clearing the id makes later unsubscribe calls no-ops until subscribe runs again.
            subscribeRequestId = null;
        }
    }

}
