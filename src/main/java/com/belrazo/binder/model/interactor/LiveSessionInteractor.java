/*
 * Declares the operations for running a live meeting over a binder: starting or joining it,
 * leaving or ending it, passing presenter and host roles, sharing pages and screens, inviting
 * people, and managing the binder's files and pages. One-off actions report their result through a
 * Callback, while ongoing changes are pushed through the nested listener interfaces. init supplies
 * the SDK together with the session and roster listeners; file and page listeners and the
 * component listener are registered separately. Query methods expose the current state of the
 * meeting, its participants, pages and recording.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.List;
import java.util.Map;

public interface LiveSessionInteractor extends Interactor {

    /**
     * The session listener and the roster listener are supplied together here rather than through
     * separate setters.
     */
    void init(MxBinderSdk sdk, OnLiveSessionEventListener listener, OnSessionRosterEventsListener participantListener);

    void cleanup();

    /**
     * Three overloads differ only in whether a binder id and an auto-record flag are given; all
     * report a String through the callback.
     */
    void startMeet(String topic, Callback<String> callback);

    void startMeet(String topic, String originalBinderId, Callback<String> callback);

    void startMeet(String topic, String meetBinderId, boolean autoRecordEnabled, Callback<String> callback);

    void joinMeet(String sessionKey, Callback<String> callback);

    void leaveMeet(Callback<Boolean> callback);

    void endMeet(Callback<Boolean> callback);

    void switchToPage(String pageId, Callback<Void> callback);

    void setPresenterTo(Participant presenter, Callback<Boolean> callback);

    void setPresenterToSelf(Callback<Boolean> callback);

    void setHostTo(Participant host, Callback<Boolean> callback);

    void reclaimHost(Callback<Boolean> callback);

    void sameUser(SessionRoster roster, SessionRoster iter, Callback<Void> callback);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    boolean isPresenter();

    boolean isHost();

    Participant getPresenter();

    Participant getParticipantByRosterId(String id);

    Participant getParticipantBySSRC(long ssrc);

    BinderPage getSharingPage();

    BinderPage getPageById(String id);

    /**
     * Returns the recording state as a plain int, the same type that onSessionRecordStateChanged
     * delivers.
     */
    int getRecordingState();

    void fetchRecordingUrl(Callback<String> callback);

    Participant getMyRoster();

    List<Participant> getParticipants();

    String getSessionTopic();

    String getSessionKey();

    String getBinderId();

    UserBinder getUserBinder();

    boolean hasDSPage();

    void stopPageSharing(Callback<Void> callback);

    boolean isScreenShareStarted();

    boolean isFileShareStarted();

    boolean isVideoStarted();

    boolean isOtherVideoStarted();

    boolean isAudioStarted();

    boolean isChatStarted();

    boolean isPageSwitched();

    /**
     * Invitees may be given as emails, user ids, unique ids, team ids, or org ids mapped to unique ids.
     */
    void inviteToMeet(List<String> emails,
                      List<String> userIds,
                      List<String> uniqueIds,
                      List<String> teamIds,
                      Map<String, List<String>> orgIds,
                      String message,
                      Callback<Void> callback);

    /**
     * Takes the screen-share provider's own status type rather than an int code.
     */
    void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus status, Callback<Void> callback);

    void stopScreenSharing(Callback<Void> callback);

    void deletePage(BinderPage page, Callback<Void> callback);

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    void deleteAllFiles(Callback<Void> callback);

    /**
     * Registered and removed as a pair rather than set once through init.
     */
    void addOnFilePageEventListener(OnFilePageEventListener listener);

    void removeOnFilePageEventListener(OnFilePageEventListener listener);

    void postServerLog(String moduleName, String message);

    BinderObject getBinderObject();

    void setOnComponentStatusListener(OnComponentStartedListener componentStartedListener);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    /**
     * Its methods parallel the session, connection and record callbacks of LiveSessionEvents, but
     * with different names, such as onSessionTimeElapsed here against onSessionTimeEasped there.
     */
    interface OnLiveSessionEventListener {

        /**
         * Callback to notify registrant the session elapsed time.
         *
         * @param elapsedTime session elapsed time.
         */
        void onSessionTimeElapsed(long elapsedTime);

        /**
         * Callback to notify the session voip, screen share status update.
         */
        void onSessionUpdated();

        /**
         * Callback to notify the session end.
         */
        void onSessionEnded();

        /**
         * Reported separately from onSessionEnded.
         */
        void onSessionExpired();

        void onSessionDisconnected();

        void onSessionReconnected();

        /**
         * Separate from onSessionDisconnected and onSessionReconnected, so a listener can tell a
         * failed reconnect from a lost connection.
         */
        void onSessionReconnectingTimeout();

        void onSessionRecordStateChanged(int state);
    }

    /**
     * Enter, update and leave callbacks each receive the affected Participant; presenter and host
     * changes carry no argument, so the new holder must be read through getPresenter or isHost.
     */
    interface OnSessionRosterEventsListener {
        void onRosterEnter(Participant roster);

        void onRosterUpdate(Participant roster);

        void onRosterLeft(Participant roster);

        void onPresenterChanged();

        void onHostChanged();
    }

    /**
     * Reports files and pages created in or deleted from the meeting's binder, each with the
     * affected entity.
     */
    interface OnFilePageEventListener {
        void onFileCreated(BinderFile file);

        void onFileDeleted(BinderFile file);

        void onPageCreated(BinderPage page);

        void onPageDeleted(BinderPage page);
    }

    /**
     * Set through setOnComponentStatusListener and told which session component type has started.
     */
    interface OnComponentStartedListener {
        void onComponentStarted(MxSession.ComponentType componentType);
    }

}
