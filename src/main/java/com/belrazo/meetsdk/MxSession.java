package com.belrazo.meetsdk;

import android.app.Application;

import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;

import java.util.List;

/**
 * Represents a session instance.
 */
public abstract class MxSession {
    /**
     * Values reported by getRecordingStatus() and onRecordingStatusChanged(); None means no
     * recording, not a stopped one.
     */
    public enum RecordingStatus {
        None,
        Started,
        Paused
    }

    /**
     * Identifies which component onComponentStarted() and isComponentStarted() refer to; each maps
     * to one join or start method below.
     */
    public enum ComponentType {
        Chat,
        Audio,
        Video,
        ScreenShare,
        FilePresenting
    }

    /**
     * One listener is required per join call; every callback passes the session so a single
     * listener can serve several sessions.
     */
    public interface OnSessionEventListener {
        /**
         * Called when session is starting to reconnect to server.
         */
        void onSessionStartReconnecting(MxSession session);

        /**
         * Called when session is reconnected to server.
         */
        void onSessionReconnected(MxSession session);

        /**
         * Called when session reconnecting is timeout.
         */
        void onSessionReconnectTimeout(MxSession session);

        /**
         * Called when session recording is started or stopped
         *
         * @param status - new recording status
         */
        void onRecordingStatusChanged(MxSession session, RecordingStatus status);

        /**
         * Called when session component is started by some participant.
         *
         * @param type - component type someone started.
         */
        void onComponentStarted(MxSession session, ComponentType type);

        /**
         * Called when someone joined this session.
         */
        void onParticipantJoined(MxSession session, Participant participant);

        /**
         * Called when participant is updated. Example: he mutes/unmutes himself or his tag is changed
         *
         * @param participant
         */
        void onParticipantUpdated(MxSession session, Participant participant);

        /**
         * Called when someone leaves this session.
         */
        void onParticipantLeft(MxSession session, Participant participant);

        /**
         * Called when session is ended
         */
        void onSessionEnded(MxSession session);
    }

    /**
     * Set only after MxSessionManager.initialize returns without throwing, so a failed initialize
     * leaves every join method rejecting calls.
     */
    private static boolean initialized = false;

    /**
     * Call this method to initialize the SDK.
     *
     * @param appContext - an application context which requires you create a Application extend class in you app
     */
    public static void initialize(Application appContext) throws Exception {
        // Checked before the manager is touched, so calling from the main thread fails without
        // initializing anything.
        MxSessionManager.assertNonMainThread();

        MxSessionManager.getInstance().initialize(appContext);
        // Written last: if initialize throws, the flag stays false and joins keep failing with the
        // "Initialize must be called firstly" message.
        initialized = true;
    }

    /**
     * Set a LoggerListener to callback the SDK's log message.
     *
     * @param listener - a callback interface
     */
    public static void setLoggerListener(LoggerListener listener) {
        // Does not depend on initialize(), so logging can be hooked before the SDK is set up to
        // capture its messages.
        MxLogger.setLoggerListener(listener);
    }

    /**
     * Join a session with org uniqueId/password.
     *
     * @param sessionId    - session id to indicate which session you want to join. If session id is NIL, you need to request from your app server
     * @param clientId     - You should join a session with a valid access token from your App Server. This parameters is client key
     * @param clientSecret - You should join a session with a valid access token from your App Server. This parameters is secret key
     * @param orgId        - Organization ID in which to join the session
     * @param uniqueId     - Your unique ID to identify your user
     * @param domainUrl    - domain url of the server to connect to
     * @param listener     - a callback interface to receive session event
     * @param callback     - an async completion callback to callback SUCCESS/ERROR
     */
    public static void joinSessionWithUniqueId(String sessionId, String clientId, String clientSecret, String orgId, String uniqueId, String domainUrl, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // All three conditions share one check, but the error text prefers the initialization
        // message when several fail at once.
        if (listener == null || !initialized || callback == null) {
            if (!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");
            else
                throw new Exception("listener/callback is required!");
        }

        // The thread check runs after argument validation, so a null listener is reported even
        // when called on the main thread.
        MxSessionManager.assertNonMainThread();

        // Credentials and ids are passed as given; no null or empty check is made here, so such
        // cases are left to the manager and the callback.
        MxSessionManager.getInstance().joinWithUniqueId(sessionId, clientId, clientSecret, orgId, uniqueId, domainUrl, listener, callback);
    }

    /**
     * Join a session with an access token. If session id is not specified(NIL), a new session will be created.
     * In this case, the session is created by the caller.
     *
     * @param sessionId   - session id to indicate which session you want to join. If session id is NIL, you need to request from your app server
     * @param accessToken - You should join a session with a valid access token from your App Server. This parameters is your access token get from App Server
     * @param domainUrl   - domain url of the server to connect to
     * @param listener    - a callback interface to receive session event
     * @param callback    - an async completion callback to callback ERROR(fail) or [MxSession](success) which indicate join a session
     */
    public static void joinSessionWithAccessToken(String sessionId, String accessToken, String domainUrl, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Same guard order as joinSessionWithUniqueId: initialization is reported ahead of a
        // missing listener or callback.
        if (!initialized || listener == null || callback == null) {
            if (!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");
            else
                throw new Exception("listener/callback is required!");
        }

        // Runs only when the guard passes, so a rejected call never reaches the thread check.
        MxSessionManager.assertNonMainThread();

        // A null sessionId is passed through, which per the doc creates a new session owned by the
        // caller.
        MxSessionManager.getInstance().joinSessionWithAccessToken(sessionId, accessToken, domainUrl, listener, callback);
    }

    /**
     * Join a session as anonymous user. If session id is not specified(NIL), a new session will be created.
     * In this case, the session is created anonymously.
     *
     * @param sessionId - session id. If session id is NIL, you need to request from your app server.
     * @param domainUrl - domain url of the server to connect to
     * @param listener  - a callback interface to receive session event
     * @param callback  - an async completion callback to callback SUCCESS/ERROR
     */
    public static void joinSessionAsAnonymousUser(String sessionId, String domainUrl, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Anonymous joins still require initialize() and both callbacks, same as the credentialed
        // paths.
        if (!initialized || listener == null || callback == null) {
            if (!initialized)
                throw new Exception("MxSession.Initialize must be called firstly");
            else
                throw new Exception("listener/callback is required!");
        }

        MxSessionManager.assertNonMainThread();

        // Neither sessionId nor domainUrl is checked here; both reach the manager unchanged.
        MxSessionManager.getInstance().joinSessionAsAnonymousUser(sessionId, domainUrl, listener, callback);
    }

    /**
     * Returns session id.
     */
    public abstract String getSessionId();

    /**
     * SDK version string
     */
    public abstract String getVersion();

    /**
     * Returns list of participants in this session.
     */
    public abstract java.util.List<Participant> getParticipants();

    /**
     * Returns current user.
     */
    public abstract Participant getMyself();

    /**
     * Returns whether this component type is started
     */
    public abstract boolean isComponentStarted(ComponentType type);

    /**
     * Return current recording status.
     * State is RecordingStatus.None when there's no recording now.
     * State is RecordingStatus.Started when recording is running.
     * State is RecordingStatus.Paused when recording is paused.
     */
    public abstract RecordingStatus getRecordingStatus();

    /**
     * Inner, not static, so an instance is tied to an MxSession object; fields are public and
     * mutable with no validation.
     */
    public class PhoneNumberInfo {
        public String number;   // phone number
        public String location; // country/location
    }

    /**
     * Returns list of telephony call-in numbers when there's no accesscode anymore
     */
    public abstract java.util.List<PhoneNumberInfo> getTelephonyCallinNumbers();

    /**
     * Join Chat component. If chat component hasn't been started in this session, a new component will be created.
     * In this case, chat component is started by the caller.
     *
     * @param listener the callback will be called when some chat event occurs.
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void joinChat(ChatProvider.OnChatEventListener listener, ApiCallback<ChatProvider> callback) throws Exception;

    /**
     * Join audio. If audio hasn't been started in this session, a new component will be created.
     * In this case, audio component is started by the caller.
     *
     * @param muted    - whether enter session in mute status
     * @param listener the callback will be called when some voip event occurs.
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void joinAudioWithVoip(boolean muted, VoipProvider.OnVoipEventListener listener, ApiCallback<VoipProvider> callback) throws Exception;

    /**
     * Join video. If video hasn't been started in this session, a new component will be created.
     * In this case, video component is started by the caller.
     *
     * @param listener the callback will be called when some video event occurs.
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<VideoProvider> callback) throws Exception;

    /**
     * Start sharing screen. It causes system permission request popup and user need to grant it.
     * After it's successful, onComponentStarted() will be notified.
     */
    public abstract void startScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    /**
     * Join sharing screen. If sharing hasn't been started in this session, it fails
     */
    public abstract void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    /**
     * Join file presenting. If file presenting hasn't been started in this session, a new component will be created.
     * In this case, file presenting component is started by the caller.
     *
     * @param listener the callback will be called when some file presenting event occurs.
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener, ApiCallback<FilePresentingProvider> callback) throws Exception;

    /**
     * Mute peers' voip microphone.
     *
     * @param participants - a list of participants to be muted
     * @param callback     describes the result when the asynchronous operation completed.
     */
    public abstract void mutePeers(java.util.List<Participant> participants, ApiCallback<Void> callback);

    /**
     * Unmute peers' voip microphone.
     *
     * @param participants - a list of participants to be unmuted
     * @param callback     describes the result when the asynchronous operation completed.
     */
    public abstract void unmutePeers(java.util.List<Participant> participants, ApiCallback<Void> callback);

    /**
     * Mute all peers' voip microphone except myself.
     *
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void muteAllPeers(ApiCallback<Void> callback);

    /**
     * Set tag to user.
     *
     * @param user     - the user whose tag is to be set.
     * @param tag      - User tag, 0-invalid, 1-staff, 2-customer
     * @param callback describes the result when the asynchronous operation completed.
     */
    public abstract void setParticipantTag(Participant user, int tag, ApiCallback<Void> callback);

    /**
     * Start recording the session.
     * After it's successful, you will receive onRecordingStatusChanged(Recording_Started) callback.
     *
     * @param callback describes the result when the asynchronous operation completed. ERROR if the operation can't be completed (for example, if the operation is not allow during a recording).
     */
    public abstract void startRecording(ApiCallback<String> callback);

    /**
     * Pause current recording.
     * After it's successful, you will receive onRecordingStatusChanged(Recording_Paused) callback.
     *
     * @param callback describes the result when the asynchronous operation completed. ERROR if the operation can't be completed (for example, if there's no recording is started).
     */
    public abstract void pauseRecording(ApiCallback<Void> callback);

    /**
     * Resume recording that was paused.
     * After it's successful, you will receive onRecordingStatusChanged(Recording_Started) callback.
     *
     * @param callback describes the result when the asynchronous operation completed. ERROR if the operation can't be completed (for example, if there's no paused recording is started).
     */
    public abstract void resumeRecording(ApiCallback<Void> callback);

    /**
     * Quit this session for current user
     *
     * @param callback describes the result when the asynchronous operation completed. ERROR if can't quit(for example, currently is recording)
     */
    public abstract void quitSession(ApiCallback<Void> callback);

    /**
     * End this session for current user assuming he/she is owner/co-owner
     *
     * @param callback describes the result when the asynchronous operation completed. ERROR if can't end(for example, currently is recording)
     */
    public abstract void forceEndSession(ApiCallback<Void> callback);
}
