/*
 * Lists a binder's files and pages through one subscribed long request, then keeps a cache of file
 * and page entities current from later change pushes on that same subscription. retrievePages
 * drops any earlier subscription and registers a listener under a fresh random id, which is also
 * the request id. The listener sends onExecute to handleRetrievedPages, which builds an ordered
 * list for the caller. It sends onResponse to handlePageUpdate, which groups change records into
 * calls on the callback given to init. Both handlers share the files and pages maps, so one id
 * maps to one entity instance across listings and updates. init must run before any request
 * method, because each of them reads the binder's object id.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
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

public class PageViewInteractorImpl implements PageViewInteractor {
    private static final Logger logger = LoggerFactory.getLogger(PageViewInteractorImpl.class);
    private BinderObject binder;
    private BinderFileFolderInteractor.OnBinderFilePageCallback callback;
    private MxBinderSdk binderSdk;
    /**
     * Id of the active page subscription, used both as the listener key and as the request id;
     * null means nothing is subscribed.
     */
    private String subscribeId;

    /**
     * Caches keyed by server id and kept across retrievePages calls; only a DELETE or PAGE_DELETE
     * record removes an entry, so callers keep getting the same instance for an id.
     */
    private Map<String, BinderFile> files = new HashMap<>();
    private Map<String, BinderPage> pages = new HashMap<>();

    /**
     * Only the SDK is obtained here; binder and callback stay null until init is called.
     */
    public PageViewInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(BinderObject binder, BinderFileFolderInteractor.OnBinderFilePageCallback callback) {
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void retrievePages(BinderFolder parent, final Interactor.Callback<List<EntityBase>> callback) {
        // Dropping the previous listener first keeps an older subscription from feeding the shared
        // maps or calling a stale caller callback.
        unsubscribePages();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The id is created and the listener registered before the request goes out, so no reply
        // can arrive with no listener under its id.
        subscribeId = UUID.randomUUID().toString();

        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePageUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrievedPages(response, callback);
            }
        });

        req.setRequestId(subscribeId);
        // With a null parent the request carries no item id, only the binder's object id.
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.addDataItem("property", "files");

        logger.info("retrievePages(), req={}", req);

        // No per-request listener is passed; every result for this request comes back through the
        // subscribe listener registered under subscribeId.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void createTodo(String title, final Interactor.Callback<BinderTodo> callback) {
        // StringUtils.isEmpty is true for both null and "", so either one throws before any
        // request is built.
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);

        logger.info("createTodo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;
                    final JsonResponseData data = response.getDatas();
                    if (data != null) {
                        final String id = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(id);
                        todo.setObjectId(binder.getObjectId());
                    }

                    // The caller's callback is optional; with null, the reply is received and
                    // dropped.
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
    public void setLocalMode(boolean local, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The flag goes out as a boolean data item; a successful reply completes with null because
        // it carries no result.
        req.addDataItem("is_local_mode", local);

        logger.info("setLocalMode(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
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
     * Only the page subscription is held, so unregistering it is the whole teardown.
     */
    @Override
    public void cleanup() {
        // unsubscribe
        unsubscribePages();
    }

    /*
     * Handle the binder's pages and files by order.
     */
    private void handleRetrievedPages(JsonResponse response, Interactor.Callback<List<EntityBase>> callback) {
        // A null response returns without calling the callback, so the caller then sees neither
        // completion nor error.
        if (response == null) {
            logger.warn("handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Order follows the server's file order: each file contributes its pages in order, or
            // the file itself when it has no pages. Example: file A with pages p1 and p2, then
            // file B with none, gives [p1, p2, B].
            List<EntityBase> entities = new ArrayList<>();
            final JsonResponseData data = response.getDatas();
            if (data != null) {
                final List<JsonResponseData> dataFiles = data.datasWithKey("files");
                if (dataFiles != null) {
                    for (JsonResponseData fileItem : dataFiles) {
                        final String fileId = fileItem.stringValueWithKey("id");
                        // A file already cached from an earlier listing or update is reused, so
                        // callers holding it see the same object.
                        BinderFile file = files.get(fileId);
                        if (file == null) {
                            file = new BinderFile();
                            file.setId(fileId);
                            file.setObjectId(binder.getObjectId());
                            files.put(fileId, file);
                        }

                        final List<JsonResponseData> dataPages = fileItem.datasWithKey("pages");
                        // A missing "pages" list and an empty one are treated alike: the file
                        // itself is listed.
                        if (dataPages != null && !dataPages.isEmpty()) {
                            // add pages
                            for (JsonResponseData pageItem : dataPages) {
                                final String pageId = pageItem.stringValueWithKey("id");
                                BinderPage page = pages.get(pageId);
                                if (page == null) {
                                    page = new BinderPage();
                                    page.setId(pageId);
                                    page.setObjectId(binder.getObjectId());
                                    pages.put(pageId, page);
                                }
                                entities.add(page);
                            }
                        } else {
                            // add file
                            entities.add(file);
                        }
                    }
                }
            }

            // A SUCCESS with no data or no "files" list completes with an empty list, not null.
            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /*
     * Handle the updated files and pages.
     */
    private void handlePageUpdate(JsonResponse response) {
        // The null check matches handleRetrievedPages; a non-SUCCESS code falls through with no
        // callback at all.
        if (response == null) {
            logger.warn("handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list is created only when its first entry is found, so a null list later means
            // "nothing of this kind".
            List<BinderFile> fileUpdatedArray = null;
            List<BinderFile> fileAddedArray = null;
            List<BinderFile> fileDeletedArray = null;
            List<BinderPage> pageUpdatedArray = null;
            List<BinderPage> pageAddedArray = null;
            List<BinderPage> pageDeletedArray = null;

            final JsonResponseData data = response.getDatas();
            if (data != null) {
                final List<JsonResponseData> dataFiles = data.datasWithKey("files");
                if (dataFiles != null) {
                    for (final JsonResponseData item : dataFiles) {
                        final String id = item.stringValueWithKey("id");
                        final String operation = item.stringValueWithKey("operation");

                        // File records match on "id" and page records on "page_id". ADD creates or
                        // reuses a cache entry, UPDATE reports only ids already cached, and DELETE
                        // reports only ids it actually removed, so a repeated delete is reported
                        // once. Records with any other operation value change nothing.
                        if ("ADD".equals(operation)) {
                            // added file
                            BinderFile file = files.get(id);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(binder.getObjectId());
                                files.put(id, file);
                            }

                            if (fileAddedArray == null) {
                                fileAddedArray = new ArrayList<>();
                            }
                            fileAddedArray.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            // updated file
                            BinderFile file = files.get(id);
                            if (file != null) {
                                if (fileUpdatedArray == null) {
                                    fileUpdatedArray = new ArrayList<>();
                                }
                                fileUpdatedArray.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // deleted file.
                            BinderFile file = files.remove(id);
                            if (file != null) {
                                if (fileDeletedArray == null) {
                                    fileDeletedArray = new ArrayList<>();
                                }
                                fileDeletedArray.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // added page
                            final String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page == null) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binder.getObjectId());
                                pages.put(pageId, page);
                            }

                            if (pageAddedArray == null) {
                                pageAddedArray = new ArrayList<>();
                            }
                            pageAddedArray.add(page);
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            // updated page
                            final String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = pages.get(pageId);
                            if (page != null) {
                                if (pageUpdatedArray == null) {
                                    pageUpdatedArray = new ArrayList<>();
                                }
                                pageUpdatedArray.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            // deleted page
                            final String pageId = item.stringValueWithKey("page_id");
                            // Removing before reporting means a later PAGE_UPDATE for this id
                            // finds nothing and is not reported.
                            BinderPage page = pages.remove(pageId);
                            if (page != null) {
                                if (pageDeletedArray == null) {
                                    pageDeletedArray = new ArrayList<>();
                                }
                                pageDeletedArray.add(page);
                            }
                        }

                        if (item.hasKey("file_thumbnail_changed")) {
                            // File thumbnail changed.
                        }

                        if (item.hasKey("page_thumbnail_changed")) {
                            // Page thumbnail changed.
                        }
                    }
                }
            }

            // The cache is updated even when init supplied no callback. Otherwise the order flags
            // fire first, then file created, updated and deleted, then page created, updated and
            // deleted; each fires at most once per response, and only with a non-empty batch.
            if (callback != null) {
                if (data != null && data.hasKey("file_order_update")) {
                    callback.onBinderFileOrderUpdated(null);
                }

                if (data != null && data.hasKey("page_order_update")) {
                    callback.onBinderPageOrderUpdated();
                }

                if (fileAddedArray != null && !fileAddedArray.isEmpty()) {
                    callback.onBinderFilesCreated(fileAddedArray);
                }

                if (fileUpdatedArray != null && !fileUpdatedArray.isEmpty()) {
                    callback.onBinderFilesUpdated(fileUpdatedArray);
                }

                if (fileDeletedArray != null && !fileDeletedArray.isEmpty()) {
                    callback.onBinderFilesDeleted(fileDeletedArray);
                }

                if (pageAddedArray != null && !pageAddedArray.isEmpty()) {
                    callback.onBinderPagesCreated(pageAddedArray);
                }

                if (pageUpdatedArray != null && !pageUpdatedArray.isEmpty()) {
                    callback.onBinderPagesUpdated(pageUpdatedArray);
                }

                if (pageDeletedArray != null && !pageDeletedArray.isEmpty()) {
                    callback.onBinderPagesDeleted(pageDeletedArray);
                }
            }
        }
    }

    /**
     * Only the local listener is unregistered and no request is sent; clearing the id makes a
     * second call do nothing.
     */
    private void unsubscribePages() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }
}
