package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * One binder: load it, watch its members and settings, invite, share and manage it.
 */
public interface BinderInteractor extends Interactor {

    void init(OnBinderCallback callback);

    BinderObject getBinder();

    UserBinder getUserBinder();

    void load(UserBinder binder);

    void load(String binderId);

    void cleanup();

    boolean isLoadSuccess();

    boolean isSendNotificationOff();

    void setSendNotificationOff(boolean off);

    void mute(boolean mute, Callback<Void> callback);

    boolean canWrite();

    String getBinderEmail();

    void updateDescription(String newDescription);

    void deleteBinder(Callback<Void> callback);

    void inviteMembers(InviteesVO invitees, int accessType, String message, boolean emailNotificationOff, Callback<Void> callback);

    void inviteMembers(InviteesVO invitees, int accessType, String message, boolean emailNotificationOff, boolean directly, Callback<Void> callback);

    boolean isMeetAutoRecordingEnabled();

    void retrieveMembers(Callback<List<BinderMember>> callback);

    void copyResource(BinderResource resource, UserBinder binder, Callback<Void> callback);

    void copyResource(BinderResource resource, String newBinderName, Callback<Void> callback);

    void fetchPublicViewUrl(BinderResource resource, OnRequestPublicViewUrlCallback callback);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    void changeMemberRole(BinderMember member, int accessType, Callback<Void> callback);

    void removeMember(BinderMember member, Callback<Void> callback);

    void renameBinder(String newName, Callback<Void> callback);

    void updateThumbnail(String path, Callback<Void> callback);

    void duplicateBinder(String newName, Callback<UserBinder> callback);

    void emailPublicViewUrl(List<String> emails, String message, Callback<Void> callback);

    void emailPublicViewUrl(BinderResource resource, List<String> emails, String message, Callback<Void> callback);

    void sendTypingIndication(Callback<Void> callback);

    void createTags(Map<String, String> tags, Callback<Void> callback);

    BinderResource getMeetRecordResource();

    /**
     * Receives the binder's load state and its changes.
     */
    interface OnBinderCallback {
        void onBinderLoadSuccess(boolean upToDate);

        void onBinderLoadFailed(int errorCode, String message);

        void onBinderUpToDate();

        void onBinderMembersCreated(List<BinderMember> members);

        void onBinderMembersUpdated(List<BinderMember> members);

        void onBinderMembersDeleted(List<BinderMember> members);

        void onBinderThumbnailUpdated();

        void onBinderUpdated();

        void onBinderMemberTyping(BinderMember member, long timestamp);
    }
}
