/*
 * Turns binder operations such as favoriting, muting, accepting, inviting, creating and listing
 * into JsonRequest messages sent through the SDK, and passes each JsonResponse to the caller's
 * callback as onCompleted or as onError with the response's error code and description. Each
 * request gets a fresh random UUID as its request id, except the timeline subscription, which
 * reuses subscriptionId. Binder lists from retrieveBinders and subscribe are merged into the
 * shared userBinders map, keyed by board id. The subscription's push updates keep that map current
 * and report changes through the OnUserBinderCallback as created, updated and deleted lists, and
 * handleBinderResponse reads the map so a known id yields the cached instance. cleanup clears the
 * map, ends the subscription and detaches the connection-state listener.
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
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserBindersInteractorImpl implements UserBindersInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserBindersInteractorImpl.class);
    /**
     * Set once in the constructor. subscribe and retrieveBinders throw IllegalStateException when
     * it is null; every other method dereferences it directly.
     */
    private MxBinderSdk binderSdk;
    /**
     * Cache of binders keyed by the "id" string from server responses. handleBoardsResponse and
     * handleBinderUpdates write to it, handleBinderResponse reads it, and cleanup clears it;
     * unsubscribe leaves it untouched.
     */
    private Map<String, UserBinder> userBinders = new HashMap<>();
    /**
     * Non-empty exactly while a timeline subscription is registered. subscribe sets it and
     * unsubscribe nulls it, so it doubles as the "already subscribed" guard.
     */
    private String subscriptionId;
    /**
     * Receives only the push updates decoded by handleBinderUpdates; one-shot requests never call
     * it.
     */
    private UserBindersInteractor.OnUserBinderCallback userBinderCallback;
    /**
     * Kept so cleanup can pass the same instance to removeConnectionStateListener; null when none
     * is registered.
     */
    private MxBinderSdk.OnConnectionStateListener connectionStateListener;

    public UserBindersInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserBinderCallback(UserBindersInteractor.OnUserBinderCallback callback) {
        userBinderCallback = callback;
    }

    @Override
    public void markBinderAsFavorite(UserBinder userBinder, final boolean isFavorite, final Interactor.Callback<Void> callback) {
        logger.info("markBinderAsFavorite()");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
        req.setRequestId(requestId);
        // The object id is the binder's objectId and the item id is getId(), unlike accept,
        // decline, delete and duplicate, which send getBinderId().
        req.setObjectId(userBinder.getObjectId());
        req.setItemId(userBinder.getId());

        logger.info("markBinderAsFavorite(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("markBinderAsFavorite(), response={}", response);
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
    public void markBinderAsRead(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        req.addDataItem("userboard_id", userBinder.getId());
        logger.info("markBinderAsRead(), request={}", req);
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
    public void mute(UserBinder userBinder, final boolean mute, final Interactor.Callback<Void> callback) {
        logger.info("mute()");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(mute ? "MUTE_BOARD" : "UNMUTE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        req.setItemId(userBinder.getId());

        logger.info("mute(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("mute(), response={}", response);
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
    public void acceptBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        logger.info("acceptBinder()");
        sendBinderRequest(userBinder, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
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
    public void declineBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        logger.info("declineBinder()");
        sendBinderRequest(userBinder, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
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
    public void deleteBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        logger.info("deleteBinder()");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", userBinder.getBinderId());
        logger.info("deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("deleteBinder(), response={}", response);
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
    public void subscribe(final boolean excludeMeets, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // A second call while subscribed only logs a warning, so the excludeMeets flag and
        // callback of the first call stay in effect until unsubscribe clears subscriptionId.
        if (StringUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            // The listener is registered before the request is sent, under the same id the request
            // will carry.
            binderSdk.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // Push updates after the initial result are diffed into the cache and reported
                    // as created, updated or deleted lists.
                    handleBinderUpdates(response);
                }

                @Override
                public void onExecute(JsonResponse response, String requestId) {
                    // The initial result is merged into the cache, and the callback receives the
                    // cache's values view.
                    handleBoardsResponse(response, callback);
                }
            });

            JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
            // Reusing subscriptionId as the request id ties the request to the listener registered
            // above, unlike the random ids used elsewhere.
            req.setRequestId(subscriptionId);
            req.setObjectId(binderSdk.getUserId());
            // Marks the request as a subscription; it goes out through sendLongRequest with no
            // per-request response listener.
            req.setSubscribe(true);
            // Adds the "except_meet" filter only when excludeMeets is true; otherwise no filter is
            // sent.
            if (excludeMeets) {
                req.addFilter("except_meet");
            }
            logger.trace("subscribe(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            logger.warn("subscribe(), it is already subscribed, please call unsubscribe() first!");
        }
    }

    @Override
    public void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void retrieveBinders(boolean excludeMeets, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        if (excludeMeets) {
            req.addFilter("except_meet");
        }
        logger.info("retrieveBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleBoardsResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveSimilarBinders(InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("<invitees> must not be null");
        }
        JsonRequest req = new JsonRequest("GET_SIMILAR_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("email", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        logger.info("retrieveSimilarBinders(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Results are built fresh, one UserBinder per board carrying only its id and
                    // the current user id as objectId, and are not added to the cache.
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> values = data.datasWithKey("boards");
                    if (values != null) {
                        for (JsonResponseData item : values) {
                            String id = item.stringValueWithKey("id");
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(binderSdk.getUserId());
                            binders.add(userBinder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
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
    public void createBinder(String topic, final Interactor.Callback<UserBinder> callback) {
        createBinder(topic, false, callback);
    }

    @Override
    public void createBinder(String topic, boolean isRestricted, final Interactor.Callback<UserBinder> callback) {

        JsonRequest req = new JsonRequest("CREATE_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // A null topic is sent as an empty name rather than omitted.
        req.addDataItem("name", topic == null ? "" : topic);
        // "is_restricted" is added only when true; false is expressed by leaving it out.
        if (isRestricted) {
            req.addDataItem("is_restricted", isRestricted);
        }

        logger.info("createBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void startConversation(InviteesVO invitees, final Interactor.Callback<UserBinder> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        // Reshapes the org map into a list of objects, for example {"o1": ["u1", "u2"]} becomes
        // [{"org_id": "o1", "unique_ids": ["u1", "u2"]}], ordered by the map's key iteration.
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> orgList = new ArrayList<>();
            Set<String> keySet = orgIds.keySet();
            for (String key : keySet) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", key);

                org.put("unique_ids", orgIds.get(key));
                orgList.add(org);
            }
            req.addDataItem("cross_org_unique_ids", orgList);
        }

        logger.info("startConversation(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveConversations(InviteesVO inviteesVO, final Interactor.Callback<List<UserBinder>> callback) {
        // A null argument only logs a warning and returns; the callback is never called.
        if (inviteesVO == null) {
            logger.warn("retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Map<String, List<String>> orgIds = inviteesVO.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> orgList = new ArrayList<>();
            Set<String> keySet = orgIds.keySet();
            for (String key : keySet) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", key);

                org.put("unique_ids", orgIds.get(key));
                orgList.add(org);
            }
            req.addDataItem("cross_org_unique_ids", orgList);
        }

        logger.info("retrieveConversations(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData data = response.getDatas();
                    // With no data or no "boards" entry, the callback still gets an empty list on
                    // success.
                    if (data != null) {
                        List<JsonResponseData> dataBinders = data.datasWithKey("boards");
                        if (dataBinders != null) {
                            for (JsonResponseData item : dataBinders) {
                                String id = item.stringValueWithKey("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(id);
                                binder.setObjectId(binderSdk.getUserId());
                                binders.add(binder);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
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
    public List<UserBinder> getSharedBinders(String userId) {
        final List<UserBinder> binders = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("user_id", userId);

        logger.info("retrieveSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("retrieveSharedBinders(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> boards = data.datasWithKey("boards");
                    if (boards != null) {
                        for (JsonResponseData item : boards) {
                            String id = item.stringValueWithKey("id");
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(binderSdk.getUserId());
                            binders.add(userBinder);
                        }
                    }
                }
            }
        });
        return binders;
    }

    @Override
    public void cleanup() {
        userBinders.clear();
        unsubscribe();
        if (connectionStateListener != null) {
            binderSdk.removeConnectionStateListener(connectionStateListener);
            connectionStateListener = null;
        }
    }

    @Override
    public void duplicateBinder(UserBinder userBinder, String newName, final Interactor.Callback<UserBinder> callback) {
        if (userBinder == null) {
            logger.warn("duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            logger.warn("duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("name", newName);
        // The source binder is identified by getBinderId() in the "id" data item, and the new name
        // goes in "name".
        req.addDataItem("id", userBinder.getBinderId());
        logger.info("duplicateBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder newBinder = null;
                    JsonResponseData data = response.getDatas();
                    // A success with no data passes null to onCompleted. A returned binder is
                    // built from the response "id" and is not added to the cache.
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        newBinder = new UserBinder();
                        newBinder.setId(id);
                        newBinder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(newBinder);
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
    public void registerConnectionStatusCallback(final Interactor.Callback<Integer> callback) {
        // The callback is called without a null check, so it must be non-null. Mapping: NONE 0,
        // CONNECTED 1, DISCONNECTED 2, CONNECTING and RECONNECTING both 3.
        connectionStateListener = new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state) {
                // Reports the SDK state as a numeric status code
                switch (state) {
                    case NONE:
                        callback.onCompleted(0);
                        break;
                    case CONNECTED:
                        callback.onCompleted(1);
                        break;
                    case DISCONNECTED:
                        callback.onCompleted(2);
                        break;
                    case CONNECTING:
                    case RECONNECTING:
                        callback.onCompleted(3);
                        break;
                    // Any other state produces no callback at all.
                    default:
                        break;
                }
            }
        };
        binderSdk.addConnectionStateListener(connectionStateListener);
    }

    @Override
    public void inviteMembers(UserBinder binder, InviteesVO invitees, int accessType, String message,
                              boolean emailNotificationOff, boolean directly, final Interactor.Callback<Void> callback) {
        if (binder == null || invitees == null) {
            logger.warn("inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binder.getBinderId());
        // Marks the request silent when the SDK reports notifications off for this binder;
        // otherwise the silent flag is left unset.
        boolean isSilent = binderSdk.isSendNotificationOff(binder.getBinderId());
        if (isSilent) {
            req.setSilent(true);
        }

        // access_type, email_off and invite_directly are always sent, while message and each
        // invitee list are sent only when non-empty.
        req.addDataItem("access_type", accessType);

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> orgList = new ArrayList<>();
            Set<String> keySet = orgIds.keySet();
            for (String key : keySet) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", key);

                org.put("unique_ids", orgIds.get(key));
                orgList.add(org);
            }
            req.addDataItem("cross_org_unique_ids", orgList);
        }

        if (!StringUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }

        req.addDataItem("email_off", emailNotificationOff);
        req.addDataItem("invite_directly", directly);

        logger.info("inviteMembers(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void checkIfExistExternalMembers(InviteesVO inviteesVO, final UserBindersInteractor.OnRestrictCallback callback) {
        if (inviteesVO == null) {
            logger.warn("checkIfExistExternalMembers(), <inviteesVO> cannot be null");
            return;
        }

        List<String> emails = inviteesVO.getEmails();
        List<String> userIds = inviteesVO.getUserIds();
        List<String> uniqueIds = inviteesVO.getUniqueIds();

        JsonRequest req = new JsonRequest("CONVERSATION_CHECK_USER_ISRESTRICT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        // Each presence flag both gates its data item and feeds the early-return check below.
        boolean hasEmails = emails != null && emails.size() > 0;
        if (hasEmails) {
            req.addDataItem("emails", emails);
        }

        boolean hasUserIds = userIds != null && userIds.size() > 0;
        if (hasUserIds) {
            req.addDataItem("user_ids", userIds);
        }

        boolean hasUniqueIds = uniqueIds != null && uniqueIds.size() > 0;
        if (hasUniqueIds) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        logger.info("checkIfExistExternalMembers(), request={}", req);
        // With no emails, user ids or unique ids, the callback is told false with no invitees.
        // No request is sent in that case.
        if (!hasEmails && !hasUserIds && !hasUniqueIds) {
            if (callback != null) {
                callback.onCompleted(false, null);
            }
            return;
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Uses isRequestSuccess rather than the code-type comparison used elsewhere.
                // Success reports true with no invitees.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(true, null);
                    }
                } else {
                    // On failure, the invitee lists returned in the response data are copied in,
                    // and only non-empty ones are set. With no data the callback gets false and an
                    // InviteesVO with nothing set.
                    InviteesVO unqualifiedInvitees = new InviteesVO();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<String> unqualifiedEmails = data.stringArrayValueWithKey("emails");
                        List<String> unqualifiedUserIds = data.stringArrayValueWithKey("user_ids");
                        List<String> unqualifiedUniqueIds = data.stringArrayValueWithKey("unique_ids");

                        if (unqualifiedEmails != null && unqualifiedEmails.size() > 0) {
                            unqualifiedInvitees.setEmails(unqualifiedEmails);
                        }

                        if (unqualifiedUserIds != null && unqualifiedUserIds.size() > 0) {
                            unqualifiedInvitees.setUserIds(unqualifiedUserIds);
                        }

                        if (unqualifiedUniqueIds != null && unqualifiedUniqueIds.size() > 0) {
                            unqualifiedInvitees.setUniqueIds(unqualifiedUniqueIds);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(false, unqualifiedInvitees);
                    }
                }
            }
        });
    }

    /**
     * Shared by subscribe's first result and retrieveBinders. Each board replaces any cached entry
     * with the same id. For example, a cache holding A and B plus a response with B and C ends as
     * A, B and C with a new B object.
     */
    private void handleBoardsResponse(JsonResponse response, Interactor.Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("boards");
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(id);
                    userBinder.setObjectId(binderSdk.getUserId());
                    userBinders.put(id, userBinder);
                }
            }

            if (callback != null) {
                // values() is the HashMap's live view, so later cache changes show through the
                // collection the callback keeps.
                callback.onCompleted(userBinders.values());
            }
        } else {
            if (callback != null) {
                // Failures report error code 0 with the whole response as text, not the server's
                // error code.
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Applies one pushed batch to the cache and notifies per operation. For example, ADD x, UPDATE
     * unknown y and DELETE cached z yield onUserBindersCreated([x]) and onUserBindersDeleted([z]),
     * with no updated call. Unrecognised operations and non-success responses are ignored.
     */
    private void handleBinderUpdates(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("boards");
            List<UserBinder> updatedArray = null;
            List<UserBinder> addedArray = null;
            List<UserBinder> deletedArray = null;
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    // An ADD for an id already cached reuses that object, and it is still reported
                    // as created.
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = userBinders.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(binderSdk.getUserId());
                            userBinders.put(id, userBinder);
                        }
                        if (addedArray == null) {
                            addedArray = new ArrayList<>();
                        }
                        addedArray.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = userBinders.get(id);
                        if (userBinder != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<>();
                            }
                            updatedArray.add(userBinder);
                        }
                    } else if ("DELETE".equals(operation)) {
                        UserBinder userBinder = userBinders.remove(id);
                        if (userBinder != null) {
                            if (deletedArray == null) {
                                deletedArray = new ArrayList<>();
                            }
                            deletedArray.add(userBinder);
                        }
                    }
                }

                // The cache changes above happen even without a callback. Notifications fire in
                // the order created, updated, deleted, each only when its list is non-empty.
                if (userBinderCallback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        userBinderCallback.onUserBindersCreated(addedArray);
                    }

                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        userBinderCallback.onUserBindersUpdated(updatedArray);
                    }

                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        userBinderCallback.onUserBindersDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Common builder for ACCEPT_BOARD and DECLINE_BOARD. An empty type throws
     * IllegalArgumentException before anything is sent.
     */
    private <T> void sendBinderRequest(UserBinder userBinder, String type, MxBinderSdk.OnResponseListener listener) {
        logger.info("sendRequest(), type={}", type);
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        // The object id comes from the binder's objectId, and the binder itself is named by
        // getBinderId() in the "id" data item.
        req.setObjectId(userBinder.getObjectId());
        req.addDataItem("id", userBinder.getBinderId());

        logger.info("sendRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }

    /**
     * Used by createBinder and startConversation. Success yields the cached binder for the
     * response "id" if present; otherwise a new one with the current user id as objectId, which is
     * not inserted into the cache.
     */
    private void handleBinderResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String id = data.stringValueWithKey("id");
            UserBinder binder = userBinders.get(id);
            if (binder == null) {
                binder = new UserBinder();
                binder.setId(id);
                binder.setObjectId(binderSdk.getUserId());
            }

            if (callback != null) {
                callback.onCompleted(binder);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

}
