package com.belrazo.binder.model.entity;

/**
 * A user as a member of a team. Its object id is the team id.
 */
public class TeamMember extends UserObject {

    public TeamMember() {
        super();
    }

    public String getTeamId() {
        return mObjectId;
    }
}
