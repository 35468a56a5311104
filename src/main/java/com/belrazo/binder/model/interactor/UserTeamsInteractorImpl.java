/*
 * Keeps the current user's teams in a map keyed by team id and reports them in two ways. Full
 * lists from RETRIEVE_LIST requests go to a per-call Callback, and incremental ADD/UPDATE/DELETE
 * pushes go to the OnUserTeamCallback set beforehand. subscribe registers a listener under a fresh
 * request id: its onExecute path feeds handleRetrieveTeamsResponse and its onResponse path feeds
 * handleTeamsUpdate2. cleanup removes that listener. createTeam and both handlers read and write
 * the same teamsById map, so each team id maps to one shared UserTeam instance across them.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserTeam;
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

/**
 * @hide This is an implementation of viewing user's group list.
 */
public class UserTeamsInteractorImpl implements UserTeamsInteractor {

    private final static Logger logger = LoggerFactory.getLogger(UserTeamsInteractorImpl.class);
    /**
     * Filled by createTeam, the full-list handler and ADD pushes. Pruned only by DELETE pushes,
     * and emptied by subscribe before a new subscription starts.
     */
    private Map<String, UserTeam> teamsById = new HashMap<>();
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    private OnUserTeamCallback teamCallback;
    /**
     * Id of the live subscription listener, or null when none is registered; unsubscribe uses it
     * to detach.
     */
    private String subscribeRequestId;

    @Override
    public void setOnUserTeamCallback(OnUserTeamCallback callback) {
        teamCallback = callback;
    }

    @Override
    public void subscribe(final Callback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Detaching the previous listener first keeps its late pushes out of the map emptied on
        // the next line, so only one subscription feeds teamsById at a time.
        unsubscribe();
        teamsById.clear();

        // The same fresh id is used to register the listener and as the request id, pairing the
        // two; the listener is registered before the request goes out below.
        subscribeRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamsUpdate2(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(subscribeRequestId);
        req.setSubscribe(true);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "groups");
        logger.trace("subscribe(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveTeams(final Callback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Unlike subscribe, this sends a one-shot request with no listener registration and does
        // not clear teamsById, so its result merges into whatever the cache already holds.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "groups");
        logger.trace("retrieveTeams(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });
    }

    @Override
    public void createTeam(String name, final Callback<UserTeam> callback) {
        JsonRequest req = new JsonRequest("CREATE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("name", name);
        logger.trace("createTeam(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // A SUCCESS without data or without a team_id calls neither onCompleted
                        // nor onError; any non-SUCCESS code reports error code 0 with a null
                        // description.
                        String teamId = data.stringValueWithKey("team_id");
                        if (!StringUtils.isEmpty(teamId)) {
                            // If a subscription ADD for this team was handled first, reusing the
                            // cached entry keeps one instance per id; otherwise the new team is
                            // cached so later UPDATE or DELETE pushes find it.
                            UserTeam team = teamsById.get(teamId);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), teamId);
                                teamsById.put(teamId, team);
                            }

                            if (callback != null) {
                                callback.onCompleted(team);
                            }
                        }
                    }
                } else if (callback != null) {
                    callback.onError(0, null);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    private void unsubscribe() {
        // A null or empty id means no subscription is active, so repeated calls do nothing after
        // the first.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    private void handleRetrieveTeamsResponse(JsonResponse response, Callback<Collection<UserTeam>> callback) {
        logger.info("handelRetrieveTeamsResponse(), response={}", response);

        // A null response is dropped without invoking the callback.
        if (response == null) return;

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Entries are added and never removed here, so teams from earlier responses remain
                // until a DELETE push or subscribe clears them.
                List<JsonResponseData> groups = data.datasWithKey("groups");
                if (groups != null) {
                    for (JsonResponseData item : groups) {
                        String id = item.stringValueWithKey("id");
                        UserTeam team = new UserTeam(binderSdk.getUserId(), id);
                        // Only teams whose type is 10 are cached and returned; other groups in the
                        // list are skipped.
                        if (team.getType() == 10)
                            teamsById.put(id, team);
                    }
                }
            }

            if (callback != null) {
                // The callback receives the map's live values view, not a copy, so later ADD or
                // DELETE pushes change what it holds.
                callback.onCompleted(teamsById.values());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private void handleTeamsUpdate2(JsonResponse response) {
        logger.info("handleTeamsUpdate(), response={}", response);

        if (response == null) return;

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Each list stays null until a matching item appears, so listener methods fire
                // only for operations present in this batch.
                List<UserTeam> addedArray = null;
                List<UserTeam> updatedArray = null;
                List<UserTeam> deletedArray = null;

                List<JsonResponseData> groups = data.datasWithKey("groups");
                if (groups != null) {
                    for (JsonResponseData item : groups) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // Example: items {a, ADD}, {b, UPDATE} with b uncached, and {c, DELETE}
                        // with c cached give onTeamsCreated([a]) and onTeamsDeleted([c]) with no
                        // update call; items with any other operation are ignored.
                        if ("ADD".equals(operation)) {
                            // An ADD for an already cached id reuses that instance, so two ADDs of
                            // the same id in one batch list the same object twice.
                            UserTeam team = teamsById.get(id);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), id);
                                teamsById.put(id, team);
                            }

                            if (addedArray == null)
                                addedArray = new ArrayList<>();
                            addedArray.add(team);

                        } else if ("UPDATE".equals(operation)) {
                            UserTeam team = teamsById.get(id);
                            if (team != null) {
                                if (updatedArray == null)
                                    updatedArray = new ArrayList<>();
                                updatedArray.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            UserTeam team = teamsById.remove(id);
                            if (team != null) {
                                if (deletedArray == null)
                                    deletedArray = new ArrayList<>();
                                deletedArray.add(team);
                            }
                        }
                    }
                }

                // The cache is updated even when no listener is set; listeners are notified in the
                // fixed order created, updated, deleted.
                if (teamCallback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        teamCallback.onTeamsCreated(addedArray);
                    }

                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        teamCallback.onTeamsUpdated(updatedArray);
                    }

                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        teamCallback.onTeamsDeleted(deletedArray);
                    }
                }
            }
        }
    }
}
