/*
 * Exposes a binder's properties from the inherited property store and builds handle entities for
 * its feed, members, to-dos, tags and user binder. Each handle carries only an id and an object
 * id. The single-handle getters cache their handle in a field and rebuild it only when the stored
 * id changes. The list getters send a RETRIEVE_LIST request through the SDK and return a new list
 * that only the response listener fills, so callers see just the entries added before sendRequest
 * returned.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderObject extends EntityBase {
    /**
     * Cached handles, one per getter. Each is replaced when its property id changes, so repeated
     * calls with an unchanged id return the same instance.
     */
    private BinderFeed lastFeed;
    private BinderMember owner;
    private BinderMember myself;
    private UserBinder userBinder;

    public long getUpdatedTime() {
        return 0;
    }

    public long getCreatedTime() {
        return 0;
    }

    public BinderFeed getLastFeed() {
        String id = super.getProperty("last_feed");
        if (!StringUtils.isEmpty(id)) {
            // Reuse the cached feed unless there is none yet or the id differs. For example,
            // last_feed changing from "a" to "b" replaces the handle, while a second call with "a"
            // returns the same object.
            if (lastFeed == null || !StringUtils.equals(lastFeed.getId(), id)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(id);
                lastFeed.setObjectId(mObjectId);
            }
        } else {
            // With no last_feed id, a new blank feed replaces the cache, so this getter never
            // returns null.
            lastFeed = new BinderFeed();
        }
        return lastFeed;
    }

    /**
     * Same id-keyed caching as getLastFeed, keyed on the owner property.
     */
    public BinderMember getOwner() {
        String id = super.getProperty("owner");
        if (!StringUtils.isEmpty(id)) {
            if (owner == null || !StringUtils.equals(owner.getId(), id)) {
                owner = new BinderMember();
                owner.setId(id);
                owner.setObjectId(mObjectId);
            }
        } else {
            owner = new BinderMember();
        }
        return owner;
    }

    /**
     * Returns a list created on each call. Entries are appended only inside the listener, so the
     * list stays empty on a non-success code or when no reply has been handled before sendRequest
     * returns.
     */
    public List<BinderMember> getMembers() {
        final List<BinderMember> members = new ArrayList<>();
        // init a new JSON request
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        // The property data item selects the users list; the reply is read back under the same
        // "users" key.
        req.addDataItem("property", "users");

        // send out the request
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> users = data.datasWithKey("users");
                    if (users != null) {
                        for (JsonResponseData item : users) {
                            String id = item.stringValueWithKey("id");
                            // findMember drops ids already added, so a reply that lists the same
                            // user twice yields one member.
                            BinderMember member = findMember(members, id);
                            if (member == null) {
                                member = new BinderMember();
                                member.setId(id);
                                member.setObjectId(mObjectId);
                                members.add(member);
                            }
                        }
                    }
                }
            }
        });
        return members;
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    /**
     * Same id-keyed caching as getOwner, keyed on self_member.
     */
    public BinderMember getMyself() {
        String id = super.getProperty("self_member");
        if (!StringUtils.isEmpty(id)) {
            if (myself == null || !StringUtils.equals(myself.getId(), id)) {
                myself = new BinderMember();
                myself.setId(id);
                myself.setObjectId(mObjectId);
            }
        } else {
            myself = new BinderMember();
        }
        return myself;
    }

    public boolean isDeleted() {
        return false;
    }

    public String getEmailAddress() {
        return super.getProperty("email_address");
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getMemberCount() {
        // The long count is narrowed by cast to int.
        return (int) super.getPropertyLongValue("members_count");
    }

    public boolean canWrite() {
        // True for an access_type of 200 or more: 200 gives true and 199 gives false.
        return getAccessType() >= 200;
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public List<BinderTodo> getMyTodoList() {
        final List<BinderTodo> todoList = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("property", "todos");
        req.addFilter("assign_to_me");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    String[] todoIds = response.stringArrayValueWithKey("data");
                    if (todoIds != null) {
                        for (String id : todoIds) {
                            BinderTodo todo = new BinderTodo();
                            todo.setId(id);
                            todo.setObjectId(mObjectId);
                            todoList.add(todo);
                        }
                    }
                }
            }
        });
        return todoList;
    }

    public UserBinder getUserBinder() {
        String id = super.getProperty("user_board");
        if (!StringUtils.isEmpty(id)) {
            if (userBinder == null || !StringUtils.equals(userBinder.getId(), id)) {
                userBinder = new UserBinder();
                userBinder.setId(id);
                // The user binder handle takes the SDK's user id as its object id, not this
                // binder's mObjectId.
                userBinder.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            userBinder = new UserBinder();
        }
        return userBinder;
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Success is checked with isRequestSuccess, and a null data block is guarded. One tag is then
     * added per item, without de-duplication.
     */
    public List<BinderTag> getTags() {
        final List<BinderTag> tags = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("property", "tags");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> dataTags = data.datasWithKey("tags");
                        if (dataTags != null) {
                            for (JsonResponseData item : dataTags) {
                                BinderTag tag = new BinderTag();
                                tag.setId(item.stringValueWithKey("id"));
                                tag.setObjectId(mObjectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Linear scan comparing ids with StringUtils.equals, so a null itemId matches a member whose
     * id is null. It returns null for a null or empty list, or when nothing matches.
     */
    private BinderMember findMember(List<BinderMember> members, String itemId) {
        if (members != null && !members.isEmpty()) {
            Iterator<BinderMember> it = members.iterator();
            while (it.hasNext()) {
                BinderMember item = it.next();
                if (StringUtils.equals(item.getId(), itemId)) {
                    return item;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
