package com.belrazo.binder.model.interactor;

/**
 * Logs the user in by each supported credential, or registers a new user.
 */
public interface LoginInteractor extends Interactor {

    boolean isLoggedIn();

    void loginWithEmail(String clientId, String secret, String email, String password, Callback<Void> callback);

    void loginWithUniqueId(String clientId, String secret, String uniqueId, Callback<Void> callback);

    void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, Callback<Void> callback);

    void register(String email, String firstName, String lastName, String password, String timezone, Callback<Void> callback);

    void loginWithFacebookToken(String token, Callback<Void> callback);

    void loginWithGoogleToken(String token, Callback<Void> callback);

    void loginWithUserId(String uid, String token, Callback<Void> callback);

    void loginWithAccessToken(String accessToken, Callback<Void> callback);

    void loginWithEmail(String email, String password, Callback<Void> callback);

    void loginWithWeibo(String uid, String accessToken, Callback<Void> callback);

    void loginWithQQ(String openId, String accessToken, String oauthConsumerKey, Callback<Void> callback);
}
