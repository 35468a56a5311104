/*
 * Sends login and registration requests through the binder SDK taken at construction, and turns
 * each asynchronous reply into a success or error call on the caller's callback. The methods that
 * send requests all follow the same order. They check that the SDK is present, build a JsonRequest
 * with a fresh random request id and a type-specific set of data items, then pass it to
 * sendRequest with a listener. The listener calls onCompleted(null) when the response code type is
 * SUCCESS, and otherwise passes the error code and description to onError. A null callback
 * silently drops the outcome, and results reach the caller only through the callback, after the
 * method has returned.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no login state of its own; whether a session exists is asked of the SDK on every call.
 */
public class LoginInteractorImpl implements LoginInteractor {

    private static final Logger logger = LoggerFactory.getLogger(LoginInteractorImpl.class);

    /**
     * Set once in the constructor and not reassigned in this class; each method throws
     * IllegalStateException if it is null, before building any request.
     */
    private MxBinderSdk sdk = null;

    public LoginInteractorImpl() {
        // The SDK is fetched from SdkFactory here rather than passed in, so a null result is only
        // noticed when a method is first called.
        this.sdk = SdkFactory.getBinderSdk();
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.LoginInteractor#isLoggedIn()
     */
    @Override
    public boolean isLoggedIn() {
        // Fails fast instead of answering false when no SDK is available, so callers cannot
        // mistake a missing SDK for a logged-out state.
        if (sdk == null) {
            throw new IllegalStateException("SDK cannot be null");
        }
        return sdk.isLoggedIn();
    }

    @Override
    public void loginWithEmail(String clientId, String secret, String email, String password, final Interactor.Callback<Void> callback) {
        // This four-argument email login always throws, before touching the SDK or the callback;
        // the two-argument loginWithEmail further down is the variant that actually sends a
        // request.
        throw new UnsupportedOperationException("The login model is deprecated!");
    }

    @Override
    public void loginWithUniqueId(String clientId, String secret, String uniqueId, Interactor.Callback<Void> callback) {
        // Delegates with a null orgId, which the isEmpty check in loginWithOrgId treats as absent,
        // so the request carries no org_id item.
        loginWithOrgId(clientId, secret, null, uniqueId, callback);
    }

    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        // Every login variant uses the LOGIN command and differs only in the type item and the
        // credential items that follow it.
        JsonRequest req = new JsonRequest("LOGIN");
        // A new random UUID per call gives each request its own id; the listener receives it back
        // as requestId but does not use it.
        req.setRequestId(UUID.randomUUID().toString());
        // Client login sends the type client with the client id, secret and unique id, each added
        // as given without checks.
        req.addDataItem("type", "client");
        req.addDataItem("client_id", clientId);
        req.addDataItem("secret", secret);
        req.addDataItem("unique_id", uniqueId);
        // isEmpty treats both null and the empty string as absent, so org_id is sent only for a
        // non-empty value; for example, orgId "" produces the same request as loginWithUniqueId.
        if (!StringUtils.isEmpty(orgId)) {
            req.addDataItem("org_id", orgId);
        }
        // sendRequest returns before the reply arrives; the anonymous listener captures callback,
        // which is why that parameter is declared final.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithOrgId(), response={}", response);
                // Any code type other than SUCCESS counts as failure and is forwarded through
                // onError with the server's error code and description.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void register(String email, String firstName, String lastName, String password,
                         String timezone, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        // Registration uses its own REGISTER command, and the password travels in an item named
        // passcode.
        JsonRequest req = new JsonRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("passcode", password);
        req.addDataItem("timezone", timezone);
        // The log line records email, first and last name and timezone, but not the passcode.
        logger.info("register(), email={}, fn={}, ln={}, tz={}", new Object[]{email, firstName, lastName, timezone});
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                // On success onCompleted(null) is called; no data from the reply is read.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithFacebookToken(String token, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // Facebook login sends only the type facebook and the token.
        req.addDataItem("type", "facebook");
        req.addDataItem("token", token);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithGoogleToken(String token, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // Same request shape as the Facebook variant; only the type value google differs.
        req.addDataItem("type", "google");
        req.addDataItem("token", token);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithUserId(String uid, String token, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // user_id login pairs the user id with a token under the generic token key.
        req.addDataItem("type", "user_id");
        req.addDataItem("user_id", uid);
        req.addDataItem("token", token);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithUserId(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithAccessToken(String accessToken, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // Access-token login sends the token alone, with type token.
        req.addDataItem("type", "token");
        req.addDataItem("token", accessToken);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithAccessToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithEmail(String email, String password, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // This is the email login that reaches the server, sending email and password with type
        // email.
        req.addDataItem("type", "email");
        req.addDataItem("email", email);
        req.addDataItem("password", password);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithEmail(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithWeibo(String uid, String accessToken, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // Weibo login reuses the user_id and token keys of the user_id variant, with type weibo.
        req.addDataItem("type", "weibo");
        req.addDataItem("user_id", uid);
        req.addDataItem("token", accessToken);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

    @Override
    public void loginWithQQ(String openId, String accessToken, String oauthConsumerKey, final Interactor.Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // QQ login sends type Tencent with the open id under user_id and the access token, plus an
        // extra oauth_consumer_key item.
        req.addDataItem("type", "Tencent");
        req.addDataItem("user_id", openId);
        req.addDataItem("token", accessToken);
        req.addDataItem("oauth_consumer_key", oauthConsumerKey);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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

}
