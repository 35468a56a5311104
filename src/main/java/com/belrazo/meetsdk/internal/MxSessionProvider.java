/*
 * Declares the contract that a meeting-session backend implements and that SDK code calls. It
 * covers joining with a session config, and checking whether audio, video and screen-share
 * conferences are ready. It also covers the local user's role and the current presenter, recording
 * state, handing over host or presenter, invitations, and the session's binder data. Two config
 * classes carry the join parameters, and three small listener interfaces report session timing,
 * role changes and the end of the session. Both join overloads take a callback and an event
 * listener, and both are marked non-null.
 */
package com.belrazo.meetsdk.internal;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;
import java.util.Map;

public interface MxSessionProvider {

    boolean isAudioConfReady();
    boolean isVideoConfReady();
    boolean isScreenShareConfReady();

    /**
     * The MxSessionConfig overload also carries the original and meeting binder ids. The
     * SessionConfig overload has only topic, session id and the auto-record flag.
     */
    void joinSession(MxSessionConfig config,
                     @NonNull final ApiCallback<String> cb,
                     @NonNull MxSession.OnSessionEventListener eventListener);

    void joinSession(SessionConfig config,
                     @NonNull final ApiCallback<String> cb,
                     @NonNull MxSession.OnSessionEventListener eventListener);

    void setSessionValid(boolean valid);
    void cleanup();

    boolean isHost();
    boolean isPresenter();
    boolean isAttendee();

    SessionRoster getPresenter();
    boolean isOtherVideoStarted();
    boolean isScreenSharing();
    boolean isFilePresenting();

    //0-stopped; 10-started; 20-paused; 30-resumed
    enum MxRecordingStatus {
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);
        /**
         * The numeric code behind each state, as listed in the comment above the enum, exposed
         * through value().
         */
        final int code;
        MxRecordingStatus(int code){
            this.code = code;
        }
        public int value(){
            return code;
        }
        /**
         * Overloads the enum's built-in valueOf(String) with a linear search over the codes. Any
         * unknown code falls back to STOPPED instead of throwing, so valueOf(15) returns STOPPED.
         */
        public static MxRecordingStatus valueOf(int value){
            for (MxRecordingStatus s: values())
                if(s.value() == value)
                    return s;
            return STOPPED;
        }
    }
    MxRecordingStatus getMxRecordingStatus();

    void setHostTo(Participant participant);
    void setPresenterTo(Participant participant);
    void reclaimHost(final ApiCallback<Void> callback);

    void IsSameUser(SessionRoster roster1, SessionRoster roster2, Interactor.Callback<Void> callback);
    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);
    BinderPage getSharingPage();
    void inviteToMeet(final List<String> emails, final List<String> userIds, final List<String> uniqueIds,
                      final List<String> teamIds, final Map<String, List<String>> orgIds, final String message, final ApiCallback<Void> callback);

    void postServerLog(String tag, String message);
    boolean hasFilesToSave();
    List<EntityBase> getAllPages();
    BinderObject getBinderObject();
    UserBinder getUserBinder();
    LiveSessionInteractor getLiveSessionInteractor();

    String getSessionTopic();

    /**
     * Plain mutable holder with public fields and no validation. Topic and sessionId stay null
     * unless the caller sets them.
     */
    class SessionConfig {
        public String topic;
        public String sessionId;
        public boolean autoRecordEnabled = false;//默认不自动录制

        @Override
        public String toString() {
            // Used for logging; it prints all three fields in one bracketed line.
            return "[topic=" + topic + " sessionId=" + sessionId + " autoRecordEnabled=" + autoRecordEnabled + "]";
        }
    }

    class MxSessionConfig extends SessionConfig {
        public String originalBinderId;
        public String meetBinderId;

        /**
         * Leaves originalBinderId and meetBinderId null, unlike the copy constructor.
         */
        public MxSessionConfig() {}

        /**
         * Copies the three base fields and sets both binder ids to empty strings. Callers that
         * need real binder ids must assign them after construction.
         */
        public MxSessionConfig(SessionConfig config) {
            this.autoRecordEnabled = config.autoRecordEnabled;
            this.sessionId = config.sessionId;
            this.topic = config.topic;
            this.originalBinderId = "";
            this.meetBinderId = "";
        }

        @Override
        public String toString() {
            // Appends only meetBinderId; originalBinderId never appears in the log output.
            return super.toString() + " meetBinderId=" + meetBinderId;
        }
    }
    /**
     * Session event listener.
     */
    interface MxSessionEventListener {
        void onSessionUpToDate(MxSession session);
        /**
         * The elapsed time is reported in whole seconds, as a long.
         */
        void onSessionTimeElapsed(MxSession session, long timeInSec);
        void onSessionExpired(MxSession session);
    }

    interface OnRosterRoleChangedListener {
        void onPresenterChanged();
        void onHostChanged();
    }

    interface OnLifeCycleEventListener {
        void onSessionEnded();
    }

    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);
    void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener);
    void setMxSessionEventListener(MxSessionEventListener listener);

    Bitmap getMonitorBitmap();
}
