/*
 * Manages one to-do item through the binder SDK. One-shot JSON requests change the to-do and its
 * comments, references, due date, reminder and assignee, and each reports success or failure to a
 * per-call callback. Long-lived subscriptions follow the to-do itself and its comments, activities
 * and references. init stores the to-do and a profile callback and subscribes to to-do events.
 * Each retrieve method registers a listener under a fresh UUID that doubles as the request id:
 * first results go to the caller's callback, and later pushes go to the profile callback. Three
 * id-keyed maps keep one entity instance per id, and cleanup releases every listener.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TodoProfileInteractorImpl
implements TodoProfileInteractor
{
    private static final Logger log = LoggerFactory.getLogger(TodoProfileInteractorImpl.class);

    /**
     * Taken once from SdkFactory in the constructor; every request and listener registration in
     * this class goes through it.
     */
    private MxBinderSdk binderSdk;

    /**
     * Each of these four ids is both the request id of a subscription and the key of its
     * registered listener; null or empty means nothing is registered. The unregister helpers and
     * unsubscribeTodo clear them back to null.
     */
    private String commentsListenerId;
    private String activitiesListenerId;
    private String referencesListenerId;
    private String todoListenerId;

    /**
     * Set only by init; its getId() and getObjectId() fill the item and object ids of almost every
     * request.
     */
    private BinderTodo todo;
    /**
     * Receives pushed changes: to-do events from handleTodoUpdate and the created/updated/deleted
     * lists from the three update handlers. It is distinct from the per-call callbacks passed to
     * each method.
     */
    private TodoProfileInteractor.OnTodoProfileCallback callback;

    /**
     * Caches keyed by server id. Initial lists and ADD pushes reuse an existing instance or create
     * and store one, and DELETE pushes remove the entry. Callers therefore always get the same
     * object for the same id until it is deleted.
     */
    private Map<String, BinderComment> comments;
    private Map<String, BinderFeed> activities;
    private Map<String, BinderReference> references;

    public TodoProfileInteractorImpl()
    {
        this.binderSdk = SdkFactory.getBinderSdk();
        this.comments = new HashMap<String, BinderComment>();
        this.activities = new HashMap<String, BinderFeed>();
        this.references = new HashMap<String, BinderReference>();
    }

    @Override
    public void init(BinderTodo todo, TodoProfileInteractor.OnTodoProfileCallback callback)
    {
        // Both fields are stored even when null. The subscription starts only when both are
        // present, so a null callback means no to-do events are followed.
        this.todo = todo;
        this.callback = callback;

        if (this.todo != null && this.callback != null) {
            subscribeTodo();
        }
    }

    @Override
    public void copyTodo(UserBinder destBinder, final Interactor.Callback<Void> callback)
    {
        // A null destination logs and returns without calling the callback, so the caller gets
        // neither completion nor error.
        if (destBinder == null) {
            log.warn("copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());
        log.info("copyTodo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
                // Shared response pattern: SUCCESS completes with null, because there is no
                // payload, and any other code forwards the server's error code and description.
                // Either branch is skipped when the callback is null.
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

    @Override
    public void deleteTodo(final Interactor.Callback<Void> callback)
    {
        JsonRequest req = new JsonRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());
        log.info("deleteTodo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void retrieveComments(final Interactor.Callback<List<BinderComment>> callback)
    {
        // Dropping the previous listener first leaves at most one comments listener. After a
        // second call, pushes for the old request id find no listener, and the new callback
        // replaces the old one.
        unregisterCommentsListener();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsListenerId = UUID.randomUUID().toString();
        // The listener must be registered before sendLongRequest so no reply can arrive under an
        // id with no listener. onExecute carries the list result for the caller's callback;
        // onResponse carries change pushes for the profile callback.
        binderSdk.registerSubscribeListener(commentsListenerId, new MxBinderSdk.OnSubscribeListener()
        {
            @Override
            public void onExecute(JsonResponse response, String requestID)
            {
                handleCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
                handleCommentsUpdate(response);
            }
        });
        // The UUID generated above is reused as the request id so the SDK can route replies to the
        // listener registered under it.
        req.setRequestId(commentsListenerId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "comments");
        log.info("retrieveComments(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveActivities(final Interactor.Callback<List<BinderFeed>> callback)
    {
        unregisterActivitiesListener();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesListenerId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(activitiesListenerId, new MxBinderSdk.OnSubscribeListener()
        {
            @Override
            public void onExecute(JsonResponse response, String requestID)
            {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
                handleActivitiesUpdate(response);
            }
        });

        req.setRequestId(activitiesListenerId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_activities");
        log.info("retrieveActivities(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveReferences(final Interactor.Callback<List<BinderReference>> callback)
    {
        unregisterReferencesListener();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        referencesListenerId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(referencesListenerId, new MxBinderSdk.OnSubscribeListener()
        {
            @Override
            public void onExecute(JsonResponse response, String requestID)
            {
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
                handleReferencesUpdate(response);
            }
        });
        req.setRequestId(referencesListenerId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_references");
        log.info("retrieveReferences(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void createReferences(List<EntityBase> pageOrFiles, final Interactor.Callback<Void> callback)
    {
        // Null or empty input logs and returns without calling the callback.
        if (pageOrFiles == null || pageOrFiles.isEmpty()) {
            log.warn("createReferences(), no pages or files!");
            return;
        }

        List<String> pageIds = new ArrayList<String>();
        List<String> fileIds = new ArrayList<String>();
        // Splits entities by runtime type. Anything that is neither a BinderFile nor a BinderPage
        // is skipped silently, and so is a null element, because Class.isInstance(null) is false.
        // Example: [file f1, page p1, file f2] gives files [f1, f2] and pages [p1].
        for (EntityBase entity : pageOrFiles) {
            if (BinderFile.class.isInstance(entity)) {
                fileIds.add(entity.getId());
            } else if (BinderPage.class.isInstance(entity)) {
                pageIds.add(entity.getId());
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // Each key is sent only when its list is non-empty. If every entity was skipped, the
        // request still goes out with neither files nor pages.
        if (!fileIds.isEmpty()) {
            req.addDataItem("files", fileIds);
        }
        if (!pageIds.isEmpty()) {
            req.addDataItem("pages", pageIds);
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void deleteReference(BinderReference reference, final Interactor.Callback<Void> callback)
    {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // The server field takes a list of reference ids, so the single id is wrapped in a
        // one-element array.
        String[] refIds = {reference.getId()};
        req.addDataItem("todo_references", refIds);
        log.info("deleteReference(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void updateName(String newName, final Interactor.Callback<Void> callback)
    {
        // StringUtils.isEmpty is true for both null and "". Unlike the warn-and-return checks
        // elsewhere, this throws, so the callback is never reached.
        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("name", newName);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void updateNote(String newDescription, final Interactor.Callback<Void> callback)
    {
        // No validation: a null or empty note is sent as given. UPDATE_TODO is shared with
        // updateName and setDueDate, and each sends only its own field.
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("note", newDescription);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void setDueDate(long newTime, final Interactor.Callback<Void> callback)
    {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // newTime is passed through unchanged as a long; this class applies no unit or range
        // check.
        req.addDataItem("due_time", newTime);
        log.info("setDueDate(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void setReminderMe(long newTime, final Interactor.Callback<Void> callback)
    {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("reminder_time", newTime);
        log.info("setReminderMe(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void assignTo(final UserObject assignee, final Interactor.Callback<Void> callback)
    {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // A null assignee sends ASSIGN_TODO with no assignee fields. A TeamMember also adds its
        // team id next to the member id, while other UserObject types send only assignee_item_id.
        if (assignee != null) {
            req.addDataItem("assignee_item_id", assignee.getId());
            if (TeamMember.class.isInstance(assignee)) {
                req.addDataItem("team_id", ((TeamMember)assignee).getTeamId());
            }
        }
        log.info("assignTo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void createComment(String text, final Interactor.Callback<BinderComment> callback)
    {
        // Throws IllegalArgumentException for null or "" text, before any request is built.
        if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("<text> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("text", text);
        log.info("createComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The comment handed back holds only the new item_id and the to-do's object
                    // id. It is not stored in the comments cache, so a later ADD push for the same
                    // id creates a separate instance. With no response data, onCompleted receives
                    // null even on success.
                    BinderComment comment = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("item_id");

                        comment = new BinderComment();
                        comment.setId(id);
                        comment.setObjectId(todo.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateComment(BinderComment comment, String text, final Interactor.Callback<Void> callback)
    {
        // Both checks log and return without calling the callback. An empty text is rejected here
        // instead of being thrown.
        if (comment == null) {
            log.warn("<comment> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(text)) {
            log.warn("<text> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The item id is the comment's id, not the to-do's; the object id still comes from the
        // to-do.
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("text", text);
        log.info("updateComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void deleteComment(@NonNull BinderComment comment, final Interactor.Callback<Void> callback)
    {
        // @NonNull only annotates the parameter and has no runtime effect, so this runtime check
        // still guards a null comment by logging and returning.
        if (comment == null) {
            log.warn("<comment> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The comment id is sent both as the item id and as the comment_id data item.
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("comment_id", comment.getId());
        log.info("deleteComment(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener()
        {
            @Override
            public void onResponse(JsonResponse response, String requestID)
            {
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

    @Override
    public void markFlagged(boolean flagged, Interactor.Callback<Void> callback)
    {
        // The change is delegated to BinderTodo.setFlag with the caller's callback. Without a
        // to-do, the call logs and returns, and the callback is not called.
        if (todo == null) {
            log.warn("markFlagged(), no to-do object!");
            return;
        }
        todo.setFlag(flagged, callback);
    }

    @Override
    public void markCompleted(boolean completed, Interactor.Callback<Void> callback) {
        // Same as markFlagged, delegated to BinderTodo.setComplete.
        if (todo == null) {
            log.warn("markCompleted(), no to-do object!");
            return;
        }
        todo.setComplete(completed, callback);
    }

    @Override
    public void cleanup()
    {
        // The list listeners are only unregistered locally and no unsubscribe request is sent for
        // them. The to-do subscription also sends UNSUBSCRIBE_BOARD_TODO. Every step is guarded by
        // its id, so repeated calls do nothing once the ids are null.
        unregisterCommentsListener();
        unregisterActivitiesListener();
        unregisterReferencesListener();

        unsubscribeTodo();
    }

    private void handleCommentsResponse(JsonResponse response, Interactor.Callback<List<BinderComment>> callback)
    {
        if (response == null) {
            log.warn("handleCommentsResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> commentList = new ArrayList<BinderComment>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        // A duplicate id within one response maps to the same cached instance,
                        // which is then added to commentList twice.
                        BinderComment comment = comments.get(id);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(id);
                            comment.setObjectId(todo.getObjectId());
                            comments.put(id, comment);
                        }
                        commentList.add(comment);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(commentList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed changes to the comments cache. ADD reuses or creates an entry, UPDATE reports
     * only ids already cached, and DELETE removes the entry and reports it only if it existed.
     * Unknown operations are ignored, and non-SUCCESS pushes are dropped without notice.
     */
    private void handleCommentsUpdate(JsonResponse response)
    {
        if (response == null) {
            log.warn("handleCommentsUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // These lists are created on first use; the handlers for activities and references
            // create them eagerly. Either way, only non-empty lists are reported.
            List<BinderComment> addedArray = null;
            List<BinderComment> updatedArray = null;
            List<BinderComment> deletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderComment comment = comments.get(id);
                            if (comment == null) {
                                comment = new BinderComment();
                                comment.setId(id);
                                comment.setObjectId(todo.getObjectId());
                                comments.put(id, comment);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderComment>();
                            }
                            addedArray.add(comment);
                        } else if ("UPDATE".equals(operation)) {
                            BinderComment comment = comments.get(id);
                            if (comment != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderComment>();
                                }
                                updatedArray.add(comment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both drops the entry and returns it, so the deleted object
                            // handed to the callback is the same instance the caller received
                            // before.
                            BinderComment comment = comments.remove(id);
                            if (comment != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderComment>();
                                }
                                deletedArray.add(comment);
                            }
                        }
                    }
                }
            }

            // Callbacks run in a fixed order, created, updated, then deleted, whatever the order
            // of the items. Example: items [b DELETE, a ADD], with b cached, give
            // onCommentsCreated([a]) and then onCommentsDeleted([b]).
            if (callback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    callback.onCommentsCreated(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    callback.onCommentsUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    callback.onCommentsDeleted(deletedArray);
                }
            }
        }
    }

    private void handleActivitiesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback)
    {
        if (response == null) {
            log.warn("handleActivitiesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> activityList = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_activities");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderFeed feed = activities.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(todo.getObjectId());
                            activities.put(id, feed);
                        }
                        activityList.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(activityList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleCommentsUpdate for activities: the same ADD/UPDATE/DELETE rules, reported
     * through the onActivities callbacks in created, updated, deleted order.
     */
    private void handleActivitiesUpdate(JsonResponse response)
    {
        if (response == null) {
            log.warn("handleActivitiesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> addedArray = new ArrayList<BinderFeed>();
            List<BinderFeed> updatedArray = new ArrayList<BinderFeed>();
            List<BinderFeed> deletedArray = new ArrayList<BinderFeed>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_activities");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = activities.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(todo.getObjectId());
                                activities.put(id, feed);
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = activities.get(id);
                            if (feed != null) {
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = activities.remove(id);
                            if (feed != null) {
                                deletedArray.add(feed);
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onActivitiesCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onActivitiesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onActivitiesDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Like the other first-result handlers, except that a reference is returned only when its
     * getFiles() is non-null and non-empty. Every reference is still cached, so a later UPDATE or
     * DELETE push can find it.
     */
    private void handleReferencesResponse(JsonResponse response, Interactor.Callback<List<BinderReference>> callback)
    {
        if (response == null) {
            log.warn("handleReferencesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> attachments = new ArrayList<BinderReference>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_references");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderReference ref = references.get(id);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(id);
                            ref.setObjectId(todo.getObjectId());
                            references.put(id, ref);
                        }
                        // Filtered references stay in the references map, so a later push can
                        // report an object the caller never received in the first list.
                        List<EntityBase> files = ref.getFiles();
                        if (files != null && !files.isEmpty()) {
                            attachments.add(ref);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(attachments);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleCommentsUpdate for references. It applies no files filter and reports through
     * the onAttachments callbacks.
     */
    private void handleReferencesUpdate(JsonResponse response)
    {
        if (response == null) {
            log.warn("handleReferencesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> addedArray = new ArrayList<BinderReference>();
            List<BinderReference> updatedArray = new ArrayList<BinderReference>();
            List<BinderReference> deletedArray = new ArrayList<BinderReference>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_references");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderReference ref = references.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(todo.getObjectId());
                                references.put(id, ref);
                            }
                            addedArray.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            BinderReference ref = references.get(id);
                            if (ref != null) {
                                updatedArray.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderReference ref = references.remove(id);
                            if (ref != null) {
                                deletedArray.add(ref);
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onAttachmentsCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    callback.onAttachmentsUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    callback.onAttachmentsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Called only from init. The listener is registered only when no to-do listener id exists yet,
     * so repeated calls resend the subscribe request under the same id.
     */
    private void subscribeTodo()
    {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        if (StringUtils.isEmpty(todoListenerId)) {
            todoListenerId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(todoListenerId, new MxBinderSdk.OnSubscribeListener()
            {
                // Left empty: to-do state arrives only through onResponse, which dispatches named
                // events.
                @Override
                public void onExecute(JsonResponse response, String requestID) {
                }

                @Override
                public void onResponse(JsonResponse response, String requestID)
                {
                    handleTodoUpdate(response);
                }
            });
        }
        req.setRequestId(todoListenerId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        log.info("subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Skipped when no listener id is set, which makes cleanup repeatable. The request id is a new
     * UUID and not the listener id, and a null response listener means the reply is not handled
     * here.
     */
    private void unsubscribeTodo()
    {
        if (!StringUtils.isEmpty(todoListenerId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            log.info("unsubscribe(), req={}", req);
            binderSdk.sendRequest(req, null);

            // The listener is dropped right after sending, without waiting for the server, so
            // pushes that arrive afterwards are not routed here.
            binderSdk.unregisterSubscribeListener(todoListenerId);
            todoListenerId = null;
        }
    }

    /**
     * Dispatches each item of the event list by its name field. Several events in one push call
     * the profile callback several times, in order. Unknown names, non-SUCCESS codes and a null
     * callback are ignored.
     */
    private void handleTodoUpdate(JsonResponse response)
    {
        if (response == null) {
            log.warn("handleTodoUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("event");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String event = item.stringValueWithKey("name");
                        if ("TODO_UPDATED".equals(event)) {
                            if (callback != null) {
                                callback.onTodoUpdated();
                            }
                        } else if ("TODO_DELETED".equals(event)) {
                            if (callback != null) {
                                callback.onTodoDeleted();
                            }
                        } else if ("TODO_REMINDER_UPDATED".equals(event)) {
                            if (callback != null) {
                                callback.onTodoReminderUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The three unregister helpers make retrieval and cleanup repeatable: each acts only while an
     * id is set and then clears it, so a second call does nothing.
     */
    private void unregisterCommentsListener()
    {
        if (!StringUtils.isEmpty(commentsListenerId)) {
            binderSdk.unregisterSubscribeListener(commentsListenerId);
            commentsListenerId = null;
        }
    }

    private void unregisterActivitiesListener()
    {
        if (!StringUtils.isEmpty(activitiesListenerId)) {
            binderSdk.unregisterSubscribeListener(activitiesListenerId);
            activitiesListenerId = null;
        }
    }

    private void unregisterReferencesListener()
    {
        if (!StringUtils.isEmpty(referencesListenerId)) {
            binderSdk.unregisterSubscribeListener(referencesListenerId);
            referencesListenerId = null;
        }
    }
}
