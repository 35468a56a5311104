/*
 * Tracks the agents of a user object in a map keyed by agent id and sends agent requests through
 * the shared SDK: set passcode, list folders, and upload a resource into a binder. init must run
 * first, because retrieveAgents and both handlers read the stored user. retrieveAgents opens a
 * RETRIEVE_LIST subscription whose onExecute path fills the map and answers the caller with a
 * snapshot. Its onResponse path applies ADD/UPDATE/DELETE pushes and reports them to the
 * OnXeAgentCallback given to init. The folder and upload requests are one-shot, each with a fresh
 * request id, reporting SUCCESS or the response's error code and description to its own callback;
 * cleanup detaches the subscription listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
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

public class XeAgentInteractorImpl implements XeAgentInteractor {

    private final static Logger logger = LoggerFactory.getLogger(XeAgentInteractorImpl.class);
    /**
     * Agent cache shared by the full-list and update handlers; every entry is given the user's
     * object id, not one read from the response.
     */
    private Map<String, XeAgent> agentsById = new HashMap<>();
    /**
     * Set by init; retrieveAgents and both response handlers dereference it, so it must be
     * non-null before a subscription starts.
     */
    private UserObject user;
    /**
     * Id of the current subscription listener, null when none; cleared by unsubscribe.
     */
    private String subscribeRequestId;
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    private OnXeAgentCallback agentCallback;

    @Override
    public void init(UserObject user, OnXeAgentCallback callback) {
        this.user = user;
        agentCallback = callback;
    }

    @Override
    public String getAgentDownloadLink() {
        return null;
    }

    @Override
    public void retrieveAgents(final Callback<List<XeAgent>> callback) {
        // Dropping the previous listener first means repeated calls keep a single subscription.
        // The agent map is not cleared, so earlier entries persist into the next snapshot.
        unsubscribe();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The id is generated and the listener registered before the request, carrying the same
        // id, is sent, so the listener is in place when the request goes out.
        subscribeRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveAgentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleAgentsUpdate(response);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(user.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "agents");
        logger.info("retrieveAgents(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void setPasscode(XeAgent agent, String passcode) {
        // Both guards only log and return, so an empty passcode or null agent produces no request.
        if (StringUtils.isEmpty(passcode)) {
            logger.warn("<passcode> cannot be empty!");
            return;
        }
        if (agent == null) {
            logger.warn("<agent> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_SET_PASSCODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("passcode", passcode);
        // the request carries the passcode, so only the agent id is logged
        logger.info("setPasscode(), agentId={}", agent.getId());

        // The reply is only logged; callers get no success or failure signal from this method.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("setPasscode(), response={}", response);
            }
        });
    }

    @Override
    public void clearPasscode(XeAgent agent) {

    }

    @Override
    public void listAgentRootFolder(final XeAgent agent, final OnListAgentRootFolderCallback callback) {
        if (agent == null) {
            logger.warn("<agent> cannot be null!");
            return;
        }
        // Targets the agent's root by sending the agent id as the item id; listFolder below sends
        // the same request type with an entry's id instead.
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        logger.info("listAgentRootFolder(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // On success the agent passed in is handed back; the response data is not
                        // read here.
                        callback.onListAgentRootFolderRequestSuccess(agent);
                    }
                } else if (callback != null) {
                    callback.onListAgentRootFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void refreshAgentRootFolder(XeAgent agent) {

    }

    @Override
    public void listFolder(final Entry entry, final OnListFolderCallback callback) {
        if (entry == null) {
            logger.warn("<entry> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(entry.getId());
        req.setObjectId(entry.getObjectId());
        logger.info("listFolder(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // On success the original entry is returned unchanged; no listing is
                        // parsed from the response.
                        callback.onListFolderRequestSuccess(entry);
                    }
                } else if (callback != null) {
                    callback.onListFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });

    }

    @Override
    public void refreshFolder(XeAgent agent, Entry entry) {

    }

    @Override
    public void importEntryTo(final XeAgent agent, Entry entry, String destBinderId, final Callback<Void> callback) {
        // A missing agent, entry or destination binder id only logs a warning, and the callback is
        // not invoked in those cases.
        if (agent == null || entry == null) {
            logger.warn("<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            logger.warn("<destBinderId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The agent is the request target, while board_id and entry_id name the destination binder
        // and the entry to upload.
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("board_id", destBinderId);
        req.addDataItem("entry_id", entry.getId());
        logger.info("importEntryTo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Success carries no payload, so onCompleted receives null as the Void
                        // result.
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    private void unsubscribe() {
        // A null or empty id means no subscription is active, so calling this twice or before any
        // subscription does nothing.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    private void handleRetrieveAgentsResponse(JsonResponse response, Callback<List<XeAgent>> callback) {
        if (response == null) {
            logger.warn("no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // A SUCCESS with no data still completes with whatever the map already holds.
                List<JsonResponseData> dataAgents = data.datasWithKey("agents");
                if (dataAgents != null) {
                    for (JsonResponseData item : dataAgents) {
                        String id = item.stringValueWithKey("id");
                        XeAgent agent = new XeAgent();
                        agent.setId(id);
                        agent.setObjectId(user.getObjectId());

                        // An id that is already cached gets a new XeAgent instance here, replacing
                        // the object earlier callbacks received; entries are never removed by this
                        // handler.
                        agentsById.put(id, agent);
                    }
                }
            }
            if (callback != null) {
                // The caller receives a copied list, so later pushes change agentsById without
                // altering it.
                callback.onCompleted(new ArrayList<>(agentsById.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private void handleAgentsUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // The lists are allocated up front, so emptiness alone decides whether each listener
            // method fires.
            List<XeAgent> updatedArray = new ArrayList<>();
            List<XeAgent> addedArray = new ArrayList<>();
            List<XeAgent> deletedArray = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataAgents = data.datasWithKey("agents");
                if (dataAgents != null) {
                    for (JsonResponseData item : dataAgents) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // Example: {x, ADD} uncached, {y, UPDATE} cached and {z, DELETE} uncached
                        // yield onAgentsCreated([x]) then onAgentsUpdated([y]); z is not reported
                        // because remove returned null.
                        if ("ADD".equals(operation)) {
                            // Unlike the full-list handler, ADD reuses a cached agent instead of
                            // replacing it, so listeners keep the same object.
                            XeAgent agent = agentsById.get(id);
                            if (agent == null) {
                                agent = new XeAgent();
                                agent.setId(id);
                                agent.setObjectId(user.getObjectId());

                                agentsById.put(id, agent);
                            }
                            addedArray.add(agent);

                        } else if ("UPDATE".equals(operation)) {
                            XeAgent agent = agentsById.get(id);
                            if (agent != null) {
                                updatedArray.add(agent);
                            }
                        } else if ("DELETE".equals(operation)) {
                            XeAgent agent = agentsById.remove(id);
                            if (agent != null) {
                                deletedArray.add(agent);
                            }
                        }
                    }
                }
                // Map changes apply even without a listener; notification order is created,
                // updated, deleted, and a null data block produces no notification.
                if (agentCallback != null) {
                    if (!addedArray.isEmpty()) {
                        agentCallback.onAgentsCreated(addedArray);
                    }
                    if (!updatedArray.isEmpty()) {
                        agentCallback.onAgentsUpdated(updatedArray);
                    }
                    if (!deletedArray.isEmpty()) {
                        agentCallback.onAgentsDeleted(deletedArray);
                    }
                }
            }
        }
    }
}
