/*
 * Manages joining one meeting session at a time and relays that session's events to the caller.
 * Each join entry point first rejects the call if a session core already exists. It then adopts or
 * builds a binder SDK. Four of the five entry points store the real join in pendingJoin and run it
 * on the first CONNECTED state, under a 30-second main-looper timeout. The standalone joins
 * connect, log in or log out through MxLoginImpl before creating an MxSessionCoreImpl, while the
 * app joins reuse the SDK the app passes in. This manager is registered as the session event
 * listener, and its two cleanup paths differ in whether the login module and SDK are torn down
 * too.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.InternalErrors;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.io.File;

/**
 * Class for Session manager.
 */
public class MxSessionManager implements MxSession.OnSessionEventListener {
    private static final String TAG = MxSessionManager.class.getSimpleName();
    /**
     * The single instance is created when the class loads. Its Handler below is tied to the main
     * looper, whichever thread first touches this class.
     */
    private static MxSessionManager instance = new MxSessionManager();
    /**
     * Set by initialize or by the two ForApp join methods. initBinderSdk and createCachePath read
     * it, so initialize must run before any of the three standalone join methods.
     */
    private Application appContext;
    /**
     * Either built fresh by initBinderSdk for each standalone join, or handed in by an app join.
     * Only cleanupSession nulls it and schedules its cleanup; cleanupAppSession leaves it as it
     * is.
     */
    private MxBinderSdk binderSdk;
    /**
     * Non-null from the moment a join creates its core until a cleanup runs. Every join entry
     * point rejects with ERR_SESSION_ALREADY_IN_SESSION while it is set, and the join callbacks
     * compare against it to drop results from a core that has since been replaced.
     */
    private MxSessionCoreImpl sessionCore;
    /**
     * Created lazily by initLoginModule and reused by later joins until cleanupSession nulls it.
     */
    private MxLoginImpl loginModule;
    /**
     * Receives the events this manager relays. It is replaced on each join and cleared by both
     * cleanup paths, so late events are dropped.
     */
    private MxSession.OnSessionEventListener eventListener;
    /**
     * Runs every timeoutChecker on the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the caller's callback while a deferred join is in flight. Whichever of success,
     * failure or timeout runs first delivers the result and nulls it, so any later one finds null
     * and stays silent.
     */
    private ApiCallback<MxSession> joinCallback = null;
    /**
     * The deferred join. A connection listener runs it on CONNECTED and then nulls it, and both
     * cleanups null it, so a CONNECTED event arriving after that does nothing.
     */
    private PendingJoin pendingJoin = null;
    /**
     * Written only by the listener that joinSessionWithAccountForApp registers; it stays
     * DISCONNECTED until that listener reports.
     */
    private MxBinderSdk.ConnectionState connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
    /**
     * Written only by the user-state listener from joinSessionWithAccountForApp; null reports are
     * ignored, so the last non-null state is kept.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;

    /**
     * MxSessionManager is singleton instance
     * @return MxSessionManager
     */
    public static MxSessionManager getInstance() {
        return instance;
    }

    /**
     * Throws unless the current thread's looper is the main looper, so the check passes only when
     * called on the main thread.
     */
    public static void assertNonMainThread() throws Exception {
        if (!isInMainThread()) {
            throw new Exception("The API must be called in Main Thread!");
        }
    }

    /**
     * Compares looper identity. A background thread with no looper gets null from myLooper, so it
     * returns false.
     */
    public static boolean isInMainThread() {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private MxSessionManager() {
        MxLogger.w(TAG, "MxSessionManager");
    }

    /**
     * Initialize MxMeetSdk
     * @param appContext android application context.
     */
     public void initialize(Application appContext) throws Exception {
        MxLogger.d(TAG, "initialize appContext=" + appContext);
        // Must be set before a standalone join, because initBinderSdk reads the package name,
        // process name and file directories from it.
        this.appContext = appContext;
        MxActivityMonitor.getInstance().initialize(appContext);
    }

    /**
     * Returns the current core, or null when no session is joined or being joined.
     */
    public MxSessionCoreImpl getSessionProvider() {
        return sessionCore;
    }

    /**
     * Standalone join with app credentials. The callback must be non-null, since every early
     * failure calls it directly. sessionId is not among the fields checked for emptiness.
     */
    public void joinWithUniqueId(final String sessionId, final String clientId, final String clientSecret, final String orgId,
                                 final String uniqueId, final String domainUrl,
                                 final MxSession.OnSessionEventListener listener,
                                 final ApiCallback<MxSession> callback) {
        MxLogger.d(TAG, "joinWithUniqueId clientId=" + clientId + " orgId=" + orgId +
                " uniqueId=" + uniqueId + "domainUrl=" + domainUrl + " sessionId=" + sessionId);
        // The checks run in this order: existing core, then parameters, then pending join. A
        // second call made while the first is still waiting for CONNECTED finds sessionCore null,
        // because the core is created only after login, so the joinCallback check is what rejects
        // it.
        if (null != sessionCore) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) ||
                TextUtils.isEmpty(orgId) || TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        // A new SDK is built for every join. initLoginModule follows, so that a newly created
        // login module wraps this SDK.
        initBinderSdk(domainUrl);
        initLoginModule();
        eventListener = listener;
        joinCallback = callback;
        // If no result has been delivered within 30 seconds, the full teardown runs and the caller
        // gets ERR_CONN_SERVER_FAILED. The cleanup runs first so the caller can start a new join
        // from inside onFailed.
        final Runnable timeoutChecker = new Runnable() {
            @Override
            public void run() {
                if (null != joinCallback) {
                    cleanupSession();
                    joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_CONN_SERVER_FAILED));
                    joinCallback = null;
                }
            }
        };

        // Connects with the credentials. On success it builds a SessionConfig that carries only
        // sessionId and joins with this manager as the event listener, so session events pass
        // through the relays below.
        pendingJoin = new PendingJoin() {
            @Override
            public void execute() {
                loginModule.connectWithUniqueId(clientId, clientSecret, orgId, uniqueId, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                        sessionConfig.sessionId = sessionId;
                        joinWithSessionConfig(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                // Removing the timeout before delivering keeps it from reporting a
                                // failure after this success.
                                handler.removeCallbacks(timeoutChecker);
                                // The core is marked valid before the caller receives it.
                                session.setSessionValid(true);
                                MxLogger.d(TAG, "Join session with unique id successfully");
                                if (null != joinCallback) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                handler.removeCallbacks(timeoutChecker);
                                // Tears down the core, login module and SDK before the caller is
                                // told, so sessionCore is already null if the caller retries.
                                cleanupSession();
                                if (null != joinCallback) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        handler.removeCallbacks(timeoutChecker);
                        cleanupSession();
                        if (null != joinCallback) {
                            joinCallback.onFailed(error);
                            joinCallback = null;
                        }
                    }
                });
            }
        };
        // postDelayed takes milliseconds, so 30000 is 30 seconds. The clock covers both the wait
        // for CONNECTED and the login and join that follow.
        handler.postDelayed(timeoutChecker,30000);
        // Runs pendingJoin on the first CONNECTED. Nulling it afterwards turns later CONNECTED
        // events, such as those after a reconnect, into no-ops for this listener.
        binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState) {
                MxLogger.d(TAG, "connectionState is " + connectionState);
                if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && null != pendingJoin) {
                    pendingJoin.execute();
                    pendingJoin = null;
                }
            }
        });
    }

    /**
     * Same flow as joinWithUniqueId, except that login uses the access token. Only the first check
     * tolerates a null callback, and sessionId is not checked for emptiness.
     */
    public void joinSessionWithAccessToken(final String sessionId, final String accessToken,
                                           final String domainUrl,
                                           final MxSession.OnSessionEventListener listener,
                                           final ApiCallback<MxSession> callback) {
        MxLogger.d(TAG, "joinSessionWithAccessToken sessionId=" + sessionId
                + " domainUrl=" + domainUrl);
        // A null callback is skipped here, but the parameter and pending-join failures below call
        // it unguarded.
        if (null != sessionCore) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            }
            return;
        }
        if (TextUtils.isEmpty(accessToken)
                || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            return;
        }
        if (null != joinCallback) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        initBinderSdk(domainUrl);
        initLoginModule();
        eventListener = listener;
        joinCallback = callback;

        final Runnable timeoutChecker = new Runnable() {
            @Override
            public void run() {
                if (null != joinCallback) {
                    cleanupSession();
                    joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_CONN_SERVER_FAILED));
                    joinCallback = null;
                }
            }
        };

        pendingJoin = new PendingJoin() {
            @Override
            public void execute() {
                // The access token replaces the credential set. On success the same sessionId-only
                // config is joined.
                loginModule.connectWithAccessToken(accessToken, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                        sessionConfig.sessionId = sessionId;
                        joinWithSessionConfig(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                handler.removeCallbacks(timeoutChecker);
                                session.setSessionValid(true);
                                MxLogger.d(TAG, "Join session with access token successfully");
                                if (joinCallback != null) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                handler.removeCallbacks(timeoutChecker);
                                cleanupSession();
                                if (joinCallback != null) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        handler.removeCallbacks(timeoutChecker);
                        cleanupSession();
                        if (joinCallback != null) {
                            joinCallback.onFailed(error);
                            joinCallback = null;
                        }
                    }
                });
            }
        };
        handler.postDelayed(timeoutChecker,30000);
        binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState) {
                MxLogger.d(TAG, "connectionState is " + connectionState);
                if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && null != pendingJoin) {
                    pendingJoin.execute();
                    pendingJoin = null;
                }
            }
        });
    }

    /**
     * Anonymous standalone join. Here sessionId is required, and no credentials are needed because
     * the deferred step logs out instead of logging in.
     */
    public void joinSessionAsAnonymousUser(final String sessionId, final String domainUrl,
                                           final MxSession.OnSessionEventListener listener,
                                           final ApiCallback<MxSession> callback) {
        MxLogger.d(TAG, "joinSessionAsAnonymousUser domainUrl=" + domainUrl + " sessionId=" + sessionId);
        if (null != sessionCore) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS));
            return;
        }
        if (null != joinCallback) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        initBinderSdk(domainUrl);
        initLoginModule();
        eventListener = listener;
        joinCallback = callback;

        final Runnable timeoutChecker = new Runnable() {
            @Override
            public void run() {
                if (null != joinCallback) {
                    cleanupSession();
                    joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_CONN_SERVER_FAILED));
                    joinCallback = null;
                }
            }
        };

        pendingJoin = new PendingJoin() {
            @Override
            public void execute() {
                // Logging out first makes the join run without a signed-in user. The join is
                // attempted whether logout succeeds or fails.
                loginModule.logout(new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean response) {
                        MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                        sessionConfig.sessionId = sessionId;
                        joinWithSessionConfig(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                handler.removeCallbacks(timeoutChecker);
                                session.setSessionValid(true);
                                MxLogger.d(TAG, "Join session as anonymous user successfully");
                                if (null != joinCallback) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                MxLogger.e(TAG, "Join session as anonymous user failed and error code is " +
                                        error.getErrorCode() + ", error message is " + error.getErrorMessage());
                                handler.removeCallbacks(timeoutChecker);
                                cleanupSession();
                                if (null != joinCallback) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }
                        });
                    }

                    // A failed logout is ignored, and the exact same join as the success branch is
                    // attempted.
                    @Override
                    public void onFailed(SessionError sessionError) {
                        MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                        sessionConfig.sessionId = sessionId;
                        joinWithSessionConfig(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                handler.removeCallbacks(timeoutChecker);
                                session.setSessionValid(true);
                                MxLogger.d(TAG, "Join session as anonymous user successfully");
                                if (null != joinCallback) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                MxLogger.e(TAG, "Join session as anonymous user failed and error code is " +
                                        error.getErrorCode() + ", error message is " + error.getErrorMessage());
                                handler.removeCallbacks(timeoutChecker);
                                cleanupSession();
                                if (null != joinCallback) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }
                        });
                    }

                });
            }
        };
        handler.postDelayed(timeoutChecker,30000);
        binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState) {
                MxLogger.d(TAG, "connectionState is " + connectionState);
                if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingJoin != null) {
                    pendingJoin.execute();
                    pendingJoin = null;
                }
            }
        });
    }

    /**
     * True only when the last user state reported to the listener from
     * joinSessionWithAccountForApp was ONLINE. Before any report it is NONE, so the result is
     * false.
     */
    public boolean isOnline() {
        if (userState == MxBinderSdk.UserState.ONLINE)
            return true;
        return false;
    }
    /**
     * Join Session with Account For App(Account)
     * @param context android application context.
     * @param binderSdk MxBinderSdk instance
     * @param config MxSessionProvider.MxSessionConfig
     * @param eventListener session event listener
     * @param callback session joined callback
     */
    public void joinSessionWithAccountForApp(Application context,
                                             MxBinderSdk binderSdk,
                                             MxSessionProvider.MxSessionConfig config,
                                             MxSession.OnSessionEventListener eventListener,
                                             final ApiCallback<MxSessionCoreImpl> callback) {
        MxLogger.d(TAG, "joinSession config=" + config);
        if (null != sessionCore) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        // The app supplies both the SDK and the context, so nothing is built here. There is no
        // timeout and no pending join: the join starts at once if the login check passes.
        this.binderSdk = binderSdk;
        this.appContext = context;
        // Each call adds a new listener. The state it records decides which error the offline
        // check below reports.
        this.binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state) {
                connectionState = state;
                Log.w(TAG,"onConnectionStateChanged state=" + state);
            }
        });
        // Null states are skipped, so userState keeps its last real value.
        this.binderSdk.addUserStateListener(new MxBinderSdk.OnUserStateListener() {
            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state) {
                Log.w(TAG,"onUserStateChanged state=" + state);
                if (state != null) {
                    userState = state;
                }
            }
        });
        // The listeners may not have reported yet, so a client the SDK has logged in counts as
        // online too.
        if (!isOnline() && !this.binderSdk.isLoggedIn()) {
            // Example: not online and not logged in. If connectionState is still DISCONNECTED, the
            // caller gets PARTICIPANT_OFFLINE; if it is CONNECTED, the caller gets
            // PARTICIPANT_NOT_LOGIN.
            if (connectionState != MxBinderSdk.ConnectionState.CONNECTED) {
                callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SESSION_PARTICIPANT_OFFLINE, "Client doesn't connect to Server!"));
            } else {
               callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_SESSION_PARTICIPANT_NOT_LOGIN, "Client doesn't login to Server"));
            }
            return;
        }
        // Set before the join so that events from the new core, which are routed through this
        // manager, reach the caller's listener.
        this.eventListener = eventListener;
        // On failure, cleanupAppSession drops only the core, so the app's SDK stays usable. Both
        // outcomes null-check the callback, unlike the earlier sessionCore check.
        joinWithMxConfig(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
            @Override
            public void onCompleted(MxSessionCoreImpl session) {
                session.setSessionValid(true);
                if (null != callback) {
                    callback.onCompleted(session);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                cleanupAppSession();
                if (null != callback) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Creates a core over the current SDK and joins with an MxSessionConfig. When the session
     * ends, it applies only the app-level cleanup.
     */
    private void joinWithMxConfig(MxSessionProvider.MxSessionConfig config,
                                  MxSession.OnSessionEventListener eventsListener,
                                  final ApiCallback<MxSessionCoreImpl> callback) {
        MxLogger.d(TAG, "joinSessionForApp config=" + config);
        final MxSessionCoreImpl core = new MxSessionCoreImpl(appContext, binderSdk);
        // Assigned before joinSession starts, so the entry points see a session in progress during
        // the join and the callbacks can detect a stale core.
        sessionCore = core;
        core.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                // Drops stale results. Example: the timeout fires and cleanupAppSession nulls
                // sessionCore, then a late success arrives; null != core, so it returns without
                // calling back and without adding a lifecycle listener.
                if (sessionCore != core) {
                    return;
                }
                // Registered only after success, so a session that ends later releases its core
                // through cleanupAppSession.
                core.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
                    @Override
                    public void onSessionEnded() {
                        MxLogger.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                        cleanupAppSession();
                    }
                });
                callback.onCompleted(core);
            }

            @Override
            public void onFailed(SessionError error) {
                MxLogger.e(TAG, "joinSession onFailed error=" + error.toString());
                // A failure from a replaced core is ignored the same way, so the caller's callback
                // is not invoked twice.
                if (sessionCore != core) {
                    return;
                }
                callback.onFailed(error);
            }
        }, eventsListener);
    }

    /**
     * joinSessionAsAnonymousForApp
     * @param context android application context.
     * @param binderSdk MxBinderSdk instance
     * @param config MxSessionProvider.MxSessionConfig
     * @param eventListener session event listener
     * @param callback  session joined callback
     */
    public void joinSessionAsAnonymousForApp(Application context,
                                             MxBinderSdk binderSdk,
                                             final MxSessionProvider.MxSessionConfig config,
                                             final MxSession.OnSessionEventListener eventListener,
                                             final ApiCallback<MxSession> callback) {
        MxLogger.d(TAG, "joinSession config=" + config);
        if (null != sessionCore) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_ALREADY_IN_SESSION));
            return;
        }
        // Only sessionCore is checked here, and joinCallback is overwritten with this caller's
        // callback.
        this.binderSdk = binderSdk;
        this.appContext = context;
        this.eventListener = eventListener;
        joinCallback = callback;
        // Uses cleanupAppSession rather than the full teardown, so a timeout leaves the app's SDK
        // in place.
        final Runnable timeoutChecker = new Runnable() {
            @Override
            public void run() {
                if (null != joinCallback) {
                    cleanupAppSession();
                    joinCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_CONN_SERVER_FAILED));
                    joinCallback = null;
                }
            }
        };

        // No login step: once the app's SDK reports CONNECTED, the join goes straight to
        // joinWithMxConfig.
        pendingJoin = new PendingJoin() {
            @Override
            public void execute() {
                joinWithMxConfig(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                    @Override
                    public void onCompleted(MxSessionCoreImpl session) {
                        handler.removeCallbacks(timeoutChecker);
                        session.setSessionValid(true);
                        MxLogger.d(TAG, "Join session as anonymous user successfully");
                        if (null != joinCallback) {
                            joinCallback.onCompleted(session);
                            joinCallback = null;
                        }
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        MxLogger.e(TAG, "Join session as anonymous user failed and error code is " +
                                error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        handler.removeCallbacks(timeoutChecker);
                        cleanupAppSession();
                        if (null != joinCallback) {
                            joinCallback.onFailed(error);
                            joinCallback = null;
                        }
                    }
                });
            }
        };
        handler.postDelayed(timeoutChecker,30000);
        // The listener is added to the app's SDK. pendingJoin is nulled after its first run, so
        // later CONNECTED events do not join again.
        this.binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState) {
                MxLogger.d(TAG, "connectionState is " + connectionState);
                if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingJoin != null) {
                    pendingJoin.execute();
                    pendingJoin = null;
                }
            }
        });
    }

    /**
     * Same stale-core handling as joinWithMxConfig, but it joins with a SessionConfig, and session
     * end triggers the full cleanupSession, which also disconnects and releases the SDK built for
     * this join.
     */
    private void joinWithSessionConfig(MxSessionProvider.SessionConfig config, MxSession.OnSessionEventListener eventsListener,
                                       final ApiCallback<MxSessionCoreImpl> callback) {
        MxLogger.d(TAG, "joinSession config=" + config);
        final MxSessionCoreImpl core = new MxSessionCoreImpl(appContext, binderSdk);
        // Set before the join so that a second join request is rejected and a late result from a
        // replaced core can be recognised.
        sessionCore = core;
        core.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                if (sessionCore != core) {
                    return;
                }
                core.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
                    @Override
                    public void onSessionEnded() {
                        MxLogger.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                        // Tears down the login module and SDK as well, because the standalone
                        // joins build their own.
                        cleanupSession();
                    }
                });

                callback.onCompleted(core);
            }

            @Override
            public void onFailed(SessionError error) {
                MxLogger.e(TAG, "joinSession onFailed error=" + error.toString());
                if (sessionCore != core) {
                    return;
                }
                callback.onFailed(error);
            }
        }, eventsListener);
    }

    /**
     * Reuses an existing login module and builds one only when none exists, binding it to whatever
     * binderSdk holds at that moment.
     */
    private void initLoginModule() {
        MxLogger.d(TAG, "initLoginModule mLoginModule=" + loginModule);
        if (loginModule == null) {
            loginModule = new MxLoginImpl(binderSdk);
        }
    }

    private void initBinderSdk(final String domainUrl) {
        BinderSdkConfig sdkConfig = new BinderSdkConfig();
        sdkConfig.appName = appContext.getApplicationInfo().processName;
        sdkConfig.appPackageName = appContext.getPackageName();
        sdkConfig.domainUrl = "https://" + domainUrl;
        sdkConfig.domainWss = "wss://" + domainUrl;
        sdkConfig.cachePath = createCachePath();
        binderSdk = SdkFactory.createBinderSdk(sdkConfig);
        MxLogger.d(TAG, "initBinderSDK mBinderSdk=" + binderSdk);
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir returns null. Both cases use a binder.data subdirectory.
     */
    private String createCachePath() {
        File root;
        if (appContext.getExternalFilesDir(null) == null) {
            root = new File(appContext.getFilesDir(), "binder.data");
        } else {
            root = new File(appContext.getExternalFilesDir(null), "binder.data");
        }

        // The result of mkdirs is not checked, so the path is returned even if the directory could
        // not be created.
        if (!root.exists()) {
            root.mkdirs();
        }

        return root.getAbsolutePath();
    }

    /**
     * Full teardown used by the standalone joins. The core is cleaned up synchronously, while the
     * login module and SDK are cleaned up only once the asynchronous disconnect reports back.
     * joinCallback is left for the caller of this method to deliver and clear.
     */
    private void cleanupSession() {
        MxLogger.w(TAG, "cleanup start");
        if (sessionCore != null) {
            sessionCore.cleanup();
            sessionCore = null;
        }
        // The fields are copied to locals because they are nulled just below, before the
        // disconnect finishes. A new join can then build fresh objects without the pending
        // callback touching them.
        final MxBinderSdk binderSDK = binderSdk;
        final MxLoginImpl loginModule = this.loginModule;
        if (loginModule != null) {
            // Success and failure of the disconnect clean up identically, so a failed disconnect
            // still releases the login module and SDK.
            loginModule.disconnect(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean response) {
                    if (null != loginModule) {
                        loginModule.cleanup();
                    }
                    if (binderSDK != null) {
                        binderSDK.cleanup();
                    }
                }

                @Override
                public void onFailed(SessionError error) {
                    if (null != loginModule) {
                        loginModule.cleanup();
                    }
                    if (binderSDK != null) {
                        binderSDK.cleanup();
                    }
                }
            });
        }
        // Nulled synchronously, so the next join creates a new login module and SDK right away.
        this.loginModule = null;
        binderSdk = null;
        eventListener = null;
        pendingJoin = null;
        MxLogger.d(TAG, "cleanup end");
    }

    /**
     * Lighter teardown for app joins. It drops the core, listener and pending join, but keeps
     * binderSdk, appContext and loginModule, and it leaves joinCallback for the caller to handle.
     */
    private void cleanupAppSession() {
        MxLogger.w(TAG, "cleanupForApp start");
        if (sessionCore != null){
            sessionCore.cleanup();
            sessionCore = null;
        }
        eventListener = null;
        pendingJoin = null;
        MxLogger.d(TAG, "cleanupForApp end");
    }

    /**
     * This method and the relays below forward an event only while eventListener is set, so events
     * arriving after either cleanup are logged and dropped.
     */
    @Override
    public void onSessionStartReconnecting(MxSession provider) {
        MxLogger.w(TAG, "onSessionStartReconnecting");
        if (null != eventListener) {
            eventListener.onSessionStartReconnecting(provider);
        }
    }

    @Override
    public void onSessionReconnected(MxSession provider) {
        MxLogger.w(TAG, "onSessionReconnected");
        if (null != eventListener) {
            eventListener.onSessionReconnected(provider);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MxSession provider) {
        MxLogger.w(TAG, "onSessionReconnectTimeout");
        if (null != eventListener) {
            eventListener.onSessionReconnectTimeout(provider);
        }
    }

    @Override
    public void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status) {
        MxLogger.w(TAG, "onRecordingStatusChanged");
        if (null != eventListener) {
            eventListener.onRecordingStatusChanged(session, status);
        }
    }

    @Override
    public void onComponentStarted(MxSession provider, MxSession.ComponentType type) {
        // Forwards the component type unchanged to the caller's listener.
        MxLogger.w(TAG, "onComponentStarted type=" + type);
        if (null != eventListener) {
            eventListener.onComponentStarted(provider, type);
        }

    }

    @Override
    public void onParticipantJoined(MxSession session, Participant participant) {
        // Forwards the participant from the core to the caller's listener, if one is set.
        MxLogger.w(TAG, "onRosterEnter participant=" + participant);
        if (null != eventListener) {
            eventListener.onParticipantJoined(session, participant);
        }
    }

    @Override
    public void onParticipantUpdated(MxSession session, Participant participant) {
        MxLogger.w(TAG, "onRosterUpdate participant=" + participant);
        if (null != eventListener) {
            eventListener.onParticipantUpdated(session, participant);
        }
    }

    @Override
    public void onParticipantLeft(MxSession session, Participant participant) {
        MxLogger.w(TAG, "onRosterLeft participant=" + participant);
        if (null != eventListener) {
            eventListener.onParticipantLeft(session, participant);
        }
    }

    /**
     * Clearing joinCallback means a timeout still posted for this join finds null and neither
     * cleans up nor reports. Releasing the core itself is left to the lifecycle listener added on
     * join.
     */
    @Override
    public void onSessionEnded(MxSession provider) {
        MxLogger.w(TAG, "onSessionEnded ");
        joinCallback = null;
        if (null != eventListener) {
            eventListener.onSessionEnded(provider);
        }
    }

    /**
     * One-shot deferred action stored in pendingJoin and run from a connection-state listener once
     * the SDK reports CONNECTED.
     */
    private interface PendingJoin {
        void execute();
    }
}
