package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;

/**
 * The user's contacts: list, subscribe and add.
 */
public interface UserContactsInteractor extends Interactor {

    void init(MxBinderSdk binderSdk, OnUserContactCallback callback);

    void subscribe(Callback<Collection<UserContact>> callback);

    void retrieveContacts(Callback<Collection<UserContact>> callback);

    void addContact(UserContactVO contact, Callback<UserContact> callback);

    void cleanup();

    /**
     * Receives changes of the user's contacts after subscribe.
     */
    interface OnUserContactCallback {
        void onContactsCreated(List<UserContact> contacts);

        void onContactsUpdated(List<UserContact> contacts);

        void onContactsDeleted(List<UserContact> contacts);
    }
}
