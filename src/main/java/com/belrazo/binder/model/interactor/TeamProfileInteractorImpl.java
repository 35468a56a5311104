/*
 * Manages one team: a group subscription for team-level events, a separate member-list
 * subscription backed by cached TeamMember instances, and single requests to rename, delete, add
 * or remove members, transfer ownership and leave. The two subscriptions use independent ids.
 * subscribe and unsubscribe handle the group one, and unsubscribe also sends UNSUBSCRIBE_GROUP.
 * retrieveTeamMembers and unsubscribeMembers handle the member one, which is only unregistered
 * locally. Pushed events go to the callback given to init, and single-request results go to the
 * callback passed with each call. init must come first, because every method reads the team.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TeamProfileInteractorImpl implements TeamProfileInteractor {
    private static final Logger logger = LoggerFactory.getLogger(TeamProfileInteractorImpl.class);

    private UserTeam team;
    private TeamProfileInteractor.OnTeamProfileCallback callback;
    private MxBinderSdk binderSdk;
    /**
     * Id of the group subscription, set by subscribe and cleared by unsubscribe; null means not
     * subscribed.
     */
    private String subscribeId;
    /**
     * Id of the member-list subscription, kept apart so either subscription can be dropped without
     * the other.
     */
    private String memberSubscribeId;
    /**
     * Member cache keyed by member id and kept across retrieveTeamMembers calls; only a DELETE
     * record removes an entry.
     */
    private Map<String, TeamMember> members = new HashMap<>();

    public TeamProfileInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserTeam team, TeamProfileInteractor.OnTeamProfileCallback callback) {
        this.team = team;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        // Any earlier group subscription is ended first, so at most one group listener is
        // registered at a time.
        unsubscribe();

        subscribeId = UUID.randomUUID().toString();
        // The listener goes in before sendLongRequest so a reply tagged with subscribeId always
        // finds it; only onResponse has work to do.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamUpdate2(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
            }
        });

        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP");
        req.setRequestId(subscribeId);
        req.setObjectId(team.getTeamId());
        req.setSubscribe(true);
        logger.info("subscribe(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Nothing is sent unless a subscription is active, which makes repeated calls harmless.
        if (!StringUtils.isEmpty(subscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP");
            req.setRequestId(subscribeId);
            req.setObjectId(team.getTeamId());
            logger.info("unsubscribe(), request={}", req);
            // The unsubscribe request is sent with a null listener, so its outcome is not observed
            // here.
            binderSdk.sendRequest(req, null);

            // The listener is dropped right after sending, without waiting for the server's reply.
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void updateTeamName(String newName, final Interactor.Callback<UserTeam> callback) {
        // A null or empty name throws before anything is compared or sent.
        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("name must not be empty");
        }

        // An unchanged name returns early without calling the callback, so a caller waiting for
        // onCompleted gets no call.
        if (StringUtils.equals(newName, team.getName())) {
            // not changed
            logger.warn("updateTeamName(), the name is not changed, do nothing");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        // The object id is team.getTeamId() while the "team_id" item is team.getId(); the two
        // getters are sent in different fields.
        req.addDataItem("team_id", team.getId());
        req.addDataItem("name", newName);

        logger.info("updateTeamName(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completes with the UserTeam held by this interactor, not with data read
                        // from the reply.
                        callback.onCompleted(team);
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
    public void deleteTeam(final Interactor.Callback<UserTeam> callback) {
        // The team id is sent as an "object_id" data item; setObjectId is not called for this
        // request.
        JsonRequest req = new JsonRequest("DELETE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("object_id", team.getTeamId());

        logger.info("deleteTeam(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(team);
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
    public void addMembers(InviteesVO invitees, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());

        // Each list is attached only when non-empty, so with no emails and no user ids the request
        // carries neither field.
        final List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        final List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        logger.info("addMembers(), request={}", req);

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
    public void removeMember(TeamMember member, final Interactor.Callback<TeamMember> callback) {
        // A null member is logged and dropped without calling the callback.
        if (member == null) {
            logger.warn("removeMember(), <member> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_REMOVE_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("member_id", member.getId());

        logger.info("removeMember(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completes with null, not with the member that was removed.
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
    public void setAsTeamOwner(TeamMember member, final Interactor.Callback<TeamMember> callback) {
        JsonRequest req = new JsonRequest("GROUP_ASSIGN_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        // The member id goes in as the item id; member is dereferenced with no null check, so a
        // null member throws NullPointerException here.
        req.setItemId(member.getId());

        logger.info("setAsTeamOwner(), request={}", req);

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
    public void leaveTeam(final Interactor.Callback<Void> callback) {
        // Like deleteTeam, the team id travels as an "object_id" data item.
        JsonRequest req = new JsonRequest("LEAVE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("object_id", team.getTeamId());

        logger.info("leaveTeam(), request={}", req);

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
    public void retrieveTeamMembers(final Interactor.Callback<List<TeamMember>> callback) {
        // Drops the previous member listener so only the newest retrieval feeds the member cache.
        unsubscribeMembers();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        memberSubscribeId = UUID.randomUUID().toString();
        // The same id keys the listener and tags the request, tying replies to this retrieval.
        req.setRequestId(memberSubscribeId);
        req.setObjectId(team.getTeamId());

        binderSdk.registerSubscribeListener(memberSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamMemberUpdate2(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleTeamMembers(response, callback);
            }
        });

        // Asks for the "group_users" property, the list both member handlers read.
        req.addDataItem("property", "group_users");
        req.setSubscribe(true);

        binderSdk.sendLongRequest(req);
    }

    /**
     * Both subscriptions are ended; only the group one also notifies the server.
     */
    @Override
    public void cleanup() {
        // unsubscribe team
        unsubscribe();
        // unsubscribe members
        unsubscribeMembers();
    }

    /**
     * The response code is not checked; the event name in the data's "name" field alone picks the
     * callback, and any other name is only logged.
     */
    private void handleTeamUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleTeamUpdate(), no response content");
            return;
        }

        final JsonResponseData data = response.getDatas();
        if (data != null) {
            final String eventName = data.stringValueWithKey("name");
            logger.info("handleTeamUpdate(), eventName={}", eventName);
            if ("GROUP_OWNER_CHANGED".equals(eventName)) {
                if (callback != null) {
                    callback.onTeamOwnerChanged(null);
                }
            } else if ("GROUP_UPDATED".equals(eventName)) {
                if (callback != null) {
                    callback.onTeamUpdated();
                }
            }
        } else {
            logger.warn("handleTeamUpdate(), no response data");
        }
    }

    private void unsubscribeMembers() {
        if (!StringUtils.isEmpty(memberSubscribeId)) {
            binderSdk.unregisterSubscribeListener(memberSubscribeId);
            memberSubscribeId = null;
        }
    }

    /**
     * Success here is decided by isRequestSuccess, not by comparing the code type.
     */
    private void handleTeamMembers(JsonResponse response, Interactor.Callback<List<TeamMember>> callback) {
        if (response == null) {
            logger.warn("handleTeamMemberResponse(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            List<TeamMember> memberList = new ArrayList<>();
            final JsonResponseData data = response.getDatas();
            if (data != null) {
                final List<JsonResponseData> dataUsers = data.datasWithKey("group_users");
                if (dataUsers != null) {
                    for (JsonResponseData item : dataUsers) {
                        final String id = item.stringValueWithKey("id");
                        TeamMember member = members.get(id);
                        if (member == null) {
                            member = new TeamMember();
                            member.setId(id);
                            member.setObjectId(team.getTeamId());
                            members.put(id, member);
                        }
                        // Cached members are reused, so the list holds the same instances that
                        // later update callbacks report.
                        memberList.add(member);
                    }
                }
            }
            if (callback != null) {
                // With no data or no "group_users" list, the caller still gets an empty list
                // rather than null.
                callback.onCompleted(memberList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleTeamMemberUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleTeamMemberUpdate(), no response content!");
            return;
        }

        // Non-success responses and responses without data are ignored with no callback.
        if (response.isRequestSuccess()) {
            final JsonResponseData data = response.getDatas();
            if (data != null) {
                List<TeamMember> updatedArray = null;
                List<TeamMember> addedArray = null;
                List<TeamMember> deletedArray = null;
                final List<JsonResponseData> dataUsers = data.datasWithKey("group_users");
                if (dataUsers != null) {
                    for (JsonResponseData item : dataUsers) {
                        final String id = item.stringValueWithKey("id");
                        final String operation = item.stringValueWithKey("operation");
                        // ADD creates or reuses a cache entry, UPDATE reports only cached ids, and
                        // DELETE reports only ids it actually removed, so a repeated delete is
                        // reported once; other operation values are skipped.
                        if ("ADD".equals(operation)) {
                            // added member
                            TeamMember member = members.get(id);
                            if (member == null) {
                                member = new TeamMember();
                                member.setId(id);
                                member.setObjectId(team.getTeamId());
                                members.put(id, member);
                            }

                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(member);
                        } else if ("UPDATE".equals(operation)) {
                            // updated member
                            TeamMember member = members.get(id);
                            if (member != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(member);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // deleted member
                            TeamMember member = members.remove(id);
                            if (member != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<>();
                                }
                                deletedArray.add(member);
                            }
                        }
                    }
                }

                // Callbacks fire in the order added, updated, removed, at most once each per
                // response, and only for non-empty batches; the cache changes even when no
                // callback is set.
                if (callback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        callback.onTeamMembersAdded(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        callback.onTeamMembersUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        callback.onTeamMembersRemoved(deletedArray);
                    }
                }
            }
        }
    }
}
