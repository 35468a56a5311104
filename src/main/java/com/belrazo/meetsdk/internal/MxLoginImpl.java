/*
 * Signs a user in and out through the binder SDK and follows the SDK's user-state events. Each
 * login-performing connect method stores credentials, attaches the listener and logger, sends a
 * logout, and then sends a login whether that logout succeeds or fails. The login is a token login
 * when an access token is set; otherwise it is a client login with client id, secret, unique id
 * and an optional org id. loginStatus tracks the request side and userState tracks the last state
 * pushed by the SDK, and the listener turns state changes into connected and disconnected events.
 * disconnect and cleanup reset both and drop the SDK reference; after that, logout does nothing
 * and the login helpers throw.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.InternalErrors;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxLoginImpl {
    private final static String TAG = MxLoginImpl.class.getSimpleName();

    /**
     * None before any login, after a failed login or after a non-offline state drop; Logining
     * while a login request is pending or after the user went offline; Logined after a successful
     * login.
     */
    public enum LoginStatus {None, Initialing, Logining, Logined}

    public MxLoginImpl(MxBinderSdk binderSdk) {
        this.binderSdk = binderSdk;
    }

    private MxBinderSdk binderSdk;
    /**
     * Holds the last non-null state delivered to the listener; isOnline reports true only for
     * ONLINE.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
    // LoginStatus
    private LoginStatus loginStatus = LoginStatus.None;
    private OnClientEventListener clientEventListener;
    private MxBinderSdk.OnUserStateListener userStateListener;

    private String clientId;
    private String clientSecret;
    private String orgId;
    private String uniqueId;
    private String accessToken;

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setOnClientEventListener(OnClientEventListener listener) {
        clientEventListener = listener;
    }

    public void connectWithAccessToken(final String token, final ApiCallback<Void> callback) {
        MxLogger.d(TAG, "connectWithAccessToken ");
        // A non-empty accessToken alone selects the token path in loginWithCredentials; clearing
        // uniqueId does not do that.
        this.uniqueId = null;
        this.accessToken = token;
        // Adds the user-state listener on the first connect call; later connects reuse it.
        this.registerListeners(callback);
        // Login follows both success and failure of the logout, so a user with no active session
        // still gets logged in; if no SDK is held, logout returns without calling back and no
        // login is sent.
        this.logout(new ApiCallback<Boolean>() {
            public void onLogoutCompleted(Boolean result) {
                loginWithCredentials(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                loginWithCredentials(callback);
            }

            @Override
            public void onCompleted(Boolean result) {
                onLogoutCompleted(result);
            }
        });
    }

    public void connectWithUniqueId(String clientId, String clientSecret, String orgId, final String uniqueId, final ApiCallback<Void> callback) {
        MxLogger.d(TAG, "connectWithUniqueId ");
        // Clearing the token makes loginWithCredentials pick the client login with the fields set
        // below.
        this.accessToken = null;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.registerListeners(callback);
        this.logout(new ApiCallback<Boolean>() {
            public void onLogoutCompleted(Boolean result) {
                loginWithCredentials(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                loginWithCredentials(callback);
            }

            @Override
            public void onCompleted(Boolean result) {
                onLogoutCompleted(result);
            }
        });
    }

    /**
     * Keeps the token and client fields from an earlier connect call, so the login repeats
     * whichever credentials were last set; with none set, it sends a client login with null
     * values.
     */
    public void connectWithDomainOnly(final ApiCallback<Void> callback) {
        MxLogger.d(TAG, "connectWithDomainOnly ");
        this.registerListeners(callback);
        this.logout(new ApiCallback<Boolean>() {
            public void onLogoutCompleted(Boolean result) {
                loginWithCredentials(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                loginWithCredentials(callback);
            }

            @Override
            public void onCompleted(Boolean result) {
                onLogoutCompleted(result);
            }
        });
    }

    /**
     * Only attaches the listener and logger; no logout or login is sent, and the callback is not
     * invoked here.
     */
    public void connectWithBinderSdk(Context context, ApiCallback<Void> callback) {
        MxLogger.d(TAG, "connectWithBinderSdk callback=" + callback);
        this.registerListeners(callback);
    }

    /**
     * With no SDK held, nothing is sent and the callback is never called.
     */
    public void disconnect(final ApiCallback<Boolean> callback) {
        MxLogger.d(TAG, "disconnect callback=" + callback);
        if (this.binderSdk != null) {
            this.logout(new ApiCallback<Boolean>() {
                // Reports true whatever value logout passed, which on success is null.
                public void onLogoutCompleted(Boolean result) {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                    MxLogger.w(TAG, "disconnect logout successfully!");
                }

                @Override
                public void onFailed(SessionError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    MxLogger.e(TAG, "disconnect onFailed error=" + error);
                }

                @Override
                public void onCompleted(Boolean result) {
                    onLogoutCompleted(result);
                }
            });
            // cleanup runs as soon as the logout request is sent, not when its response arrives,
            // so the status and SDK reference are already reset when the callback fires.
            this.cleanup();
        }
    }

    public void cleanup() {
        MxLogger.w(TAG, "cleanup");
        this.loginStatus = LoginStatus.None;
        this.userState = MxBinderSdk.UserState.NONE;
        // Once this field is dropped, the old listener ignores later events because it compares
        // itself against this field; it is not removed from the SDK here.
        this.userStateListener = null;
        this.binderSdk = null;
    }

    public boolean isOnline() {
        boolean ret = false;
        if (userState == MxBinderSdk.UserState.ONLINE) {
            ret = true;
        }
        return ret;
    }

    /**
     * Called by every connect method; it also sets, on every call, a logger that sends SDK log
     * lines to MxLogger.
     */
    private void registerListeners(final ApiCallback<Void> callback) {
        MxLogger.w(TAG, "setBinderSdkListener callback=" + callback);
        if (userStateListener == null) {
            userStateListener = new MxBinderSdk.OnUserStateListener() {
            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state) {
                // Listeners left over from before cleanup return here, because the field no longer
                // points at them.
                if (this != userStateListener) return;
                MxLogger.w(TAG, "onUserStateChanged state=" + state);
                if (binderSdk != null) {
                    MxLogger.d(TAG, "onUserStateChanged state=" + state + " userId=" + binderSdk.getUserId());
                }
                if (state != null) {
                    userState = state;
                    // ONLINE reports onConnected whatever loginStatus is.
                    if (userState == MxBinderSdk.UserState.ONLINE) {
                        if (clientEventListener != null) {
                            clientEventListener.onConnected(MxLoginImpl.this);
                        }
                    } else {
                        // Other states matter only after a successful login. OFFLINE reports the
                        // participant-offline error and moves back to Logining; any other state
                        // reports the not-logged-in error and resets to None.
                        if (loginStatus == LoginStatus.Logined) {
                            if (state == MxBinderSdk.UserState.OFFLINE) {
                                if (null != clientEventListener) {
                                    clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(InternalErrors.ERR_SESSION_PARTICIPANT_OFFLINE, "User Offline"));
                                }
                                loginStatus = LoginStatus.Logining;
                            } else {
                                if (null != clientEventListener) {
                                    clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(InternalErrors.ERR_SESSION_PARTICIPANT_NOT_LOGIN, "User Logout"));
                                }
                                loginStatus = LoginStatus.None;

                            }
                        }
                    }
                }
            }
            };
            this.binderSdk.addUserStateListener(userStateListener);
        }

        // Set Logger
        this.binderSdk.setLogger(new ILogger() {

            @Override
            public void d(String tag, String msg) {
                MxLogger.d(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                MxLogger.w(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                MxLogger.e(tag, msg);
            }
        });
    }

    private void loginWithCredentials(final ApiCallback<Void> callback) {
        // For example, after connectWithAccessToken the token is non-empty and the token login
        // runs; after connectWithUniqueId it is null and the client login runs.
        if (!TextUtils.isEmpty(accessToken)) {
            this.loginWithAccessToken(callback);
        } else {
            this.loginWithUniqueId(callback);
        }
    }

    private void loginWithUniqueId(final ApiCallback<Void> callback) {
        MxLogger.d(TAG, "loginWithUniqueId");
        if (binderSdk == null)
            throw new IllegalStateException("The SDK must not be null");

        // Set before sending, so the status reads Logining while the response is pending; the
        // response then sets Logined on success, or None on any other code with the response text
        // in the authorization-failed error.
        loginStatus = LoginStatus.Logining;
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "client");
        req.addDataItem("client_id", this.clientId);
        req.addDataItem("secret", this.clientSecret);
        req.addDataItem("unique_id", this.uniqueId);
        // org_id is left out of the request entirely when orgId is null or empty.
        if (!StringUtils.isEmpty(orgId)) {
            req.addDataItem("org_id", orgId);
        }
        binderSdk.sendRequest(req, new com.belrazo.isdk.MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                MxLogger.w("loginWithOrgId()", "response={}" + response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    loginStatus = LoginStatus.Logined;
                    callback.onCompleted(null);
                } else {
                    loginStatus = LoginStatus.None;
                    callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_AUTHORIZATION_FAILED, response.toString()));
                }
            }
        });
    }

    private void loginWithAccessToken(final ApiCallback<Void> callback) {
        if (binderSdk == null)
            throw new IllegalStateException("The SDK must not be null");

        // Same status handling as the client login; only the type and token fields differ.
        loginStatus = LoginStatus.Logining;
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "token");
        req.addDataItem("token", this.accessToken);
        binderSdk.sendRequest(req, new com.belrazo.isdk.MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                MxLogger.w("loginWithOrgId()", "response={}" + response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    loginStatus = LoginStatus.Logined;
                    callback.onCompleted(null);
                } else {
                    loginStatus = LoginStatus.None;
                    callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_AUTHORIZATION_FAILED, response.toString()));
                }
            }
        });
    }

    /**
     * The callback may be null, in which case a failed response is only logged; success completes
     * with null rather than a Boolean.
     */
    public void logout(final ApiCallback<Boolean> callback) {
        if (this.binderSdk == null) {
            MxLogger.w(TAG, "logout mBinderSdk is null");
            return;
        }
        MxLogger.d(TAG, "logout start currentUserId=" + this.binderSdk.getUserId());
        String requestId = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);
        this.binderSdk.sendRequest(req, new com.belrazo.isdk.MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                MxLogger.w(TAG, "logout->onReponse response=" + response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(SessionError.ERR_UNKNOWN, response.toString()));
                    } else {
                        MxLogger.e(TAG, "logout error=" + response);
                    }
                }
            }
        });
    }

    /*************************************************************************************************
     * Interface
     ************************************************************************************************/
    public interface OnClientEventListener {

        public void onConnected(MxLoginImpl client);

        public void onDisconnected(MxLoginImpl client, SessionError error);
    }
}
