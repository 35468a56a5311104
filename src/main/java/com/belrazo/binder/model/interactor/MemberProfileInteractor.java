package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;

import java.util.List;

/**
 * Another user as seen by the current user: shared binders, email status, contact removal and conversation.
 */
public interface MemberProfileInteractor extends Interactor {

    void init(MxBinderSdk sdk, UserObject userObject);

    void cleanup();

    void retrieveSharedBinders(Callback<List<UserBinder>> callback);

    void lookupEmailStatus(Callback<Integer> callback);

    void removeContact(Callback<UserObject> callback);

    void startConversation(UserObject peer, Callback<UserBinder> callback);
}
