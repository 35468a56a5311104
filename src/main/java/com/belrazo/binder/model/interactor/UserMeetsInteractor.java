package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The user's meets: list, schedule, update, delete, invite, accept and decline.
 */
public interface UserMeetsInteractor extends Interactor {

    void setOnUserMeetCallback(OnUserMeetCallback callback);

    void retrieveMeets(Callback<Collection<UserBinder>> callback);

    void scheduleMeet(String topic, long startTime, long endTime, Callback<UserBinder> callback);

    void scheduleMeet(String topic, long startTime, long endTime, String agenda, boolean enableAutoRecording, Callback<UserBinder> callback);

    void scheduleMeet(String topic, long startTime, long endTime, String originalBinderId, String agenda, boolean enableAutoRecord, Callback<UserBinder> callback);

    void updateMeetTopic(UserBinder meet, String topic, Callback<UserBinder> callback);

    void updateMeetAgenda(UserBinder meet, String agenda, Callback<UserBinder> callback);

    void updateMeetScheduleTime(UserBinder meet, long startTime, long endTime, Callback<UserBinder> callback);

    void updateMeetAutoRecording(UserBinder meet, boolean enableAutoRecord, Callback<UserBinder> callback);

    void deleteMeet(UserBinder meet, Callback<UserBinder> callback);

    void inviteToMeet(UserBinder meet, String message, InviteesVO invitees, Callback<Void> callback);

    void acceptMeet(UserBinder meet, Callback<UserBinder> callback);

    void declineMeet(UserBinder meet, Callback<UserBinder> callback);

    void cleanup();

    /**
     * Receives changes of the user's meets.
     */
    interface OnUserMeetCallback {
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }
}
