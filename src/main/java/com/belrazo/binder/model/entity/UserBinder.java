/*
 * Wraps a user's binder entry as a read-only view over properties held by the inherited entity
 * base, plus two server requests. Most getters read one property by key on every call. The binder
 * id and the inner binder id are cached after the first non-null read, and the inner binder id is
 * the object that the meeting record resource, the inner binder and the tag list hang off. Child
 * objects (meeting record, inner binder, category) are rebuilt only when the id they point to
 * changes, so repeated calls return the same instance.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class UserBinder extends EntityBase {

    /**
     * Holds the binder id once read; while the property is null it stays null and is looked up
     * again on each call.
     */
    private AtomicReference<String> cachedBinderId;
    private AtomicReference<String> cachedInnerBinderId;
    private InnerBinder innerBinder;
    /**
     * Last meeting record resource handed out, kept so the same instance is returned while its id
     * is unchanged.
     */
    private BinderResource meetRecordResource;
    private UserCategory category;

    public UserBinder() {
        cachedBinderId = new AtomicReference<>();
        cachedInnerBinderId = new AtomicReference<>();
    }

    public String getBinderId() {
        String value = cachedBinderId.get();
        // A non-null value is never refreshed here, so a later change to board_id is not seen by
        // this getter.
        if (value == null) {
            cachedBinderId.set(super.getProperty("board_id"));
        }
        return cachedBinderId.get();
    }

    public String getName() {
        return super.getProperty("name");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getOpenedTodoCount() {
        return (int) super.getPropertyLongValue("total_open_todos");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getLastFeedTimestamp() {
        return super.getPropertyLongValue("last_feed_timestamp");
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public int getUnreadFeedCount() {
        return (int) super.getPropertyLongValue("feed_unread_count");
    }

    public boolean isNotificationOff() {
        return super.getPropertyBoolValue("is_notification_off");
    }

    public boolean isSendNotificationOff() {
        return super.getPropertyBoolValue("is_send_notification_off");
    }

    public boolean isMeet() {
        return super.getPropertyBoolValue("is_meet");
    }

    public boolean isMeetStarted() {
        return super.getPropertyBoolValue("is_meet_started");
    }

    public boolean isMeetEnded() {
        return super.getPropertyBoolValue("is_meet_ended");
    }

    public long getMeetStartTime() {
        return super.getPropertyLongValue("meet_start_time");
    }

    public long getMeetEndTime() {
        return super.getPropertyLongValue("meet_end_time");
    }

    public long getScheduledStartTime() {
        return super.getPropertyLongValue("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        return super.getPropertyLongValue("scheduled_end_time");
    }

    public String getSessionKey() {
        return super.getProperty("meet_session_key");
    }

    public String getAgenda() {
        return super.getProperty("meet_agenda");
    }

    public String getMeetUrl() {
        return super.getProperty("meet_url");
    }

    public BinderResource getMeetRecordResource() {
        String innerBinderId = getInnerBinderId();
        // Read from the inner binder's object rather than this entry's, through the SDK directly,
        // with an empty item id.
        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "meet_record_resource");
        // An empty or null id clears the cached resource and null is returned; otherwise a new
        // resource is built only when none exists or the id differs, e.g. ids "r1" then "r1" give
        // the same instance, "r2" gives a new one.
        if (!StringUtils.isEmpty(id)) {
            if (meetRecordResource == null || !StringUtils.equals(meetRecordResource.getId(), id)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(id);
                meetRecordResource.setObjectId(innerBinderId);
            }
        } else {
            meetRecordResource = null;
        }
        return meetRecordResource;
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public boolean isBusinessLibrary() {
        return super.getPropertyBoolValue("is_business_library");
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    public long getLastAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    public int getMemberCount() {
        return (int) super.getPropertyLongValue("total_members");
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("total_pages");
    }

    /**
     * Returns an InnerBinder bound to the inner binder id, reusing the previous instance while
     * that id is unchanged. When the id is empty or null, a fresh InnerBinder with no object id is
     * created on every call, so the result is never null.
     */
    public InnerBinder getInnerBinder() {
        String id = getInnerBinderId();
        if (StringUtils.isNotEmpty(id)) {
            if (innerBinder == null || !StringUtils.equals(innerBinder.getObjectId(), id)) {
                innerBinder = new InnerBinder();
                innerBinder.setObjectId(id);
            }
        } else {
            innerBinder = new InnerBinder();
        }
        return innerBinder;
    }

    public boolean canWrite() {
        // Any access type of 200 or more counts as writable: 100 gives false, 200 and 300 give
        // true.
        return getAccessType() >= 200;
    }

    public UserCategory getCategory() {
        String id = super.getProperty("category");
        if (!StringUtils.isEmpty(id)) {
            if (category == null || !StringUtils.equals(category.getId(), id)) {
                category = new UserCategory();
                category.setId(id);
                // The category is tied to this entry's object id, unlike the meeting record, which
                // uses the inner binder id.
                category.setObjectId(mObjectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    /**
     * Asks the server to clear this entry's unread badge, addressed to the entry's object with its
     * own id as userboard_id. The callback may be null; on success it gets onCompleted(null),
     * otherwise onError with the response's code and description.
     */
    public void markAsRead(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("userboard_id", mId);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    public List<BinderTag> getTags() {
        List<BinderTag> tags = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // Tags are listed on the inner binder, and each tag built below gets that id as its object
        // id.
        final String objectId = getInnerBinderId();
        req.setObjectId(objectId);
        req.addDataItem("property", "tags");

        // The listener appends one BinderTag per entry under "tags" to the list returned below; a
        // failed reply, missing data or a missing key adds nothing.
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
                                tag.setObjectId(objectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    public boolean isRestricted() {
        return super.getPropertyBoolValue("is_restricted");
    }

    /**
     * Same caching rule as getBinderId: a null inner_board_id is not remembered and is looked up
     * again on the next call.
     */
    private String getInnerBinderId() {
        String value = cachedInnerBinderId.get();
        if (value == null) {
            cachedInnerBinderId.set(super.getProperty("inner_board_id"));
        }
        return cachedInnerBinderId.get();
    }



}
