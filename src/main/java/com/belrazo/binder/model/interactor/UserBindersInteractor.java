package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The current user's binders: list, subscribe, create, accept, mark, mute, delete and invite.
 */
public interface UserBindersInteractor extends Interactor {

    void setOnUserBinderCallback(OnUserBinderCallback callback);

    void markBinderAsFavorite(UserBinder userBinder, boolean isFavorite, Callback<Void> callback);

    void markBinderAsRead(UserBinder userBinder, Callback<Void> callback);

    void mute(UserBinder userBinder, boolean mute, Callback<Void> callback);

    void acceptBinder(UserBinder userBinder, Callback<Void> callback);

    void declineBinder(UserBinder userBinder, Callback<Void> callback);

    void deleteBinder(UserBinder userBinder, Callback<Void> callback);

    void subscribe(boolean excludeMeets, Callback<Collection<UserBinder>> callback);

    void unsubscribe();

    void retrieveBinders(boolean excludeMeets, Callback<Collection<UserBinder>> callback);

    void retrieveSimilarBinders(InviteesVO invitees, Callback<List<UserBinder>> callback);

    void createBinder(String topic, Callback<UserBinder> callback);

    void createBinder(String topic, boolean isRestricted, Callback<UserBinder> callback);

    void startConversation(InviteesVO invitees, Callback<UserBinder> callback);

    void retrieveConversations(InviteesVO inviteesVO, Callback<List<UserBinder>> callback);

    List<UserBinder> getSharedBinders(String userId);

    void cleanup();

    void duplicateBinder(UserBinder userBinder, String newName, Callback<UserBinder> callback);

    void registerConnectionStatusCallback(Callback<Integer> callback);

    void inviteMembers(UserBinder binder, InviteesVO invitees, int accessType, String message, boolean emailNotificationOff, boolean directly, Callback<Void> callback);

    void checkIfExistExternalMembers(InviteesVO inviteesVO, OnRestrictCallback callback);

    /**
     * Receives changes of the user's binders after subscribe.
     */
    interface OnUserBinderCallback {
        void onUserBindersCreated(List<UserBinder> binders);

        void onUserBindersUpdated(List<UserBinder> binders);

        void onUserBindersDeleted(List<UserBinder> binders);
    }

    /**
     * Tells whether all invitees may join a restricted binder; if not, which may not.
     */
    interface OnRestrictCallback {
        void onCompleted(boolean allowed, InviteesVO unqualifiedInvitees);
    }
}
