/*
 * Runs one live meeting session on top of a request/response SDK. A start or join request returns
 * a board id and meeting key, which parseSession stores before it subscribes to session events and
 * comments. When the event layer reports the session ready, the roster list and the file/page list
 * are subscribed as well. Server pushes then keep the participant, file and page maps current and
 * are forwarded to the roster, file/page and component listeners. Status queries read SDK
 * properties keyed by the stored board id, so they only mean something after a start or join
 * succeeds; init must come first and cleanup drops subscriptions and listeners.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of a single session at a time: parseSession overwrites binderId and sessionId,
 * and board-scoped requests use binderId as their object id.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    private static final String logTag = LiveSessionInteractorImpl.class.getSimpleName();

    /**
     * Assigned only in init; many methods call it without a null check, so init must run before
     * any request or property read.
     */
    private MxBinderSdk sdk;

    /**
     * Board id of the current meeting, taken from "board_id" in the start or join response; null
     * until then, and it keys every SDK property read in this class.
     */
    private String binderId;
    /**
     * Meeting key from "meet_key" in the start or join response; leaveMeet and endMeet send
     * nothing while it is empty.
     */
    private String sessionId;

    private BinderObject binderObject;
    /**
     * Created lazily by subscribeEvents and released and nulled by cleanup, so one instance serves
     * all repeated subscribeEvents calls until cleanup.
     */
    private LiveSessionEvents sessionEvents;

    /**
     * The three listeners are nulled by cleanup, and every event handler here checks them for null
     * before calling, so events that arrive late are dropped quietly.
     */
    private OnLiveSessionEventListener sessionListener;
    private OnSessionRosterEventsListener rosterListener;
    private OnComponentStartedListener componentListener;

    /**
     * Generated once in init and reused both as the request id of the comments subscription and as
     * the key to unregister it.
     */
    private String commentsSubscribeId;
    /**
     * videoStarted and audioStarted hold the last result of checkVideoAudioStatus, so a Video or
     * Audio component start is reported only on a change from false to true.
     */
    private boolean videoStarted;
    private boolean audioStarted;
    /**
     * Set to true the first time a non-empty comments list arrives; this class never clears it.
     */
    private boolean chatStarted;

    /**
     * Null whenever no roster subscription is registered; unsubscribeRosters resets it.
     */
    private String rosterSubscribeId;
    /**
     * Rebuilt on each getMyRoster call rather than read from here.
     */
    private SessionRoster myRoster;
    /**
     * Cached by getPresenter and rebuilt only when the server's presenter roster id differs from
     * the cached participant's id.
     */
    private Participant presenter;
    /**
     * Keyed by participant id as returned by SessionRoster.getParticipantId or
     * SessionRoster.itemId2ParticipantId; the roster handlers add and remove entries and
     * getMyRoster may add one.
     */
    private HashMap<String, Participant> participants = new HashMap<>();

    /**
     * Files keyed by file id and pages keyed by page id; getSharingPage can insert a bare
     * placeholder page into pages that never goes into allPages.
     */
    private Map<String, BinderFile> files;
    private Map<String, BinderPage> pages;
    /**
     * Pages in arrival order from the initial listing and later PAGE_CREATE pushes; getAllPages
     * hands out this same list, so callers see later changes.
     */
    private List<EntityBase> allPages = new ArrayList<>();

    /**
     * Request id of the file/page subscription, also the key used to unregister it; null or empty
     * when none is active.
     */
    private String pagesSubscribeId;
    /**
     * Notified of file and page creation and deletion pushed through handlePagesUpdate.
     */
    private List<OnFilePageEventListener> filePageListeners = new ArrayList<>();
    /**
     * Messages waiting to be posted; postServerLog appends here first and empties the list after
     * each send.
     */
    private List<ServerLogObject> serverLogs = new ArrayList<>();

    /**
     * Set from conference start, update and end events; when true, the matching isXConfReady
     * method returns true without reading the SDK property.
     */
    private boolean audioConfActive;
    private boolean videoConfActive;
    private boolean screenShareConfActive;

    /**
     * Only allocates the file and page maps; nothing can be sent until init supplies the SDK.
     */
    public LiveSessionInteractorImpl() {
        MxLogger.w(logTag, "LiveSessionInteractorImpl constructor");
        files = new HashMap<>();
        pages = new HashMap<>();
    }

    /**
     * Stores the SDK and the two listeners and creates the comments subscription id; it sends no
     * request, so start or join must follow.
     */
    @Override
    public void init(MxBinderSdk sdk, OnLiveSessionEventListener listener,
                     OnSessionRosterEventsListener rosterEventsListener) {
        MxLogger.w(logTag, "init");
        this.sdk = sdk;
        this.sessionListener = listener;
        this.rosterListener = rosterEventsListener;
        commentsSubscribeId = UUID.randomUUID().toString();
    }

    @Override
    public void cleanup() {
        MxLogger.w(logTag, "cleanup");
        // The event layer is cleaned up first, then the comments, roster and page subscriptions
        // are unregistered, and only after that are listeners nulled.
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        unsubscribeEvents();
        unsubscribeRosters();
        unsubscribePages();

        rosterListener = null;
        sessionListener = null;
        componentListener = null;
        presenter = null;
    }

    /**
     * Starts a meeting with only a topic; equivalent to startMeetRequest(topic, null, null, false,
     * callback).
     */
    @Override
    public void startMeet(String topic, final Interactor.Callback<String> callback) {
        startMeet(topic, null, callback);
    }

    /**
     * Starts a meeting linked to an existing board through original_board_id, with auto recording
     * off; the meeting board id is left to the server.
     */
    @Override
    public void startMeet(String topic, String originalBinderId, final Interactor.Callback<String> callback) {
        startMeetRequest(topic, null, originalBinderId, false, callback);
    }

    /**
     * Starts a meeting on a given meeting board with a chosen auto recording flag; no original
     * board id is sent.
     */
    @Override
    public void startMeet(String topic, String meetBinderId, boolean autoRecordEnabled, Interactor.Callback<String> callback) {
        startMeetRequest(topic, meetBinderId, null, autoRecordEnabled, callback);
    }

    /**
     * Joins by meeting key; on success the callback is not called here but passed through
     * parseSession and called with the session id only once the event layer reports the session
     * ready.
     */
    @Override
    public void joinMeet(String sessionId, final Interactor.Callback<String> callback) {
        MxLogger.d(logTag, "joinMeet sessionId=" + sessionId);
        JsonRequest request = new JsonRequest("JOIN_MEET");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        // With an empty key the request goes out without meet_key, and the server decides the
        // result.
        if (!TextUtils.isEmpty(sessionId))
            request.addDataItem("meet_key", sessionId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Three outcomes: success starts session setup, a finished failure goes to
                // onError, and a pending response is only logged while the SDK waits for the final
                // one.
                if (response.isRequestSuccess()) {
                    parseSession(response.getDatas(), callback);
                } else if (response.isRequestDone()) {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorDescription();
                    MxLogger.e(logTag, "joinMeet OnResponse = " + errorCode + " desc=" + errorMessage);
                    callback.onError(errorCode, errorMessage);
                } else {
                    MxLogger.e(logTag, "joinMeet OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

    /**
     * Logs to the server before anything else, so the log is sent while binderId is still set.
     */
    @Override
    public void leaveMeet(final Interactor.Callback<Boolean> callback) {
        postServerLog(logTag, "leaveMeet mSessionId=" + sessionId);
        if (!TextUtils.isEmpty(sessionId)) {
            JsonRequest request = new JsonRequest("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", sessionId);
            sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // Only a response that is neither successful nor pending reports an error, so
                    // a pending response already reports completion with true.
                    if (!response.isRequestSuccess() && !response.isRequestPending()) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    } else {
                        callback.onCompleted(true);
                    }
                }
            });
        } else if (callback != null) {
            callback.onCompleted(true);
        } else {
            MxLogger.w(logTag, "leaveMeet mSessionId is null!");
        }
    }

    /**
     * Ends the meeting for everyone by meeting key; when the key is empty nothing is sent and the
     * callback is not called.
     */
    @Override
    public void endMeet(final Interactor.Callback<Boolean> callback) {
        if (!TextUtils.isEmpty(sessionId)) {
            JsonRequest request = new JsonRequest("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", sessionId);
            sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // Pending responses are skipped, so the callback fires once, on the final
                    // response.
                    if (!response.isRequestDone()) {
                        return;
                    }
                    if (response.isRequestSuccess()) {
                        callback.onCompleted(true);
                    } else {
                        MxLogger.w(logTag, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        }
    }

    /**
     * Asks the server to move the shared view to the given page of this board; the callback is
     * optional and gets null on success.
     */
    @Override
    public void switchToPage(String pageID, final Interactor.Callback<Void> callback) {
        logMessage("switchToPage pageId=" + pageID);
        JsonRequest request = new JsonRequest("SWITCH_PAGE");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("page_id", pageID);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String sequence) {
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    MxLogger.e(logTag, "switchToPage to " + pageID + " failed");
                    logMessage("switchToPage failed pageId=" + pageID +
                            " error=" + jsonResponse.getErrorDescription());
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The participant must be a SessionRoster, since its roster id is read through a cast; the
     * callback is called without a null check, so callers pass one.
     */
    @Override
    public void setPresenterTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        logMessage("setPresenterTo participant=" + participant);
        JsonRequest request = new JsonRequest("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("roster_id", ((SessionRoster) participant).getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    MxLogger.e(logTag, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getEmail());
                    logMessage("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Makes the current user the presenter using the roster from getMyRoster, so a session must be
     * active for binderId to be set.
     */
    @Override
    public void setPresenterToSelf(Interactor.Callback<Boolean> callback) {
        setPresenterTo(getMyRoster(), callback);
    }

    /**
     * Hands the host role to the given roster id; like setPresenterTo it casts to SessionRoster
     * and calls the callback without a null check.
     */
    @Override
    public void setHostTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        logMessage("setHostTo participant=" + participant);
        JsonRequest request = new JsonRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("roster_id", ((SessionRoster) participant).getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    MxLogger.e(logTag, "setHostTo failed to set host to " + ((SessionRoster) participant).getEmail());
                    logMessage("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Asks the server to return the host role to the current user; no roster id is sent, only the
     * board id.
     */
    @Override
    public void reclaimHost(final Interactor.Callback<Boolean> callback) {
        logMessage("reclaimHost ");
        JsonRequest request = new JsonRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    MxLogger.e(logTag, "reclaimHost: failed with error=" + response.getErrorDescription());
                    logMessage("reclaimHost failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Asks the server whether two rosters belong to the same user; success means a match and any
     * error response means otherwise.
     */
    @Override
    public void sameUser(SessionRoster roster1, SessionRoster roster2, final Interactor.Callback<Void> callback) {
        if (roster1 == null || roster2 == null) {
            // A missing roster is reported as error code 0 with a null message without contacting
            // the server.
            if (callback != null) {
                callback.onError(0, null);
            }
            return;
        }

        JsonRequest request = new JsonRequest("MATCH_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        // The first roster goes as the item id and the second as the "roster_id" data item.
        request.setItemId(roster1.getId());
        request.addDataItem("roster_id", roster2.getId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Returns true at once if an audio conference event was seen; otherwise it falls back to the
     * board's is_audio_conf_in_progress property, for example after events were missed.
     */
    @Override
    public boolean isAudioConfReady() {
        if (audioConfActive) {
            return true;
        }
        return sdk.getPropertyBoolValue(binderId, null, "is_audio_conf_in_progress");
    }

    /**
     * Same pattern as isAudioConfReady, using the video conference flag and
     * is_video_conf_in_progress.
     */
    @Override
    public boolean isVideoConfReady() {
        if (videoConfActive) {
            return true;
        }
        return sdk.getPropertyBoolValue(binderId, null, "is_video_conf_in_progress");
    }

    /**
     * Same pattern, using the screen share flag and desktop_share_is_in_progress.
     */
    @Override
    public boolean isScreenShareConfReady() {
        if (screenShareConfActive) {
            return true;
        }
        return sdk.getPropertyBoolValue(binderId, null, "desktop_share_is_in_progress");
    }

    /**
     * Reads is_presenter for the current user from the board; false before init.
     */
    @Override
    public boolean isPresenter() {
        if (sdk == null) {
            return false;
        }

        boolean isPresenter = sdk.getPropertyBoolValue(binderId, null, "is_presenter");
        MxLogger.d(logTag, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    /**
     * Reads is_host for the current user from the board; false before init.
     */
    @Override
    public boolean isHost() {
        if (sdk == null) {
            return false;
        }

        return sdk.getPropertyBoolValue(binderId, null, "is_host");
    }

    /**
     * Reads presenter_roster on every call and keeps the cached participant while its id matches;
     * for example, cached id "r1" with property "r1" returns the same object, while "r2" builds a
     * new SessionRoster.
     */
    @Override
    public Participant getPresenter() {
        if (sdk == null) {
            return null;
        }
        String rosterId = sdk.getPropertyStringValue(binderId, null, "presenter_roster");
        if (presenter == null || !StringUtils.equals(presenter.getParticipantId(), rosterId)) {
            presenter = new SessionRoster(sdk, binderId, rosterId);
        }
        return presenter;
    }

    /**
     * Linear scan over all participants that returns the first whose SSRC equals the argument, or
     * null; each participant is cast to SessionRoster.
     */
    @Override
    public Participant getParticipantBySSRC(long ssrc) {
        for (Participant p : participants.values()) {
            if (((SessionRoster) p).getSsrc() == ssrc) {
                return p;
            }
        }
        return null;
    }

    /**
     * Direct map lookup, so the argument must be a participant id as used for the map keys.
     */
    @Override
    public Participant getParticipantByRosterId(String rosterId) {
        return participants.get(rosterId);
    }

    /**
     * Reads page_share_sharing_page and returns the matching page from the map, or null when
     * nothing is shared or before a session exists.
     */
    @Override
    public BinderPage getSharingPage() {
        if (sdk == null || binderId == null) {
            return null;
        }

        String sharingPageItemId = sdk.getPropertyStringValue(binderId, null, "page_share_sharing_page");
        if (StringUtils.isNotEmpty(sharingPageItemId)) {
            BinderPage sharingPage = pages.get(sharingPageItemId);
            // An unknown page id gets a bare page with only board and page ids, kept in pages so
            // later calls return the same object.
            if (sharingPage == null) {
                sharingPage = new BinderPage();
                sharingPage.setObjectId(binderId);
                sharingPage.setId(sharingPageItemId);
                pages.put(sharingPageItemId, sharingPage);
            }
            return sharingPage;
        }
        return null;
    }

    /**
     * Null ids return null without touching the map; unknown ids also give null.
     */
    @Override
    public BinderPage getPageById(String pageId) {
        if (pageId == null) {
            return null;
        }
        return pages.get(pageId);
    }

    /**
     * Returns the board's recording_status integer, or 0 before init.
     */
    @Override
    public int getRecordingState() {
        if (sdk == null) {
            return 0;
        }

        return sdk.getPropertyIntValue(binderId, null, "recording_status");
    }

    /**
     * Requests the public recording URL of this meeting; on success the callback gets the "url"
     * value, or null when the response carries no data.
     */
    @Override
    public void fetchRecordingUrl(final Interactor.Callback<String> callback) {
        logMessage("fetchRecordingUrl");
        JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    String url = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onCompleted(url);
                    }
                } else {
                    logMessage("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Resolves the current user's roster in two reads: myself_roster gives a roster item id, and
     * that item's id property gives the key used to look it up in participants.
     */
    @Override
    public Participant getMyRoster() {
        if (binderId == null) {
            MxLogger.e(logTag, "getMyRoster, Meet isn't initialized!");
            return null;
        }

        String myRosterItemId = sdk.getPropertyStringValue(binderId, "", "myself_roster");
        String myRosterId = sdk.getPropertyStringValue(binderId, myRosterItemId, "id");
        myRoster = (SessionRoster) participants.get(myRosterId);

        // When no participant is stored under that key, a new SessionRoster is built from the item
        // id and stored, so later calls return the same object.
        if (myRoster == null) {
            MxLogger.w(logTag, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(sdk, binderId, myRosterItemId);
            participants.put(myRosterId, myRoster);
        }

        return myRoster;
    }

    /**
     * Returns a new list, so callers may change it without touching the map; the participants in
     * it are the shared objects.
     */
    @Override
    public List<Participant> getParticipants() {
        return new ArrayList<>(participants.values());
    }

    /**
     * Reads the board's topic property; returns an empty string before init or before a session
     * exists.
     */
    @Override
    public String getSessionTopic() {
        if (sdk != null && !TextUtils.isEmpty(binderId)) {
            return sdk.getPropertyStringValue(binderId, "", "topic");
        }
        return "";
    }

    @Override
    public String getSessionKey() {
        // Returns the meeting key stored by parseSession, or null before start or join.
        return sessionId;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * Builds a UserBinder from the board's user_board property with the current SDK user id as its
     * object id; returns null when that property is empty.
     */
    @Override
    public UserBinder getUserBinder() {
        UserBinder userBinder = null;
        String id = sdk.getPropertyStringValue(binderId, "", "user_board");
        if (!StringUtils.isEmpty(id)) {
            userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(sdk.getUserId());
        }

        return userBinder;
    }

    /**
     * Scans every known page, placeholders from getSharingPage included, for a desktop share page
     * type.
     */
    @Override
    public boolean hasDSPage() {
        for (BinderPage page : pages.values()) {
            if (page.getType() == BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without an SDK there is no sharing to stop, so completion is reported at once.
     */
    @Override
    public void stopPageSharing(final Interactor.Callback<Void> callback) {
        logMessage("stopPageSharing mSdk=" + sdk);
        if (sdk == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        JsonRequest request = new JsonRequest("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMessage("stopPageSharing failed with error=" + response.getErrorDescription() +
                            " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * File sharing counts as started only when page sharing is on, a sharing page is known, and
     * that page is not a screen share page.
     */
    @Override
    public boolean isFileShareStarted() {
        if (!isPageSwitched()) {
            return false;
        }
        BinderPage page = getSharingPage();
        if (page == null) {
            return false;
        }

        return !page.isScreenShare();
    }

    /**
     * Counts any participant with the camera on, the current user included, unlike
     * checkVideoAudioStatus which skips the current user.
     */
    @Override
    public boolean isVideoStarted() {
        boolean hasVideo = false;
        for (Participant participant : participants.values()) {
            if (participant.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                hasVideo = true;
                break;
            }
        }
        return hasVideo;
    }

    /**
     * True when any participant, the current user included, has a VoIP or call-in status other
     * than None.
     */
    @Override
    public boolean isAudioStarted() {
        boolean hasAudio = false;
        for (Participant participant : participants.values()) {
            if (participant.getVoipStatus() != Participant.VoipStatus.None ||
                    participant.getCallInStatus() != Participant.CallInStatus.None) {
                hasAudio = true;
                break;
            }
        }
        return hasAudio;
    }

    /**
     * Reflects the comments subscription: true once a non-empty comments list has been seen.
     */
    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    /**
     * The counterpart of isFileShareStarted: page sharing on and the sharing page is a screen
     * share page.
     */
    @Override
    public boolean isScreenShareStarted() {
        if (!isPageSwitched()) {
            return false;
        }
        BinderPage page = getSharingPage();
        if (page == null) {
            return false;
        }
        return page.isScreenShare();
    }

    /**
     * Reads page_share_is_started; false before init or before a session exists.
     */
    @Override
    public boolean isPageSwitched() {
        if (sdk != null && !TextUtils.isEmpty(binderId)) {
            boolean isPageSwitched = sdk.getPropertyBoolValue(binderId, null, "page_share_is_started");
            Log.d(logTag, "isPageSwitched switched=" + isPageSwitched);
            return isPageSwitched;
        }

        return false;
    }

    /**
     * Each recipient list is optional, and null or empty lists are left out of the request
     * entirely.
     */
    @Override
    public void inviteToMeet(List<String> emails, List<String> userIds,
                             List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> orgIds,
                             String message, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_INVITE_IN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // When notifications are off for this board the invite request is marked silent.
        if (sdk.isSendNotificationOff(binderId))
            req.setSilent(true);
        if (emails != null && !emails.isEmpty())
            req.addDataItem("emails", emails);
        if (userIds != null && !userIds.isEmpty())
            req.addDataItem("user_ids", userIds);
        if (uniqueIds != null && !uniqueIds.isEmpty())
            req.addDataItem("unique_ids", uniqueIds);
        if (teamIds != null && !teamIds.isEmpty())
            req.addDataItem("team_ids", teamIds);
        // Each organization becomes one entry; for example {"o1": ["u1", "u2"]} is sent as
        // cross_org_unique_ids [{"org_id": "o1", "unique_ids": ["u1", "u2"]}].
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
        MxLogger.d(logTag, "inviteToMeet(), req=" + req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMessage("inviteToMeet failed with error=" + response.getErrorDescription() +
                            " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the new screen share state for the current sharing page; getSharingPage reads the SDK
     * property on each call, so the page is re-read for the check and for the page id.
     */
    @Override
    public void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus state, final Interactor.Callback<Void> callback) {
        MxLogger.w(logTag, "setDesktopShareStatus state=" + state);
        logMessage("setDesktopShareStatus state=" + state);
        // When no screen share page is being shared, nothing is sent and the callback is not
        // called; the state change is only logged.
        if (null != getSharingPage() && getSharingPage().isScreenShare()) {
            JsonRequest request = new JsonRequest("SET_DESKTOP_SHARING_STATE");
            request.setObjectId(getBinderId());
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("page_id", getSharingPage().getId());
            request.addDataItem("state", state.getValue());
            sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (response.isRequestSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (response.isRequestDone()) {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        } else {
                            logMessage("setDesktopShareStatus fail to set state=" + response);
                            MxLogger.e(logTag, "setDesktopShareStatus fail to set state=" + response);
                        }
                    }
                }
            });
        } else {
            MxLogger.e(logTag, "setDesktopShareStatus mDSPage is null!");
            logMessage("setDesktopShareStatus there isn't screenshare page");
        }
    }

    /**
     * Stops a screen share in three chained server steps, each started only after the previous one
     * succeeds: set the state to Stopped, delete the share page, then stop page sharing.
     */
    @Override
    public void stopScreenSharing(final Interactor.Callback<Void> callback) {
        MxLogger.w(logTag, "stopScreenSharing isPresetner=" + isPresenter());
        postServerLog(logTag, "stopScreenSharing isPresetner=" + isPresenter());
        if (getSharingPage() != null && getSharingPage().isScreenShare()) {
            // Any failed step passes its error code and message straight to the caller's callback
            // and the chain stops there.
            setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus.Stopped, new Interactor.Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (null != callback) {
                        callback.onError(errorCode, message);
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    // The sharing page is checked again after the state change; if it is no longer
                    // a screen share page, the deletion and stop steps are skipped and completion
                    // is reported.
                    if (getSharingPage() != null && getSharingPage().isScreenShare()) {
                        deletePage(getSharingPage(), new Interactor.Callback<Void>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                if (null != callback) {
                                    callback.onError(errorCode, message);
                                }
                            }

                            @Override
                            public void onCompleted(Void data) {
                                stopPageSharing(new Interactor.Callback<Void>() {
                                    @Override
                                    public void onError(int errorCode, String message) {
                                        if (null != callback) {
                                            callback.onError(errorCode, message);
                                        }
                                    }

                                    @Override
                                    public void onCompleted(Void data) {
                                        if (null != callback) {
                                            callback.onCompleted(null);
                                        }
                                    }
                                });
                            }
                        });
                    } else if (null != callback) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.onCompleted(null);
            }
            postServerLog(logTag, "stopScreenSharing not sharing page");
        }
    }

    /**
     * Opens the file/page subscription: any earlier one is unregistered first, then a new id is
     * generated and the listener is registered under it before the long request is sent.
     */
    private void retrievePages2(final Interactor.Callback<List<EntityBase>> callback) {
        postServerLog(logTag, "retrievePages");
        unsubscribePages();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        pagesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(pagesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            // onExecute carries the full initial list and onResponse carries later incremental
            // pushes, so they go to separate handlers.
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handlePagesResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePagesUpdate(response);
            }
        });
        req.setRequestId(pagesSubscribeId);
        req.setObjectId(binderId);
        // A subscribed RETRIEVE_LIST of the "files" property with the is_load_pages filter, so
        // files arrive with their pages.
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.addDataItem("property", "files");

        MxLogger.d(logTag, "retrievePages(), req=" + req);
        sdk.sendLongRequest(req);
    }

    /**
     * Deletes one page on the server; the local maps are not changed here and are updated when a
     * PAGE_DELETE push arrives through handlePagesUpdate.
     */
    @Override
    public void deletePage(BinderPage page, final Interactor.Callback<Void> callback) {
        postServerLog(logTag, "deletePage page=" + page);
        // A null page is logged and ignored, and the callback is not called.
        if (page == null) {
            MxLogger.w(logTag, "deletePage(), <page> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_DELETE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The server expects a list of page ids, so the single id is wrapped in a one-element
        // list.
        req.addDataItem("pages", Arrays.asList(page.getId()));
        if (sdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }

        MxLogger.d(logTag, "deletePage(), req=" + req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(logTag, "deletePage with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and removals.
     */
    @Override
    public List<EntityBase> getAllPages() {
        return allPages;
    }

    /**
     * Returns a copy of the known files, in map order.
     */
    @Override
    public List<BinderFile> getAllFiles() {
        return new ArrayList<>(files.values());
    }

    /**
     * Deletes every known file in one request; the local variable is a snapshot copy of the files
     * map that shadows the field.
     */
    @Override
    public void deleteAllFiles(final Interactor.Callback<Void> callback) {
        List<BinderFile> files = getAllFiles();
        // With no known files the callback completes at once without a request.
        if (files == null || files.size() == 0) {
            if (null != callback) {
                callback.onCompleted(null);
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        if (sdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        // Only file ids are sent; the local files map is left as is until DELETE items arrive in a
        // page update.
        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }

        req.addDataItem("files", fileNames);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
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

    /**
     * Plain list add, so the same listener added twice is notified twice; remove drops one
     * occurrence.
     */
    @Override
    public void addOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageListeners.add(listener);
    }

    @Override
    public void removeOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageListeners.remove(listener);
    }

    /**
     * Every message is queued first, so messages posted before a session exists stay queued and go
     * out with the first later call that has an SDK and board id.
     */
    @Override
    public void postServerLog(String moduleName, String message) {
        serverLogs.add(new ServerLogObject(moduleName, message));

        if (sdk == null || TextUtils.isEmpty(binderId)) {
            MxLogger.e(logTag, "postServerLog isdk is invalid!");
            return;
        }

        // The queue is checked for entries before a request is built.
        if (serverLogs.size() < 1) {
            return;
        }

        JsonRequest request = new JsonRequest("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        JSONArray jsonLogArray = new JSONArray();
        // Each queued message becomes a JSON object with platform "Android" and the message text;
        // for example two queued messages plus a new one send one POST_LOG with three entries.
        try {
            for (ServerLogObject log : serverLogs) {
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("platform", "Android");
                jsonMessage.put("message", log.toString());
                jsonLogArray.put(jsonMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addDataItem("log", jsonLogArray);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    MxLogger.e(logTag, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
        // The queue is cleared right after the send, whatever the response, so failed batches are
        // not retried.
        serverLogs.clear();
    }

    /**
     * binderId and sessionId must be set before the subscriptions below, since both use the board
     * id; the start or join callback goes to subscribeEvents and is completed only when the
     * session is ready.
     */
    private void parseSession(JsonResponseData datas, final Interactor.Callback<String> callback) {
        binderId = datas.stringValueWithKey("board_id");
        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        sessionId = datas.stringValueWithKey("meet_key");
        MxLogger.w(logTag, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionId);
        subscribeEvents(callback);
        subscribeComments();
    }

    /**
     * The event callbacks are attached only when the event layer is first created; later calls
     * reuse it and only subscribe again.
     */
    private void subscribeEvents(final Interactor.Callback<String> callback) {
        MxLogger.w(logTag, "subscribeEvents");
        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(sdk, binderId);
            sessionEvents.setOnSessionEventCallback(new LiveSessionEvents.OnSessionEventListener() {
                @Override
                public void onSessionReady() {
                    MxLogger.w(logTag, "subscribeEvents->onSessionReady");
                    postServerLog(logTag, "onSessionReady retrieve pages");
                    subscribeRosters();
                    retrievePages2(null);
                    if (callback != null) {
                        callback.onCompleted(sessionId);
                    }
                }

                @Override
                public void onSessionTimeEasped(long timeInSeconds) {
                    // Forwards the elapsed session time in seconds to the session listener and
                    // logs it to the server.
                    MxLogger.w(logTag, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(logTag, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (null != sessionListener) {
                        sessionListener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                @Override
                public void onSessionUpdated() {
                    MxLogger.w(logTag, "onSessionUpdated ");
                    if (sessionListener != null) {
                        sessionListener.onSessionUpdated();
                    }
                }

                // Expiry and end are forwarded to the session listener as distinct events; neither
                // clears local state here.
                @Override
                public void onSessionExpired() {
                    MxLogger.w(logTag, "onSessionExpired ");
                    postServerLog(logTag, "onSessionExpired");
                    if (sessionListener != null) {
                        sessionListener.onSessionExpired();
                    }
                }

                @Override
                public void onSessionEnded() {
                    MxLogger.w(logTag, "onSessionEnded ");
                    postServerLog(logTag, "onSessionEnded");
                    if (sessionListener != null) {
                        sessionListener.onSessionEnded();
                    }
                }

                @Override
                public void onPresenterChange() {
                    postServerLog(logTag, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onPresenterChanged();
                    }
                }

                @Override
                public void onHostChange() {
                    postServerLog(logTag, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onHostChanged();
                    }
                }
            });

            sessionEvents.setOnConnectionEventCallback(new LiveSessionEvents.OnConnectionEventListener() {
                // Reconnection is only reported after a disconnection was seen
                private boolean disconnected = false;

                // Reports the drop to the session listener and marks it, so a later reconnect can
                // be reported.
                @Override
                public void onDisconnected() {
                    MxLogger.d(logTag, "onDisconnected ");
                    postServerLog(logTag, "onDisconnected");
                    if (sessionListener != null) {
                        sessionListener.onSessionDisconnected();
                    }

                    disconnected = true;
                }

                @Override
                public void onReconnected() {
                    MxLogger.d(logTag, "onReconnected ");
                    postServerLog(logTag, "onReconnected isDisconnected=" + disconnected);
                    if (sessionListener != null) {
                        if (disconnected) {
                            sessionListener.onSessionReconnected();
                        }
                    }
                }

                @Override
                public void onReconnectingTimeout() {
                    MxLogger.d(logTag, "onReconnectingTimeout");
                    postServerLog(logTag, "onReconnectingTimeout");
                    if (sessionListener != null) {
                        sessionListener.onSessionReconnectingTimeout();
                    }
                }
            });
            // Both a start and an update mark the audio conference active, so an update seen
            // without a start still counts.
            sessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
                @Override
                public void onAudioConfStarted() {
                    postServerLog(logTag, "onAudioConfStarted");
                    audioConfActive = true;
                }

                @Override
                public void onAudioConfUpdated() {
                    postServerLog(logTag, "onAudioConfUpdated");
                    audioConfActive = true;
                }

                @Override
                public void onAudioConfEnded() {
                    postServerLog(logTag, "onAudioConfEnded");
                    audioConfActive = false;
                }

                // Host mute and unmute are only logged to the server; no listener is told.
                @Override
                public void onAudioMutedByHost() {
                    postServerLog(logTag, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmutedByHost() {
                    postServerLog(logTag, "onAudioUnmutedByHost");
                }
            });
            // Same start, update and end handling as the audio events, for the video conference
            // flag.
            sessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {
                @Override
                public void onVideoConfStarted() {
                    postServerLog(logTag, "onVideoConfStarted");
                    videoConfActive = true;
                }

                @Override
                public void onVideoConfUpdated() {
                    postServerLog(logTag, "onVideoConfUpdated");
                    videoConfActive = true;
                }

                @Override
                public void onVideoConfEnded() {
                    postServerLog(logTag, "onVideoConfEnded");
                    videoConfActive = false;
                }
            });
            // Conference start, update and end drive screenShareConfActive; the share start also
            // reports a ScreenShare component start.
            sessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    postServerLog(logTag, "onScreenShareConfStarted");
                    screenShareConfActive = true;
                }

                @Override
                public void onScreenShareConfUpdated() {
                    postServerLog(logTag, "onScreenShareConfUpdated");
                    screenShareConfActive = true;
                }

                @Override
                public void onScreenShareConfEnded() {
                    postServerLog(logTag, "onScreenShareConfEnded");
                    screenShareConfActive = false;
                }

                @Override
                public void onScreenShareStarted(String pageItemId) {
                    postServerLog(logTag, "onScreenShareStarted pageItemId=" + pageItemId);
                    if (componentListener != null) {
                        componentListener.onComponentStarted(MxSession.ComponentType.ScreenShare);
                    }
                }

                @Override
                public void onScreenSharePaused() {
                    postServerLog(logTag, "onScreenSharePaused");
                }

                @Override
                public void onScreenShareResumed() {
                    postServerLog(logTag, "onScreenShareResumed");
                }

                @Override
                public void onScreenShareStopped(String pageItemId) {
                    postServerLog(logTag, "onScreenShareStopped pageItemId=" + pageItemId);
                }
            });
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                @Override
                public void onPageSharingSwitched() {
                    if (isFileShareStarted()) {
                        MxLogger.d(logTag, "onPageSharingSwitched fileShareStarted");
                        postServerLog(logTag, "onPageSharingSwitched fileShareStarted");
                        if (componentListener != null) {
                            componentListener.onComponentStarted(MxSession.ComponentType.FilePresenting);
                        }
                    } else {
                        postServerLog(logTag, "onPageSharingSwitched there isn't sharing Page");
                        MxLogger.e(logTag, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(logTag, "onPageSharingStopped");
                }

                @Override
                public void onLaserPointerCleared(String pageId) {
                }

                @Override
                public void onLaserPointerMoved(String pageId, long px, long py) {
                }
            });

            sessionEvents.setOnRecordEventListener(new LiveSessionEvents.OnRecordEventListener() {
                @Override
                public void onRecordStateChanged(int state) {
                    MxLogger.d(logTag, "onRecordStateChanged state=" + state);
                    postServerLog(logTag, "onRecordStateChanged state=" + state);
                    if (sessionListener != null) {
                        sessionListener.onSessionRecordStateChanged(state);
                    }
                }
            });
        }
        // Runs on every call, even when the event layer already existed.
        sessionEvents.subscribeEvents();
    }

    /**
     * Subscribes to the board's comments under the fixed id from init; the initial list and later
     * pushes both go to handleComments.
     */
    private void subscribeComments() {
        JsonRequest longRequest = new JsonRequest("RETRIEVE_LIST");
        longRequest.setRequestId(commentsSubscribeId);
        longRequest.setObjectId(getBinderId());
        longRequest.setSubscribe(true);
        longRequest.addDataItem("property", "comments");
        sdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    handleComments(response.getDatas());
                } else {
                    MxLogger.w(logTag, "subscribeChatMessages onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    handleComments(response.getDatas());
                } else {
                    MxLogger.w(logTag, "subscribeChatMessages onResponse invalid response!");
                }
            }
        });

        sdk.sendLongRequest(longRequest);
    }

    /**
     * Reports the Chat component once, on the first non-empty comments list; later lists change
     * nothing.
     */
    private void handleComments(JsonResponseData respData) {
        List<JsonResponseData> lstJsonChats = respData.datasWithKey("comments");
        if (!chatStarted && lstJsonChats != null && lstJsonChats.size() != 0) {
            chatStarted = true;
            if (null != componentListener) {
                componentListener.onComponentStarted(MxSession.ComponentType.Chat);
            }
        }
    }

    /**
     * Replaces any roster subscription with a new one under a fresh id; the initial list goes to
     * handleRostersResponse and later pushes to handleRostersUpdated.
     */
    private void subscribeRosters() {
        logMessage("subscribeRosterList");
        unsubscribeRosters();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        rosterSubscribeId = UUID.randomUUID().toString();
        request.setRequestId(rosterSubscribeId);
        request.setObjectId(binderId);
        request.addDataItem("property", "rosters");
        request.setSubscribe(true);
        sdk.registerSubscribeListener(rosterSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    handleRostersResponse(response.getDatas());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    handleRostersUpdated(response.getDatas());
                }
            }
        });

        sdk.sendLongRequest(request);
    }

    /**
     * Adds every roster of the initial list that is not known yet without notifying onRosterEnter,
     * and checks video and audio status after each new entry.
     */
    private void handleRostersResponse(JsonResponseData data) {
        List<JsonResponseData> rosters = data.datasWithKey("rosters");
        // datasWithKey may return null for a response without "rosters".
        if (rosters == null) {
            return;
        }
        for (JsonResponseData roster : rosters) {
            String rosterItemId = roster.stringValueWithKey("id");
            // Entries without an id are logged and skipped.
            if (TextUtils.isEmpty(rosterItemId)) {
                MxLogger.e(logTag, "handleRostersResponse, invalid RosterId");
                continue;
            }

            // The roster item id is converted to the participant id used as the map key before the
            // lookup.
            String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId);
            Participant participant = participants.get(participantId);
            if (participant == null) {
                participant = new SessionRoster(sdk, binderId, rosterItemId);
                participants.put(participant.getParticipantId(), participant);
                checkVideoAudioStatus();
            }
        }
    }

    /**
     * Dispatches each pushed roster by its operation; operations other than ADD, UPDATE and DELETE
     * are ignored.
     */
    private void handleRostersUpdated(JsonResponseData data) {
        List<JsonResponseData> rosters = data.datasWithKey("rosters");
        if (rosters == null) {
            return;
        }
        for (JsonResponseData roster : rosters) {
            String rosterItemId = roster.stringValueWithKey("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                MxLogger.e(logTag, "handleRostersUpdated, invalid RosterId");
                continue;
            }

            String operation = roster.stringValueWithKey("operation");
            MxLogger.d(logTag, "handleRostersUpdated rosterId=" + rosterItemId + " operation=" + operation);
            switch (operation) {
                case "ADD":
                    onRosterEnter2(rosterItemId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterItemId);
                    break;
                case "DELETE":
                    onRosterLeft2(rosterItemId);
                    break;
            }
        }
    }

    /**
     * Looks only at other participants, skipping the current user, and reports a component start
     * only on a change from none to some; for example if the first remote camera turns on, Video
     * is reported once, and stays unreported until a check finds no camera on.
     */
    private void checkVideoAudioStatus() {
        postServerLog(logTag, "checkVideoAudioStatus");
        boolean hasVideo = false;
        boolean hasAudio = false;
        for (Participant participant : participants.values()) {
            if (!participant.isMyself()) {
                if (participant.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                    hasVideo = true;
                }
                if (participant.getVoipStatus() != Participant.VoipStatus.None ||
                        participant.getCallInStatus() != Participant.CallInStatus.None) {
                    hasAudio = true;
                }
            }
        }

        if (!videoStarted && hasVideo) {
            postServerLog(logTag, "checkVideoAudioStatus video component started");
            if (componentListener != null) {
                componentListener.onComponentStarted(MxSession.ComponentType.Video);
            }
        }
        // The flags are overwritten with the new result, so a later check that finds no video
        // clears videoStarted and lets a new start be reported.
        videoStarted = hasVideo;
        if (!audioStarted && hasAudio) {
            postServerLog(logTag, "checkVideoAudioStatus audio component started");
            if (componentListener != null) {
                componentListener.onComponentStarted(MxSession.ComponentType.Audio);
            }
        }
        audioStarted = hasAudio;
    }

    /**
     * Adds a newly joined roster and notifies the roster listener; an ADD for a participant
     * already in the map is ignored.
     */
    private void onRosterEnter2(String rosterItemId) {
        MxLogger.d(logTag, "onRosterEnter rosterId= " + rosterItemId);
        String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId);
        if (participants.get(participantId) != null) {
            return;
        }

        Participant participant = new SessionRoster(sdk, binderId, rosterItemId);
        participants.put(participant.getParticipantId(), participant);
        checkVideoAudioStatus();

        if (rosterListener != null) {
            rosterListener.onRosterEnter(participant);
        }
        postServerLog(logTag, "onRosterEnter participant=" + participant + " rosterId=" + rosterItemId +
                " participant count=" + participants.size());
    }

    /**
     * A roster unknown to the map is wrapped in a new SessionRoster only for the notification and
     * is not stored.
     */
    private void onRosterUpdated(String rosterItemId) {
        MxLogger.d(logTag, "onRosterUpdated rosterId= " + rosterItemId);

        Participant participant =
                participants.get(SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId));

        if (participant != null) {
            MxLogger.d(logTag, "onRosterUpdate, find the roster!!!");
        } else {
            MxLogger.e(logTag, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            participant = new SessionRoster(sdk, binderId, rosterItemId);
        }

        // getMyRoster is called for this log line, so it can add the current user's roster to the
        // map.
        MxLogger.d(logTag, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());

        checkVideoAudioStatus();
        if (rosterListener != null) {
            rosterListener.onRosterUpdate(participant);
        }

        postServerLog(logTag, "onRosterUpdated participant=" + participant +
                " participant count=" + participants.size());
    }

    /**
     * The server log is written before removal, so the count still includes the leaving
     * participant; unknown rosters are ignored.
     */
    private void onRosterLeft2(String rosterItemId) {
        String participantId = SessionRoster.itemId2ParticipantId(sdk, binderId, rosterItemId);
        Participant participant = participants.get(participantId);
        postServerLog(logTag, "onRosterLeft participant=" + participant + " rosterItemId=" + rosterItemId +
                " participant count=" + participants.size() + " participantId=" + participantId);
        if (participant != null) {
            // Video and audio flags are not recomputed here; they change at the next roster add or
            // update.
            participants.remove(participant.getParticipantId());

            if (rosterListener != null) {
                rosterListener.onRosterLeft(participant);
            }
        }
    }

    /**
     * Builds the initial entity list: a file with pages contributes its pages, and a file without
     * pages contributes itself; for example file A with pages p1 and p2 plus empty file B gives
     * [p1, p2, B].
     */
    private void handlePagesResponse2(JsonResponse response, Interactor.Callback<List<EntityBase>> callback) {
        MxLogger.w(logTag, "handlePagesResponse response=" + response);
        logMessage("handlePagesResponse response=" + response);
        // A null response returns without calling the callback.
        if (response == null) {
            MxLogger.w(logTag, "handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> entities = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFiles = data.datasWithKey("files");
                if (dataFiles != null) {
                    for (JsonResponseData fileItem : dataFiles) {
                        String fileId = fileItem.stringValueWithKey("id");
                        BinderFile file = files.get(fileId);
                        // Files and pages already known are reused, so repeated listings keep the
                        // same objects.
                        if (file == null) {
                            file = new BinderFile();
                            file.setId(fileId);
                            file.setObjectId(binderId);
                            files.put(fileId, file);
                        }

                        List<JsonResponseData> dataPages = fileItem.datasWithKey("pages");
                        if (dataPages != null && !dataPages.isEmpty()) {
                            for (JsonResponseData pageItem : dataPages) {
                                String pageId = pageItem.stringValueWithKey("id");
                                BinderPage page = pages.get(pageId);
                                if (page == null) {
                                    page = new BinderPage();
                                    page.setId(pageId);
                                    page.setObjectId(binderId);
                                    pages.put(pageId, page);
                                    // Only newly seen pages are appended to allPages, so a
                                    // repeated listing adds no duplicates.
                                    allPages.add(page);
                                }
                                entities.add(page);
                            }
                        } else {
                            entities.add(file);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies an incremental push in two passes: items are first sorted into added, updated and
     * deleted lists, then listeners are notified in the order files created, files deleted, pages
     * created, pages deleted.
     */
    private void handlePagesUpdate(JsonResponse response) {
        MxLogger.w(logTag, "handlePagesUpdate response=" + response);
        if (response == null) {
            MxLogger.w(logTag, "handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> fileUpdatedArray = new ArrayList<>();
            List<BinderFile> fileAddedArray = new ArrayList<>();
            List<BinderFile> fileDeletedArray = new ArrayList<>();
            List<BinderPage> pageUpdatedArray = new ArrayList<>();
            List<BinderPage> pageAddedArray = new ArrayList<>();
            List<BinderPage> pageDeletedArray = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFiles = data.datasWithKey("files");
                if (dataFiles != null) {
                    for (JsonResponseData item : dataFiles) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // A file ADD is not stored here; notifyFilesCreated puts it in the map.
                        if ("ADD".equals(operation)) {
                            BinderFile file = files.get(id);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(binderId);
                            }

                            fileAddedArray.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFile file = files.get(id);
                            if (file != null) {
                                fileUpdatedArray.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // A file DELETE is removed from the map at once and reported only if
                            // it was known.
                            BinderFile file = files.remove(id);
                            if (file != null) {
                                fileDeletedArray.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page == null) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                            }
                            pageAddedArray.add(page);
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page != null) {
                                pageUpdatedArray.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page != null) {
                                pageDeletedArray.add(page);
                            }
                        }

                        if (item.hasKey("file_thumbnail_changed")) {
                        }
                        if (item.hasKey("page_thumbnail_changed")) {
                        }
                    }
                }
            }

            if (!fileAddedArray.isEmpty())
                notifyFilesCreated(fileAddedArray);
            if (!fileDeletedArray.isEmpty())
                notifyFilesDeleted(fileDeletedArray);
            if (!pageAddedArray.isEmpty())
                notifyPagesCreated(pageAddedArray);
            if (!pageDeletedArray.isEmpty())
                notifyPagesDeleted(pageDeletedArray);
        }
    }

    /**
     * Unregisters only the comments subscription; the event layer is released separately in
     * cleanup.
     */
    private void unsubscribeEvents() {
        if (commentsSubscribeId != null) {
            sdk.unregisterSubscribeListener(commentsSubscribeId);
        }
    }

    /**
     * Unregisters the roster subscription and clears its id so a later call does nothing.
     */
    private void unsubscribeRosters() {
        if (rosterSubscribeId != null) {
            sdk.unregisterSubscribeListener(rosterSubscribeId);
            rosterSubscribeId = null;
        }
    }

    /**
     * Unregisters the page subscription and clears its id; retrievePages2 calls this before each
     * new subscription.
     */
    private void unsubscribePages() {
        if (!StringUtils.isEmpty(pagesSubscribeId)) {
            sdk.unregisterSubscribeListener(pagesSubscribeId);
            pagesSubscribeId = null;
        }
    }

    /**
     * Each file is stored before its listeners run, so they see it through getAllFiles.
     */
    private void notifyFilesCreated(List<BinderFile> files) {
        for (BinderFile file : files) {
            this.files.put(file.getId(), file);
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onFileCreated(file);
            }
        }
    }

    /**
     * Listeners run before the file leaves the map.
     */
    private void notifyFilesDeleted(List<BinderFile> files) {
        for (BinderFile file : files) {
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onFileDeleted(file);
            }
            this.files.remove(file.getId());
        }
    }

    /**
     * Each page is stored in both the map and allPages before its listeners run.
     */
    private void notifyPagesCreated(List<BinderPage> pages) {
        for (BinderPage page : pages) {
            MxLogger.w(logTag, "onBinderPagesCreated page=" + page);
            postServerLog(logTag, "onBinderPagesCreated page=" + page);
            this.pages.put(page.getId(), page);
            allPages.add(page);

            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onPageCreated(page);
            }
        }
    }

    private void notifyPagesDeleted(List<BinderPage> pages) {
        MxLogger.w(logTag, "onBinderPagesDeleted pages=" + pages.size());
        // Listeners are called from a copy, so a listener may remove itself during onPageDeleted
        // without a ConcurrentModificationException.
        List<OnFilePageEventListener> tempList = new ArrayList<>();
        tempList.addAll(filePageListeners);
        for (BinderPage page : pages) {
            MxLogger.w(logTag, "onBinderPagesDeleted page=" + page);
            postServerLog(logTag, "onBinderPagesDeleted page=" + page);
            this.pages.remove(page.getId());
            allPages.remove(page);

            for (OnFilePageEventListener listener : tempList) {
                listener.onPageDeleted(page);
            }
        }
    }

    /**
     * Built in parseSession with only the board id set; null before a start or join succeeds.
     */
    @Override
    public BinderObject getBinderObject() {
        return binderObject;
    }

    /**
     * Receives component start reports (chat, video, audio, screen share, file presenting);
     * cleanup nulls it.
     */
    @Override
    public void setOnComponentStatusListener(OnComponentStartedListener listener) {
        componentListener = listener;
    }

    /**
     * Shared by the startMeet overloads: topic, original board and meeting board are sent only
     * when not empty, while auto_recording and is_flexible (false) always go out.
     */
    private void startMeetRequest(String topic, String meetBinderId, String originalBinderId,
                                  boolean autoRecordEnabled, final Interactor.Callback<String> callback) {
        MxLogger.d(logTag, "startMeet topic=" + topic + " meetBinderId=" + meetBinderId +
                " originalBinderId=" + originalBinderId);
        JsonRequest request = new JsonRequest("START_MEET");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        if (!StringUtils.isEmpty(topic)) {
            request.addDataItem("topic", topic);
        }

        if (!StringUtils.isEmpty(originalBinderId)) {
            request.addDataItem("original_board_id", originalBinderId);
        }
        if (!StringUtils.isEmpty(meetBinderId)) {
            request.addDataItem("board_id", meetBinderId);
        }

        request.addDataItem("auto_recording", autoRecordEnabled);
        request.addDataItem("is_flexible", false);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Same three-way handling as joinMeet: success sets up the session, a finished
                // failure goes to onError, and a pending response is only logged.
                if (response.isRequestSuccess()) {
                    parseSession(response.getDatas(), callback);
                } else if (response.isRequestDone()) {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorDescription();
                    MxLogger.e(logTag, "startMeet, OnResponse = " + errorCode + " desc=" + errorMessage);
                    callback.onError(errorCode, errorMessage);
                } else {
                    MxLogger.e(logTag, "startMeet, OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

    /**
     * Sends the same request as fetchRecordingUrl but reports through the public view callback,
     * passing null for its second and third arguments.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    String url = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        url = data.stringValueWithKey("url");
                    }
                    if (callback != null)
                        callback.onRequestPublicViewUrlSuccess(url, null, null);
                } else {
                    if (callback != null)
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Uses SessionRoster.isVideoBroadcasting instead of the camera status, and skips the current
     * user.
     */
    @Override
    public boolean isOtherVideoStarted() {
        boolean bStarted = false;
        Collection<Participant> rosters = participants.values();
        if (rosters != null) {
            // 判断通话人是否在视频通话
            for (Participant sRoster : rosters) {
                if (((SessionRoster) sRoster).isVideoBroadcasting() && !sRoster.isMyself()) {
                    bStarted = true;
                    break;
                }
            }
        }
        return bStarted;
    }

    /**
     * Queues a server log under a module name equal to this class's simple name, the same value as
     * logTag.
     */
    private void logMessage(String message) {
        postServerLog("LiveSessionInteractorImpl", message);
    }
}
