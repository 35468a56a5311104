/*
 * Manages this participant's membership in a video conference and keeps one video track per
 * broadcasting roster member. initWith must run first; joinVideo then creates the singleton AV
 * provider, fills the conference config from session properties and asks the provider to join.
 * Results come back through the IAVProviderSink callbacks. These set the joined flag, settle the
 * pending join callback, add and remove VideoTrackImp entries in a map keyed by roster ID, and
 * forward each change to the registered OnVideoEventListener. The joined flag gates the public
 * getters and is what CameraCaptureImp reads through isComponentValid. quitVideo and cleanup both
 * tear down through releaseResources.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.IMXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.util.OnServerLogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MxVideoProviderImp implements MxComponent, MxVideoProvider,
                                   IAVProviderSink, OnServerLogListener
{
    private Context                   context;
    private MxBinderSdk                 binderSdk;
    private LiveSessionInteractor           liveSession;
    private CameraCaptureImp                cameraCapture;
    private VideoTrackImp                   spotlightTrack;
    /**
     * Being a ConcurrentHashMap lets removeAllTracks remove entries while it iterates the key set,
     * without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, VideoTrack>     videoTracks; //Key is roster ID
    /**
     * Non-null from a successful startAvSession until releaseResources. joinVideo checks this
     * field, not joined, to reject a second join.
     */
    private IAVProvider               avProvider;
    /**
     * Reused across joins; loadVideoConfig overwrites each field it sets before every join
     * attempt.
     */
    private IMXAVConfig.MXAVVideoConfConfig  videoConfig = new IMXAVConfig.MXAVVideoConfConfig();
    private IMXAVConfig.MXNetworkProxy       networkProxy = new IMXAVConfig.MXNetworkProxy();
    private VideoProvider.OnVideoEventListener videoEventListener;
    private OnVideoLeftListener         videoLeftListener;
    /**
     * Set only by the kAVVideoStatusJoined notification and cleared first by releaseResources, so
     * the component reports invalid between joinVideo and that notification.
     */
    private boolean                     joined = false;
    /**
     * Pending join result: completed on the joined status, failed by a start failure or a
     * non-camera error notification, and cleared once it has been reported.
     */
    private ApiCallback<Void>               joinCallback;

    private static final String             TAG = MxVideoProviderImp.class.getSimpleName();


    public MxVideoProviderImp(Context context)
    {
        this.context = context;
    }

    /**
     * Must run before joinVideo. releaseResources later nulls cameraCapture, liveSession and
     * binderSdk, so another join needs another initWith.
     */
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor liveModel)
    {
        this.binderSdk = binderSdk;
        this.liveSession = liveModel;
        this.cameraCapture = new CameraCaptureImp(this);
        this.videoTracks = new ConcurrentHashMap<>();
    }

    @Override
    public CameraCapture getCameraCapture()
    {
        if (!joined) {
            MxLogger.e(TAG, "Component invalid return null cameracapture!");
            return null;
        }

        return cameraCapture;
    }

    @Override
    public VideoTrack getSpotlightVideoTrack()
    {
        if (!joined) {
            MxLogger.e(TAG, "Component invalid return null spotlight video track!");
            return null;
        }

        return spotlightTrack;
    }

    @Override
    public List<VideoTrack> getVideoTracks()
    {
        if (!joined) {
            MxLogger.e(TAG, "Component invalid return empty track list!");
            return new ArrayList<VideoTrack>();
        }

        // A new list copy, so callers can change it without touching the map.
        return new ArrayList<>(videoTracks.values());
    }

    /**
     * Stores the callback and listener before startAvSession because failures inside it are
     * reported through joinCallback. On success the callback completes later, from
     * onAVStatusNotification.
     */
    public void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<Void> callback)
    {
        MxLogger.w(TAG, "joinVdieo");
        if (null != avProvider) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_VIDEO_ALREADY_IN_PROGRESS));
            }
            MxLogger.e(TAG, "Already joined video");
            return;
        }

        joinCallback = callback;
        videoEventListener = listener;
        startAvSession();
        return;
    }

    @Override
    public void quitVideo(ApiCallback<Void> callback)
    {
        MxLogger.w(TAG, "leaveVideo");
        if (!joined) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            return;
        }

        // The teardown runs before the left listener is told, so the listener sees a provider that
        // has already left; the listener is then cleared so it fires once.
        releaseResources();

        if (null != videoLeftListener) {
            videoLeftListener.onVideoLeft(this);
            videoLeftListener = null;
        }

        if (null != callback) {
            callback.onCompleted(null);
        }

        return;
    }

    @Override
    public void setSpotlightVideoTrack(VideoTrack track, ApiCallback<Void>  callback)
    {
        if (false == joined) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "Set spotlight track failed because of invalid component");
            return;
        }

        // The track must be a VideoTrackImp whose sender is set, because it is cast and its
        // participant ID is the map key. A track missing from the map changes nothing but is still
        // reported as completed.
        if (null != track) {
            VideoTrackImp videoTrack = (VideoTrackImp)track;
            if (!videoTracks.containsKey(videoTrack.getSender().getParticipantId())) {
                MxLogger.e(TAG, "setSpotlight, Can not find such track");
                if (null != callback) {
                    callback.onCompleted(null);
                }
                return;
            }

            // The AV provider is told by roster ID, and spotlightTrack is updated at once; a later
            // onAVVideoSpotlightChanged may replace it again.
            avProvider.setSpotlight(videoTrack.getSender().getParticipantId());
            MxLogger.d(TAG, "setSpotlight, Set spotlight to rosterID " + videoTrack.getSender().getParticipantId());
            spotlightTrack = videoTrack;
        } else {
            //Cancel spotlight
            avProvider.setSpotlight(null);
            MxLogger.d(TAG, "setSpotlight, Cancle the spotlight");
            spotlightTrack = null;
        }

        if (null != callback) {
            callback.onCompleted(null);
        }

        return;
    }

    @Override
    public IAVProvider getAvProvider()
    {
        return avProvider;
    }

    @Override
    public void setOnLeftListener(MxVideoProvider.OnVideoLeftListener l)
    {
        videoLeftListener = l;
    }

    @Override
    public boolean isComponentValid()
    {
        return joined;
    }

    @Override
    public void cleanup()
    {
        MxLogger.d(TAG, "cleanup");
        releaseResources();
        return;
    }

    //-------------------------------------------------------------------------------
    // IAVProviderSink implementation
    //-------------------------------------------------------------------------------
    @Override
    public void onAVStatusNotification(IMXAVConfig.MXAVVideoStatus status, boolean broadcasted)
    {
        MxLogger.d(TAG, "onAVStatusNotification, status=" + status);
        // Other statuses are only logged. On joined, the pending join completes before the server
        // is told through JOIN_VIDEO, carrying the broadcasted flag.
        if (IMXAVConfig.MXAVVideoStatus.kAVVideoStatusJoined == status) {
            joined = true;

            if (null != joinCallback) {
                joinCallback.onCompleted(null);
                joinCallback = null;
            }

            notifyVideoJoined(broadcasted);
        }
    }

    @Override
    public void onAVStatusErrorNotification(int code, int codeType)
    {
        // Only the one code and type pair below goes to the camera, and it returns early so it
        // never fails a pending join. Every other error fails a pending join if there is one and
        // is otherwise only logged.
        MxLogger.d(TAG, "onAVStatusErrorNotification, code=" + code + " codeType=" + codeType);
        // Camera access error reported for video
        if (codeType == 10 && code == 31) {
            if (null != cameraCapture) {
                cameraCapture.onCameraError(code, codeType);
            }
            return;
        }
        if (null != joinCallback) {
            joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED,
                    "Join video failed and error code/error type is " + code + "/" + codeType));
            joinCallback = null;
        }
    }

    @Override
    public void onAVVideoBroadcasted(boolean broadcasted, String rosterID)
    {
        MxLogger.d(TAG, "onAVVideoBroadcasted, rosterID=" + rosterID + " broadcasted="+broadcasted);

        //Get participant by rosterID from live session
        Participant participant = liveSession.getParticipantByRosterId(rosterID);
        // An unknown participant with no track is dropped. An unknown participant that still has a
        // track falls through to handlePeerBroadcast, so for example roster "r7" gone from the
        // session but still in the map, with broadcasted false, still gets its track removed.
        if (participant == null) {
            MxLogger.w(TAG, "onAVVideoBroadcasted and participant = null");

            if (!videoTracks.containsKey(rosterID)) {
                return;
            }
        }

        // Only a known participant marked as myself takes the self path; a null participant always
        // takes the peer path.
        if (participant != null && participant.isMyself()) {
            handleSelfBroadcast(broadcasted, rosterID);
        } else {
            handlePeerBroadcast(broadcasted, rosterID);
        }
    }

    @Override
    public void onAVVideoBlockedStatus(boolean isBlocked, String rosterID)
    {
        MxLogger.d(TAG, "onAVVideoBlockedStatus, rosterID=" + rosterID + " isBlocked="+isBlocked);
        if (!videoTracks.containsKey(rosterID)) {
            MxLogger.w(TAG, "onAVVideoBlockedStatus, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
        // The stuck flag is stored on the track before the listener is told, so the listener reads
        // the new value from isVideoStuck.
        videoTrack.setVideoBlocked(isBlocked);
        if (null != videoEventListener) {
            videoEventListener.onVideoTrackStuckStatusChanged(this, videoTrack, isBlocked);
        }
    }

    @Override
    public void onAVVideoSizeChanged(int width, int height, String rosterID)
    {
        MxLogger.d(TAG, "onAVVideoSizeChanged, rosterID=" + rosterID + " width="+width
                 + " height=" + height);
        if (!videoTracks.containsKey(rosterID)) {
            MxLogger.w(TAG, "onAVVideoSizeChanged, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
        // Each event builds a new dimension object instead of changing the old one, so a dimension
        // a caller got earlier keeps its old width and height.
        VideoTrack.VideoDimension videoDimension = new VideoTrack.VideoDimension();
        videoDimension.width = width;
        videoDimension.height = height;

        videoTrack.setVideoDimension(videoDimension);
        if (null != videoEventListener) {
            videoEventListener.onVideoTrackDimensionChanged(this, videoTrack, videoDimension);
        }
    }

    @Override
    public void onAVVideoActiveSpeakerChanged(String rosterID)
    {
        MxLogger.d(TAG, "onAVVideoActiveSpeakerChanged, rosterID=" + rosterID);
        if (!videoTracks.containsKey(rosterID)) {
            MxLogger.w(TAG, "onAVVideoActiveSpeakerChanged, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
        // No state is kept for the active speaker; the event is only forwarded.
        if (null != videoEventListener) {
            videoEventListener.onActiveSpeakerVideoTrackChanged(this, videoTrack);
        }
    }

    @Override
    public void onAVVideoSpotlightChanged(String rosterID)
    {
        MxLogger.d(TAG, "onAVVideoSpotlightChanged, rosterID=" + rosterID);
        VideoTrackImp videoTrack = null;
        // A null roster ID clears the spotlight. An unknown non-null ID leaves spotlightTrack as
        // it was and sends no event.
        if (null != rosterID) {
            if (!videoTracks.containsKey(rosterID)) {
                MxLogger.w(TAG, "onAVVideoSpotlightChanged, Can not find the track");
                return;
            }
            videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
        }

        spotlightTrack = videoTrack;
        if (null != videoEventListener) {
            videoEventListener.onSpotlightVideoTrackChanged(this, videoTrack);
        }
    }

    @Override
    public void onAVVideoSelfVideoEnabled(boolean isEnabled)
    {
        MxLogger.d(TAG, "onAVVideoSelfVideoEnabled, isEnabled=" + isEnabled);
        // The local track is keyed by this participant's own roster ID, the same ID the AV
        // provider uses in its per-roster callbacks.
        Participant participant = liveSession.getMyRoster();
        if (isEnabled) {
            // An existing local track is reused, so repeated enabled events do not create
            // duplicates, though onVideoTrackAdded is still sent each time.
            VideoTrackImp videoTrack = (VideoTrackImp)cameraCapture.getLocalVideoTrack();
            if (null == videoTrack) {
                videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.VideoTrackType.Local);
                videoTrack.setParticipant(participant);

                // Any entry already stored under the own roster ID is replaced by the new local
                // track.
                if (videoTracks.containsKey(participant.getParticipantId())) {
                    videoTracks.remove(participant.getParticipantId());
                }

                videoTracks.put(participant.getParticipantId(), videoTrack);
            }

            // Setting the local track completes a pending switchOnCamera callback.
            cameraCapture.setLocalVideoTrack(videoTrack);
            if (null != videoEventListener) {
                MxLogger.d(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackAdded rosterID=" + participant.getParticipantId());
                videoEventListener.onVideoTrackAdded(this, videoTrack);
            }

            // The local track starts stuck and stays so until handleSelfBroadcast sees broadcasted
            // true and unblocks it.
            videoTrack.setVideoBlocked(true);
            if (null != videoEventListener) {
                MxLogger.d(TAG, "onAVVideoSelfVideoEnabled, onVideoBlockStatusChanged - isBlocked=true rosterID="
                                + participant.getParticipantId());
                videoEventListener.onVideoTrackStuckStatusChanged(this, videoTrack, true);
            }
        } else {
            if (null == cameraCapture.getLocalVideoTrack()) {
                MxLogger.e(TAG, "onAVVideoSelfVideoEnabled, local track is null");
                return;
            }

            VideoTrackImp videoTrack = (VideoTrackImp)cameraCapture.getLocalVideoTrack();
            // Clearing the local track completes a pending switchOffCamera callback before the
            // removal event is sent.
            cameraCapture.setLocalVideoTrack(null);

            if (videoTracks.containsKey(participant.getParticipantId())) {
                videoTracks.remove(participant.getParticipantId());

                if (null != videoEventListener) {
                    MxLogger.d(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackRemoved rosterID=" + participant.getParticipantId());
                    videoEventListener.onVideoTrackRemoved(this, videoTrack);
                }
                // cleanup runs after the listener is told, because it nulls the track's sender.
                videoTrack.cleanup();
            }
        }

        return;
    }

    @Override
    public void onSessionReconnecting()
    {

    }

    @Override
    public void onSessionReconnected()
    {

    }

    @Override
    public void onSessionReconnectingTimeout()
    {

    }

    @Override
    public void onOutputServerLog(int level, String strLog)
    {

    }

    //-------------------------------------------------------------------------------
    // Local methods
    //-------------------------------------------------------------------------------

    private void startAvSession()
    {
        // The AV provider is a process-wide singleton created once. A false result from
        // createInst, or any exception, fails the join before any config is loaded.
        if (avProvider == null) {
            try {
                if (!MXAVProvider.createInst(context, this)) {
                    if (null != joinCallback) {
                        joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED));
                    }
                    return;
                }
                avProvider = MXAVProvider.getInst();
                avProvider.setOnServerLogListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                if (null != joinCallback) {
                    joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED));
                }
                return;
            }
        }

        //Set video config
        loadVideoConfig();

        // Any empty address, meeting ID or token, or a zero port, means the conference is not
        // ready, so the join fails without contacting the AV provider.
        if (TextUtils.isEmpty(videoConfig.serverAddr) || TextUtils.isEmpty(videoConfig.meetId)
                || TextUtils.isEmpty(videoConfig.token) || videoConfig.tcpPort == 0
                || videoConfig.udpPort == 0)
        {
            MxLogger.e(TAG, "Can not join video because video conference is not available for now");
            if (null != joinCallback) {
                joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_VIDEO_CONFERENCE_NOT_READY));
                joinCallback = null;
            }
            return;
        }

        // The result comes back asynchronously through onAVStatusNotification or
        // onAVStatusErrorNotification.
        avProvider.joinVideo(videoConfig, null);
        return;
    }

    private void removeAllTracks()
    {
        Set<String> rosterSet = videoTracks.keySet();
        for(String rosterID: rosterSet) {
            VideoTrackImp videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
            videoTracks.remove(rosterID);

            if (videoTrack != null)
            {
                // For the own track, clearing the local track first completes any pending
                // switch-off callback.
                if (videoTrack.getSender().isMyself() && cameraCapture.getLocalVideoTrack() != null)
                {
                    //Firstly, set the local track to null
                    cameraCapture.setLocalVideoTrack(null);
                    //Switch off the camera
                    cameraCapture.switchOffCamera(null);
                }

                if (videoEventListener != null)
                {
                    videoEventListener.onVideoTrackRemoved(this, videoTrack);
                }

                // cleanup runs here while avProvider is still set, since releaseResources nulls it
                // only afterwards, so each track's view requests are withdrawn.
                videoTrack.cleanup();
            }
        }

        // Entries the weakly consistent iteration did not visit are dropped here without a removed
        // event or cleanup.
        videoTracks.clear();
        return;
    }

    private void releaseResources()
    {
        // joined is cleared first, so getters and CameraCaptureImp calls made during teardown see
        // an invalid component.
        joined = false;
        removeAllTracks();

        if (cameraCapture != null) {
            cameraCapture = null;
        }

        if (spotlightTrack != null) {
            spotlightTrack = null;
        }

        if (null != avProvider) {
            // Sent before liveSession is nulled below, because building the request reads its
            // binder ID.
            notifyVideoLeft();
            avProvider.leaveVideo();
            MXAVProvider.releaseInst();
            avProvider = null;
        }

        videoEventListener = null;
        liveSession = null;
        binderSdk = null;

        return;
    }

    private void notifyVideoLeft()
    {
        // The request is fire-and-forget: its ID is a random UUID, and the response is only
        // logged.
        JsonRequest request = new JsonRequest("LEAVE_VIDEO");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());

        if (null != binderSdk) {
            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId)
                {
                    // A done but unsuccessful response is logged as a failure; responses that are
                    // neither are ignored.
                    if (response.isRequestSuccess()) {
                        MxLogger.d(TAG, "notifyVideoLeftStatus, notifyVideoLeftStatus successfully!");
                    } else if (response.isRequestDone()) {
                        MxLogger.e(TAG, "notifyVideoLeftStatus, fail to notifyVideoLeftStatus...");
                    }

                    return;
                }

            });
        }

        return;
    }

    private void notifyVideoJoined(boolean broadcasted)
    {
        // Sent both on the joined status and on each self broadcast change, always with the
        // current broadcast flag.
        JsonRequest request = new JsonRequest("JOIN_VIDEO");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("broadcast", broadcasted);

        if (null != binderSdk) {
            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId)
                {
                    if (response.isRequestSuccess()) {
                        MxLogger.d(TAG, "notifyVideoJoinedStatus, notifyVideoJoinedStatus successfully!");
                    } else if (response.isRequestDone()) {
                        MxLogger.e(TAG, "notifyVideoJoinedStatus, fail to notifyVideoJoinedStatus...");
                    }

                    return;
                }
            });
        }

        return;
    }

    private void loadVideoConfig()
    {
        // Each property is looked up by the session's binder ID with an empty second argument.
        videoConfig.meetId = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_id");
        videoConfig.serverAddr = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_address");
        videoConfig.token = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_token");
        videoConfig.rosterId = liveSession.getMyRoster().getParticipantId();
        // Port values arrive as long and are narrowed to int, which keeps only the low 32 bits.
        videoConfig.udpPort = (int) binderSdk.getPropertyLongValue(liveSession.getBinderId(), "", "video_udp_port");
        videoConfig.tcpPort = (int) binderSdk.getPropertyLongValue(liveSession.getBinderId(), "", "video_tcp_port");
        // isBroadcast is always false and quality always High here, whatever the session
        // properties say.
        videoConfig.isBroadcast = false;
        videoConfig.isPresenter = binderSdk.getPropertyBoolValue(liveSession.getBinderId(), "", "is_presenter");
        videoConfig.quality = IMXAVConfig.MXAVMeetVideoQuality.High;
        return;
    }

    private void handleSelfBroadcast(boolean broadcasted, String rosterID)
    {
        // The own track is unblocked only when broadcasted is true and a local track exists;
        // broadcasted false never blocks it again here.
        if (null != cameraCapture.getLocalVideoTrack() && broadcasted) {
            VideoTrackImp videotrack = (VideoTrackImp)cameraCapture.getLocalVideoTrack();
            videotrack.setVideoBlocked(false);
            if (null != videoEventListener) {
                MxLogger.d(TAG, "onAVSelfVideoBroadcasted, onVideoBlockStatusChanged isBlocked=false");
                videoEventListener.onVideoTrackStuckStatusChanged(this, videotrack, false);
            }
        }

        notifyVideoJoined(broadcasted);
    }

    private void handlePeerBroadcast(boolean broadcasted, String rosterID)
    {
        if (broadcasted) {
            /* add a new track */
            if (!videoTracks.containsKey(rosterID)) {
                VideoTrackImp videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.VideoTrackType.Remote);

                videoTrack.setParticipant(liveSession.getParticipantByRosterId(rosterID));
                videoTracks.put(rosterID, videoTrack);

                if (null != videoEventListener) {
                    MxLogger.d(TAG, "onAVPeerVideoBroadcasted, onVideoTrackAdded rosterID=" + rosterID);
                    videoEventListener.onVideoTrackAdded(this, videoTrack);
                }
            }
        } else {
            if (videoTracks.containsKey(rosterID)) {
                VideoTrackImp videoTrack = (VideoTrackImp)videoTracks.get(rosterID);
                videoTracks.remove(rosterID);

                if (null != videoEventListener) {
                    MxLogger.d(TAG, "onAVPeerVideoBroadcasted, onVideoTrackRemoved rosterID=" + rosterID);
                    videoEventListener.onVideoTrackRemoved(this, videoTrack);
                }
                videoTrack.cleanup();
            }
        }

        return;
    }
}
