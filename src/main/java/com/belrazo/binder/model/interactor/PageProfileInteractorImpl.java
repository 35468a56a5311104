/*
 * Runs server operations on one binder page through the binder SDK. Each public method builds a
 * JsonRequest from the page's id and object id under a fresh UUID request id, sends it, and maps
 * the response code to onCompleted or onError on a per-call callback. init must run before any
 * request method, since each one reads the stored page. retrieveElements and retrieveComments
 * register listeners that fill elementCache and commentCache and then report ADD, UPDATE and
 * DELETE deltas to the page-level callback set in init. subscribe routes page events to that same
 * callback, and cleanup unregisters all three listeners and unsubscribes the page.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves whatever page init last stored; calling init again swaps page and callback
 * but keeps both caches and any registered listener ids.
 */
public class PageProfileInteractorImpl implements PageProfileInteractor {
    private final static Logger logger = LoggerFactory.getLogger(PageProfileInteractorImpl.class);

    /**
     * Set only by init and read by every request builder; unsubscribePage is the only method that
     * checks it for null.
     */
    private BinderPage page;
    /**
     * Page-level listener for pushed changes, separate from the per-call Interactor.Callback
     * parameters; several methods name their parameter callback too, which shadows this field
     * inside them.
     */
    private OnBinderPageCallback callback;
    /**
     * Each of these ids is non-null only while its subscribe listener is registered; the
     * unregister helpers reset it to null, so calling them twice does nothing the second time.
     */
    private String elementsRequestId;
    private String subscribeRequestId;
    private String commentsRequestId;
    /**
     * Obtained once when the instance is built; some methods still call SdkFactory.getBinderSdk()
     * again just to read the resource temp folder.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Keyed by element id, so list loads, deltas and create or update replies hand out the same
     * BinderPageElement for an id; entries leave only on a DELETE delta, and cleanup does not
     * clear it.
     */
    private Map<String, BinderPageElement> elementCache = new HashMap<>();
    /**
     * Same role for comments; createComment neither reads nor fills it.
     */
    private Map<String, BinderComment> commentCache = new HashMap<>();

    @Override
    public void init(BinderPage page, OnBinderPageCallback callback) {
        // Stores references only and sends nothing, so subscribe and the retrieve methods must be
        // called afterwards to receive data.
        this.page = page;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        // The listener is registered only on the first call; later calls reuse subscribeRequestId
        // and just resend the request, so listeners do not stack until unsubscribePage clears the
        // id.
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
                // Execute notifications are ignored here; only onResponse carries page events on
                // to handlePageUpdate.
                @Override
                public void onExecute(JsonResponse response, String origin) {

                }

                @Override
                public void onResponse(JsonResponse response, String origin) {
                    handlePageUpdate(response);
                }
            });
        }
        req.setRequestId(subscribeRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        logger.info("subscribe(), req={}", req);
        // Sent without a response listener, so results reach this class only through the listener
        // registered under the same request id.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveElements(final Interactor.Callback<List<BinderPageElement>> callback) {
        // Drops the listener from any earlier load first, so only the newest caller's callback
        // gets results and two listeners never feed elementCache at once.
        unregisterElementsListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        elementsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(elementsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String origin) {
                // callback here is this method's parameter; the onResponse path below reports
                // instead to the page-level field set in init.
                handleElementsResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String origin) {
                handleElementsUpdate2(response);
            }
        });
        req.setRequestId(elementsRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "elements");
        // Marks the list request as subscribed; later pushes on this id reach onResponse and so
        // handleElementsUpdate2.
        req.setSubscribe(true);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveComments(final Interactor.Callback<List<BinderComment>> callback) {
        // Same replace-then-register sequence as retrieveElements, with its own request id field.
        unregisterCommentsListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(commentsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String origin) {
                handleCommentsResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String origin) {
                handleCommentsUpdate2(response);
            }
        });
        req.setRequestId(commentsRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // This property must match the page_comments key that handleCommentsResponse2 and
        // handleCommentsUpdate2 read.
        req.addDataItem("property", "page_comments");
        req.setSubscribe(true);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void deleteElement(BinderPageElement element, Interactor.Callback<Void> callback) {
        // A null element gives a one-item list holding null; it passes the empty check and reaches
        // element.getId() below.
        deleteElements(Arrays.asList(element), callback);
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements, final Interactor.Callback<Void> callback) {
        // A null or empty list returns after a warning, and callback is never called in that case.
        if (elements == null || elements.isEmpty()) {
            logger.warn("deleteElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        // Only ids are sent; elements e1 and e2 produce the data item elements = [e1's id, e2's
        // id].
        for (BinderPageElement element : elements) {
            elementIds.add(element.getId());
        }
        req.addDataItem("elements", elementIds);

        logger.info("deleteElements(), req={}", req);
        // Success reports null because the reply carries nothing to return; the cache is not
        // touched here, since entries leave it only on a DELETE delta.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void createElement(String svgTag, Interactor.Callback<BinderPageElement> callback) {
        // Delegates with element type 0 and no names or paths.
        createElement(svgTag, 0, callback);
    }

    @Override
    public void createElement(String svgTag, int elementType, Interactor.Callback<BinderPageElement> callback) {
        createElement(svgTag, elementType, (String) null, (String) null, callback);
    }

    @Override
    public void createElement(String svgTag, int elementType, String name, String path, Interactor.Callback<BinderPageElement> callback) {
        // A single name or path becomes a one-item list, while null stays null, so the list
        // overload sends no resource_names and an empty resource_paths.
        List<String> names = null;
        if (name != null) {
            names = Arrays.asList(name);
        }
        List<String> paths = null;
        if (path != null) {
            paths = Arrays.asList(path);
        }

        createElement(svgTag, elementType, names, paths, callback);
    }

    @Override
    public void createElement(String svgTag, int elementType, List<String> names, List<String> paths, final Interactor.Callback<BinderPageElement> callback) {
        // An empty or null svgTag returns after a warning without calling callback.
        if (StringUtils.isEmpty(svgTag)) {
            logger.warn("createElement(), <svgTag> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The request is marked silent when notifications are turned off for the page's binder.
        if (binderSdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", elementType);
        if (names != null) {
            // resource_names is added only when names is non-null, while resource_paths below is
            // always added, even as an empty list.
            req.addDataItem("resource_names", names);
        }

        List<String> dstFiles = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                // Empty or null paths are skipped, so the sent path list can be shorter than the
                // name list; paths [p, ""] yields one entry.
                if (StringUtils.isEmpty(path)) {
                    continue;
                }

                // Each source is copied into the SDK resource temp folder, and the copy's absolute
                // path is sent rather than the caller's path.
                File file = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder());
                dstFiles.add(file.getAbsolutePath());
            }
        }

        req.addDataItem("resource_paths", dstFiles);

        logger.info("createElement(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderPageElement element = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // item_id from the reply picks the cached instance if an elements delta
                        // already registered it; otherwise a new object with only id and object id
                        // is returned and is not cached here.
                        String id = data.stringValueWithKey("item_id");
                        element = elementCache.get(id);
                        if (element == null) {
                            element = new BinderPageElement();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                        }
                    }

                    // When the reply has no data, callback still gets onCompleted, with null.
                    if (callback != null) {
                        callback.onCompleted(element);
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
    public void updateElement(BinderPageElement element, String svgTag, Interactor.Callback<BinderPageElement> callback) {
        // Passes null names and paths, so addDataItem receives null for resource_names and
        // resource_paths is an empty list.
        updateElement(element, svgTag, null, null, callback);
    }

    @Override
    public void updateElement(BinderPageElement element, String svgTag, List<String> names, List<String> paths, final Interactor.Callback<BinderPageElement> callback) {
        // Only null is rejected for svgTag, whereas createElement also rejects an empty string;
        // either rejection returns without calling callback.
        if (element == null || svgTag == null) {
            logger.warn("updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The item id is the element's own id rather than the page id, while the object id still
        // comes from the page.
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("resource_names", names);

        List<String> dstFiles = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }

                File file = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder());
                dstFiles.add(file.getAbsolutePath());
            }
        }

        req.addDataItem("resource_paths", dstFiles);

        logger.info("updateElement(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
                // This local shadows the element parameter, so the reported instance is chosen by
                // the reply's item_id, not by the argument.
                BinderPageElement element = null;

                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("item_id");
                        element = elementCache.get(id);
                        if (element == null) {
                            element = new BinderPageElement();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(element);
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
    public void createComment(String text, String mediaPath, long mediaLength, final Interactor.Callback<BinderComment> callback) {
        // mediaPath picks the command: empty or null gives CREATE_PAGE_COMMENT, and any other
        // value gives UPLOAD_PAGE_COMMENT with the copied media file attached.
        JsonRequest req = new JsonRequest(StringUtils.isEmpty(mediaPath) ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // With media, text is optional; without media, empty text throws IllegalArgumentException
        // before anything is sent. Text "" with no media throws, and text "" with a media path
        // uploads the media only.
        if (StringUtils.isNotEmpty(mediaPath)) {
            File file = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder());
            req.addDataItem("path", file.getAbsolutePath());
            // mediaLength is forwarded unchanged as duration.
            req.addDataItem("duration", mediaLength);

        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        }

        if (binderSdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        logger.info("createComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
                BinderComment comment = null;

                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // A new BinderComment is built on every success without consulting
                        // commentCache, so it can be a different instance from the one a later ADD
                        // delta caches for the same id.
                        String id = data.stringValueWithKey("item_id");

                        comment = new BinderComment();
                        comment.setId(id);
                        comment.setObjectId(page.getObjectId());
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
    public void updateComment(BinderComment comment, String text, final Interactor.Callback<Void> callback) {
        // A null comment throws, while empty or null text only warns and returns without calling
        // callback.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        if (StringUtils.isEmpty(text)) {
            logger.warn("updateComment(), <text> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // This overwrites the page id set just above, so the request's item id is the comment id.
        req.setItemId(comment.getId());

        req.addDataItem("text", text);
        logger.info("updateComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        // Unlike updateComment, the item id stays the page id and the comment's id travels as the
        // comment_id data item.
        JsonRequest req = new JsonRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("comment_id", comment.getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void rotate(long degree, final Interactor.Callback<Void> callback) {
        // Rotation and rename both send UPDATE_PAGE and differ only in the data item; degree is
        // forwarded unchanged under rotate.
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("rotate", degree);
        logger.info("rotate(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void updateVector(String filePath, boolean generateFeed, final Interactor.Callback<Void> callback) {
        // An empty or null path returns after a warning with no callback; otherwise the file is
        // copied to the temp folder before the request is built.
        if (StringUtils.isEmpty(filePath)) {
            logger.warn("updateVector(), <filePath> cannot be empty!");
            return;
        }

        File file = CoreFileUtil.copyFileToDirectory(filePath, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("file_path", file.getAbsolutePath());
        // generate_feed is forwarded exactly as the caller passed it.
        req.addDataItem("generate_feed", generateFeed);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void requestPageEditor(final Interactor.Callback<Void> callback) {
        // The page id and object id identify which page's editor lock is requested; success
        // carries no payload, so onCompleted receives null.
        JsonRequest req = new JsonRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        logger.info("requestPageEditor(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void removePageEditor(final Interactor.Callback<Void> callback) {
        // No state here records whether requestPageEditor succeeded, so this request is sent
        // regardless.
        JsonRequest req = new JsonRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void rename(String name, final Interactor.Callback<Void> callback) {
        // An empty or null name returns after a warning with no callback.
        if (StringUtils.isEmpty(name)) {
            logger.warn("<name> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        req.addDataItem("new_name", name);
        logger.info("rename(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String origin) {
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
    public void cleanup() {
        // Listeners are dropped before the unsubscribe request goes out; both caches are kept, so
        // a later retrieve reuses cached instances for ids it sees again.
        unregisterElementsListener();
        unregisterCommentsListener();
        unsubscribePage();
    }

    /**
     * Builds the result in reply order, reusing cached elements by id and caching new ones, so
     * repeated loads return the same instances. A null response returns without calling callback,
     * and a success with no data or no elements key completes with an empty list.
     */
    private void handleElementsResponse2(JsonResponse response, Interactor.Callback<List<BinderPageElement>> callback) {
        if (response == null) {
            logger.warn("handleElementsResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> elements = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataElements = data.datasWithKey("elements");
                if (dataElements != null) {
                    for (JsonResponseData item : dataElements) {
                        // A repeated id within one reply puts the same instance into the result
                        // twice.
                        String id = item.stringValueWithKey("id");
                        BinderPageElement element = elementCache.get(id);
                        if (element == null) {
                            element = new BinderPageElement();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                            elementCache.put(id, element);
                        }

                        elements.add(element);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(elements);
            }


        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

        }
    }

    /**
     * Sorts delta items by operation into added, updated and deleted lists, then reports each
     * non-empty list in the order created, updated, deleted. Non-success responses are dropped
     * without any callback.
     */
    private void handleElementsUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleElementsUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> updatedArray = new ArrayList<>();
            List<BinderPageElement> addedArray = new ArrayList<>();
            List<BinderPageElement> deletedArray = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("elements");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");

                        // ADD creates and caches an element only for an unknown id; an id already
                        // cached is reported as added again.
                        if ("ADD".equals(operation)) {
                            BinderPageElement element = elementCache.get(id);
                            if (element == null) {
                                element = new BinderPageElement();
                                element.setId(id);
                                element.setObjectId(page.getObjectId());
                                elementCache.put(id, element);
                            }

                            addedArray.add(element);

                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for an id not in the cache is skipped and nothing is created
                            // for it.
                            BinderPageElement element = elementCache.get(id);
                            if (element != null) {
                                updatedArray.add(element);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the cache entry and reports it only if one existed;
                            // operation values other than ADD, UPDATE and DELETE match no branch
                            // and are ignored.
                            BinderPageElement element = elementCache.remove(id);
                            if (element != null) {
                                deletedArray.add(element);
                            }
                        }
                    }
                }
            }

            // A delta of ADD x, DELETE y (cached) and UPDATE z (uncached) calls
            // onPageElementsCreated([x]), then onPageElementsDeleted([y]), and nothing for z. The
            // cache changes above happen even when no page callback is set.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onPageElementsCreated(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    callback.onPageElementsUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    callback.onPageElementsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Each item in the event array is matched by its name and forwarded to the page callback;
     * unknown names are skipped, and several events in one reply fire in array order.
     */
    private void handlePageUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handlePageUpdated(), no response content!");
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
                        if ("PAGE_VECTOR_UPDATED".equals(event)) {
                            if (callback != null) {
                                callback.onPageVectorUpdated();
                            }
                        } else if ("PAGE_UPDATED".equals(event)) {
                            if (callback != null) {
                                callback.onPageUpdated();
                            }
                        } else if ("PAGE_DELETED".equals(event)) {
                            if (callback != null) {
                                callback.onPageDeleted();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors handleElementsResponse2 for comments: reuse or create by id through commentCache,
     * completing with an empty list when the reply lacks page_comments.
     */
    private void handleCommentsResponse2(JsonResponse response, Interactor.Callback<List<BinderComment>> callback) {
        if (response == null) {
            logger.warn("handleCommentsResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> comments = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("page_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderComment comment = commentCache.get(id);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(id);
                            comment.setObjectId(page.getObjectId());
                            commentCache.put(id, comment);
                        }

                        comments.add(comment);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(comments);
            }


        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

        }
    }

    /**
     * Applies the same ADD, UPDATE and DELETE rules as handleElementsUpdate2, over commentCache
     * and the comment callbacks.
     */
    private void handleCommentsUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleCommentsUpdate(), no response content!");
            return;
        }


        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> updatedArray = new ArrayList<>();
            List<BinderComment> addedArray = new ArrayList<>();
            List<BinderComment> deletedArray = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("page_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderComment comment = commentCache.get(id);
                            if (comment == null) {
                                comment = new BinderComment();
                                comment.setId(id);
                                comment.setObjectId(page.getObjectId());
                                commentCache.put(id, comment);
                            }

                            addedArray.add(comment);

                        } else if ("UPDATE".equals(operation)) {
                            BinderComment comment = commentCache.get(id);
                            if (comment != null) {
                                updatedArray.add(comment);
                            }

                        } else if ("DELETE".equals(operation)) {
                            BinderComment comment = commentCache.remove(id);
                            if (comment != null) {
                                deletedArray.add(comment);
                            }
                        }
                    }
                }
            }

            // The lists go out as created, updated, then deleted, and an empty list produces no
            // call.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onPageCommentsCreated(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    callback.onPageCommentsUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    callback.onPageCommentsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Returns early if init was never called. Otherwise it sends the unsubscribe request, then
     * drops the subscribe listener so the next subscribe registers a new one.
     */
    private void unsubscribePage() {
        if (page == null) {
            logger.warn("unsubscribe(), no page object!");
            return;
        }

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        logger.info("unsubscribe(), req={}", req);
        // With a null listener, the outcome of the unsubscribe request is not observed.
        binderSdk.sendRequest(req, null);

        if (StringUtils.isNotEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    private void unregisterCommentsListener() {
        // Clearing the id after unregistering lets retrieveComments and cleanup both call this
        // without checking first.
        if (StringUtils.isNotEmpty(commentsRequestId)) {
            binderSdk.unregisterSubscribeListener(commentsRequestId);
            commentsRequestId = null;
        }
    }

    private void unregisterElementsListener() {
        // Same guard for the elements listener, used by retrieveElements and cleanup.
        if (StringUtils.isNotEmpty(elementsRequestId)) {
            binderSdk.unregisterSubscribeListener(elementsRequestId);
            elementsRequestId = null;
        }
    }
}
