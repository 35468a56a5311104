package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Watches the roster and end of one meet.
 */
public interface MeetStatusInteractor extends Interactor {

    void init(UserBinder meet, OnMeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    /**
     * Receives roster and end events of the meet.
     */
    interface OnMeetStatusCallback {
        void onUserRosterEnter(SessionRoster roster);

        void onUserRosterLeft(SessionRoster roster);

        void onUserNotJoin();

        void onMeetEnded();
    }
}
