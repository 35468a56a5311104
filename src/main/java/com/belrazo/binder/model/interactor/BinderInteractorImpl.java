/*
 * Binds one remote binder, identified by the object id held in a BinderObject, to the SDK from
 * SdkFactory, and turns most operations into a JsonRequest whose asynchronous reply is mapped to a
 * per-call callback. load() stores the binder id and opens a long-lived subscription. Its replies
 * pass through handleBinderState, which updates state, notifies the listener registered with
 * init(), and hands any piggybacked events to handleEvents2. retrieveMembers opens a second
 * subscription whose replies fill and maintain the members map, and typing events share that map.
 * init should come before load so early notifications reach the listener, and cleanup() drops both
 * subscription listeners, the state and the listener.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-binder state (subscription ids, load state, member cache), so each instance serves one
 * binder between load and cleanup.
 */
public class BinderInteractorImpl implements BinderInteractor {
    private final static Logger logger = LoggerFactory.getLogger(BinderInteractorImpl.class);
    /**
     * Taken from SdkFactory in both constructors. All requests, subscriptions and property reads
     * go through it.
     */
    private MxBinderSdk binderSdk;
    /**
     * Request id of the binder subscription. A non-empty value means a listener is registered
     * under it: subscribeBinder reuses it and unsubscribeBinder unregisters it and clears it.
     */
    private String binderSubscribeRequestId;
    /**
     * Request id under which the members listener is registered. retrieveMembers replaces it, and
     * unsubscribeMembers clears it.
     */
    private String membersRequestId;
    /**
     * Long-lived listener set by init and nulled by cleanup. Every notification checks it for
     * null, so events arriving with no listener are dropped while state and members are still
     * updated.
     */
    private BinderInteractor.OnBinderCallback callback;
    /**
     * Null until the first subscription reply and reset to null by cleanup. handleBinderState
     * treats null or NONE as "not yet loaded" when deciding whether UPTODATE is the first
     * successful load.
     */
    private Constants.BinderState state;
    /**
     * Never null after construction, because both constructors substitute an empty BinderObject.
     * Its object id is filled in by load and is used as the target of nearly every request.
     */
    private BinderObject binder;
    /**
     * Cache of members keyed by member id. Member replies, member updates and typing events all
     * look up here first, so the same BinderMember instance is handed out for an id until a DELETE
     * removes it.
     */
    private Map<String, BinderMember> members;

    /**
     * Starts with an empty BinderObject, so load must set the object id before requests that
     * depend on it are sent.
     */
    public BinderInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        binder = new BinderObject();
        members = new HashMap<String, BinderMember>();
    }

    /**
     * A null argument is replaced by an empty BinderObject, which keeps the invariant that binder
     * is never null.
     */
    public BinderInteractorImpl(BinderObject binderObject) {
        binderSdk = SdkFactory.getBinderSdk();
        binder = binderObject;
        if (binder == null) {
            binder = new BinderObject();
        }
        members = new HashMap<String, BinderMember>();
    }

    /**
     * Stores the listener that handleBinderState, handleEvents2 and handleMembersUpdate2 notify.
     * If load runs before this, replies that arrive in between still set state, but their
     * notifications are lost.
     */
    @Override
    public void init(OnBinderCallback callback) {
        this.callback = callback;
    }

    @Override
    public BinderObject getBinder() {
        return binder;
    }

    @Override
    public UserBinder getUserBinder() {
        if (binder == null) {
            return null;
        }
        return binder.getUserBinder();
    }

    /**
     * Copies the UserBinder's binder id into the held object id and then subscribes. A null
     * argument throws IllegalArgumentException before any state changes.
     */
    @Override
    public void load(UserBinder binder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null");
        }

        this.binder.setObjectId(binder.getBinderId());
        subscribeBinder();
    }

    /**
     * Rejects null or empty ids via StringUtils.isEmpty. Calling load again resends
     * SUBSCRIBE_BOARD under the existing request id instead of registering a second listener.
     */
    @Override
    public void load(@NonNull String binderId) {
        if (StringUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("<binderId> must not be empty!");
        }
        this.binder.setObjectId(binderId);
        subscribeBinder();
    }

    /**
     * Sends UNSUBSCRIBE_BOARD and unregisters the binder listener, then unregisters the members
     * listener. Resetting state makes isLoadSuccess return false, and nulling the callback
     * silences any reply that still arrives.
     */
    @Override
    public void cleanup() {
        unsubscribeBinder();
        unsubscribeMembers();
        state = null;
        callback = null;
    }

    /**
     * True only after handleBinderState has recorded READY or UPTODATE. It is false before the
     * first reply, after a NONE error reply, and after cleanup.
     */
    @Override
    public boolean isLoadSuccess() {
        return state == Constants.BinderState.READY || state == Constants.BinderState.UPTODATE;
    }

    /**
     * The SDK keeps this flag per object id. inviteMembers and updateThumbnail read the same flag
     * to mark their requests silent.
     */
    @Override
    public boolean isSendNotificationOff() {
        return binderSdk.isSendNotificationOff(binder.getObjectId());
    }

    @Override
    public void setSendNotificationOff(boolean off) {
        binderSdk.setSendNotificationOff(binder.getObjectId(), off);
    }

    /**
     * Sends MUTE_BOARD or UNMUTE_BOARD depending on the flag, carrying both the object id and
     * binder.getId() as item id. The callback may be null.
     */
    @Override
    public void mute(final boolean mute, final Interactor.Callback<Void> callback) {
        logger.info("mute()");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(mute ? "MUTE_BOARD" : "UNMUTE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.setItemId(binder.getId());
        logger.info("mute(), request={}", req);
        // The reply arrives asynchronously. SUCCESS maps to onCompleted(null), and every other
        // code type maps to onError with the server's code and description.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("mute(), response={}", response);
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Compares the binder's access type against a fixed threshold: for example 100 gives false,
     * while 200 and 300 give true.
     */
    @Override
    public boolean canWrite() {
        return binder.getAccessType() >= 200;
    }

    @Override
    public String getBinderEmail() {
        return binder.getEmailAddress();
    }

    /**
     * A null description is sent as an empty string, so the request always carries the field. The
     * caller gets no result: the reply is only logged.
     */
    @Override
    public void updateDescription(String newDescription) {
        if (newDescription == null) {
            newDescription = "";
        }
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(requestId);
        req.addDataItem("description", newDescription);
        logger.info("updateDescription(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.debug("response for " + requestId + ": " + response);
            }
        });

    }

    /**
     * Unlike most requests here, the binder's object id travels as the data item object_id rather
     * than as the request's object id.
     */
    @Override
    public void deleteBinder(final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", binder.getObjectId());
        logger.info("deleteBinder(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        logger.error("Error when delete binder: {}", response.getErrorDescription());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same as the six-argument overload with directly set to false.
     */
    @Override
    public void inviteMembers(InviteesVO invitees, int accessType, String message, boolean emailNotificationOff, final Interactor.Callback<Void> callback) {
        inviteMembers(invitees, accessType, message, emailNotificationOff, false, callback);
    }

    /**
     * Builds one BOARD_INVITE request from every kind of invitee in the VO. It is marked silent
     * when the SDK reports notifications off for this binder.
     */
    @Override
    public void inviteMembers(InviteesVO invitees, int accessType, String message, boolean emailNotificationOff, boolean directly, final Interactor.Callback<Void> callback) {
        logger.info("inviteMembers()");
        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", accessType);

        // Each id list is added only when it is non-null and non-empty, so empty categories are
        // left out of the request instead of being sent as empty arrays.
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

        // The message is optional: a null or empty message is omitted entirely.
        if (!StringUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }

        // Flattens the org map into one object per org: for example {"o1":["a","b"]} becomes
        // [{org_id:"o1", unique_ids:["a","b"]}]. Map iteration order decides the list order.
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> orgList = new ArrayList<Map<String, Object>>();
            Set<String> keySet = orgIds.keySet();
            for (String key : keySet) {
                Map<String, Object> org = new HashMap<String, Object>();
                org.put("org_id", key);
                org.put("unique_ids", orgIds.get(key));
                orgList.add(org);
            }

            req.addDataItem("cross_org_unique_ids", orgList);
        }

        // Both flags are always sent, including when they are false.
        req.addDataItem("email_off", emailNotificationOff);
        req.addDataItem("invite_directly", directly);

        logger.info("inviteMembers(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the boolean auto_recording property for this object id directly from the SDK, with no
     * request and no callback.
     */
    @Override
    public boolean isMeetAutoRecordingEnabled() {
        return binderSdk.getPropertyBoolValue(binder.getObjectId(), "", "auto_recording");
    }

    /**
     * Unregisters any earlier members listener first, so only the newest call's listener stays
     * active. Replies through onExecute go to handleMembersResponse2, which answers this call's
     * callback. Replies through onResponse go to handleMembersUpdate2, which reports changes to
     * the init listener.
     */
    @Override
    public void retrieveMembers(final Interactor.Callback<List<BinderMember>> callback) {
        unsubscribeMembers();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        membersRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before sendLongRequest, so a reply carrying
        // that id already has a handler.
        binderSdk.registerSubscribeListener(membersRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMembersUpdate2(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleMembersResponse2(response, callback);
            }
        });
        req.setRequestId(membersRequestId);
        req.setObjectId(binder.getObjectId());
        // Marks the request as a subscription and asks for the users property, so later member
        // changes keep arriving under membersRequestId.
        req.setSubscribe(true);
        req.addDataItem("property", "users");
        logger.info("retrieveMembers(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Copies a resource from this binder into an existing one. On a null resource or target, it
     * logs and returns without calling the callback. The parameter named binder shadows the field,
     * which is why the source id is read through this.binder.
     */
    @Override
    public void copyResource(BinderResource resource, UserBinder binder, final Interactor.Callback<Void> callback) {
        if (resource == null || binder == null) {
            logger.warn("copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        req.addDataItem("to_board_id", binder.getBinderId());
        logger.info("copyResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies the resource into a newly created binder with the given name. A null resource or
     * empty name returns early without invoking the callback.
     */
    @Override
    public void copyResource(BinderResource resource, String newBinderName, final Interactor.Callback<Void> callback) {
        if (resource == null || StringUtils.isEmpty(newBinderName)) {
            logger.warn("copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        req.addDataItem("to_new_board_name", newBinderName);
        logger.info("copyResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * On SUCCESS, passes url, picture_url (as the thumbnail) and download_url to the callback.
     * Each may be null when the reply carries no data or lacks that key. A null resource returns
     * without any callback.
     */
    @Override
    public void fetchPublicViewUrl(BinderResource resource, final OnRequestPublicViewUrlCallback callback) {
        if (resource == null) {
            logger.warn("fetchPublicViewUrl(), <resource> is null");
            return;
        }
        JsonRequest req = new JsonRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        logger.info("fetchPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    String url = null;
                    String thumbnailUrl = null;
                    String downloadUrl = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                        thumbnailUrl = data.stringValueWithKey("picture_url");
                        downloadUrl = data.stringValueWithKey("download_url");
                    }
                    if (callback != null) callback.onRequestPublicViewUrlSuccess(url, thumbnailUrl, downloadUrl);
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Decides success with isRequestSuccess rather than the code type. Only the url is read, so
     * the thumbnail and download arguments are always null.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        logger.info("fetchMeetRecordingPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    String url = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                    }
                    if (callback != null) callback.onRequestPublicViewUrlSuccess(url, null, null);
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the member id as the request item id together with the new access type. A null member
     * throws before anything is sent.
     */
    @Override
    public void changeMemberRole(BinderMember member, int accessType, final Interactor.Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        JsonRequest req = new JsonRequest("BOARD_UPDAT_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("access_type", accessType);
        logger.info("changeMemberRole(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Identifies the member through the user_id data item rather than the item id that
     * changeMemberRole uses.
     */
    @Override
    public void removeMember(BinderMember member, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("user_id", member.getId());
        logger.info("removeMember(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends an UPDATE_BOARD request carrying only the name. A null name is sent as an empty
     * string.
     */
    @Override
    public void renameBinder(String newName, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", newName == null ? "" : newName);
        logger.info("renameBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies the file into the SDK's resource temp folder first and uploads the copy's absolute
     * path, not the caller's path. The request is silent when notifications are off for this
     * binder.
     */
    @Override
    public void updateThumbnail(String path, final Interactor.Callback<Void> callback) {
        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());
        JsonRequest req = new JsonRequest("UPLOAD_BOARD_COVER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("cover_path", file.getAbsolutePath());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DUPLICATE_BOARD addressed to the current user's id, with the source binder id as data.
     * The early returns log a warning and never call the callback.
     */
    @Override
    public void duplicateBinder(@NonNull String newName, final Interactor.Callback<UserBinder> callback) {
        if (binder == null) {
            logger.warn("duplicateBinder(), no binder object!");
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
        req.addDataItem("id", binder.getObjectId());

        logger.info("duplicateBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    // On success without data, the callback receives null. With data, it receives
                    // a UserBinder carrying the returned id and the user id as its object id.
                    UserBinder newBinder = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("id");
                        newBinder = new UserBinder();
                        newBinder.setId(id);
                        newBinder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) callback.onCompleted(newBinder);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Emails the binder's public view link to a non-empty list of addresses. An empty or null list
     * returns without calling the callback, and the message is added only when it is non-empty.
     */
    @Override
    public void emailPublicViewUrl(List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if (emails == null || emails.isEmpty()) {
            logger.warn("emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("EMAIL_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }
        logger.info("emailPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Variant for a single resource: a missing resource or an empty email list returns before any
     * request is built, so the callback is not invoked.
     */
    @Override
    public void emailPublicViewUrl(BinderResource resource, List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if (resource == null) {
            logger.warn("emailPublicViewUrl(), no resource!");
            return;
        }

        if (emails == null || emails.isEmpty()) {
            logger.warn("emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        req.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }
        logger.info("emailPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends a typing signal for this binder. Other members' typing arrives back through
     * handleEvents2 as BOARD_USER_IS_TYPING.
     */
    @Override
    public void sendTypingIndication(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SEND_TYPING_INDICATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        logger.info("sendTypingIndication(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Turns the map into key/value JSON objects, skipping entries whose key or value is null or
     * empty. For example, {"a":"1","b":""} yields one tag. When tags is null or nothing survives,
     * no tags item is added, but the request is still sent.
     */
    @Override
    public void createTags(Map<String, String> tags, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> tagArray = new ArrayList<JSONObject>();
            Set<Map.Entry<String, String>> entries = tags.entrySet();
            // The try surrounds the whole loop, so a JSONException stops the remaining entries,
            // and only the tags built so far are sent.
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) continue;
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key", key);
                        jsonObject.put("value", value);
                        tagArray.add(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!tagArray.isEmpty()) {
                req.addDataItem("tags", tagArray);
            }

        }

        req.setObjectId(binder.getObjectId());
        logger.info("createTags(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Builds a new BinderResource on each call from the meet_record_resource property. An empty
     * property returns null, and otherwise the result carries that id and this binder's object id.
     */
    @Override
    public BinderResource getMeetRecordResource() {
        BinderResource meetRecordResource = null;
        String id = binderSdk.getPropertyStringValue(binder.getObjectId(), "", "meet_record_resource");
        if (!StringUtils.isEmpty(id)) {
            if (meetRecordResource == null || !StringUtils.equals(meetRecordResource.getId(), id)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(id);
                meetRecordResource.setObjectId(binder.getObjectId());
            }
        } else {
            meetRecordResource = null;
        }
        return meetRecordResource;
    }

    /**
     * Both callbacks of the binder subscription land here. READY and UPTODATE replies set state
     * and notify the listener. Events in any non-error reply that has data are then passed to
     * handleEvents2.
     */
    private void handleBinderState(JsonResponse response) {
        ResponseCodeType code = response.getCodeType();
        logger.info("onSubscribeResponse(), code={}", code);
        JsonResponseData data = response.getDatas();
        if (code != ResponseCodeType.ERROR) {
            if (data != null) {
                String state = data.stringValueWithKey("state");
                // READY reports a load without the up-to-date flag: onBinderLoadSuccess(false).
                if ("BOARD_STATE_READY".equals(state)) {
                    this.state = Constants.BinderState.READY;
                    if (callback != null) callback.onBinderLoadSuccess(false);
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    // The previous state is checked before it is overwritten. A first UPTODATE
                    // with no earlier READY yields onBinderLoadSuccess(true) then
                    // onBinderUpToDate, while READY followed by UPTODATE yields only
                    // onBinderUpToDate the second time.
                    if (this.state == null || this.state == Constants.BinderState.NONE) {
                        if (callback != null) callback.onBinderLoadSuccess(true);
                    }
                    this.state = Constants.BinderState.UPTODATE;

                    if (callback != null) callback.onBinderUpToDate();
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                }

                handleEvents2(response);
            }
        } else {
            // An error reply that still reports READY is treated like a successful READY. An error
            // reply without data sets NONE, so a later UPTODATE again counts as the first load.
            if (data != null) {
                String state = data.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    this.state = Constants.BinderState.READY;
                    if (callback != null) callback.onBinderLoadSuccess(false);
                }
            } else {
                this.state = Constants.BinderState.NONE;
            }

            // Only this error code is reported through onBinderLoadFailed. Other error codes
            // change state as above but notify nothing.
            int errorCode = response.getErrorCode();
            if (errorCode == 1001) {
                if (callback != null) {
                    callback.onBinderLoadFailed(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }
    }

    /**
     * Walks the event list in order and dispatches by event name. Unknown names are ignored, and
     * BOARD_NAME_UPDATED and BOARD_UPDATED both map to onBinderUpdated.
     */
    private void handleEvents2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleEvents(), no response content!");
            return;
        }

        JsonResponseData data = response.getDatas();
        if (data != null && data.hasKey("event")) {
            List<JsonResponseData> values = data.datasWithKey("event");
            if (values != null) {
                for (JsonResponseData item : values) {
                    String event = item.stringValueWithKey("name");
                    if ("BOARD_THUMBNAIL_UPDATED".equals(event)) {
                        if (callback != null) callback.onBinderThumbnailUpdated();
                    } else if ("BOARD_NAME_UPDATED".equals(event) ||
                            "BOARD_UPDATED".equals(event)) {
                        if (callback != null) callback.onBinderUpdated();
                    } else if ("BOARD_USER_IS_TYPING".equals(event)) {
                        // The member is looked up or created only when a listener exists. A
                        // created member is cached so that later member lists and updates return
                        // the same instance.
                        if (callback != null) {
                            String id = item.stringValueWithKey("boarduser_id");
                            long timestamp = item.longValueWithKey("timestamp");
                            BinderMember member = members.get(id);
                            if (member == null) {
                                member = new BinderMember();
                                member.setId(id);
                                member.setObjectId(binder.getObjectId());
                                members.put(id, member);
                            }
                            callback.onBinderMemberTyping(member, timestamp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges every returned id into the cache and never removes entries. The callback receives a
     * new list of all cached members, which can include members added earlier by typing events, in
     * HashMap order.
     */
    private void handleMembersResponse2(JsonResponse response, final Interactor.Callback<List<BinderMember>> callback) {
        if (response == null) {
            logger.warn("handleMembersResponse(), no response");
            return;
        }

        if (response.getCodeType() == ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> users = data.datasWithKey("users");
            if (users != null) {
                for (JsonResponseData item : users) {
                    String id = item.stringValueWithKey("id");
                    BinderMember member = members.get(id);
                    if (member == null) {
                        member = new BinderMember();
                        member.setId(id);
                        member.setObjectId(binder.getObjectId());
                        members.put(id, member);
                    }
                }
            }
            // A copy of the values is passed, so the caller's list does not change as the cache is
            // updated later.
            if (callback != null) {
                callback.onCompleted(new ArrayList<BinderMember>(members.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts pushed member changes by operation. ADD creates or reuses the cached member, UPDATE
     * reports only ids already cached, and DELETE removes from the cache and reports what was
     * removed. Other operations are ignored.
     */
    private void handleMembersUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleMembersUpdate(), no response");
            return;
        }

        if (response.getCodeType() == ResponseCodeType.SUCCESS) {
            List<BinderMember> updatedArray = new ArrayList<BinderMember>();
            List<BinderMember> addedArray = new ArrayList<BinderMember>();
            List<BinderMember> deletedArray = new ArrayList<BinderMember>();

            JsonResponseData data = response.getDatas();
            List<JsonResponseData> users = data.datasWithKey("users");
            if (users != null) {
                for (JsonResponseData item : users) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderMember member = members.get(id);
                        if (member == null) {
                            member = new BinderMember();
                            member.setId(id);
                            member.setObjectId(binder.getObjectId());
                            members.put(id, member);
                        }
                        addedArray.add(member);
                    } else if ("UPDATE".equals(operation)) {
                        BinderMember member = members.get(id);
                        if (member != null) {
                            updatedArray.add(member);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderMember member = members.remove(id);
                        if (member != null) {
                            deletedArray.add(member);
                        }
                    }
                }
            }
            // Fires at most three callbacks, in the order created, updated, deleted, skipping
            // empty lists. For example, ADD a, UPDATE x (uncached) and DELETE c (cached) give
            // onBinderMembersCreated([a]) then onBinderMembersDeleted([c]).
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onBinderMembersCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onBinderMembersUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onBinderMembersDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Registers the state listener only when no subscription id exists. SUBSCRIBE_BOARD is sent on
     * every call, always under the current id, so repeated loads keep routing to the one listener.
     */
    private void subscribeBinder() {
        if (StringUtils.isEmpty(binderSubscribeRequestId)) {
            binderSubscribeRequestId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(binderSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleBinderState(response);
                }

                @Override
                public void onExecute(JsonResponse response, String requestId) {
                    handleBinderState(response);
                }
            });
        }
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(binderSubscribeRequestId);
        req.setSubscribe(true);
        logger.info("subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Does nothing when no subscription id is held. Otherwise it sends UNSUBSCRIBE_BOARD under a
     * fresh id with no response listener, unregisters the subscription listener, and clears the id
     * so the next subscribeBinder registers anew.
     */
    private void unsubscribeBinder() {
        if (!StringUtils.isEmpty(binderSubscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(binder.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            binderSdk.sendRequest(req, null);
            logger.info("cleanup(), mBinderSubscribeRequestId={}", binderSubscribeRequestId);
            binderSdk.unregisterSubscribeListener(binderSubscribeRequestId);
            binderSubscribeRequestId = null;
        }
    }

    /**
     * Only unregisters the local members listener and clears its id. No request is sent to the
     * server.
     */
    private void unsubscribeMembers() {
        if (!StringUtils.isEmpty(membersRequestId)) {
            binderSdk.unregisterSubscribeListener(membersRequestId);
            membersRequestId = null;
        }
    }
}
