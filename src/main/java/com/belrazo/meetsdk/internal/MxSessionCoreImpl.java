/*
 * Runs one live meeting for the SDK. It starts or joins a meet through a LiveSessionInteractor,
 * keeps at most one provider object per media component (chat, VoIP audio, video, screen share,
 * file presenting), and relays the interactor's session, roster and component events to the
 * listeners the app registers. The constructor builds the interactor and registers this object as
 * its listener. joinSession then starts or joins a meet, and sessionValid must be set true through
 * setSessionValid before the component joins and host actions do anything but fail. Each provider
 * lives in its own field and in the components list, so reconnect events reach it, and it is
 * removed from both when it leaves, fails to join or is torn down. Mute, tag and recording
 * commands go to the server as JsonRequest messages through MxBinderSdk, while quitSession,
 * forceEndSession and cleanup end or tear down the session.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProvider;
import com.belrazo.meetsdk.video.MxVideoProviderImp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays two roles. Outward it is the MxSession and MxSessionProvider API the app calls. Inward it
 * is the listener that the LiveSessionInteractor calls back for component starts, session events
 * and roster events. Most public methods check the caller's thread first, then sessionValid, then
 * their arguments, and they report each failure through the caller's callback rather than by
 * throwing. The component join methods are the exception: they throw when their callback or
 * listener is null.
 */
public class MxSessionCoreImpl extends MxSession implements LiveSessionInteractor.OnComponentStartedListener, LiveSessionInteractor.OnLiveSessionEventListener, LiveSessionInteractor.OnSessionRosterEventsListener, MxSessionProvider {
    private static final String TAG = MxSessionCoreImpl.class.getSimpleName();
    private ChatProviderImpl chatProvider;
    /**
     * Holds the providers that are live right now; these are the same objects held in the five
     * provider fields. Each join or start method adds its provider before the asynchronous join
     * begins, and each reset method removes it again. The reconnect handlers walk this list to
     * forward connection changes to every active component.
     */
    private ArrayList<MxComponent> components;
    private Context context;
    private MxBinderSdk binderSdk;
    private FilePresentingProviderImpl filePresentingProvider;
    /**
     * Internal listener that is told when the session is over for this side, whether the user
     * left, the meet was ended or reconnecting timed out. It is kept apart from the app-facing
     * sessionEventListener.
     */
    private MxSessionProvider.OnLifeCycleEventListener lifeCycleListener;
    private MxVideoProviderImp videoProvider;
    private LiveSessionInteractor liveSessionInteractor;
    /**
     * Latch that lets onSessionUpToDate reach mxSessionEventListener at most once. It is reset to
     * false only in initSession.
     */
    private boolean meetInfoUpdated;
    private MxSessionProvider.OnRosterRoleChangedListener rosterRoleChangedListener;
    /**
     * App-facing listener passed to joinSession. It receives roster, recording, reconnect,
     * component-start and server-driven end events, and cleanup sets it back to null.
     */
    private MxSession.OnSessionEventListener sessionEventListener;
    private AudioProviderImpl audioProvider;
    private MxSessionProvider.MxSessionEventListener mxSessionEventListener;
    // set once this side leaves or ends the session, so the server's end event is not reported again
    private boolean sessionClosing;
    /**
     * Gate for almost every operation. It starts false and only setSessionValid sets it true.
     * cleanup and quitSession set it back to false. While it is false, joins and host actions fail
     * with ERR_SESSION_INVALID and the getters return empty or default values.
     */
    private boolean sessionValid;
    private ScreenShareProviderImpl screenShareProvider;

    /**
     * The fields are initialised before initSession so that the list and flags already exist when
     * this object is handed to the interactor as its listener.
     */
    public MxSessionCoreImpl(final Context context, final MxBinderSdk binderSdk) {
        this.sessionValid = false;
        this.components = new ArrayList<MxComponent>();
        this.sessionClosing = false;
        MxLogger.d(MxSessionCoreImpl.TAG, "MxSessionCoreImpl context=" + context);
        this.context = context;
        this.initSession(binderSdk);
    }

    /**
     * Binds this session to a fresh LiveSessionInteractorImpl. It is called only from the
     * constructor, so each MxSessionCoreImpl owns exactly one interactor until cleanup sets it to
     * null.
     */
    private void initSession(final MxBinderSdk binderSdk) {
        MxLogger.w(MxSessionCoreImpl.TAG, "init sdk=" + binderSdk);
        this.binderSdk = binderSdk;
        (this.liveSessionInteractor = new LiveSessionInteractorImpl()).init(binderSdk, this, this);
        this.liveSessionInteractor.setOnComponentStatusListener(this);
        this.meetInfoUpdated = false;
    }

    @Override
    public void cleanup() {
        this.logWithLevel(MxLogger.LogLevel.DEBUG, "cleanup");
        this.sessionValid = false;
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.cleanup();
            this.liveSessionInteractor = null;
        }
        this.clearComponentsBeforeFinish();
        this.components.clear();
        this.sessionEventListener = null;
        this.lifeCycleListener = null;
        this.binderSdk = null;
    }

    @Override
    public void joinSession(final MxSessionProvider.SessionConfig sessionConfig, @NonNull final ApiCallback<String> apiCallback, @NonNull final MxSession.OnSessionEventListener sessionEventListener) {
        MxLogger.w(MxSessionCoreImpl.TAG, "joinSession with SessionConfig");
        final MxSessionProvider.MxSessionConfig mxSessionConfig = new MxSessionProvider.MxSessionConfig(sessionConfig);
        this.joinSession(mxSessionConfig, apiCallback, sessionEventListener);
    }

    @Override
    public void setSessionValid(final boolean sessionValid) {
        this.sessionValid = sessionValid;
    }

    @Override
    public void joinSession(final MxSessionProvider.MxSessionConfig mxSessionConfig, final ApiCallback<String> callback, final MxSession.OnSessionEventListener sessionEventListener) {
        this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinSession config=" + mxSessionConfig + " callback=" + callback);
        // Stored before any start or join request, so roster and component events that arrive
        // while the request is in flight already reach the caller.
        this.sessionEventListener = sessionEventListener;
        if (TextUtils.isEmpty(mxSessionConfig.sessionId)) {
            MxLogger.d(MxSessionCoreImpl.TAG, "joinSession(), start Meet");
            if (!TextUtils.isEmpty(mxSessionConfig.meetBinderId)) {
                MxLogger.d(MxSessionCoreImpl.TAG, "joinSession(), in a binder, binderId=" + mxSessionConfig.meetBinderId);
                this.liveSessionInteractor.startMeet(mxSessionConfig.topic, mxSessionConfig.meetBinderId, mxSessionConfig.autoRecordEnabled, new Interactor.Callback() {
                    public void onSuccess(final String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                        MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "Session is started sessionKey=" + sessionKey);
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(code, message));
                        } else {
                            MxLogger.e(MxSessionCoreImpl.TAG, "Session failed to start code" + code + " message=" + message);
                        }
                    }

                    // The interactor reports results through the raw onCompleted(Object). Each
                    // callback here casts the result to the type it expects and routes it to its
                    // typed onSuccess, so a result of any other type would throw
                    // ClassCastException.
                    @Override
                    public void onCompleted(final Object o) {
                        this.onSuccess((String)o);
                    }
                });
            } else if (!TextUtils.isEmpty(mxSessionConfig.originalBinderId)) {
                MxLogger.d(MxSessionCoreImpl.TAG, "joinSession(), in a binder, originalBinderId=" + mxSessionConfig.originalBinderId);
                this.liveSessionInteractor.startMeet(mxSessionConfig.topic, mxSessionConfig.originalBinderId, new Interactor.Callback() {
                    public void onSuccess(final String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                        MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "Session is started sessionKey=" + sessionKey);
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(code, message));
                        } else {
                            MxLogger.e(MxSessionCoreImpl.TAG, "startMeet failed, code=" + code + " message=" + message);
                        }
                    }

                    @Override
                    public void onCompleted(final Object o) {
                        this.onSuccess((String)o);
                    }
                });
            } else {
                MxLogger.d(MxSessionCoreImpl.TAG, "joinSession(), instant Session");
                // Instant meet with no binder. Unlike the other branches, success is logged only
                // when there is no caller callback.
                this.liveSessionInteractor.startMeet(mxSessionConfig.topic, new Interactor.Callback() {
                    public void onSuccess(final String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        } else {
                            MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "Session is started sessionKey=" + sessionKey);
                        }
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(code, message));
                        } else {
                            MxLogger.w(MxSessionCoreImpl.TAG, "startMeet failed code=" + code + " message=" + message);
                        }
                    }

                    @Override
                    public void onCompleted(final Object o) {
                        this.onSuccess((String)o);
                    }
                });
            }
        } else {
            MxLogger.d(MxSessionCoreImpl.TAG, "joinSession(), an existed session, sessionId=" + mxSessionConfig.sessionId);
            // Joins the existing meet named by sessionId. The success value is the session key,
            // handled the same way as in the start paths.
            this.liveSessionInteractor.joinMeet(mxSessionConfig.sessionId, new Interactor.Callback() {
                public void onSuccess(final String sessionKey) {
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                    MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "Session is joined sessionKey=" + sessionKey);
                }

                @Override
                public void onError(final int code, final String message) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(code, message));
                    } else {
                        MxLogger.w(MxSessionCoreImpl.TAG, "joinMeet failed code=" + code + " message=" + message);
                    }
                }

                @Override
                public void onCompleted(final Object o) {
                    this.onSuccess((String)o);
                }
            });
        }
    }

    @Override
    public void joinChat(final ChatProvider.OnChatEventListener onChatEventListener, final ApiCallback<ChatProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        // The component joins go through MxSessionManager.assertNonMainThread. The host actions
        // further down need the opposite: they run only on the main thread and otherwise fail
        // through failIfNotMainThread.
        MxSessionManager.assertNonMainThread();
        if (null == apiCallback || null == onChatEventListener) {
            this.postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Join chat failed because of invalid session");
            return;
        }
        // Only one chat provider may exist at a time. A non-null field means a join is pending or
        // done, so a second call fails with ERR_CHAT_ALREADY_IN_PROGRESS until the provider is
        // reset.
        if (this.chatProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_CHAT_ALREADY_IN_PROGRESS));
            this.logWithLevel(MxLogger.LogLevel.ERROR, "joinChat chat_already_in_progress");
            return;
        }
        this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinChat start");
        this.chatProvider = new ChatProviderImpl(this.binderSdk, this.liveSessionInteractor);
        // Added before the join completes, so reconnect events reach the provider even while its
        // join is still pending.
        this.components.add(this.chatProvider);
        // When the chat ends on its own, resetting the provider clears the field and the list
        // entry. Without this, every later joinChat would fail as already in progress.
        this.chatProvider.setChatLeftListener(new ChatProviderImpl.OnChatLeftListener() {
            @Override
            public void onChatLeft() {
                MxSessionCoreImpl.this.resetChatProvider();
            }
        });
        this.chatProvider.joinChat(onChatEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                // Hands back the provider held in the field, which is the same object the join was
                // started on.
                apiCallback.onCompleted(MxSessionCoreImpl.this.chatProvider);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinChat completed");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetChatProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.ERROR, "joinChat failed");
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void joinAudioWithVoip(final boolean isMuted, final VoipProvider.OnVoipEventListener onVoipEventListener, final ApiCallback<VoipProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        MxSessionManager.assertNonMainThread();
        if (null == apiCallback || null == onVoipEventListener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Join audio with voip failed because of invalid session");
            return;
        }
        if (this.audioProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_VOIP_ALREADY_IN_PROGRESS));
            return;
        }
        this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinAudioWithVoip start");
        this.audioProvider = new AudioProviderImpl(this.context);
        this.components.add(this.audioProvider);
        this.audioProvider.initWith(this.binderSdk, this.liveSessionInteractor);
        this.audioProvider.setOnLeftListener(new MxVoipProvider.OnVoipLeftListener() {
            @Override
            public void onVoipLeft(final VoipProvider voipProvider) {
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "onVoipLeft");
                MxSessionCoreImpl.this.resetVoipProvider();
            }
        });
        final AudioProviderImpl.VoipConfig voipConfig = new AudioProviderImpl.VoipConfig();
        voipConfig.isMuted = isMuted;
        // When the join succeeds, this side's roster entry is set to Mute or Unmute to match the
        // requested isMuted state before the caller is told.
        this.audioProvider.joinVoip(voipConfig, onVoipEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                // The interactor may have been cleared by cleanup before this asynchronous result
                // arrives. The null check skips the roster update in that case but still completes
                // the caller.
                if (null != MxSessionCoreImpl.this.liveSessionInteractor) {
                    ((SessionRoster)MxSessionCoreImpl.this.liveSessionInteractor.getMyRoster()).setSelfVoipStatus(isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute);
                }
                apiCallback.onCompleted(MxSessionCoreImpl.this.audioProvider);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetVoipProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.ERROR, "Join audio failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void joinVideo(final VideoProvider.OnVideoEventListener onVideoEventListener, final ApiCallback<VideoProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinAudioWithVoip mSessionValid=" + this.sessionValid);
        MxSessionManager.assertNonMainThread();
        if (null == apiCallback || null == onVideoEventListener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Join video failed because of invalid session");
            return;
        }
        if (this.videoProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_VIDEO_ALREADY_IN_PROGRESS));
            return;
        }
        this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinVideo start");
        this.videoProvider = new MxVideoProviderImp(this.context);
        this.components.add(this.videoProvider);
        this.videoProvider.initWith(this.binderSdk, this.liveSessionInteractor);
        this.videoProvider.setOnLeftListener(new MxVideoProvider.OnVideoLeftListener() {
            @Override
            public void onVideoLeft(@NonNull final VideoProvider videoProvider) {
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "onVideoLeft");
                MxSessionCoreImpl.this.resetVideoProvider();
            }
        });
        this.videoProvider.joinVideo(onVideoEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                apiCallback.onCompleted(MxSessionCoreImpl.this.videoProvider);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.DEBUG, "joinVideo successfully");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetVideoProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.logWithLevel(MxLogger.LogLevel.ERROR, "Failed to joinVideo and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void startScreenShare(final ScreenShareProvider.OnScreenShareEventListener onScreenShareEventListener, final ApiCallback<ScreenShareProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        MxSessionManager.assertNonMainThread();
        if (null == apiCallback || null == onScreenShareEventListener) {
            throw new Exception("Callback and listen can not be null while start component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Start screen share failed because of invalid session");
            return;
        }
        if (this.screenShareProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_IN_PROGRESS));
            return;
        }
        this.postServerLog(MxSessionCoreImpl.TAG, "startScreenShare create Provider");
        this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.binderSdk, this.liveSessionInteractor);
        this.components.add(this.screenShareProvider);
        this.screenShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                MxLogger.w(MxSessionCoreImpl.TAG, "onScreenShareStopped");
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "onScreenShareStopped");
                MxSessionCoreImpl.this.resetScreenShareProvider();
            }
        });
        // init runs after the stop listener is attached and before the start request, so a stop
        // reported at any point after init resets the provider.
        this.screenShareProvider.init();
        this.screenShareProvider.startScreenShare(onScreenShareEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                apiCallback.onCompleted(MxSessionCoreImpl.this.screenShareProvider);
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "Start screen share successfully");
                MxLogger.d(MxSessionCoreImpl.TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetScreenShareProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "Failed to start screen share and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                MxLogger.e(MxSessionCoreImpl.TAG, "Failed to start screen share and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void joinScreenShare(final ScreenShareProvider.OnScreenShareEventListener onScreenShareEventListener, final ApiCallback<ScreenShareProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        MxSessionManager.assertNonMainThread();
        if (null == apiCallback || null == onScreenShareEventListener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Join screen share failed because of invalid session");
            return;
        }
        if (this.screenShareProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_IN_PROGRESS));
            return;
        }
        this.postServerLog(MxSessionCoreImpl.TAG, "joinScreenShare create Provider");
        this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.binderSdk, this.liveSessionInteractor);
        this.components.add(this.screenShareProvider);
        this.screenShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                MxLogger.w(MxSessionCoreImpl.TAG, "onScreenShareStopped");
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "onScreenShareStopped");
                MxSessionCoreImpl.this.resetScreenShareProvider();
            }
        });
        this.screenShareProvider.init();
        this.screenShareProvider.joinScreenShare(onScreenShareEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                apiCallback.onCompleted(MxSessionCoreImpl.this.screenShareProvider);
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "Join screen share successfully");
                MxLogger.d(MxSessionCoreImpl.TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetScreenShareProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "Failed to join screen share and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                MxLogger.e(MxSessionCoreImpl.TAG, "Failed to join screen share and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void joinFilePresenting(final FilePresentingProvider.OnFilePresentingEventListener onFilePresentingEventListener, final ApiCallback<FilePresentingProvider> apiCallback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + this.sessionValid);
        MxSessionManager.assertNonMainThread();
        MxLogger.d(MxSessionCoreImpl.TAG, "joinFilePresenting listener=" + onFilePresentingEventListener);
        if (null == apiCallback || null == onFilePresentingEventListener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            MxLogger.e(MxSessionCoreImpl.TAG, "Join file presenting failed because of invalid session");
            return;
        }
        if (this.filePresentingProvider != null) {
            apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_ALREADY_IN_PROGRESS));
            return;
        }
        this.filePresentingProvider = new FilePresentingProviderImpl(this.context, this.binderSdk, this.liveSessionInteractor);
        this.components.add(this.filePresentingProvider);
        this.filePresentingProvider.setLifecycleListener(new MxFilePresentingProvider.OnLifecycleEventListener() {
            @Override
            public void onFilePresentingStopped() {
                MxLogger.w(MxSessionCoreImpl.TAG, "onFilePresentingStopped");
                MxSessionCoreImpl.this.resetFileShareProvider();
            }
        });
        this.filePresentingProvider.init();
        this.filePresentingProvider.joinShare(onFilePresentingEventListener, new ApiCallback() {
            public void onSuccess(final Void response) {
                apiCallback.onCompleted(MxSessionCoreImpl.this.filePresentingProvider);
                MxLogger.d(MxSessionCoreImpl.TAG, "JoinFilePresenting successfully");
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxSessionCoreImpl.this.resetFileShareProvider();
                apiCallback.onFailed(sessionError);
                MxSessionCoreImpl.this.postServerLog(MxSessionCoreImpl.TAG, "Failed to join File presenting and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                MxLogger.e(MxSessionCoreImpl.TAG, "Failed to join File presenting and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void mutePeers(final List<Participant> participants, final ApiCallback<Void> callback) {
        if (this.failIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Mute peers failed because of invalid session");
            return;
        }
        if (null == participants || 0 == participants.size()) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Mute peers failed because of participant list is empty");
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            }
            return;
        }
        final JsonRequest jsonRequest = new JsonRequest("MUTE");
        jsonRequest.setObjectId(this.liveSessionInteractor.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        final List<String> rosters = new ArrayList<String>();
        final Iterator<Participant> iterator = participants.iterator();
        while (iterator.hasNext()) {
            // Every participant is cast to SessionRoster to read its id. An element of any other
            // Participant type throws ClassCastException before the request is sent.
            rosters.add(((SessionRoster)iterator.next()).getId());
        }
        jsonRequest.addDataItem("roster_ids", rosters);
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(final JsonResponse jsonResponse, final String requestId) {
                // A successful response completes the caller. A response that is done without
                // success fails it with the server's code and description. A response that is
                // neither produces no callback, so the caller waits for a later one.
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        MxLogger.d(MxSessionCoreImpl.TAG, "Mute peers successfully");
                    }
                } else if (jsonResponse.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                    } else {
                        MxLogger.e(MxSessionCoreImpl.TAG, "Failed to mute peers and error code is" + jsonResponse.getErrorCode() + ", error message is " + jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void unmutePeers(final List<Participant> participants, final ApiCallback<Void> callback) {
        if (this.failIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "unmute peers failed because of invalid session");
            return;
        }
        if (null == participants || 0 == participants.size()) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Unmute peers failed because of invalid participant list");
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            }
            return;
        }
        final JsonRequest jsonRequest = new JsonRequest("UNMUTE");
        jsonRequest.setObjectId(this.liveSessionInteractor.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        final List<String> rosters = new ArrayList<String>();
        final Iterator<Participant> iterator = participants.iterator();
        while (iterator.hasNext()) {
            rosters.add(((SessionRoster)iterator.next()).getId());
        }
        jsonRequest.addDataItem("roster_ids", rosters);
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(final JsonResponse jsonResponse, final String requestId) {
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        MxLogger.d(MxSessionCoreImpl.TAG, "unmutePeers successfully");
                    }
                } else if (jsonResponse.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                    } else {
                        MxLogger.e(MxSessionCoreImpl.TAG, "Failed to unmute peers and error code is " + jsonResponse.getErrorCode() + ", error message is " + jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void muteAllPeers(final ApiCallback<Void> callback) {
        if (this.failIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            return;
        }
        MxLogger.d(MxSessionCoreImpl.TAG, "muteOthers()");
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Mute all failed because of invalid session");
            return;
        }
        final JsonRequest jsonRequest = new JsonRequest("MUTE_ALL");
        jsonRequest.setObjectId(this.liveSessionInteractor.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(final JsonResponse jsonResponse, final String requestId) {
                if (jsonResponse.isRequestSuccess()) {
                    MxLogger.d(MxSessionCoreImpl.TAG, "muteOthers muteAllPeers successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        MxLogger.d(MxSessionCoreImpl.TAG, "Mute all peers successfully");
                    }
                } else if (jsonResponse.isRequestDone()) {
                    MxLogger.e(MxSessionCoreImpl.TAG, "onResponse, fail to muteAllPeers...");
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                    } else {
                        MxLogger.e(MxSessionCoreImpl.TAG, "Failed to mute all peers and error code is " + jsonResponse.getErrorCode() + ", error message is " + jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setParticipantTag(final Participant participant, final int tag, final ApiCallback<Void> apiCallback) {
        if (this.failIfNotMainThread("setParticipantTag failed because of not in main thread", apiCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "set participant tag failed because of invalid session");
            return;
        }
        if (null == participant) {
            MxLogger.e(MxSessionCoreImpl.TAG, "set participant tag failed because of null participant");
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            }
            return;
        }
        final JsonRequest jsonRequest = new JsonRequest("ROSTER_SET_TAG");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(((SessionRoster)participant).getObjectId());
        jsonRequest.setItemId(((SessionRoster)participant).getId());
        jsonRequest.addDataItem("tag", String.valueOf(tag));
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(final JsonResponse jsonResponse, final String requestId) {
                if (jsonResponse.isRequestSuccess() && null != apiCallback) {
                    apiCallback.onCompleted(null);
                } else if (jsonResponse.isRequestDone() && null != apiCallback) {
                    apiCallback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                }
            }
        });
    }

    @Override
    public void startRecording(final ApiCallback<String> callback) {
        this.postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        if (!MxSessionManager.isInMainThread()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_NOT_IN_MAIN_THREAD));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "startRecording failed not in main thread");
            return;
        }
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Start recording failed because of invalid session");
            return;
        }
        MxLogger.w(MxSessionCoreImpl.TAG, "startRecording callback=" + callback);
        // Any state other than STOPPED, such as PAUSED, is rejected with
        // ERR_RECORDING_ALREADY_STARTED. The rejection happens only when a callback is given; with
        // a null callback the start request is still sent.
        if (MxSessionProvider.MxRecordingStatus.valueOf(this.liveSessionInteractor.getRecordingState()) != MxSessionProvider.MxRecordingStatus.STOPPED && null != callback) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_RECORDING_ALREADY_STARTED));
            return;
        }
        // Two steps run in sequence. The URL is fetched only after the server accepts the state
        // change, so a fetch failure (ERR_RECORDING_FETCH_URL_FAILED) can be reported while
        // recording has in fact started.
        this.setRecordingState(MxSessionProvider.MxRecordingStatus.STARTED, new ApiCallback() {
            public void onSuccess(final Void response) {
                MxLogger.d(MxSessionCoreImpl.TAG, "Start recording successfully!");
                MxSessionCoreImpl.this.liveSessionInteractor.fetchRecordingUrl(new Interactor.Callback() {
                    public void onSuccess(final String url) {
                        MxLogger.d(MxSessionCoreImpl.TAG, "Get recording url successfully and url is " + url);
                        if (null != callback) {
                            callback.onCompleted(url);
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String message) {
                        MxLogger.e(MxSessionCoreImpl.TAG, "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                        if (null != callback) {
                            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_RECORDING_FETCH_URL_FAILED, message));
                        }
                    }

                    @Override
                    public void onCompleted(final Object o) {
                        this.onSuccess((String)o);
                    }
                });
            }

            @Override
            public void onFailed(final SessionError sessionError) {
                MxLogger.e(MxSessionCoreImpl.TAG, "Fail to start recording and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                if (null != callback) {
                    callback.onFailed(sessionError);
                }
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Void)o);
            }
        });
    }

    @Override
    public void pauseRecording(final ApiCallback<Void> apiCallback) {
        this.postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if (this.failIfNotMainThread("pauseRecording failed because of not in main thread", apiCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Pause recording failed because of invalid session");
            return;
        }
        MxLogger.w(MxSessionCoreImpl.TAG, "pauseRecording callback=" + apiCallback);
        this.setRecordingState(MxSessionProvider.MxRecordingStatus.PAUSED, apiCallback);
    }

    @Override
    public void resumeRecording(final ApiCallback<Void> apiCallback) {
        this.postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if (this.failIfNotMainThread("resumeRecording failed because of not in main thread", apiCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Resume recording failed because of invalid session");
            return;
        }
        MxLogger.w(MxSessionCoreImpl.TAG, "resumeRecording callback=" + apiCallback);
        this.setRecordingState(MxSessionProvider.MxRecordingStatus.RESUMED, apiCallback);
    }

    /**
     * Requests STOPPED with the same checks as pauseRecording. After a successful stop,
     * startRecording's STOPPED check passes again.
     */
    public void stopRecording(final ApiCallback<Void> apiCallback) {
        this.postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if (this.failIfNotMainThread("stopRecording failed because of not in main thread", apiCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Stop recording failed because of invalid session");
            return;
        }
        MxLogger.w(MxSessionCoreImpl.TAG, "stopRecording callback=" + apiCallback);
        this.setRecordingState(MxSessionProvider.MxRecordingStatus.STOPPED, apiCallback);
    }

    /**
     * Shared sender for all recording transitions. It sends SET_RECORDING_STATE for the session's
     * binder with the enum's value. On failure the server's error code is only logged, and the
     * caller always receives ERR_RECORDING_OPERATION_FAILED with the server's description. This
     * method makes no thread or validity checks; its callers do them.
     */
    private void setRecordingState(final MxSessionProvider.MxRecordingStatus mxRecordingStatus, final ApiCallback<Void> callback) {
        final JsonRequest jsonRequest = new JsonRequest("SET_RECORDING_STATE");
        jsonRequest.setObjectId(this.liveSessionInteractor.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("state", mxRecordingStatus.value());
        this.binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            public void onResponse(final JsonResponse jsonResponse, final String requestId) {
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (jsonResponse.isRequestDone()) {
                    MxSessionCoreImpl.this.postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + jsonResponse);
                    MxLogger.e(MxSessionCoreImpl.TAG, "Failed to set recording status and error code is " + jsonResponse.getErrorCode() + ", error message is " + jsonResponse.getErrorDescription());
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(SessionError.ERR_RECORDING_OPERATION_FAILED, jsonResponse.getErrorDescription()));
                    } else {
                        MxLogger.e(MxSessionCoreImpl.TAG, "setRecordingState failed. response=" + jsonResponse);
                    }
                }
            }
        });
    }

    @Override
    public void quitSession(final ApiCallback<Void> callback) {
        if (this.failIfNotMainThread("quitSession failed because of not in main thread", callback)) {
            return;
        }
        this.postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Quit session failed because of invalid session");
            return;
        }
        MxLogger.w(MxSessionCoreImpl.TAG, "quitSession callback=" + callback);
        if (this.liveSessionInteractor != null) {
            this.postServerLog(MxSessionCoreImpl.TAG, "quitSession callback=" + callback);
            this.sessionClosing = true;
            this.liveSessionInteractor.leaveMeet(new Interactor.Callback() {
                public void onSuccess(final Boolean result) {
                    if (MxSessionCoreImpl.this.lifeCycleListener != null) {
                        MxSessionCoreImpl.this.lifeCycleListener.onSessionEnded();
                    }
                }

                @Override
                public void onError(final int code, final String message) {
                    MxLogger.e(MxSessionCoreImpl.TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    if (MxSessionCoreImpl.this.lifeCycleListener != null) {
                        MxSessionCoreImpl.this.lifeCycleListener.onSessionEnded();
                    }
                }

                @Override
                public void onCompleted(final Object o) {
                    this.onSuccess((Boolean)o);
                }
            });
            // Invalidated right after the leave request is sent, so any other call fails with
            // ERR_SESSION_INVALID even before the server replies.
            this.sessionValid = false;
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (this.lifeCycleListener != null) {
                this.lifeCycleListener.onSessionEnded();
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
            MxLogger.w(MxSessionCoreImpl.TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    @Override
    public void forceEndSession(@NonNull final ApiCallback<Void> callback) {
        if (this.failIfNotMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }
        this.postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_INVALID));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, "Force end session failed because of invalid session");
            return;
        }
        MxLogger.d(MxSessionCoreImpl.TAG, "forceEndSession start");
        this.endSession(callback);
    }

    @Override
    public String getVersion() {
        return String.format("%d.%d.%d", 3, 0, 3);
    }

    /**
     * On success lifeCycleListener is told first and then the caller. On error sessionClosing is
     * reset, so a later server-side end still reaches the listeners. lifeCycleListener is not
     * told, and the caller gets the server's code and message. With no interactor, the session
     * counts as already ended.
     */
    private void endSession(final ApiCallback<Void> callback) {
        if (this.liveSessionInteractor != null) {
            this.postServerLog(MxSessionCoreImpl.TAG, "endSession callback=" + callback);
            // Set before endMeet for the same reason as in quitSession, and cleared again if the end
            // fails; unlike quitSession, sessionValid stays true here and the caller is answered
            // only when endMeet reports back.
            this.sessionClosing = true;
            this.liveSessionInteractor.endMeet(new Interactor.Callback() {
                public void onSuccess(final Boolean result) {
                    if (null != MxSessionCoreImpl.this.lifeCycleListener) {
                        MxSessionCoreImpl.this.lifeCycleListener.onSessionEnded();
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(final int code, final String message) {
                    MxLogger.e(MxSessionCoreImpl.TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    MxSessionCoreImpl.this.sessionClosing = false;
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(code, message));
                    }
                }

                @Override
                public void onCompleted(final Object o) {
                    this.onSuccess((Boolean)o);
                }
            });
        } else {
            if (null != this.lifeCycleListener) {
                this.lifeCycleListener.onSessionEnded();
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
            MxLogger.w(MxSessionCoreImpl.TAG, "endSession, session isn't in progress!");
        }
    }

    @Override
    public String getSessionTopic() {
        if (this.liveSessionInteractor != null) {
            return this.liveSessionInteractor.getSessionTopic();
        }
        return "";
    }

    @Override
    public void setOnLifeCycleEventListener(final MxSessionProvider.OnLifeCycleEventListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    @Override
    public void setOnRosterRoleChangedListener(final MxSessionProvider.OnRosterRoleChangedListener rosterRoleChangedListener) {
        this.rosterRoleChangedListener = rosterRoleChangedListener;
    }

    @Override
    public void setMxSessionEventListener(final MxSessionProvider.MxSessionEventListener mxSessionEventListener) {
        this.mxSessionEventListener = mxSessionEventListener;
    }

    @Override
    public String getSessionId() {
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get Session Id failed because of invalid session");
            return new String();
        }
        if (this.liveSessionInteractor != null) {
            return this.liveSessionInteractor.getSessionKey();
        }
        return null;
    }

    @Override
    public List<Participant> getParticipants() {
        if (this.failIfNotMainThread("getParticipants failed because of not in main thread", null)) {
            return null;
        }
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get participants failed because of invalid session");
            return new ArrayList<Participant>();
        }
        if (null != this.liveSessionInteractor) {
            return this.liveSessionInteractor.getParticipants();
        }
        return null;
    }

    @Override
    public boolean isAudioConfReady() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isAudioConfReady();
    }

    @Override
    public boolean isVideoConfReady() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isVideoConfReady();
    }

    @Override
    public boolean isScreenShareConfReady() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isScreenShareConfReady();
    }

    @Override
    public Participant getMyself() {
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (this.liveSessionInteractor == null) {
            return null;
        }
        return this.liveSessionInteractor.getMyRoster();
    }

    @Override
    public boolean isComponentStarted(final MxSession.ComponentType componentType) {
        this.postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + componentType);
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get component status because of invalid session");
            return false;
        }
        if (null == this.liveSessionInteractor) {
            return false;
        }
        boolean isStarted = false;
        switch (componentType) {
            case Audio: {
                isStarted = this.liveSessionInteractor.isAudioStarted();
                break;
            }
            case Video: {
                isStarted = this.liveSessionInteractor.isVideoStarted();
                break;
            }
            case Chat: {
                isStarted = this.liveSessionInteractor.isChatStarted();
                break;
            }
            case FilePresenting: {
                isStarted = this.liveSessionInteractor.isFileShareStarted();
                break;
            }
            case ScreenShare: {
                isStarted = this.liveSessionInteractor.isScreenShareStarted();
                break;
            }
            default:
                break;
        }
        return isStarted;
    }

    @Override
    public MxSession.RecordingStatus getRecordingStatus() {
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get recording status failed because of invalid session");
            return MxSession.RecordingStatus.None;
        }
        if (null == this.liveSessionInteractor) {
            return MxSession.RecordingStatus.None;
        }
        return this.toRecordingStatus(this.liveSessionInteractor.getRecordingState());
    }

    @Override
    public MxSessionProvider.MxRecordingStatus getMxRecordingStatus() {
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get recording status failed because of invalid session");
            return MxSessionProvider.MxRecordingStatus.STOPPED;
        }
        if (null == this.liveSessionInteractor) {
            return MxSessionProvider.MxRecordingStatus.STOPPED;
        }
        return MxSessionProvider.MxRecordingStatus.valueOf(this.liveSessionInteractor.getRecordingState());
    }

    @Override
    public List<MxSession.PhoneNumberInfo> getTelephonyCallinNumbers() {
        this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            MxLogger.e(MxSessionCoreImpl.TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<MxSession.PhoneNumberInfo>();
        }
        final ArrayList<MxSession.PhoneNumberInfo> list = new ArrayList<MxSession.PhoneNumberInfo>();
        if (null == this.liveSessionInteractor) {
            MxLogger.e(MxSessionCoreImpl.TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return list;
        }
        final String jsonStringPhoneNumbers = this.binderSdk.getPropertyStringValue(this.liveSessionInteractor.getBinderId(), null, "telephone_numbers");
        MxLogger.d(MxSessionCoreImpl.TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        int i = 0;
        // An empty property string skips parsing and returns the empty list.
        if (jsonStringPhoneNumbers.length() > 0) {
            try {
                // expected layout: [[numbers...], [locations...]]
                final JSONArray jsonArray = new JSONArray(jsonStringPhoneNumbers);
                // Fewer than two inner arrays means there is no location array, so nothing is
                // added.
                if (jsonArray.length() > 1) {
                    final JSONArray jsonArrNumbers = (JSONArray)jsonArray.get(0);
                    final JSONArray jsonArrLocations = (JSONArray)jsonArray.get(1);
                    // Only equal-length arrays are paired. Three numbers with two locations, for
                    // instance, add no entries at all.
                    if (jsonArrNumbers.length() == jsonArrLocations.length()) {
                        while (i < jsonArrNumbers.length()) {
                            final MxSession.PhoneNumberInfo phoneNumberInfo = new MxSession.PhoneNumberInfo();
                            phoneNumberInfo.number = jsonArrNumbers.getString(i);
                            phoneNumberInfo.location = jsonArrLocations.getString(i);
                            list.add(phoneNumberInfo);
                            ++i;
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                MxLogger.e(MxSessionCoreImpl.TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }
        return list;
    }

    /**
     * Returns null whenever no screen share provider is active, including after a stop or a failed
     * join reset it.
     */
    public ScreenShareProviderImpl getScreenShareProvider() {
        MxLogger.d(MxSessionCoreImpl.TAG, "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    /**
     * Returns null whenever no file presenting provider is active.
     */
    public FilePresentingProviderImpl getFilePresentingProvider() {
        return this.filePresentingProvider;
    }

    @Override
    public boolean isFilePresenting() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isFileShareStarted();
    }

    @Override
    public boolean isScreenSharing() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isScreenShareStarted();
    }

    @Override
    public boolean hasFilesToSave() {
        if (null == this.liveSessionInteractor) {
            return false;
        }
        if (this.liveSessionInteractor.getAllPages().size() == 1) {
            return !((BinderPage)this.liveSessionInteractor.getAllPages().get(0)).isScreenShare();
        }
        return this.liveSessionInteractor.getAllPages().size() > 0;
    }

    @Override
    public List<EntityBase> getAllPages() {
        if (this.liveSessionInteractor != null) {
            return this.liveSessionInteractor.getAllPages();
        }
        return null;
    }

    @Override
    public BinderObject getBinderObject() {
        if (this.liveSessionInteractor != null) {
            return this.liveSessionInteractor.getBinderObject();
        }
        return null;
    }

    @Override
    public UserBinder getUserBinder() {
        if (this.liveSessionInteractor != null) {
            return this.liveSessionInteractor.getUserBinder();
        }
        return null;
    }

    @Override
    public void onSessionTimeElapsed(final long timeInSeconds) {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (this.mxSessionEventListener != null) {
            this.mxSessionEventListener.onSessionTimeElapsed(this, timeInSeconds);
        }
    }

    @Override
    public void onSessionUpdated() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionUpdated mIsMeetInfoUpdated=" + this.meetInfoUpdated);
        MxLogger.w(MxSessionCoreImpl.TAG, "onSessionUpdated");
        if (this.mxSessionEventListener != null && !this.meetInfoUpdated) {
            this.mxSessionEventListener.onSessionUpToDate(this);
            this.meetInfoUpdated = true;
        }
    }

    @Override
    public void onSessionEnded() {
        MxLogger.w(MxSessionCoreImpl.TAG, "onSessionEnded");
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionEnded ");
        if (!this.sessionClosing) {
            if (this.sessionEventListener != null) {
                this.sessionEventListener.onSessionEnded(this);
            }
            if (this.lifeCycleListener != null) {
                this.lifeCycleListener.onSessionEnded();
            }
        }
    }

    @Override
    public void onSessionExpired() {
        MxLogger.w(MxSessionCoreImpl.TAG, "onSessionExpired");
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionExpired ");
        if (this.mxSessionEventListener != null) {
            this.mxSessionEventListener.onSessionExpired(this);
        }
    }

    @Override
    public void onSessionDisconnected() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionDisconnected ");
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onSessionStartReconnecting(this);
        }
        for (final MxComponent mxComponent : this.components) {
            mxComponent.onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionReconnected ");
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onSessionReconnected(this);
        }
        final Iterator<MxComponent> iterator = this.components.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionReconnected();
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionReconnectingTimeout ");
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onSessionReconnectTimeout(this);
        }
        final Iterator<MxComponent> iterator = this.components.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionReconnectingTimeout();
        }
        if (this.lifeCycleListener != null) {
            this.lifeCycleListener.onSessionEnded();
        }
    }

    @Override
    public void onSessionRecordStateChanged(final int state) {
        this.postServerLog(MxSessionCoreImpl.TAG, "onSessionRecordStateChanged state=" + state);
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onRecordingStatusChanged(this, this.toRecordingStatus(state));
        }
    }

    /**
     * Collapses provider states to app states: STOPPED becomes None, STARTED and RESUMED both
     * become Started, and PAUSED becomes Paused. Any value matching none of the four also becomes
     * None.
     */
    private MxSession.RecordingStatus toRecordingStatus(final int state) {
        if (MxSessionProvider.MxRecordingStatus.valueOf(state) == MxSessionProvider.MxRecordingStatus.STOPPED) {
            return MxSession.RecordingStatus.None;
        }
        if (MxSessionProvider.MxRecordingStatus.valueOf(state) == MxSessionProvider.MxRecordingStatus.RESUMED || MxSessionProvider.MxRecordingStatus.valueOf(state) == MxSessionProvider.MxRecordingStatus.STARTED) {
            return MxSession.RecordingStatus.Started;
        }
        if (MxSessionProvider.MxRecordingStatus.valueOf(state) == MxSessionProvider.MxRecordingStatus.PAUSED) {
            return MxSession.RecordingStatus.Paused;
        }
        return MxSession.RecordingStatus.None;
    }

    @Override
    public void onPresenterChanged() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onPresenterChanged ");
        if (this.rosterRoleChangedListener != null) {
            this.rosterRoleChangedListener.onPresenterChanged();
        }
    }

    @Override
    public void onHostChanged() {
        this.postServerLog(MxSessionCoreImpl.TAG, "onPresenterChanged ");
        if (this.rosterRoleChangedListener != null) {
            this.rosterRoleChangedListener.onHostChanged();
        }
    }

    /**
     * Resets each provider in turn. Each reset does nothing when its field is already null, so
     * this is safe to call whatever subset of components is active.
     */
    private void clearComponentsBeforeFinish() {
        MxLogger.w(MxSessionCoreImpl.TAG, "clearComponentsBeforeFinish");
        this.postServerLog(MxSessionCoreImpl.TAG, "clearComponentsBeforeFinish ");
        this.resetVideoProvider();
        this.resetChatProvider();
        this.resetVoipProvider();
        this.resetScreenShareProvider();
        this.resetFileShareProvider();
    }

    @Override
    public void onRosterEnter(final Participant participant) {
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onParticipantJoined(this, participant);
        }
    }

    @Override
    public void onRosterUpdate(final Participant participant) {
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onParticipantUpdated(this, participant);
        }
    }

    @Override
    public void onRosterLeft(final Participant participant) {
        if (this.sessionEventListener != null) {
            this.sessionEventListener.onParticipantLeft(this, participant);
        }
    }

    @Override
    public boolean isHost() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isHost();
    }

    @Override
    public boolean isPresenter() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isPresenter();
    }

    @Override
    public boolean isAttendee() {
        // Defined as not host, so a presenter who is not host counts as an attendee. With no
        // interactor it returns true, because isHost then returns false.
        return !this.isHost();
    }

    @Override
    public SessionRoster getPresenter() {
        if (this.liveSessionInteractor == null) {
            return null;
        }
        return (SessionRoster)this.liveSessionInteractor.getPresenter();
    }

    @Override
    public boolean isOtherVideoStarted() {
        return this.liveSessionInteractor != null && this.liveSessionInteractor.isOtherVideoStarted();
    }

    @Override
    public LiveSessionInteractor getLiveSessionInteractor() {
        return this.liveSessionInteractor;
    }

    @Override
    public void postServerLog(final String moduleName, final String message) {
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.postServerLog(moduleName, message);
        } else {
            MxLogger.e(MxSessionCoreImpl.TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    @Override
    public void setHostTo(final Participant participant) {
        this.postServerLog(MxSessionCoreImpl.TAG, "setHostTo participant=" + participant);
        this.liveSessionInteractor.setHostTo(participant, new Interactor.Callback() {
            public void onSuccess(final Boolean result) {
            }

            @Override
            public void onError(final int code, final String message) {
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Boolean)o);
            }
        });
    }

    @Override
    public void setPresenterTo(final Participant participant) {
        this.postServerLog(MxSessionCoreImpl.TAG, "setPresenterTo participant=" + participant);
        this.liveSessionInteractor.setPresenterTo(participant, new Interactor.Callback() {
            public void onSuccess(final Boolean result) {
            }

            @Override
            public void onError(final int code, final String message) {
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Boolean)o);
            }
        });
    }

    @Override
    public void reclaimHost(final ApiCallback<Void> apiCallback) {
        this.postServerLog(MxSessionCoreImpl.TAG, "reclaimHost ");
        this.liveSessionInteractor.reclaimHost(new Interactor.Callback() {
            public void onSuccess(final Boolean result) {
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(final int code, final String message) {
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.getError(code, message));
                } else {
                    MxLogger.e(MxSessionCoreImpl.TAG, "reclaimHost onError code=" + code + " message=" + message);
                }
            }

            @Override
            public void onCompleted(final Object o) {
                this.onSuccess((Boolean)o);
            }
        });
    }

    @Override
    public void IsSameUser(final SessionRoster sessionRoster, final SessionRoster sessionRoster2, final Interactor.Callback<Void> callback) {
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.sameUser(sessionRoster, sessionRoster2, callback);
        }
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback onRequestPublicViewUrlCallback) {
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.fetchMeetRecordingPublicViewUrl(onRequestPublicViewUrlCallback);
        }
    }

    @Override
    public BinderPage getSharingPage() {
        if (null == this.liveSessionInteractor) {
            return null;
        }
        return this.liveSessionInteractor.getSharingPage();
    }

    @Override
    public void inviteToMeet(final List<String> emails, final List<String> userIds, final List<String> uniqueIds, final List<String> teamIds, final Map<String, List<String>> orgIds, final String message, final ApiCallback<Void> apiCallback) {
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.inviteToMeet(emails, userIds, uniqueIds, teamIds, orgIds, message, new Interactor.Callback() {
                public void onSuccess(final Void response) {
                    if (null != apiCallback) {
                        apiCallback.onCompleted(null);
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    if (null != apiCallback) {
                        apiCallback.onFailed(SessionErrorImp.getError(errorCode, message));
                    }
                }

                @Override
                public void onCompleted(final Object o) {
                    this.onSuccess((Void)o);
                }
            });
        }
    }

    /**
     * Removes the provider from components, cleans it up, then clears the field. The same reset
     * serves the left listener, join failure and teardown, and a second call does nothing because
     * the field is already null.
     */
    private void resetVoipProvider() {
        MxLogger.w(MxSessionCoreImpl.TAG, "resetVoipProvider mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            this.components.remove(this.audioProvider);
            this.audioProvider.cleanup();
            this.audioProvider = null;
        }
    }

    /**
     * Same remove, clean up and clear order as the VoIP reset. A cleared field is what lets
     * joinChat run again.
     */
    private void resetChatProvider() {
        if (this.chatProvider != null) {
            this.components.remove(this.chatProvider);
            this.chatProvider.cleanup();
            this.chatProvider = null;
        }
    }

    /**
     * Same reset sequence for video. After it runs, joinVideo no longer sees a video session in
     * progress.
     */
    private void resetVideoProvider() {
        MxLogger.d(MxSessionCoreImpl.TAG, "resetVideoProvider mVideoProvider=" + this.videoProvider);
        if (this.videoProvider != null) {
            this.components.remove(this.videoProvider);
            this.videoProvider.cleanup();
            this.videoProvider = null;
        }
    }

    /**
     * Shared by startScreenShare and joinScreenShare, since both fill the same field.
     */
    private void resetScreenShareProvider() {
        MxLogger.d(MxSessionCoreImpl.TAG, "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        if (this.screenShareProvider != null) {
            this.components.remove(this.screenShareProvider);
            this.screenShareProvider.cleanup();
            this.screenShareProvider = null;
        }
    }

    /**
     * Clears the file presenting provider so that joinFilePresenting can create a new one.
     */
    private void resetFileShareProvider() {
        MxLogger.d(MxSessionCoreImpl.TAG, "resetFileShareProvider mFilePresentingProvider=" + this.filePresentingProvider);
        if (this.filePresentingProvider != null) {
            this.components.remove(this.filePresentingProvider);
            this.filePresentingProvider.cleanup();
            this.filePresentingProvider = null;
        }
    }

    @Override
    public Bitmap getMonitorBitmap() {
        if (this.screenShareProvider != null) {
            return this.screenShareProvider.getMonitorBitmap();
        }
        return null;
    }

    @Override
    public void onComponentStarted(final MxSession.ComponentType componentType) {
        // only report components that were not started through this session object
        boolean needNotify = false;
        switch (componentType) {
            case Audio: {
                if (null == this.audioProvider) {
                    needNotify = true;
                }
                break;
            }
            case Video: {
                if (null == this.videoProvider) {
                    needNotify = true;
                }
                break;
            }
            case Chat: {
                if (null == this.chatProvider) {
                    needNotify = true;
                }
                break;
            }
            case FilePresenting: {
                if (null == this.filePresentingProvider) {
                    needNotify = true;
                }
                break;
            }
            case ScreenShare: {
                if (null == this.screenShareProvider) {
                    needNotify = true;
                }
                break;
            }
            default:
                break;
        }
        if (null != this.sessionEventListener && needNotify) {
            this.sessionEventListener.onComponentStarted(this, componentType);
        }
    }

    /**
     * Returns true after failing the callback and logging, and the caller must then return at
     * once. A null callback is allowed; getParticipants passes one and simply gets the boolean
     * result.
     */
    private boolean failIfNotMainThread(final String log, final ApiCallback<Void> apiCallback) {
        if (!MxSessionManager.isInMainThread()) {
            if (null != apiCallback) {
                apiCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_NOT_IN_MAIN_THREAD));
            }
            MxLogger.e(MxSessionCoreImpl.TAG, log);
            return true;
        }
        return false;
    }

    /**
     * Always posts the text to the server log first, or to the local fallback when there is no
     * interactor, and then writes it locally at the chosen level. Any level not handled in the
     * switch is sent to the server only.
     */
    private void logWithLevel(final MxLogger.LogLevel logLevel, final String log) {
        this.postServerLog(MxSessionCoreImpl.TAG, log);
        switch (logLevel) {
            case DEBUG: {
                MxLogger.d(MxSessionCoreImpl.TAG, log);
                break;
            }
            case ERROR: {
                MxLogger.e(MxSessionCoreImpl.TAG, log);
                break;
            }
            case INFO: {
                MxLogger.i(MxSessionCoreImpl.TAG, log);
                break;
            }
            case WARN: {
                MxLogger.w(MxSessionCoreImpl.TAG, log);
                break;
            }
            default: {}
        }
    }
}
