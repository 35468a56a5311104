/*
 * Joins the local user to a live session's audio conference and keeps the server and the session
 * roster in step with the local mute state. initWith stores the sdk and session interactor and
 * subscribes to host voice events. joinVoip reads the conference parameters from binder
 * properties, creates the media model if there is none, installs its callback and starts an
 * asynchronous join. Mute, unmute, quit and isMuted are gated on componentValid, which only the
 * stream-joined callback sets true. Reconnecting releases the media model, and reconnected rejoins
 * with the last mute state if a join had succeeded; cleanup resets all state.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.internal.MxLogger;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.moxtra.MXAudioConfConfig;
import org.webrtc.moxtra.MXEdgeServerInfo;
import org.webrtc.moxtra.MXNetworkProxyInfo;
import org.webrtc.moxtra.MXRTCMediaModel;
import org.webrtc.moxtra.MXRTCMediaModelCallback;
import org.webrtc.moxtra.MXRosterNetwork;

/**
 * Serves both as the voip provider and as a session component, and holds at most one media model
 * reference at a time.
 */
public class AudioProviderImpl implements MxVoipProvider, MxComponent {

    private static final String LOG_TAG = AudioProviderImpl.class.getSimpleName();

    private MxBinderSdk sdk;
    private Context context;
    /**
     * notifyVoipLeft fires this listener and then nulls it, so it fires at most once per
     * setOnLeftListener call.
     */
    private MxVoipProvider.OnVoipLeftListener leftListener;
    private VoipProvider.OnVoipEventListener eventListener;
    private LiveSessionInteractor sessionInteractor;
    private LiveSessionEvents liveSessionEvents;
    /**
     * Set true by the stream-joined callback and cleared only by cleanup, so it survives
     * releaseVoip and lets onSessionReconnected decide whether to rejoin.
     */
    private boolean joined;
    /**
     * Last state written by muteSelfImp or unmuteSelfImp; it becomes isMuted of the config used
     * when rejoining after a reconnect.
     */
    private boolean muted;
    /**
     * Stays false until the stream-joined callback; cleanup sets it back to false, but releaseVoip
     * does not.
     */
    private boolean componentValid = false;

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
        // Drops the media model and sends LEAVE_AUDIO while keeping joined and muted untouched, so
        // the reconnected handler can restore the same state.
        releaseVoip();
    }

    @Override
    public void onSessionReconnected() {
        // The rejoin passes a null callback, so its outcome reaches no caller; the previously
        // stored event listener is reused.
        if (joined) {
            VoipConfig voipConfig = new VoipConfig();
            voipConfig.isMuted = muted;
            joinVoip(voipConfig, eventListener, null);
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {}

    /**
     * Options for one join; isMuted is applied only when the stream reports joined.
     */
    public static class VoipConfig {
        public boolean isMuted;

        @Override
        public String toString() {
            return "isMute=" + isMuted;
        }
    }

    private MXRTCMediaModel rtcMediaModel;
    /**
     * A single config object is refilled by queryAudioConfInfo at the start of every joinVoip
     * call.
     */
    private MXAudioConfConfig audioConfConfig = new MXAudioConfConfig();
    private MXNetworkProxyInfo networkProxyInfo = new MXNetworkProxyInfo();

    private VoipConfig joinConfig;

    public AudioProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public void initWith(MxBinderSdk sdk, LiveSessionInteractor sessionInteractor) {
        MxLogger.d(LOG_TAG, "initWith sessionInteractor=" + sessionInteractor);
        this.sdk = sdk;
        this.sessionInteractor = sessionInteractor;

        // Requires sessionInteractor to be non-null here, because the binder id scopes which
        // session's voice events are subscribed.
        liveSessionEvents = new LiveSessionEvents(this.sdk, this.sessionInteractor.getBinderId());
        liveSessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
            @Override
            public void onAudioConfStarted() {}

            @Override
            public void onAudioConfUpdated() {
                // quitVoip with no callback only fires the left listener, and only when the
                // component is valid.
                quitVoip(null);
            }

            @Override
            public void onAudioConfEnded() {
                MxLogger.w(LOG_TAG, "onAudioConfEnded");
                notifyVoipLeft();
            }

            @Override
            public void onAudioMutedByHost() {
                MxLogger.d(LOG_TAG, "onAudioMutedByHost audio muted by host!");
                // Routed through muteSelf rather than muteSelfImp, so a host mute that arrives
                // before the join completes is logged as an error and ignored.
                muteSelf(null);
            }

            @Override
            public void onAudioUnmutedByHost() {
                MxLogger.d(LOG_TAG, "onAudioMutedByHost audio unmuted by host!");
                unmuteSelf(null);
            }
        });
        liveSessionEvents.subscribeEvents();
    }

    @Override
    public void cleanup() {
        MxLogger.d(LOG_TAG, "cleanup");

        // The order matters: releaseVoip still needs sdk and sessionInteractor to send LEAVE_AUDIO
        // and reset the roster status, so those two are nulled last.
        componentValid = false;
        releaseVoip();
        eventListener = null;
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }
        joined = false;
        muted = false;
        sessionInteractor = null;
        sdk = null;
    }

    @Override
    public void setOnLeftListener(MxVoipProvider.OnVoipLeftListener listener) {
        this.leftListener = listener;
    }

    /**
     * Requires initWith to have run, because queryAudioConfInfo dereferences sdk and
     * sessionInteractor. The callback completes on the stream-joined event, or fails on a stream
     * error or when the model cannot be created.
     */
    public void joinVoip(VoipConfig cfg, VoipProvider.OnVoipEventListener listener, ApiCallback<Void> callback) {
        MxLogger.d(LOG_TAG, "joinVoip cfg=" + cfg + " callback=" + callback);
        queryAudioConfInfo();
        eventListener = listener;
        joinConfig = cfg;
        // A model is created only when none is held; if one already exists, the callback installed
        // at its creation stays in place and this call's callback is not attached.
        if (rtcMediaModel == null) {
            try {
                // If createInst returns false or throws, rtcMediaModel stays null and the failure
                // branch below reports an initialization error.
                if (MXRTCMediaModel.createInst(context)) {
                    rtcMediaModel = MXRTCMediaModel.getInst();
                    setMediaCallback(callback);
                }
            } catch (MXRTCMediaModel.MXRTCExcpetion e) {
                e.printStackTrace();
            }
        }
        if (rtcMediaModel == null) {
            MxLogger.e(LOG_TAG, "joinVoip failed because media model could not be created");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED));
            }
            return;
        }
        // Returns before the conference is joined; the result arrives later through the
        // MXRTCMediaModelCallback installed in setMediaCallback.
        rtcMediaModel.joinAudioConference(audioConfConfig, networkProxyInfo, context.getPackageName());
    }

    @Override
    public void quitVoip(ApiCallback<Void> callback) {
        MxLogger.d(LOG_TAG, "quitVoip mRtcMode=" + rtcMediaModel);
        // Quitting does not leave the conference here; once valid, it only fires the left listener
        // and completes the callback at once.
        if (false == componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(LOG_TAG, "quitVoip failed because of invalid component");
            return;
        }
        notifyVoipLeft();
        if (null != callback) {
            callback.onCompleted(null);
        }
    }

    /**
     * Sends LEAVE_AUDIO with the current SSRC before leaving. It then detaches the callback so
     * later stream events no longer reach this object, and drops the reference so the next
     * joinVoip creates a fresh model. The roster status is reset to None even when no model was
     * held.
     */
    private void releaseVoip() {
        if (rtcMediaModel != null) {
            updateVoipConfState2(rtcMediaModel.getSSRC(), false, false);
            rtcMediaModel.leaveAudioConference();
            rtcMediaModel.setCallback(null);
            rtcMediaModel = null;
        }

        if (sessionInteractor != null) {
            ((SessionRoster) sessionInteractor.getMyRoster()).setSelfVoipStatus(Participant.VoipStatus.None);
        }
    }

    @Override
    public void muteSelf(ApiCallback<Void> callback) {
        MxLogger.w(LOG_TAG, "muteSelf callback=" + callback);
        if (false == componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(LOG_TAG, "muteSelf failed because of invalid component");
            return;
        }

        // The callback completes right away and does not wait for the server's answer to the MUTE
        // request.
        if (sessionInteractor != null) {
            muteSelfImp();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void unmuteSelf(ApiCallback<Void> callback) {
        MxLogger.w(LOG_TAG, "unmuteSelf");
        if (false == componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(LOG_TAG, "unmuteSelf failed because of invalid component");
            return;
        }

        if (sessionInteractor != null) {
            unmuteSelfImp();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public boolean isMuted() {
        // An invalid component reports muted as true; a valid one with no media model reports
        // false.
        if (false == componentValid) {
            MxLogger.e(LOG_TAG, "isMuted failed because of invalid component");
            return true;
        }

        if (null == rtcMediaModel)
            return false;

        if(rtcMediaModel.isMuted()) {
            return true;
        }

        return false;
    }

    /**
     * Unlike muteSelf, this skips the componentValid check. It mutes the media only if a model
     * exists, but it always records muted and sends MUTE; a server failure is only logged.
     */
    public void muteSelfImp() {
        if (rtcMediaModel != null) {
            rtcMediaModel.muteAudio();
            if(null!= sessionInteractor) {
                ((SessionRoster) sessionInteractor.getMyRoster()).setSelfVoipStatus(Participant.VoipStatus.Mute);
            }
        }
        // Recorded even without a media model, so a later rejoin after reconnect still starts
        // muted.
        muted = true;
        // A null roster id leaves roster_id out of the request.
        updateVoipMuteState2(true, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void t) {}

            @Override
            public void onFailed(SessionError error) {
                MxLogger.e(LOG_TAG, "Self mute status notify biz error and error message is " + error.getErrorMessage());
            }
        });
    }

    /**
     * Mirror of muteSelfImp: it unmutes the media if present, marks the roster Unmute, clears
     * muted and sends UNMUTE, and only logs a server failure.
     */
    private void unmuteSelfImp() {
        if (rtcMediaModel != null) {
            rtcMediaModel.unmuteAudio();
            if(null!= sessionInteractor) {
                ((SessionRoster) sessionInteractor.getMyRoster()).setSelfVoipStatus(Participant.VoipStatus.Unmute);
            }
        }
        muted = false;
        updateVoipMuteState2(false, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void t) {}

            @Override
            public void onFailed(SessionError error) {
                MxLogger.e(LOG_TAG, "Notify self unmute to biz server error and error is " + error.getErrorMessage());
            }
        });
    }

    /**
     * Every value is read as a binder property keyed by the session's binder id with an empty
     * second argument; the port properties are read as longs and narrowed to int.
     */
    private void queryAudioConfInfo() {
        audioConfConfig.meetId = sdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_id");
        audioConfConfig.token = sdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_token");
        audioConfConfig.serverAddr = sdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_address");

        audioConfConfig.rosterId = sessionInteractor.getMyRoster().getParticipantId();
        audioConfConfig.udpPort = (int) sdk.getPropertyLongValue(sessionInteractor.getBinderId(), "", "audio_udp_port");
        audioConfConfig.tcpPort = (int) sdk.getPropertyLongValue(sessionInteractor.getBinderId(), "", "audio_tcp_port");

        String edgeServersInfo = sdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_edge_servers");
        audioConfConfig.zone = sdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "user_zone");

        MxLogger.d(LOG_TAG, "QueryAudioConfInfo and zone is " + audioConfConfig.zone);
        // A missing or malformed edge-server list is caught and printed, and the join still
        // proceeds. Edge entries parsed before a bad one stay added: for example, with three
        // entries where the second lacks tcp_port, only the first is added.
        try {
            JSONArray jsonEdges = new JSONArray(edgeServersInfo);
            for(int i = 0; i < jsonEdges.length(); i++) {
                JSONObject jsonEdge = jsonEdges.getJSONObject(i);
                MXEdgeServerInfo edgeServerInfo = new MXEdgeServerInfo();
                edgeServerInfo.avaiabilityZone = jsonEdge.getString("availability_Zone");
                edgeServerInfo.serverAddr = jsonEdge.getString("server_addr");
                edgeServerInfo.udpPort = jsonEdge.getInt("port");
                edgeServerInfo.tcpPort = jsonEdge.getInt("tcp_port");
                audioConfConfig.addEdgeServer(edgeServerInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MxLogger.d(LOG_TAG, "queryAudioConfInfo edgeServersInfo=" + edgeServersInfo + " meetId=" + audioConfConfig.meetId + " serverAddr=" + audioConfConfig.serverAddr + " udpPort=" + audioConfConfig.udpPort + " tcpPort=" + audioConfConfig.tcpPort + " rosterID=" + audioConfConfig.rosterId);
    }

    /**
     * Captures the joinVoip caller's callback, so the join's success or error is reported to the
     * caller that created the model.
     */
    private void setMediaCallback(final ApiCallback<Void> callback) {
        if(rtcMediaModel == null ) {
            MxLogger.w(LOG_TAG, "<mRtcMode> cannot be null!");
            return;
        }

        rtcMediaModel.setCallback(new MXRTCMediaModelCallback() {
            @Override
            public void onACStreamActivedSpeakers(long[] speakers) {
                MxLogger.d(LOG_TAG, "");
                // Nothing is reported for an empty speaker list or when no event listener is set.
                if (speakers == null || speakers.length == 0 || eventListener == null) {
                    return;
                }

                ArrayList<Participant> activeSpeakers = new ArrayList<>();
                // Each SSRC is looked up through the session interactor, and the list keeps the
                // order of the speakers array.
                for(int i = 0; i < speakers.length; i++)
                    activeSpeakers.add(sessionInteractor.getParticipantBySSRC(speakers[i]));
                eventListener.onActiveSpeakers(AudioProviderImpl.this, activeSpeakers);
            }

            @Override
            public void onACStreamStatusJoined() {
                MxLogger.w(LOG_TAG, "onACStreamStatusJoined mJoinCfg= " + joinConfig);
                // The component becomes usable only from this point, which opens mute, unmute,
                // quit and isMuted.
                joined = true;
                componentValid = true;
                if (callback != null)
                    callback.onCompleted(null);

                // A muted join is applied after the join itself and then announced as JOIN_AUDIO
                // with mute true; joinConfig is cleared only in this branch.
                if (joinConfig != null && joinConfig.isMuted) {
                    rtcMediaModel.muteAudio();
                    joinConfig = null;
                    updateVoipConfState2(rtcMediaModel.getSSRC(), true, true);
                    if (null!= sessionInteractor) {
                        ((SessionRoster) sessionInteractor.getMyRoster()).setSelfVoipStatus(Participant.VoipStatus.Mute);
                    }
                } else {
                    updateVoipConfState2(rtcMediaModel.getSSRC(), true, false);
                    if (null!= sessionInteractor) {
                        ((SessionRoster) sessionInteractor.getMyRoster()).setSelfVoipStatus(Participant.VoipStatus.Unmute);
                    }
                }

                MxLogger.d(LOG_TAG, "onACStreamStatusJoined");
            }

            @Override
            public void onACStreamStatusJoining() {
                MxLogger.d(LOG_TAG, "onACStreamStatusJoining");
            }

            @Override
            public void onACStreamStatusLeft() {
                MxLogger.d(LOG_TAG, "onACStreamStatusLeft");
                notifyVoipLeft();
            }

            @Override
            public void onACStreamStatusError(int error, int errorType) {
                MxLogger.e(LOG_TAG, "onACStreamStatusError code=" + error + " codeType=" + errorType);
                // A stream error is treated as leaving, and it also fails the joinVoip callback
                // with a mapped error.
                notifyVoipLeft();
                if(null != callback) {
                    callback.onFailed(toSessionError(error, errorType));
                }
            }

            @Override
            public void onACNetworkIndication(int connType, int latency, int lossRate) {
                MxLogger.d(LOG_TAG, "onACNetworkIndication connType= " + connType + " latency=" + latency + " lossRate=" + lossRate);
            }

            @Override
            public void onACDeviceVolumeLevel(long speaker, long micphone) {
                MxLogger.d(LOG_TAG, "onACDeviceVolumeLevel speaker= " + speaker + " micphone=" + micphone);
            }

            @Override
            public void onACRostersNetwork(MXRosterNetwork[] mxRosterNetworks) {
                MxLogger.d(LOG_TAG, "onACNetworkIndication mxRosterNetworks size= " + mxRosterNetworks.length);
                if(mxRosterNetworks == null ||mxRosterNetworks.length <= 0)
                    return;

                // Participants whose SSRC cannot be resolved are logged and left out, so the list
                // may be shorter than the input array.
                ArrayList<VoipProvider.VoipQualityData> lstParticipantsAudioQoS = new ArrayList<VoipProvider.VoipQualityData>();
                for(int i = 0; i < mxRosterNetworks.length; i++) {
                    VoipProvider.VoipQualityData qos = new VoipProvider.VoipQualityData();
                    Participant participant = sessionInteractor.getParticipantBySSRC(mxRosterNetworks[i].ssrc);
                    if(participant != null) {
                        qos.participant = participant;
                        // The quality value is converted by its numeric value into the provider's
                        // quality enum.
                        qos.quality = VoipProvider.VoipQuality.valueOf((mxRosterNetworks[i].quality.getValue()));
                        lstParticipantsAudioQoS.add(qos);
                    } else {
                        MxLogger.e(LOG_TAG, "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                    }
                }

                if(null != eventListener) {
                    eventListener.onVoipQualityUpdated(AudioProviderImpl.this, lstParticipantsAudioQoS);
                }
            }
        });
    }

    /**
     * Sends MUTE or UNMUTE for this binder with a fresh random request id. When sdk or
     * sessionInteractor is null, it returns without invoking the callback at all.
     */
    private void updateVoipMuteState2(final boolean isMuted, String rosterId, final ApiCallback<Void> callback) {
        if (sdk == null || sessionInteractor == null) {
            MxLogger.w(LOG_TAG, "updateVoipMuteState(), <mSdk> or <mLiveSessionInteractor> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("UNMUTE");
        if (isMuted)
            request.setType("MUTE");
        request.setObjectId(sessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());

        if (rosterId != null) {
            request.addDataItem("roster_id", rosterId);
        }
        MxLogger.d(LOG_TAG, "updateVoipMuteState(), request=" + request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestID) {
                // A response that is neither a success nor done calls neither callback method, so
                // the callback runs at most once, on the final answer.
                if (jsonResponse.isRequestSuccess()) {
                    MxLogger.d(LOG_TAG, "onResponse updateWithEmail myVoipStatue isMuted=" + isMuted);
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (jsonResponse.isRequestDone()) {
                    MxLogger.e(LOG_TAG, "onResponse, fail to updateWithEmail my Voip state");
                    if (callback != null)
                        callback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                }
            }
        });
    }

    /**
     * JOIN_AUDIO carries the mute flag and SSRC, while LEAVE_AUDIO carries only the binder id; the
     * server's answer is only logged.
     */
    private void updateVoipConfState2(long ssrc, boolean isJoin, boolean isMuted) {
        if (sdk == null || sessionInteractor == null) {
            MxLogger.w(LOG_TAG, "updateVoipConfState(), <mSdk> or <mLiveSessionInteractor> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("JOIN_AUDIO");
        if (!isJoin) {
            request.setType("LEAVE_AUDIO");
        }
        request.setObjectId(sessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());

        if (isJoin) {
            request.addDataItem("mute", isMuted);
            request.addDataItem("ssrc", ssrc);
        }
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestID) {
                if (jsonResponse.isRequestSuccess()) {
                    MxLogger.d(LOG_TAG, "onResponse updateWithEmail myVoipStatue isMuted=" + isMuted);
                } else if (jsonResponse.isRequestDone()) {
                    MxLogger.e(LOG_TAG, "onResponse, fail to updateWithEmail my Voip state");
                }
            }
        });
    }

    /**
     * Clearing the listener after firing keeps repeated leave signals, such as a stream-left event
     * followed by a quit, from notifying twice.
     */
    private void notifyVoipLeft() {
        if (leftListener != null) {
            leftListener.onVoipLeft(this);
            leftListener = null;
        }
    }

    /**
     * Only error type 10 with code 31 or 32 maps to a device-not-found error; any other pair
     * becomes a generic join failure with the numbers in its message, so code 31 with type 5 reads
     * "31/5".
     */
    private SessionError toSessionError(int code, int codeType) {
        SessionError error = null;
        if (codeType == 10) {
            switch (code) {
                case 31:
                    error = SessionErrorImp.getError(SessionError.ERR_VOIP_RECORDING_DEVICE_NOT_FOUND);
                    break;
                case 32:
                    error = SessionErrorImp.getError(SessionError.ERR_VOIP_PLAYBACK_DEVICE_NOT_FOUND);
                    break;
            }
        }

        if (null == error) {
            error = SessionErrorImp.getError(SessionError.ERR_VOIP_JOIN_FAILED, "Join voip failed and error code/error type is " + code + "/" + codeType);
        }
        return error;
    }
}
