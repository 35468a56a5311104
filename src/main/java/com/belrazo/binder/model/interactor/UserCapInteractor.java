package com.belrazo.binder.model.interactor;

/**
 * Capabilities (limits) of the current user and of a session owner.
 */
public interface UserCapInteractor extends Interactor {

    void fetchUserCap(Callback<Void> callback);

    void fetchSessionOwnerCap(String sessionKey, Callback<Void> callback);

    long getValue(int type, String name, long defVal);
}
