/*
 * Reads a member's access type, status and grouping from inherited properties, classifies it by
 * the inherited type value, and caches the linked team by its group id.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class BinderMember extends UserObject {

    // JSON data properties
    private UserTeam team;

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public boolean isOrg() {
        return super.getType() == 2;
    }

    public boolean isTeam() {
        return super.getType() == 1;
    }

    public boolean isOrgMember() {
        return super.getType() == 3;
    }

    /**
     * True for any type other than 1 and 2, including 3, which isOrgMember also reports.
     */
    public boolean isPersonal() {
        return !isTeam() && !isOrg();
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    public String getOrgId() {
        return super.getProperty("board_user_group_id");
    }

    /**
     * The team's object id is the current user's id from mBinderSdk. An empty group id clears the
     * cache and returns null.
     */
    public UserTeam getTeam() {
        String id = super.getProperty("group");
        if (!StringUtils.isEmpty(id)) {
            if (team == null || !StringUtils.equals(team.getId(), id)) {
                team = new UserTeam();
                team.setId(id);
                team.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            team = null;
        }
        return team;
    }
}
