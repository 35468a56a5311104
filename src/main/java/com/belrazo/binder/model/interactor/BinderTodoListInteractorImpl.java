package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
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

public class BinderTodoListInteractorImpl implements BinderTodoListInteractor {
    private static final Logger logger = LoggerFactory.getLogger(BinderTodoListInteractorImpl.class);

    /**
     * Shared by the list and update handlers. Entries are added by list replies and ADD pushes and
     * removed by DELETE pushes, and nothing else clears the cache.
     */
    private Map<String, BinderTodo> todoCache;

    private BinderObject binder;
    /**
     * Receives the pushed change groups. It is set by init and nulled by cleanup, so pushes that
     * arrive after cleanup are dropped.
     */
    private OnBinderTodoCallback callback;

    private MxBinderSdk binderSdk;
    /**
     * Id of the current subscription, or null when there is none. The same string serves as the
     * listener key and as the request id.
     */
    private String subscribeId;

    public BinderTodoListInteractorImpl() {
        todoCache = new HashMap<String, BinderTodo>();

        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(BinderObject binder, OnBinderTodoCallback callback) {
        // Stored as given, so binder must be non-null before any request method reads its object
        // id.
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void cleanup() {
        unsubscribe();

        callback = null;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<BinderTodo>> callback) {
        // Any earlier subscription is unregistered first, so this instance keeps at most one
        // listener and subscribeId names the latest one.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        // The listener is registered under subscribeId before the request is sent, which puts it
        // in place before a reply can come back.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // callback here is the parameter of subscribe, not the field set by init.
                handleTodoListResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Change pushes go to handleTodoListUpdate, which reports through the field set by
                // init.
                handleTodoListUpdate(response);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(binder.getObjectId());
        // Flags the request as a subscription. It is sent with sendLongRequest, and its replies
        // reach the listener registered above.
        req.setSubscribe(true);
        req.addDataItem("property", "todos");

        logger.info("subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveAllTodoList(final Interactor.Callback<List<BinderTodo>> callback) {
        // The same RETRIEVE_LIST request as subscribe, but without the subscribe flag, and
        // answered once through its own listener.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");

        logger.info("retrieveAllTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTodoListResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveOpenedTodoList(final Interactor.Callback<List<BinderTodo>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");
        // The is_open filter is the only difference from retrieveAllTodoList, and results still go
        // through the shared cache.
        req.addFilter("is_open");

        logger.info("retrieveOpenedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTodoListResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveCompletedTodoList(final Interactor.Callback<List<BinderTodo>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");
        // The is_complete filter is the only difference from retrieveAllTodoList.
        req.addFilter("is_complete");

        logger.info("retrieveCompletedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTodoListResponse(response, callback);
            }
        });
    }

    @Override
    public void createTodo(String title, String description, final Interactor.Callback<BinderTodo> callback) {
        // A null or empty title throws before any request is built.
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);
        // An empty description is left out of the request rather than sent as an empty note.
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("note", description);
        }
        logger.info("createTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;

                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(id);
                        todo.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(todo);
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
    public void moveTodo(BinderTodo todo, BinderTodo nextTodo, final Interactor.Callback<Void> callback) {
        if (todo == null) {
            logger.warn("moveTodo(), <todo> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REORDER_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("src_todo", todo.getId());
        // When nextTodo is null, the request carries only src_todo.
        if (nextTodo != null) {
            req.addDataItem("before_todo", nextTodo.getId());
        }
        logger.info("moveTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // A success has no payload, so onCompleted receives null.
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
    public void moveTodo(BinderTodo todo, UserBinder destBinder, Interactor.Callback<Void> callback) {

    }

    private void handleTodoListResponse(JsonResponse response,
                                        Interactor.Callback<List<BinderTodo>> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderTodo> todos = new ArrayList<BinderTodo>();
            String[] todoIds = response.stringArrayValueWithKey("data");
            if (todoIds != null) {
                for (String id : todoIds) {
                    BinderTodo todo = todoCache.get(id);
                    if (todo == null) {
                        todo = new BinderTodo();
                        todo.setId(id);
                        todo.setObjectId(binder.getObjectId());
                        todoCache.put(id, todo);
                    }
                    todos.add(todo);
                }
            }
            // A success without ids still calls onCompleted, with an empty list.
            if (callback != null) {
                callback.onCompleted(todos);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleTodoListUpdate(JsonResponse response) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Pushes that are not a success are ignored without notice.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list is created only when an entry of its kind appears, so kinds that did not
            // occur trigger no callback.
            List<BinderTodo> updatedArray = null;
            List<BinderTodo> addedArray = null;
            List<BinderTodo> deletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> todoList = data.datasWithKey("todos");
                if (todoList != null) {
                    for (JsonResponseData item : todoList) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // ADD on a known id reuses the cached instance instead of creating a
                        // duplicate.
                        if ("ADD".equals(operation)) {
                            BinderTodo todo = todoCache.get(id);
                            if (todo == null) {
                                todo = new BinderTodo();
                                todo.setId(id);
                                todo.setObjectId(binder.getObjectId());
                                todoCache.put(id, todo);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderTodo>();
                            }
                            addedArray.add(todo);
                        } else if ("UPDATE".equals(operation)) {
                            BinderTodo todo = todoCache.get(id);
                            // UPDATE on an id that is not cached is dropped.
                            if (todo != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderTodo>();
                                }
                                updatedArray.add(todo);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry and reports it only if it was cached.
                            BinderTodo todo = todoCache.remove(id);
                            if (todo != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderTodo>();
                                }
                                deletedArray.add(todo);
                            }
                        }
                    }
                }
            }
            // The callback is null after cleanup, so nothing is reported then. Otherwise groups
            // arrive in the order created, updated, deleted.
            if (callback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    callback.onTodoListCreated(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    callback.onTodoListUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    callback.onTodoListDeleted(deletedArray);
                }
            }
        }
    }

    private void unsubscribe() {
        // Guarding on subscribeId makes repeated calls do nothing: a second cleanup unregisters
        // nothing.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            // Cleared so that the next subscribe or cleanup does not unregister the same id again.
            subscribeId = null;
        }
    }
}
