package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one binder and holds at most one live feed subscription at a time.
 */
public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {
    private final static Logger log = LoggerFactory.getLogger(BinderFeedsInteractorImpl.class);

    /**
     * Taken once from SdkFactory when the instance is built, and used for every request and
     * listener below.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Set only by init; until then every method that reads its object id throws
     * NullPointerException.
     */
    private BinderObject binder;
    /**
     * May be null; every use checks it first, so feed changes are then only applied to the map.
     */
    private BinderFeedsInteractor.OnBinderFeedCallback feedCallback;

    /**
     * Null or empty when no subscription is active; otherwise it is both the listener key and the
     * request id of the feed retrieval.
     */
    private String subscribeId;
    /**
     * Keyed by feed id, so retrieval, pushed updates and locally created feeds all share one
     * BinderFeed instance per id, and callbacks always receive those cached instances.
     */
    private Map<String, BinderFeed> feedsById = new HashMap<String, BinderFeed>();

    /**
     * Stores both references as given; nothing is sent to the server here.
     */
    @Override
    public void init(BinderObject binder, BinderFeedsInteractor.OnBinderFeedCallback callback) {
        this.binder = binder;
        this.feedCallback = callback;
    }

    @Override
    public void retrieveAllFeeds(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Drops any earlier listener first, so a repeated call leaves only one listener registered
        // and the old one stops delivering updates.
        cancelSubscription();
        // A new id on every call; the same value is set as the request id below, tying the
        // listener to this request.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The execute reply carries the current feed ids and is turned into the caller's
                // result.
                handleRetrieveFeedsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Later responses on the subscription are incremental changes, routed to the feed
                // callback rather than to the caller.
                handleFeedUpdates(response);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(subscribeId);
        // Asks the server to keep pushing changes after the first reply, which is why a long
        // request is sent instead of a one-shot one.
        req.setSubscribe(true);
        req.setObjectId(binder.getObjectId());
        log.info("retrieveAllFeeds(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Builds a local feed with a nested comment pointing at the recorded file, caches it, reports
     * it as created and returns it; the caller passes it on to sendVoiceMessage, which sends its
     * id as upload_id.
     */
    @Override
    public BinderFeed createVoiceMessageFeed(String filePath) {
        // One timestamp is read once so the feed and its comment get identical created and updated
        // times.
        long now = System.currentTimeMillis();
        // Generate the feed to add to local
        FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.init(binder);
        FileImportInteractor.UploadFileFeed uploadFileFeed = new FileImportInteractor.UploadFileFeed();
        // Fills in the feed id and file id that the local feed and comment take below.
        interactor.generateUploadFileFeed(uploadFileFeed);
        log.info("createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}",
                filePath, uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        BinderFeed localFeed = new BinderFeed(true);
        localFeed.setId(uploadFileFeed.mFeedId);
        localFeed.setObjectId(binder.getObjectId());
        // 102 is the type deleteFeed routes to deleteComment2, so this feed is deleted through its
        // comment.
        localFeed.setType(102);
        localFeed.setActor(binder.getMyself());
        localFeed.setCreatedTime(now);
        localFeed.setUpdatedTime(now);

        BinderComment comment = new BinderComment(true);
        comment.setHasMedia(true);
        // The comment takes the file id, not the feed id; deleteComment2 sends this value as
        // comment_id.
        comment.setId(uploadFileFeed.mFileId);
        comment.setObjectId(binder.getObjectId());
        comment.setCreatedTime(now);
        comment.setUpdatedTime(now);
        comment.setResourcePath(filePath);
        localFeed.setBinderComment(comment);

        // Cached under the generated feed id, so a pushed ADD with the same id reuses this
        // instance and clears its offline flags instead of creating a second feed.
        feedsById.put(localFeed.getId(), localFeed);
        if (feedCallback != null) {
            feedCallback.onBinderFeedsCreated(Arrays.asList(localFeed));
        }
        return localFeed;
    }

    /**
     * Throws IllegalArgumentException before anything is sent when filePath is empty; a null
     * audioFeed throws NullPointerException when its id is read.
     */
    @Override
    public void sendVoiceMessage(BinderFeed audioFeed, String filePath, long duration, String description,
                                 final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }
        JsonRequest req = new JsonRequest("UPLOAD_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The description is optional and omitted from the request when empty.
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("text", description);
        }
        req.addDataItem("path", filePath);
        req.addDataItem("duration", duration);

        // Set the Id of the audio feed which is generated previously to add to the local list
        req.addDataItem("upload_id", audioFeed.getId());
        log.info("sendVoiceMessage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * At least one of text and richText must be non-empty. When both are given only text is sent,
     * so text "hi" with richText "<b>hi</b>" sends just "hi".
     */
    @Override
    public void sendTextMessage(String text, String richText, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        JsonRequest req = new JsonRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Notifications are suppressed for this request when the SDK reports them switched off for
        // this binder.
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText);
        }
        log.info("sendTextMessage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same input rules and text-over-richText choice as sendTextMessage, but uses
     * CREATE_INSTANT_COMMENT. The target binder goes in the to_board_id data item instead of the
     * object id, and the request is not logged.
     */
    @Override
    public void forwardTextMessage(String text, String richText, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        JsonRequest req = new JsonRequest("CREATE_INSTANT_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("to_board_id", binder.getObjectId());
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText);
        }
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * A null feed throws IllegalArgumentException. The flag picks the request name, and the feed's
     * own object id is used, so the stored binder is not read here.
     */
    @Override
    public void setFavorite(BinderFeed feed, boolean favorite, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        JsonRequest req = new JsonRequest((favorite) ?
                "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        log.info("setFavorite(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * An empty title throws IllegalArgumentException before anything is sent; the description goes
     * in as an optional note.
     */
    @Override
    public void createTodo(String title, String description, final Interactor.Callback<BinderTodo> callback) {
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("note", description);
        }
        log.info("createTodo(), req={}", req);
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
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteFeed(@NonNull BinderFeed feed, boolean withResource, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            log.warn("deleteFeed(), <feed> cannot be null!");
            return;
        }
        // If the feed is offline, just remove from the list.
        if (feed.isOffline()) {
            // The entry is removed even when the method then goes on to the server, which happens
            // if the feed was not cached or no feed callback is set.
            BinderFeed localFeed = feedsById.remove(feed.getId());
            if (localFeed != null && feedCallback != null) {
                feedCallback.onBinderFeedsDeleted(Arrays.asList(localFeed));
                // The local-only deletion never reaches the server and never calls the per-call
                // callback; only the feed callback hears of it.
                return;
            }
        }

        // Delete the feed
        if (withResource) {
            // If '<withResource>' is true, just call 'deleteResource' API to delete from server
            deleteFeedResource2(feed, callback);
        } else {
            switch (feed.getType()) {
                case 102: {
                    BinderComment comment = feed.getBinderComment();
                    if (comment != null) {
                        deleteComment2(comment, callback);
                    }
                    break;
                }
                case 200:
                case 201:
                case 230:
                case 240:
                case 260:
                case 300: {
                    BinderFile file = feed.getFile();
                    if (file != null) {
                        // A fresh helper is made per call and given the single file, so type 230
                        // with a file sends one delete for a one-element list.
                        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                        interactor.init(binder, null);
                        interactor.deleteFiles(Arrays.asList(file), callback);
                    }
                    break;
                }
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610: {
                    BinderTodo todo = feed.getTodo();
                    if (todo != null) {
                        TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
                        interactor.init(todo, null);
                        interactor.deleteTodo(callback);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A null feed or empty name only logs a warning and returns without calling the callback. The
     * resource is copied into a new binder with that name.
     */
    @Override
    public void copyFeedResource(BinderFeed feed, String newBinderName, final Interactor.Callback<Void> callback) {
        if (feed == null || StringUtils.isEmpty(newBinderName)) {
            log.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_new_board_name", newBinderName);
        log.info("copyFeedResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * The parameter named binder is the target and hides the field, so the source binder's id is
     * read through this.binder.
     */
    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder binder, final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            log.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_board_id", binder.getBinderId());
        log.info("copyFeedResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same as the previous overload, with an optional target folder; a null folder copies into the
     * target binder without a folder id.
     */
    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder binder, BinderFolder destFolder,
                                 final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            log.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_board_id", binder.getBinderId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        log.info("copyFeedResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Call when done with the feeds so the subscription listener is removed; calling it again does
     * nothing.
     */
    @Override
    public void cleanup() {
        cancelSubscription();
    }

    /**
     * Clearing the id after unregistering makes a second call, or a call with no subscription, a
     * no-op.
     */
    private void cancelSubscription() {
        if (StringUtils.isNotEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Non-success responses and responses without data are dropped without any notice. Each list
     * is created only when an item of its kind shows up, so the callback is called only for
     * non-empty groups.
     */
    private void handleFeedUpdates(JsonResponse response) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<BinderFeed> updatedArray = null;
                List<BinderFeed> addedArray = null;
                List<BinderFeed> deletedArray = null;

                // <feeds> : An array which consists of binder feed complex object.
                //      <id> : String: id value of a feed.
                //      <operation> : String: the value is "ADD", "UPDATE" and "DELETE" with feed's operation.
                List<JsonResponseData> feeds = data.datasWithKey("feeds");
                if (feeds != null) {
                    for (JsonResponseData item : feeds) {
                        String id = item.stringValueWithKey("id");
                        // Read for every item, but only UPDATE items look at it.
                        JsonResponseData event = item.dataWithKey("event");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // For ADD, an unknown id gets a new feed carrying only its id and
                            // object id, while a known id, such as a locally created voice feed,
                            // is reused.
                            BinderFeed feed = feedsById.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(binder.getObjectId());
                                feed.setId(id);
                                feedsById.put(id, feed);
                            } else {
                                // Reset the offline status.
                                BinderComment comment = feed.getBinderComment();
                                if (comment != null) {
                                    comment.setIsOffline(false);
                                }
                                feed.setIsOffline(false);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE items for ids not in the map are ignored, and the feed is
                            // listed even when its event is not a file upload.
                            BinderFeed feed = feedsById.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(feed);
                                if (event != null) {
                                    String eventType = event.stringValueWithKey("name");
                                    if ("FILE_UPLOAD".equals(eventType)) {
                                        String status = event.stringValueWithKey("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            // The double progress value is narrowed to float
                                            // before it is stored.
                                            float progress = (float) event.doubleValueWithKey("progress");
                                            feed.setConvertStatus(10);
                                            feed.setFileUploadProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            feed.setConvertStatus(30);
                                        } else if ("ERROR".equals(status)) {
                                            feed.setConvertStatus(40);
                                        }
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // For DELETE, an id missing from the map is skipped and is not
                            // reported.
                            BinderFeed feed = feedsById.remove(id);
                            if (feed != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderFeed>();
                                }
                                deletedArray.add(feed);
                            }
                        }
                    }
                }
                // Groups are reported in the order updated, created, deleted. A batch of ADD then
                // UPDATE for a new id "a" creates "a" on the ADD, finds it on the UPDATE, and
                // sends it to onBinderFeedsUpdated before onBinderFeedsCreated.
                if (feedCallback != null) {
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(updatedArray);
                    }
                    if (addedArray != null && !addedArray.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(addedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Turns the retrieval reply into the caller's result, with feeds in the order the server lists
     * their ids.
     */
    private void handleRetrieveFeedsResponse(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            // An object array which consists of ids of the current feeds list.
            String[] values = response.stringArrayValueWithKey("data");
            // A missing id array still completes, with an empty list.
            if (values != null) {
                for(String id : values) {
                    // Cached feeds, including local ones, are reused, and unknown ids get a
                    // placeholder with only id and object id. Map entries whose ids are absent
                    // from the reply stay cached.
                    BinderFeed feed = feedsById.get(id);
                    if ( feed == null ) {
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedsById.put(id, feed);
                    }
                    feeds.add(feed);
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Used by deleteFeed when the resource itself is to be removed; the server is given the feed
     * id under this binder.
     */
    private void deleteFeedResource2(BinderFeed feed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_DELETE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        log.info("deleteFeedResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Used by deleteFeed for type 102 feeds; the server is given the comment id, which for local
     * voice feeds is the generated file id.
     */
    private void deleteComment2(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("comment_id", comment.getId());
        log.info("deleteComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
