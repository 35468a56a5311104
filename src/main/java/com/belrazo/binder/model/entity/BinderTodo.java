/*
 * Wraps a binder to-do item, reading each attribute by property name through the EntityBase
 * accessors, keyed by the to-do's object id and item id. Creator, assignee and reference lookups
 * build small BinderMember or BinderReference objects that carry only an id and the same object
 * id. Flag and completion changes, and the reference list, go to the SDK as JSON requests whose
 * response listener reports back. Equality is widened beyond EntityBase, so two to-dos of one
 * object with the same non-zero sequence compare equal.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderTodo extends EntityBase {
    /**
     * Used only by getOrderNumber, to record order numbers that do not parse.
     */
    private static final Logger logger = LoggerFactory.getLogger(BinderTodo.class);

    /**
     * Reused across getCreator calls; only its id is refreshed on each call.
     */
    private BinderMember cachedCreator;

    public BinderTodo() {
        super();
    }

    public String getName() {
        return super.getProperty("name");
    }

    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isCompleted() {
        return super.getPropertyBoolValue("is_completed");
    }

    public boolean isMarked() {
        return super.getPropertyBoolValue("is_marked");
    }

    public String getNote() {
        return super.getProperty("note");
    }

    public int getActivityCount() {
        return (int) super.getPropertyLongValue("activity_count");
    }

    /**
     * Returns the same BinderMember instance on every call and sets its id from the current
     * creator property, so a caller holding an earlier result sees its id change too. The object
     * id is copied only when the instance is first built.
     */
    public BinderMember getCreator() {
        if (cachedCreator == null) {
            cachedCreator = new BinderMember();
            cachedCreator.setObjectId(mObjectId);
        }
        cachedCreator.setId(super.getProperty("creator"));
        return cachedCreator;
    }

    /**
     * Builds a fresh member on each call, and returns null when the assignee property is null or
     * empty rather than a member with no id.
     */
    public BinderMember getAssignee() {
        BinderMember assignee = null;
        String id = super.getProperty("assignee");
        if (!StringUtils.isEmpty(id)) {
            assignee = new BinderMember();
            assignee.setId(id);
            assignee.setObjectId(mObjectId);
        }
        return assignee;
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public boolean isServerTodo() {
        return super.getPropertyBoolValue("is_server_todo");
    }

    public long getReminderTime() {
        return super.getPropertyLongValue("my_reminder_time");
    }

    public List<BinderReference> getReferences() {
        final List<BinderReference> references = new ArrayList<BinderReference>();
        // Update from server
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "todo_references");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String src) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> values = data.datasWithKey("todo_references");
                        if (values != null) {
                            for (JsonResponseData value : values) {
                                String id = value.stringValueWithKey("id");
                                BinderReference ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(mObjectId);
                                references.add(ref);
                            }
                        }
                    }
                }
            }
        });
        return references;
    }

    /**
     * Sends an UPDATE_TODO request that sets is_favorite. A given callback receives
     * onCompleted(null) on a SUCCESS code, and otherwise the response's error code and
     * description. With a null callback the request is sent and nothing is reported.
     */
    public void setFlag(boolean flag, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("is_favorite", flag);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String src) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Same request and callback flow as setFlag, but the request sets is_complete.
     */
    public void setComplete(boolean completed, final Interactor.Callback callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("is_complete", completed);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String src) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Parses the order_number string as a double. Null or empty gives 0, and text that does not
     * parse is logged and also gives 0; for example "2.5" returns 2.5 and "abc" returns 0.
     */
    public double getOrderNumber() {
        String orderNumber = super.getProperty("order_number");
        if (TextUtils.isEmpty(orderNumber)) {
            return 0;
        }
        try {
            return Double.valueOf(orderNumber);
        } catch (NumberFormatException ex) {
            logger.error("getOrderNumber(), orderNumber={}", orderNumber);
            return 0;
        }
    }

    /**
     * Two to-dos of the same object with different ids are equal when their non-zero sequences
     * match; hashCode hashes the object id so such pairs land in the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        // A to-do with an identical id and object id is accepted first, through EntityBase.equals.
        if (super.equals(o)) {
            return true;
        }
        if (o instanceof BinderTodo) {
            long sequence = this.getSequence();
            // A zero sequence never matches, so two unsequenced to-dos with different ids stay
            // unequal.
            return sequence != 0 && sequence == ((BinderTodo) o).getSequence()
                    && TextUtils.equals(mObjectId, ((BinderTodo) o).mObjectId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing only the object id gives equal hashes for both ways equals can succeed, since
        // each of them requires equal object ids.
        return Objects.hashCode(mObjectId);
    }
}
