package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

/**
 * One team: its name, owner and members.
 */
public interface TeamProfileInteractor extends Interactor {

    void init(UserTeam team, OnTeamProfileCallback callback);

    void subscribe();

    void unsubscribe();

    void updateTeamName(String newName, Callback<UserTeam> callback);

    void deleteTeam(Callback<UserTeam> callback);

    void addMembers(InviteesVO invitees, Callback<Void> callback);

    void removeMember(TeamMember member, Callback<TeamMember> callback);

    void setAsTeamOwner(TeamMember member, Callback<TeamMember> callback);

    void leaveTeam(Callback<Void> callback);

    void retrieveTeamMembers(Callback<List<TeamMember>> callback);

    void cleanup();

    /**
     * Receives changes of the team and its members.
     */
    interface OnTeamProfileCallback {
        void onTeamUpdated();

        void onTeamOwnerChanged(TeamMember newOwner);

        void onTeamMembersAdded(List<TeamMember> members);

        void onTeamMembersUpdated(List<TeamMember> members);

        void onTeamMembersRemoved(List<TeamMember> members);
    }
}
