/*
 * Keeps a local map of the current user's meets in step with the server through the binder SDK,
 * and sends one-shot requests to schedule, update, delete, invite to, accept and decline a meet.
 * retrieveMeets registers a subscribe listener under a fresh random id and then sends a
 * subscribing RETRIEVE_LIST request carrying that same id. The listener's onExecute goes to
 * handleRetrieveResponse, which rebuilds the meets map, and its onResponse goes to
 * handleMeetsUpdate, which applies ADD, UPDATE and DELETE items and reports them to the callback
 * set with setOnUserMeetCallback. Every one-shot operation builds a JsonRequest with a new random
 * request id and turns a SUCCESS code into onCompleted and any other code into onError. cleanup,
 * or the next retrieveMeets, unregisters the current subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserMeetsInteractorImpl implements UserMeetsInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserMeetsInteractorImpl.class);

    /**
     * Fetched once in the constructor; every request and listener registration in this class goes
     * through it.
     */
    private MxBinderSdk binderSdk;
    /**
     * Keyed by meet id. Entries are added on the first retrieve or on ADD pushes and removed on
     * DELETE pushes, and the map is cleared when a retrieve succeeds, so a second retrieve
     * replaces the entries already there.
     */
    private Map<String, UserBinder> meets = new HashMap<>();
    /**
     * Id of the active subscription, used both as the listener key and as the RETRIEVE_LIST
     * request id; null means no subscription is registered.
     */
    private String subscribeId;
    /**
     * May be null, in which case pushes still change the meets map but nobody is told.
     */
    private OnUserMeetCallback meetCallback;

    public UserMeetsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserMeetCallback(OnUserMeetCallback callback) {
        meetCallback = callback;
    }

    @Override
    public void retrieveMeets(final Interactor.Callback<Collection<UserBinder>> callback) {
        // Drops any earlier listener first, so calling retrieve twice leaves only one subscription
        // registered, keyed by the new id.
        unsubscribe();

        subscribeId = UUID.randomUUID().toString();
        // The listener must be registered before the request is sent, because sendLongRequest
        // below takes no listener and this is the only place the responses can arrive.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMeetsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveResponse(response, callback);
            }
        });

        // Asks for the "meets" property of the current user's object, with subscribe set on the
        // request.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(subscribeId);
        req.setSubscribe(true);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "meets");
        logger.info("retrieveMeets(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Shortest overload: no agenda and auto-recording off; it ends in sendScheduleMeetRequest2
     * sending agenda "" and auto_recording "0".
     */
    @Override
    public void scheduleMeet(String topic, long startTime, long endTime,
                             Interactor.Callback<UserBinder> callback) {
        scheduleMeet(topic, startTime, endTime, null, false, callback);
    }

    /**
     * Passes null as originalBinderId, which sendScheduleMeetRequest2 sends as "".
     */
    @Override
    public void scheduleMeet(String topic, long startTime, long endTime,
                             String agenda, boolean enableAutoRecording,
                             Interactor.Callback<UserBinder> callback) {
        scheduleMeet(topic, startTime, endTime, null, agenda, enableAutoRecording, callback);
    }

    /**
     * Can throw IllegalArgumentException straight from the caller's thread when topic is empty or
     * either time is zero; no request is sent and the callback is not called in that case.
     */
    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String originalBinderId,
                             String agenda, boolean enableAutoRecord,
                             final Interactor.Callback<UserBinder> callback) {
        sendScheduleMeetRequest2(topic, startTime, endTime, originalBinderId, agenda, enableAutoRecord, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleScheduleMeetResponse(response, callback);
            }
        });
    }

    @Override
    public void updateMeetTopic(final UserBinder meet, String topic,
                                final Interactor.Callback<UserBinder> callback) {
        // Zero times and nulls are placeholders, left out of the request, so the other settings
        // stay as they are.
        sendUpdateMeetRequest2(meet, topic, 0, 0, null, null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetTopic(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Reports the same meet object that was passed in; it is not changed here
                        // to hold the new topic.
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateMeetAgenda(final UserBinder meet, String agenda,
                                 final Interactor.Callback<UserBinder> callback) {
        // A null agenda is sent as an empty one, which clears it.
        sendUpdateMeetRequest2(meet, null, 0, 0, StringUtils.defaultString(agenda), null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetAgenda(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateMeetScheduleTime(final UserBinder meet, long startTime, long endTime,
                                       final Interactor.Callback<UserBinder> callback) {
        // Only the positive times are sent, so startTime 0 with endTime 5000 sends just
        // scheduled_end_time and leaves the start as it was.
        sendUpdateMeetRequest2(meet, null, startTime, endTime, null, null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetScheduleTime(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateMeetAutoRecording(final UserBinder meet, boolean enableAutoRecord,
                                        final Interactor.Callback<UserBinder> callback) {
        // The boolean is boxed to a non-null Boolean, so auto_recording is always sent, as "1" or
        // "0".
        sendUpdateMeetRequest2(meet, null, 0, 0, null, enableAutoRecord, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetAutoRecording(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteMeet(final UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        // Targets the meet's objectId, which this class sets to the current user's id, and names
        // the meet through userboard_id; the meets map is not touched here, and only a DELETE push
        // or a later retrieve removes the entry.
        JsonRequest req = new JsonRequest("DELETE_USERBOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getObjectId());
        req.addDataItem("userboard_id", meet.getId());
        logger.info("deleteMeet(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteToMeet(final UserBinder meet, String message, InviteesVO invitees, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getBinderId());
        // A binder whose notifications are off gets a silent request.
        if (binderSdk.isSendNotificationOff(meet.getBinderId())) {
            req.setSilent(true);
        }

        List<String> emails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();

        // The three invitee lists are passed on unchanged, whatever they hold.
        req.addDataItem("emails", emails);
        req.addDataItem("user_ids", userIds);
        req.addDataItem("team_ids", teamIds);
        logger.info("inviteToMeet(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void acceptMeet(final UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        logger.info("acceptMeet()");
        this.sendMeetRequest(meet, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("acceptBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void declineMeet(final UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        logger.info("declineMeet()");
        this.sendMeetRequest(meet, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("declineBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    /**
     * Does nothing when no subscription is active, and clearing the id makes repeated calls
     * harmless.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Each meet built here carries only its id and the current user's id as objectId.
     */
    private void handleRetrieveResponse(JsonResponse response,
            Interactor.Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("meets");
            // Cleared only on success and before refilling, so meets missing from the new list are
            // dropped while a failed retrieve keeps the old entries.
            meets.clear();
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(id);
                    userBinder.setObjectId(binderSdk.getUserId());
                    meets.put(id, userBinder);
                }
            }

            if (callback != null) {
                // Hands out the live values() view of the map, so later pushes change what the
                // caller holds; a caller that needs a fixed list must copy it.
                callback.onCompleted(meets.values());
            }
        } else {
            if (callback != null) {
                // Reports code 0 and the whole response text, not the response's error code and
                // description.
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Groups the pushed items by operation and reports each non-empty group once per push, always
     * in the order created, updated, deleted.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("meets");
            // The three lists are created only when an item of that kind is found.
            List<UserBinder> updatedArray = null;
            List<UserBinder> addedArray = null;
            List<UserBinder> deletedArray = null;
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        // An ADD for an id already in the map reuses that object and still reports
                        // it as created.
                        UserBinder userBinder = meets.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(binderSdk.getUserId());
                            meets.put(id, userBinder);
                        }

                        if (addedArray == null) {
                            addedArray = new ArrayList<>();
                        }
                        addedArray.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an unknown id is ignored; a known meet is not changed
                        // here, only reported.
                        UserBinder userBinder = meets.get(id);
                        if (userBinder != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<>();
                            }
                            updatedArray.add(userBinder);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // A DELETE counts only if the id was in the map; other operation values
                        // are skipped.
                        UserBinder userBinder = meets.remove(id);
                        if (userBinder != null) {
                            if (deletedArray == null) {
                                deletedArray = new ArrayList<>();
                            }
                            deletedArray.add(userBinder);
                        }
                    }
                }

                // This block sits inside the boards check, so a push with no meets list notifies
                // nothing. For items {a, ADD}, {b, UPDATE}, {c, DELETE} with only b in the map: a
                // is added and reported by onMeetsCreated([a]), then onMeetsUpdated([b]), and c is
                // not reported.
                if (meetCallback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        meetCallback.onMeetsCreated(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        meetCallback.onMeetsUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        meetCallback.onMeetsDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Negative times pass the zero check but are then left out by the checks below, so startTime
     * -1 with endTime 100 sends only scheduled_end_time.
     */
    private void sendScheduleMeetRequest2(String topic, long startTime, long endTime, String originalBinderId, String agenda,
                                          boolean enableAutoRecord, MxBinderSdk.OnResponseListener listener) {
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        JsonRequest req = new JsonRequest("SCHEDULE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("topic", topic);
        // Null or empty originalBinderId and agenda are both sent as "", so these two keys are
        // always present.
        req.addDataItem("original_board_id", StringUtils.isEmpty(originalBinderId) ? "" : originalBinderId);
        req.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        req.addDataItem("is_flexible", false);
        if (startTime > 0) {
            req.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addDataItem("scheduled_end_time", endTime);
        }
        // The flag is sent as the string "1" or "0", not as a boolean.
        req.addDataItem("auto_recording", enableAutoRecord ? "1" : "0");

        logger.info("sendScheduleMeetRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }

    /**
     * Each argument means "leave unchanged" when topic is empty, agenda is null, a time is not
     * positive or enableAutoRecord is null. An empty agenda is still sent, unlike null, which is
     * why updateMeetAgenda turns null into "".
     */
    private void sendUpdateMeetRequest2(UserBinder meet, String topic, long startTime, long endTime, String agenda,
                                        Boolean enableAutoRecord, MxBinderSdk.OnResponseListener listener) {
        JsonRequest req = new JsonRequest("UPDATE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        // Updates address the meet's binder id, not its id or objectId.
        req.setObjectId(meet.getBinderId());
        if (binderSdk.isSendNotificationOff(meet.getBinderId())) {
            req.setSilent(true);
        }

        if (!StringUtils.isEmpty(topic)) {
            req.addDataItem("topic", topic);
        }
        if (agenda != null) {
            req.addDataItem("agenda", agenda);
        }
        if (startTime > 0) {
            req.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addDataItem("scheduled_end_time", endTime);
        }
        if (enableAutoRecord != null) {
            req.addDataItem("auto_recording", enableAutoRecord ? "1" : "0");
        }
        logger.info("sendUpdateMeetRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }

    /**
     * Builds a new meet from the "id" in the response data, with the current user as objectId; it
     * is not put into the meets map, which only retrieve or an ADD push fills.
     */
    private void handleScheduleMeetResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        logger.info("scheduleMeet(), response={}", response);
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData item = response.getDatas();
            String id = item.stringValueWithKey("id");
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(binderSdk.getUserId());
            if (callback != null) {
                callback.onCompleted(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Logs before checking the type, so an empty type is logged and then rejected with
     * IllegalArgumentException before any request is sent.
     */
    private <T> void sendMeetRequest(UserBinder userBinder, String type, MxBinderSdk.OnResponseListener listener) {
        logger.info("sendRequest(), type={}", type);

        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getBinderId());
        // The binder id is sent both as the object id and as the "id" data item.
        req.addDataItem("id", userBinder.getBinderId());

        logger.info("sendRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }
}
