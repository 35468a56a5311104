package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

/**
 * The user's teams: list, subscribe and create.
 */
public interface UserTeamsInteractor extends Interactor {

    void setOnUserTeamCallback(OnUserTeamCallback callback);

    void subscribe(Callback<Collection<UserTeam>> callback);

    void retrieveTeams(Callback<Collection<UserTeam>> callback);

    void createTeam(String name, Callback<UserTeam> callback);

    void cleanup();

    /**
     * Receives changes of the user's teams after subscribe.
     */
    interface OnUserTeamCallback {
        void onTeamsCreated(List<UserTeam> teams);

        void onTeamsUpdated(List<UserTeam> teams);

        void onTeamsDeleted(List<UserTeam> teams);
    }
}
