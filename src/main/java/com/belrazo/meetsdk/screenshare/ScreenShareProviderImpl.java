/*
 * Runs the screen-sharing side of a live session. A presenter streams its foreground activity's
 * window through a desktop-sharing engine, and an attendee joins that share and receives monitor
 * frames, mouse and cursor updates. To start, the code takes the presenter role, asks the server
 * for a desktop-share page, switches the session to that page, and then starts or joins the engine
 * conference using connection settings read from binder properties. The engine sink's OnConnected
 * completes the pending start result and marks the component valid. To stop,
 * stopScreenShareSession2 hands off to stopScreenShareComponent, and the engine's release path
 * settles the pending stop result and the lifecycle listener. Pending results are held in fields
 * shared across these asynchronous callbacks and are set to null once they have been reported.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.dsjava.DSEngineController;
import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SharingPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.InternalErrors;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.util.List;
import java.util.UUID;

/**
 * Fills three roles: a sink for engine release (OnDSEngineStopped), a session component (init,
 * cleanup, validity and reconnect hooks), and the screen-share provider API that callers use.
 */
public class ScreenShareProviderImpl implements DSEngineController.IDSEngineReleaseSink, MxComponent, MxScreenShareProvider {
    private static final String logTag = ScreenShareProviderImpl.class.getSimpleName();
    /**
     * Starts as Stopped. The presenter path of OnConnected sets it to Started, and pause and
     * resume set Paused and Resumed. It returns to Stopped after the server accepts a stop.
     * pauseShare accepts only Started or Resumed, and resumeShare accepts only Paused.
     */
    private MxScreenShareProvider.ScreenShareStatus status = MxScreenShareProvider.ScreenShareStatus.Stopped;
    private Context context;
    /**
     * Pending result for startScreenShare or joinScreenShare. Each failure branch or OnConnected
     * reports it and then sets it to null, so a later event on the same path cannot report again.
     */
    private ApiCallback<Void> startCallback;
    /**
     * Pending result for quitShare or forceEndShare. It is completed once the engine has stopped,
     * or at once when there is no engine to stop.
     */
    private ApiCallback<Void> stopCallback;
    private MxBinderSdk binderSdk;
    private ScreenShareProvider.OnScreenShareEventListener screenShareListener;
    private LiveSessionInteractor sessionInteractor;
    private DSEngineController dsEngine;
    /**
     * Page id taken from the "page_id" field of a successful START_DESKTOP_SHARING response.
     * cleanup resets it to an empty string rather than to null.
     */
    private String pageId;
    /**
     * Set from the server response on the presenter path, or from the interactor's current sharing
     * page on the join path. onSharingPageReady reads its type to decide whether a conference
     * should run.
     */
    private BinderPage sharingPage;
    private OnDataEventListener dataEventListener;
    private Activity topActivity;
    /**
     * Selects the OnConnected branch. When false (presenter start), capture begins and Started is
     * published to the session. When true (join), the start result is only completed.
     */
    private boolean isJoinShare;
    /**
     * Holds the ignore list passed to setIgnoreViews while no engine exists. startConference
     * reapplies it after StartDS.
     */
    private List<String> ignoredViews;
    private OnLifeCycleEventListener lifeCycleListener;
    /**
     * Becomes true only in OnConnected. It becomes false again in cleanup and OnDSEngineStopped.
     * quitShare, forceEndShare, pauseShare, resumeShare and the fragment and view factories all
     * refuse to act while it is false.
     */
    private boolean componentValid = false;
    /**
     * Holds a bitmap sized to the shared monitor, together with the monitor it was sized for.
     * initMonitorBitmap creates it lazily, getMonitorBitmap returns its bitmap, and
     * releaseMonitorBitmap recycles it.
     */
    private MonitorBitmapData monitorBitmapData;
    private LiveSessionEvents liveSessionEvents;
    private MxScreenShareProvider.MxOnScreenShareEventListener mxScreenShareListener;
    /**
     * Desktop-share id recorded by the most recent createDsConfig. onScreenShareStopped compares
     * incoming page item ids against it.
     */
    private String dsId;

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }


    /**
     * Only stores its collaborators. Event subscription and tracking of the top activity start in
     * init, and that subscription needs the interactor's binder id.
     */
    public ScreenShareProviderImpl(Context context, MxBinderSdk sdk, LiveSessionInteractor sessionInteractor) {
        this.context = context;
        binderSdk = sdk;
        this.sessionInteractor = sessionInteractor;
    }

    /**
     * Resets all per-share state and unsubscribes from session events. The engine sink is removed
     * before the desktop share is stopped, so the anonymous sink installed by initDsEngine is no
     * longer attached while the engine shuts down.
     */
    @Override
    public void cleanup() {
        MxLogger.d(logTag, "cleanup");
        postLog("cleanup");

        componentValid = false;
        dataEventListener = null;
        pageId = "";
        sharingPage = null;
        topActivity = null;
        isJoinShare = false;
        if (null != liveSessionEvents) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }

        if (null != dsEngine) {
            dsEngine.setSink(null);
            dsEngine.stopDesktopShare();
            DSEngineController.releaseDSEngineInst(null);
            dsEngine = null;
        }
        if (null != ignoredViews) {
            ignoredViews.clear();
            ignoredViews = null;
        }
        // Once these references are null, postLog falls back to the local MxLogger instead of the
        // server log.
        sessionInteractor = null;
        binderSdk = null;
    }


    /**
     * Keeps topActivity following the foreground activity and subscribes once to live-session
     * screen-share events. The null check on liveSessionEvents means a repeated init does not
     * subscribe a second time.
     */
    @Override
    public void init() {
        if (null != MxActivityMonitor.getInstance()) {
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onActivityChanged(boolean appBackground, Activity activity) {
                    MxLogger.w(logTag, "onActivityChanged isAppBackground=" + appBackground + " topActivity=" + activity);
                    postLog("onActivityChanged isAppBackground=" + appBackground + " topActivity=" + activity);
                    topActivity = activity;
                    // While an engine exists, capture is moved to the new activity's decor view so
                    // the shared image follows the user across screens.
                    if (null != dsEngine && null != topActivity) {
                        dsEngine.onViewChanged(topActivity.getWindow().getDecorView());
                    }
                }

                @Override
                public void onAppStateChanged(boolean appBackground, Activity activity) {
                }
            });
            // Seeds topActivity with the current foreground activity, so that OnConnected has a
            // window to capture even if no activity change has happened yet.
            topActivity = MxActivityMonitor.getInstance().getTopActivity();
        }

        isJoinShare = false;
        if (null == liveSessionEvents) {
            // Requires binderSdk and sessionInteractor to still be set, which means init must run
            // before cleanup.
            liveSessionEvents = new LiveSessionEvents(binderSdk, sessionInteractor.getBinderId());
            liveSessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    postLog("ScreenShareProvider");
                }

                @Override
                public void onScreenShareConfUpdated() {
                    postLog("onScreenShareConfUpdated");
                }

                // The whole conference ended, so the listener is told the share stopped without
                // any id check, and the local engine is then torn down.
                @Override
                public void onScreenShareConfEnded() {
                    postLog("onScreenShareConfEnded");
                    if (null != screenShareListener) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }

                    stopScreenShareComponent();
                }

                @Override
                public void onScreenShareStarted(String pageItemId) {
                    postLog("onScreenShareStarted pageItemId= " + pageItemId);
                }

                @Override
                public void onScreenSharePaused() {
                    postLog("onScreenSharePaused");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenSharePaused(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareResumed() {
                    postLog("onScreenShareResumed");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenShareResumed(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareStopped(String pageItemId) {
                    MxLogger.d(logTag, "onScreenShareStopped pageItemId=" + pageItemId);
                    postLog("onScreenShareStopped pageItemId=" + pageItemId);
                    // Drops stop events that belong to a different share. For example, with dsId
                    // "A" an event for "B" is ignored. TextUtils.equals treats two nulls as equal,
                    // so a null id matches while no config has been built yet.
                    if (!TextUtils.equals(dsId, pageItemId)) {
                        MxLogger.d(logTag, "onScreenShareStopped current pageItemId is "
                                + dsId + "! just ignore it!");
                        postLog("onScreenShareStopped current pageItemId is "
                                + dsId + "! just ignore it!");
                        return;
                    }
                    // The listener is called only while the interactor is still set, that is,
                    // before cleanup. Engine teardown below runs in either case.
                    if (null != sessionInteractor && null != screenShareListener) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }

                    stopScreenShareComponent();
                }
            });
            liveSessionEvents.subscribeEvents();
        }
    }

    /**
     * Stores the listener and callback before the check so that every failure is reported through
     * startCallback. If the binder property says a share is already in progress, the call fails
     * with ERR_SCREEN_SHARE_IN_PROGRESS.
     */
    public void startScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<Void> result) {
        postLog("startScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = result;
        if (isScreenShareInProgress()) {
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_IN_PROGRESS));
                startCallback = null;
            }
            postLog("Start screen share failed because another screen share already in progress!");
            MxLogger.e(logTag, "Start screen share failed because another screen share already in progress!");
            return;
        }

        startShare();
    }

    /**
     * Mirror of startScreenShare with the check inverted: a join succeeds only while a share is
     * already in progress.
     */
    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<Void> result) {
        postLog("joinScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = result;
        if (!isScreenShareInProgress()) {
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_NOT_IN_PROGRESS));
                startCallback = null;
            }
            MxLogger.e(logTag, "Join screen share failed because of no screen share in progress!");
            postLog("Join screen share failed because of no screen share in progress!");
            return;
        }

        joinShare();
    }

    /**
     * Takes the presenter role first, then checks progress again, because another share may have
     * started while the role request was pending. Only after that is a share page created.
     */
    private void startShare() {
        postLog("startShare");
        isJoinShare = false;
        forceToBePresenter(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(final Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            // A local helper rather than an override. The Boolean from the role request is not
            // inspected.
            public void onSuccess(Boolean aBoolean) {
                if (isScreenShareInProgress()) {
                    if (null != startCallback) {
                        startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_IN_PROGRESS));
                        startCallback = null;
                    }

                    MxLogger.w(logTag, "startShare, Sharing already started");
                } else {
                    createDesktopSharePage();
                }
            }

            // Any failure to take the presenter role is reported as
            // ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED. The server's error code appears only in the
            // local log.
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (null != startCallback) {
                    startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED));
                    startCallback = null;
                }
                MxLogger.e(logTag, "startShare onError errorCode=" + errorCode + " message=" + errorMsg);
            }
        });
    }

    /**
     * Setting isJoinShare makes OnConnected skip capture and the status publish. The page used is
     * whatever the interactor currently shares.
     */
    private void joinShare() {
        MxLogger.w(logTag, "joinShare");
        isJoinShare = true;

        if (!checkSharingPage()) {
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_CONFERENCE_NOT_READY,
                        "There isn't sharing page!"));
                startCallback = null;
            }
            MxLogger.e(logTag, "joinShare fail to init attendee View");
            return;
        }

        onSharingPageReady();
    }

    /**
     * When the component is invalid, it fails at once without storing the callback. Otherwise the
     * callback waits in stopCallback until stopScreenShareSession2 finishes.
     */
    @Override
    public void quitShare(ApiCallback<Void> result) {
        MxLogger.w(logTag, "stopShare result=" + result);
        postLog("quitShare");
        if (!componentValid) {
            if (null != result) {
                result.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            return;
        }

        stopCallback = result;
        stopScreenShareSession2();
    }

    /**
     * Takes the presenter role before stopping, so stopScreenShareSession2 follows its presenter
     * branch and asks the server to end the share for everyone. If this client is already
     * presenter, forceToBePresenter calls back synchronously and the stop runs before sharingPage
     * is cleared below.
     */
    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        MxLogger.d(logTag, "forceEndShare mComponentValid=" + componentValid);
        postLog("forceEndShare");
        if (!componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            return;
        }

        stopCallback = callback;
        forceToBePresenter(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                onSuccess(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED));
                }
            }

            public void onSuccess(Boolean response) {
                stopScreenShareSession2();
            }
        });

        sharingPage = null;
    }

    /**
     * Returns null while the component is invalid. The fragment is marked as a screen share, not a
     * file share. When the interactor has no sharing page, the fragment is still returned, just
     * without object or page ids.
     */
    @Override
    public Fragment createScreenShareFragment() {
        postLog("createScreenShareFragment mComponentValid = " + componentValid);
        if (!componentValid) {
            MxLogger.e(logTag, "Component invalid return null fragment!");
            return null;
        }

        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(false);
        BinderPage page = sessionInteractor.getSharingPage();
        if (null != page) {
            fragment.setObjectId(page.getObjectId());
            fragment.setSharingPageId(page.getId());
        } else {
            MxLogger.e(logTag, "createScreenShareFragment sharing Page is null!");
            postLog("createScreenShareFragment sharing Page is null!");
        }
        return fragment;
    }

    /**
     * The new container becomes the data listener, so it receives monitor and mouse events from
     * the engine sink. Registering it also asks the engine to refresh sharing info before
     * restoreScreenShareView runs.
     */
    @Override
    public ViewGroup createScreenShareView(Context context) {
        if (!componentValid) {
            return null;
        }

        ScreenShareContainerView view = new ScreenShareContainerView(context);
        setDataEventListener(view);
        view.restoreScreenShareView();

        return view;
    }

    /**
     * With an engine, the list goes straight to it and the cache is cleared. Without one, the list
     * is cached. startConference passes the cache back in here after StartDS, which takes the
     * engine branch and empties the cache.
     */
    @Override
    public void setIgnoreViews(List<String> views) {
        postLog("setIgnoreViews views = " + views);
        if (null != dsEngine) {
            dsEngine.setIgnoredViews(views);
            ignoredViews = null;
        } else {
            ignoredViews = views;
        }
    }


    /**
     * Checks run in this order: component validity, presenter role, status Started or Resumed,
     * then engine presence. Local status and capture change only after the session accepts Paused,
     * so a failed publish leaves capture running and status unchanged.
     */
    @Override
    public void pauseShare(final ApiCallback<Void> callback) {
        MxLogger.w(logTag, "pauseShare callback=" + callback);
        postLog("pauseShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            return;
        }

        if (!sessionInteractor.isPresenter()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED));
            }
            return;
        }

        if (ScreenShareStatus.Started != status && ScreenShareStatus.Resumed != status) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_NOT_STARTED));
            }
            postLog(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_NOT_STARTED).toString());
            return;
        }
        if (null != dsEngine) {
            sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Paused, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(final Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void aVoid) {
                    status = ScreenShareStatus.Paused;
                    dsEngine.pauseCapture();
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (null != callback) {
                        callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_PAUSE_FAILED, errorMsg));
                    }
                }
            });
        } else {
            postLog(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED).toString());
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED));
            }
        }
    }

    /**
     * Mirror of pauseShare. The only accepted prior state is Paused, and capture resumes only
     * after the session accepts Resumed.
     */
    @Override
    public void resumeShare(final ApiCallback<Void> callback) {
        MxLogger.w(logTag, "resumeShare callback=" + callback);
        postLog("resumeShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            return;
        }

        if (!sessionInteractor.isPresenter()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED));
            }
            return;
        }

        if (ScreenShareStatus.Paused != status) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_NOT_PAUSED));
            }
            postLog(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_NOT_PAUSED).toString());
            return;
        }
        if (null != dsEngine) {
            sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Resumed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(final Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void aVoid) {
                    status = ScreenShareStatus.Resumed;
                    dsEngine.resumeCapture();
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (null != callback) {
                        callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SCREEN_SHARE_RESUME_FAILED, errorMsg));
                    }
                }
            });
        } else {
            postLog(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED).toString());
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INITIALIZATION_FAILED));
            }
        }
    }

    public ScreenShareStatus getScreenShareStatus() {
        return status;
    }


    @Override
    public void setScreenShareEventListener(MxOnScreenShareEventListener listener) {
        mxScreenShareListener = listener;
    }

    /**
     * Also asks a running engine to refresh sharing info, so a newly attached listener can be
     * brought up to date with current sharing state.
     */
    @Override
    public void setDataEventListener(OnDataEventListener listener) {
        dataEventListener = listener;
        if (null != dsEngine) {
            dsEngine.refreshSharingInfo();
        }
    }

    /**
     * Sends START_DESKTOP_SHARING for this binder with a random UUID as the request id. A failed
     * response reaches the start callback as ERR_SCREEN_SHARE_CREATE_SHARING_PAGE_FAILED, with the
     * response text attached.
     */
    private void createDesktopSharePage() {
        MxLogger.w(logTag, "createDesktopSharePage");
        postLog("createDesktopSharePage");

        JsonRequest request = new JsonRequest("START_DESKTOP_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    handleDesktopSharePageCreated(response);
                } else {
                    if (null != startCallback) {
                        startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_CREATE_SHARING_PAGE_FAILED,
                                response.toString()));
                        startCallback = null;
                    }
                    postLog("createDesktopSharePage failed to create DesktopShare Page response=" + response);
                }
            }
        });
    }

    /**
     * Builds a local BinderPage from the binder id and the returned page id, then switches the
     * session to that page. Only a successful switch continues to onSharingPageReady.
     */
    private void handleDesktopSharePageCreated(JsonResponse response) {
        pageId = response.getDatas().stringValueWithKey("page_id");
        sharingPage = new BinderPage();
        sharingPage.setObjectId(sessionInteractor.getBinderId());
        sharingPage.setId(pageId);

        postLog("createDesktopSharePage success to create DesktopShare Page mDSPage=" + sharingPage);

        sessionInteractor.switchToPage(pageId, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(final Void aVoid) {
                onSuccess(aVoid);
            }

            public void onSuccess(Void aVoid) {
                onSharingPageReady();
                postLog("onScreenSharePageCreated switchToPage successfully");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed switch first runs the stop path to undo any local share state, and only
                // then reports ERR_UNKNOWN to the start caller.
                stopScreenShareSession2();
                if (null != startCallback) {
                    startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_UNKNOWN, "Switch page failed"));
                    startCallback = null;
                }

                postLog("onScreenSharePageCreated switchToPage failed code=" + errorCode + " message=" + errorMsg);
            }
        });
    }

    /**
     * Chooses how to stop. With no engine, the lifecycle listener and stop callback are settled at
     * once. A presenter on a screen-share page asks the server to stop before local teardown. An
     * attendee, or a client with no share page, only stops the local engine.
     */
    private void stopScreenShareSession2() {
        MxLogger.w(logTag, "stopScreenShareSession()");
        if (null == dsEngine) {
            MxLogger.e(logTag, "stopScreenShareSession(), mDSModel is null");
            postLog("stopScreenShareSession mDSModel is already null!");
            if (null != lifeCycleListener) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }
            if (null != stopCallback) {
                stopCallback.onCompleted(null);
                stopCallback = null;
            }

            return;
        }

        if (isScreenSharePageCreated()) {
            if (sessionInteractor.isPresenter()) {
                postLog("stopScreenShareSession there is ScreenShare Page,need deletePage for presenter");
                sessionInteractor.stopScreenSharing(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(final Void aVoid) {
                        onSuccess(aVoid);
                    }

                    // The page and status are cleared before the engine is released, so both are
                    // already reset when OnDSEngineStopped runs.
                    public void onSuccess(Void aVoid) {
                        postLog("Stop screen sharing successfully");
                        sharingPage = null;
                        status = ScreenShareStatus.Stopped;
                        stopScreenShareComponent();
                    }

                    // The engine is left running here. Only the stop caller is told the stop
                    // failed.
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postLog("stopScreenShareSession fail to stopPageSharing errorCode=" + errorCode + " message=" + errorMsg);
                        if (null != stopCallback) {
                            stopCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_UNKNOWN, "Delete screen share page or broadcast screen share stopping status failed!"));
                            stopCallback = null;
                        }
                    }
                });
            } else {
                MxLogger.w(logTag, "stopScreenShareSession(), called by Attendee");
                postLog("stopScreenShareSession for attendee, just stop ScreenShare Core");

                stopScreenShareComponent();
            }
        } else {
            postLog("stopScreenShareSession no ScreenShare Page, just stop ScreenShare Core");
            if (null != dsEngine) {
                MxLogger.w(logTag, "stopScreenShareSession(), called by Presenter");

                stopScreenShareComponent();
            }
        }
    }


    /**
     * True only when the interactor has a sharing page and that page reports itself as a screen
     * share.
     */
    public boolean isScreenSharePageCreated() {
        if (sessionInteractor.getSharingPage() == null) return false;

        return sessionInteractor.getSharingPage().isScreenShare();
    }

    /**
     * With no engine, it settles the listener and stop callback directly. Otherwise, when
     * releaseDSEngineInst(this) returns true, OnDSEngineStopped is called from here to settle
     * them, and a false return is only logged. The engine and page references are dropped in both
     * cases, so the next start fetches a fresh engine instance.
     */
    protected void stopScreenShareComponent() {
        MxLogger.d(logTag, "stopScreenShareComponent()");
        postLog("stopScreenShareComponent mDSModel=" + dsEngine);
        if (null == dsEngine) {
            if (null != lifeCycleListener) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }
            if (null != stopCallback) {
                stopCallback.onCompleted(null);
                stopCallback = null;
            }
            return;
        }


        if (!DSEngineController.releaseDSEngineInst(this)) {
            MxLogger.w(logTag, "stopScreenShareComponent(), failed to release DS engine");
            postLog("stopScreenShareComponent failed to release ScreenShare Engine");
        } else {
            OnDSEngineStopped();
        }
        MxLogger.w(logTag, "stopScreenShareComponent() end");
        dsEngine = null;
        sharingPage = null;
    }

    /**
     * Reads the binder property "desktop_share_is_in_progress". The start, join and
     * onSharingPageReady checks all rely on it.
     */
    private boolean isScreenShareInProgress() {
        return binderSdk.getPropertyBoolValue(sessionInteractor.getBinderId(), "", "desktop_share_is_in_progress");
    }

    // Presenter starts the desktop sharing conference, attendees join it.
    private void onSharingPageReady() {
        // Pages that are not desktop-share pages cause no conference action. An attendee joins
        // only while the binder still reports a share in progress.
        if (sharingPage.getType() == BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
            if (sessionInteractor.isPresenter()) {
                startConference();
            } else if (isScreenShareInProgress()) {
                joinConference();
            }
        }
    }

    /**
     * Returns quietly when initDsEngine refuses, which happens when there is no engine or it is
     * already initialised. An empty server address, share id or token, or a port of 0, fails the
     * start with ERR_SCREEN_SHARE_CONFERENCE_NOT_READY.
     */
    private void startConference() {
        postLog("startScreenShareConference");

        if (!initDsEngine()) {
            return;
        }

        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = createDsConfig((SharingPage) null);
        if (TextUtils.isEmpty(dsConfInfo.ServerAddr) || TextUtils.isEmpty(dsConfInfo.DSId)
                || TextUtils.isEmpty(dsConfInfo.Token) || dsConfInfo.Port == 0) {
            MxLogger.e(logTag, "DS conference info is invalid!");
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_CONFERENCE_NOT_READY));
                startCallback = null;
            }
            return;
        }

        // Ignore views cached before the engine existed are applied only once StartDS has been
        // called.
        dsEngine.StartDS(dsConfInfo, null);
        if (ignoredViews != null) {
            setIgnoreViews(ignoredViews);
        }
    }

    /**
     * Same validation as startConference, but it joins as an attendee and applies no ignore views.
     */
    private void joinConference() {
        postLog("joinScreenShareConference");
        if (!initDsEngine()) {
            return;
        }

        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = createDsConfig((SharingPage) null);
        if (TextUtils.isEmpty(dsConfInfo.ServerAddr) || TextUtils.isEmpty(dsConfInfo.DSId)
                || TextUtils.isEmpty(dsConfInfo.Token) || dsConfInfo.Port == 0) {
            MxLogger.e(logTag, "DS conference info is invalid!");
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_SCREEN_SHARE_CONFERENCE_NOT_READY));
                startCallback = null;
            }
            return;
        }

        dsEngine.JoinDS(dsConfInfo, null);
    }

    private DSDefines.MX_DESKTOPSHARINGCONFIG createDsConfig(SharingPage sharingPage) {
        String KEY_SESSION_ID = "sessionid=";
        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = new DSDefines.MX_DESKTOPSHARINGCONFIG();
        String confToken = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "desktop_share_conf_token");
        String serverIp = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "desktop_share_conf_ip");
        String dsConfId = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "desktop_share_conf_id");
        dsConfInfo.Port = (int) binderSdk.getPropertyLongValue(sessionInteractor.getBinderId(), "", "desktop_share_conf_port");

        dsConfInfo.DSId = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "desktop_share_id");
        dsConfInfo.ServerAddr = String.format("wss://%s:%d/ds", serverIp, dsConfInfo.Port);
        dsConfInfo.IsPresenter = sessionInteractor.isPresenter();
        dsConfInfo.Token = "MDS " + dsConfId + ":" + confToken;
        dsConfInfo.RosterId = KEY_SESSION_ID + sessionInteractor.getMyRoster().getParticipantId();
        dsId = dsConfInfo.DSId;
        return dsConfInfo;
    }

    /**
     * Fetches an engine and installs the sink only when none is held. It returns true only when an
     * engine exists and is not yet initialised, so calling start or join on an already-initialised
     * engine does nothing.
     */
    private boolean initDsEngine() {
        if (null == dsEngine) {
            dsEngine = DSEngineController.getDSEngineInst();
            if (null != dsEngine) {
                dsEngine.setSink(new DSEngineController.IDSProviderSink() {
                    @Override
                    public void OnMointorShared(DSDefines.MX_MONITOR xMonitor, int[] pMonitorBuf) {
                        postLog("OnMointorShared monitor= " + xMonitor);
                        // Sizes or resizes the cached monitor bitmap before the frame is forwarded
                        // to the data listener.
                        initMonitorBitmap(xMonitor);
                        if (null != dataEventListener) {
                            dataEventListener.onMonitorShared(toMonitor(xMonitor), pMonitorBuf);
                        }
                    }

                    @Override
                    public void OnMonitorUnshared(DSDefines.MX_MONITOR xMonitor) {
                        postLog("OnMonitorUnshared monitor= " + xMonitor);
                        if (null != dataEventListener) {
                            dataEventListener.onMonitorUnShared(toMonitor(xMonitor));
                        }
                    }

                    @Override
                    public void OnMointorUpdatedWithBuf(DSDefines.MX_MONITOR xMonitor, Rect rcUpdated, int[] pUpdatedBuf) {
                        // An update that arrives before any OnMointorShared still gets a bitmap,
                        // because it is created here on demand.
                        if (monitorBitmapData == null) {
                            postLog("OnMointorUpdatedWithBuf mMonBmpData= " + monitorBitmapData + "rcUpdated=" + rcUpdated);
                            initMonitorBitmap(xMonitor);
                        }
                        if (null != dataEventListener) {
                            dataEventListener.onMonitorUpdated(toMonitor(xMonitor), rcUpdated, pUpdatedBuf);
                        }
                    }

                    @Override
                    public void OnMouseUpdate(DSDefines.MX_MOUSEINFO mouseInfo) {
                        // Null mouse info is dropped rather than converted. A listener is needed
                        // before any conversion work is done.
                        if (dataEventListener != null && mouseInfo != null) {
                            dataEventListener.onMouseUpdate(toMouseInfo(mouseInfo));
                        }

                    }

                    private MouseInfo toMouseInfo(DSDefines.MX_MOUSEINFO mouseInfo) {
                        MouseInfo mInfo = new MouseInfo();
                        mInfo.mousePos = mouseInfo.mousePoint;
                        mInfo.monitorId = mouseInfo.monitorId;
                        mInfo.cursor = toCursorInfo(mouseInfo.cursorInfo);
                        return mInfo;
                    }

                    // Copies cursor size, hotspot and raw data fields into the provider's
                    // CursorInfo. The data array reference is passed through as it is.
                    private CursorInfo toCursorInfo(DSDefines.MX_CURSORINFO cur) {
                        CursorInfo cursorInfo = new CursorInfo();
                        cursorInfo.arrDataBits = cur.pDataBits;
                        cursorInfo.cx = cur.szSize.cx;
                        cursorInfo.cy = cur.szSize.cy;
                        cursorInfo.nDataSize = cur.nDataSize;
                        cursorInfo.nDataType = cur.nDataType;
                        cursorInfo.ptHotspot = cur.ptHotSpot;
                        return cursorInfo;
                    }

                    @Override
                    public void OnDisconnected() {
                        MxLogger.w(logTag, "OnDisconnected mLiveSessionInteractor=" + sessionInteractor);
                        postLog("OnDisconnected mLiveSessionInteractor=" + sessionInteractor);
                        // Does nothing after cleanup or once the engine reference has been
                        // dropped, so a disconnect during teardown does not notify anyone twice.
                        if (null == sessionInteractor || null == dsEngine) {
                            return;
                        }

                        // A presenter frees its monitor bitmap on disconnect. An attendee frees
                        // its bitmap in OnDSEngineStopped instead.
                        if (sessionInteractor.isPresenter()) {
                            releaseMonitorBitmap();
                        }

                        if (null != screenShareListener) {
                            screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                        }

                        if (null != lifeCycleListener) {
                            lifeCycleListener.onScreenShareStopped();
                            lifeCycleListener = null;
                        }
                    }


                    @Override
                    public void OnConnected() {
                        postLog("OnConnected mIsJoinShare=" + isJoinShare + " mTopActivity=" + topActivity);
                        // The presenter path starts capturing the foreground window, then
                        // publishes Started. The component becomes valid only after that publish
                        // succeeds. The join path becomes valid at once.
                        if (!isJoinShare) {
                            MxLogger.d(logTag, "OnConnected, setDesktopShare Status Started");
                            if (null != topActivity) {
                                dsEngine.startCapture(topActivity.getWindow().getDecorView());
                            }

                            sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Started, new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(final Void aVoid) {
                                    onSuccess(aVoid);
                                }

                                public void onSuccess(Void aVoid) {
                                    postLog("OnConnected setDesktopShareStatus onCompleted");
                                    status = ScreenShareStatus.Started;
                                    componentValid = true;
                                    if (null != startCallback) {
                                        startCallback.onCompleted(null);
                                        startCallback = null;
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    postLog("OnConnected errorCode =" + errorCode + " message=" + errorMsg);
                                    if (null != startCallback) {
                                        startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_UNKNOWN, "Publish screen share status failed!"));
                                        startCallback = null;
                                    }
                                }
                            });
                        } else {
                            componentValid = true;
                            if (null != startCallback) {
                                startCallback.onCompleted(null);
                                startCallback = null;
                            }
                        }
                    }

                    @Override
                    public void OnProxyFailed() {
                        MxLogger.e(logTag, "OnProxyFailed need set proxy");
                        postLog("OnProxyFailed mStartSharingCallback=" + startCallback);
                        // The start caller learns of the proxy failure. The callback field stays
                        // set here.
                        if (null != startCallback) {
                            startCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_PROXY_ERROR));
                        }
                    }

                    @Override
                    public void onDSStopped() {
                        MxLogger.e(logTag, "onDSStopped");
                        postLog("onDSStopped");
                    }
                });

            }
        }

        if (null == dsEngine || dsEngine.isInited()) {
            MxLogger.w(logTag, "checkToInitDSModel");
            return false;
        }

        return true;
    }

    /**
     * Marks the component invalid. A presenter ends page sharing on the server without waiting for
     * a result, while an attendee frees its monitor bitmap. Both then settle the lifecycle
     * listener and the pending stop result.
     */
    @Override
    public void OnDSEngineStopped() {
        MxLogger.w(logTag, "OnDSEngineStopped() mLiveSessionInteractor=" + sessionInteractor);
        postLog("OnDSEngineStopped on ScreenShare Core Stopped mComponentValid=" + componentValid);
        componentValid = false;
        if (sessionInteractor.isPresenter()) {
            MxLogger.d(logTag, "OnDSEngineStopped(), it is presenter");
            sessionInteractor.stopPageSharing(null);
        } else {
            releaseMonitorBitmap();
        }

        if (null != lifeCycleListener) {
            lifeCycleListener.onScreenShareStopped();
            lifeCycleListener = null;
        }
        if (null != stopCallback) {
            stopCallback.onCompleted(null);
            stopCallback = null;
        }

        MxLogger.w(logTag, "OnDSEngineStopped() end");
    }

    /**
     * Forwards the refresh only once the engine is initialised. Without an engine, or before
     * initialisation, the call does nothing.
     */
    @Override
    public void refreshSharingInfo() {
        postLog("refreshSharingInfo mDSModel= " + dsEngine);
        if (null == dsEngine) {
            return;
        }

        if (dsEngine.isInited()) {
            dsEngine.refreshSharingInfo();
        }
    }

    /**
     * Null until the first monitor has been shared, and again after releaseMonitorBitmap.
     */
    @Override
    public Bitmap getMonitorBitmap() {
        if (monitorBitmapData == null) {
            MxLogger.e(logTag, "getMonitorBitmap mMonBmpData is null!");
            return null;
        }
        return monitorBitmapData.bmp;
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }


    /**
     * Copies the engine's monitor fields into the provider's Monitor type. The monitor rectangle
     * is the same object, not a copy.
     */
    private Monitor toMonitor(DSDefines.MX_MONITOR mx_monitor) {
        Monitor oMonitor = new Monitor();
        oMonitor.id = mx_monitor.MonitorId;
        oMonitor.name = mx_monitor.MonitorName;
        oMonitor.rcMonitor = mx_monitor.rcMonitor;
        oMonitor.bitPixel = mx_monitor.bitsPixel;
        oMonitor.deviceId = mx_monitor.DeviceId;
        oMonitor.deviceName = mx_monitor.DeviceName;
        return oMonitor;
    }

    /**
     * Replaces sharingPage with the interactor's current page, so a join always uses the page the
     * session is showing right now.
     */
    private boolean checkSharingPage() {
        sharingPage = sessionInteractor.getSharingPage();
        if (sharingPage == null) {
            MxLogger.e(logTag, "initAttendeeView there isn't sharing page!");
            return false;
        }
        return true;
    }

    /**
     * Four cases. A recycled bitmap is dropped and nothing is allocated. A same-size bitmap is
     * kept. A size change recycles and reallocates, for example 1920x1080 to 1280x720 gives a new
     * ARGB_8888 bitmap of 1280*720*4 = 3,686,400 bytes. A null or zero-sized monitor rectangle
     * allocates nothing.
     */
    private void initMonitorBitmap(DSDefines.MX_MONITOR mon) {
        Monitor newMon = toMonitor(mon);
        if (monitorBitmapData == null) {
            monitorBitmapData = new MonitorBitmapData();
        }
        // True when no monitor has been recorded yet, because isSameMonitorSize returns false on
        // null.
        boolean isSizeChanged = !isSameMonitorSize(monitorBitmapData.mon, newMon);

        if (null != monitorBitmapData.bmp) {
            if (monitorBitmapData.bmp.isRecycled()) {
                monitorBitmapData.bmp = null;
                System.gc();
                return;
            } else if (!isSizeChanged) {
                return;
            } else {
                monitorBitmapData.bmp.recycle();
                System.gc();
                if (!monitorBitmapData.bmp.isRecycled())
                    return;
            }
        }

        Rect rcMon = mon.rcMonitor;
        if (null == rcMon || 0 == rcMon.width() || 0 == rcMon.height()) {
            return;
        }

        // The monitor is recorded before allocation. If allocation runs out of memory, the error
        // is caught and only logged, and the previous bitmap reference stays in place.
        monitorBitmapData.mon = toMonitor(mon);
        try {
            monitorBitmapData.bmp = Bitmap.createBitmap(rcMon.width(), rcMon.height(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            System.gc();
            postLog("initSSAttendeeBitmap createBitmap out of memory");
        }
    }

    /**
     * Does nothing without bitmap data or without an engine. The cached bitmap is recycled at most
     * once, and both references are cleared.
     */
    private void releaseMonitorBitmap() {
        postLog("tryReleaseSSAttendeeBitmap");
        if (null == monitorBitmapData || null == dsEngine)
            return;

        if (null == monitorBitmapData.bmp) {
            monitorBitmapData.mon = null;
            return;
        }

        if (monitorBitmapData.bmp.isRecycled()) {
            monitorBitmapData.bmp = null;
            return;
        }

        monitorBitmapData.bmp.recycle();
        monitorBitmapData.bmp = null;
        monitorBitmapData.mon = null;
        System.gc();
    }

    /**
     * Compares only width and height, so rectangles (0,0,1920,1080) and (1920,0,3840,1080) count
     * as the same size. Null on either side counts as different.
     */
    private boolean isSameMonitorSize(Monitor mon1, Monitor mon2) {
        if (null == mon1 || null == mon2)
            return false;

        if (mon1.rcMonitor.width() != mon2.rcMonitor.width())
            return false;

        if (mon1.rcMonitor.height() != mon2.rcMonitor.height())
            return false;

        return true;
    }

    /**
     * When this client is already presenter, the callback runs synchronously with true. Otherwise
     * the role request completes later through the interactor.
     */
    private void forceToBePresenter(Interactor.Callback<Boolean> callback) {
        postLog("forceToBePresenter");
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setPresenterToSelf(callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * Server logging needs the interactor, so after cleanup messages go only to the local logger.
     */
    private void postLog(String msg) {
        if (null != sessionInteractor) {
            sessionInteractor.postServerLog("ScreenShareProviderImpl", msg);
        } else {
            MxLogger.w("ScreenShareProviderImpl", msg);
        }
    }

    /**
     * Reconnect notifications are only logged. Engine state, status and pending callbacks are left
     * untouched.
     */
    @Override
    public void onSessionReconnecting() {
        postLog("onSessionReconnecting");
    }

    @Override
    public void onSessionReconnected() {
        postLog("onSessionReconnected");
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLog("onSessionReconnectingTimeout");
    }
}
