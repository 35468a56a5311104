/*
 * Represents a team and loads its member list from the server on demand. getMembers empties the
 * shared members list, sends a RETRIEVE_LIST request for the team's group users and returns that
 * same list. The response listener then replaces its contents with one TeamMember per returned
 * user, under a lock on the list. The other getters read single properties.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserTeam extends EntityBase {
    private static final Logger log = LoggerFactory.getLogger(UserTeam.class);

    /**
     * Created once and then reused: every getMembers call returns this same instance, and both the
     * caller and the response listener lock on it.
     */
    private List<TeamMember> members;

    public UserTeam(){

    }

    public UserTeam(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /**
     * Reads the "id" property; this value, not the inherited item id, addresses the request and
     * becomes each member's object id.
     */
    public String getTeamId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public List<TeamMember> getMembers() {
        if (members == null)
            members = new ArrayList<>();
        synchronized (members) {
            members.clear();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getTeamId());
        req.addDataItem("property", "group_users");
        log.info("getMembers(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();

                    // A successful reply with no "group_users" key leaves the list as cleared
                    // above.
                    List<JsonResponseData> users = data.datasWithKey("group_users");
                    if (users != null) {
                        List<TeamMember> loaded = new ArrayList<>();
                        for (JsonResponseData item : users) {
                            String id = item.stringValueWithKey("id");

                            TeamMember member = new TeamMember();
                            member.setId(id);
                            member.setObjectId(UserTeam.this.getTeamId());
                            loaded.add(member);
                        }
                        // Clearing and adding under one lock means a reader synchronizing on the
                        // list never sees it half filled; members are built in a separate list
                        // first so the locked section stays short.
                        synchronized (members) {
                            members.clear();
                            members.addAll(loaded);
                        }
                    }
                }
            }
        });
        return members;
    }

    public int getMemberCount() {
        return (int) super.getPropertyLongValue("members_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }
}
