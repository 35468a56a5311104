package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;

import org.json.JSONObject;

/**
 * Profile and organization of the current user.
 */
public interface MyProfileInteractor extends Interactor {

    void addMyProfileCallback(OnMyProfileCallback callback);

    void removeMyProfileCallback(OnMyProfileCallback callback);

    void release();

    void updateUserInfo(String firstName, String lastName, String phoneNumber, Callback<Void> callback);

    void updateUserEmail(String email, Callback<Void> callback);

    void updateUserProfilePicture(String path, String path2x, String path4x, Callback<Void> callback);

    void clearUserProfilePicture(Callback<Void> callback);

    void resendEmailConfirmation(Callback<Void> callback);

    void acceptOrgInvitation(String groupId, Callback<Void> callback);

    void declineOrgInvitation(String groupId, Callback<Void> callback);

    void inviteOrgMembers(InviteesVO invitees, Callback<Void> callback);

    void createOrg(String orgName, String planCode, Callback<Void> callback);

    int logout(Callback<Void> callback);

    UserObject getCurrentUser();

    int getUserLevelType();

    boolean isOrgMember();

    boolean isOrgInvited();

    String getOrgName();

    String getOrgId();

    String getOrgType();

    boolean isOrgOwner();

    void fetchPlanPackage(Callback<JSONObject> callback);

    void sendBusinessProInfo(Callback<Void> callback);

    /**
     * Receives changes of the current user's profile.
     */
    interface OnMyProfileCallback {
        void onProfileUpdated();

        void onEmailVerified();

        void onUserOrgUpdated();
    }
}
