/*
 * Sends asynchronous SDK requests that add files to the binder set through init(), and reports
 * each result to the caller through an Interactor.Callback. The create methods each build a
 * CREATE_FILE JsonRequest with a "type" item and the fields that type needs. The path-based ones
 * first copy local files into the SDK's resource temp folder and send the copies' absolute paths.
 * An optional parent folder becomes the request's item id, and every create response is turned
 * into a BinderFile or an error by handleCreateFileResponse2. uploadResourceFile chains two
 * requests: GET_UPLOAD_FEED_ID fills an UploadFileFeed with two ids, and only once that response
 * arrives is UPLOAD_ORIGINAL_FILE sent with them.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one binder at a time, since every request reads its object id from the
 * binder field.
 */
public class FileImportInteractorImpl implements FileImportInteractor {

    private static final Logger logger = LoggerFactory.getLogger(FileImportInteractorImpl.class);

    /**
     * Null until init() runs; the create and upload methods throw IllegalStateException while it
     * is null.
     */
    private BinderObject binder;

    /**
     * Taken from SdkFactory when the instance is built and used for sending requests, locating the
     * temp folder and reading the binder's notification setting.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    @Override
    public void init(BinderObject binder) {
        // No null check here, so init(null) puts the instance back into the state where the create
        // and upload guards throw; a later init() retargets all following requests.
        this.binder = binder;
    }

    @Override
    public void createWhiteboardFile(BinderFolder parent, int width, int height, String fileName, final Interactor.Callback<BinderFile> callback) {
        // Checked before anything else, so no request is built or sent for an uninitialised
        // instance.
        if(binder == null) throw new IllegalStateException("Please call init() first!");


        JsonRequest req = new JsonRequest("CREATE_FILE");
        // Each request gets a fresh random id; responses are matched by the listener object passed
        // with the request, which ignores the id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // When notifications are turned off for this binder, the request is marked silent; the
        // other CREATE_FILE methods repeat this check.
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "whiteboard");
        // A zero size falls back to 768 wide and 1024 high, checked per side: width 0 and height
        // 500 send 768 x 500. Negative values are sent unchanged.
        req.addDataItem("width", (width == 0) ? 768 : width);
        req.addDataItem("height", (height == 0) ? 1024 : height);
        // A null name is sent as an empty string, so the "name" item is always present.
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        // Without a parent the request carries no item id.
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createWhiteboardFile(), req={}", req);

        // The callback is reached only from this listener, so the result arrives when the SDK
        // delivers the response, not before this method returns.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createUrlFile(BinderFolder parent, String url, String fileName, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        // A null or empty url is rejected before any request is built.
        if(StringUtils.isEmpty(url)) throw new IllegalArgumentException("<url> must not be empty!");

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "url");
        req.addDataItem("url", url);
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createUrlFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });

    }

    @Override
    public void createWebFile(BinderFolder parent, String path, String fileName, int width, int height, String thumbnailPath, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        // The request points at the copy in the SDK's temp folder, not at the caller's path;
        // width, height and thumbnailPath are not added to this request.
        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "web");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createWebFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createImageFile(BinderFolder parent, @NonNull String path, String fileName, long width, long height, String thumbnailPath, String originalPath, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        // The main file is always copied; the thumbnail and original are copied only when their
        // paths are non-empty, and only those copies get request items below.
        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());
        File thumbnailFile = null;
        if(!StringUtils.isEmpty(thumbnailPath)) {
            thumbnailFile = CoreFileUtil.copyFileToDirectory(thumbnailPath, binderSdk.getResourceTempFolder());
        }

        File originalFile = null;
        if(!StringUtils.isEmpty(originalPath)) {
            originalFile = CoreFileUtil.copyFileToDirectory(originalPath, binderSdk.getResourceTempFolder());
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "image");
        // Width and height are sent as given, with none of the zero defaults that whiteboard files
        // use.
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(thumbnailFile != null) {
            req.addDataItem("thumbnail_path", thumbnailFile.getAbsolutePath());
        }

        if(parent != null) {
            req.setItemId(parent.getId());
        }

        // "original_path" is added only when an original path was given and copied.
        if(originalFile != null) {
            req.addDataItem("original_path", originalFile.getAbsolutePath());
        }

        logger.info("createImageFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createPdfFile(BinderFolder parent, @NonNull String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        // Only the main path is copied and sent; width, height, backgroundPath and thumbnailPath
        // do not reach this request.
        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "pdf");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createPdfFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createVideoFile(BinderFolder parent, @NonNull String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("type", "video");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        // The thumbnail and background are optional: each is copied and added only when its path
        // is non-empty.
        if(StringUtils.isNotEmpty(thumbnailPath)) {
            File thumbnailFile = CoreFileUtil.copyFileToDirectory(thumbnailPath, binderSdk.getResourceTempFolder());
            req.addDataItem("thumbnail_path", thumbnailFile.getAbsolutePath());
        }

        if(StringUtils.isNotEmpty(backgroundPath)) {
            File bgFile = CoreFileUtil.copyFileToDirectory(backgroundPath, binderSdk.getResourceTempFolder());
            req.addDataItem("background_path", bgFile.getAbsolutePath());
        }

        req.addDataItem("width", width);
        req.addDataItem("height", height);
        // The duration is sent as given under "media_length", in milliseconds as the parameter
        // name says.
        req.addDataItem("media_length", milliseconds);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createVideoFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createClipFile(BinderFolder parent, @NonNull String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        // Apart from the type "note" and the log text, this request is built like the one in
        // createVideoFile.
        req.addDataItem("type", "note");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(StringUtils.isNotEmpty(thumbnailPath)) {
            File thumbnailFile = CoreFileUtil.copyFileToDirectory(thumbnailPath, binderSdk.getResourceTempFolder());
            req.addDataItem("thumbnail_path", thumbnailFile.getAbsolutePath());
        }

        if(StringUtils.isNotEmpty(backgroundPath)) {
            File bgFile = CoreFileUtil.copyFileToDirectory(backgroundPath, binderSdk.getResourceTempFolder());
            req.addDataItem("background_path", bgFile.getAbsolutePath());
        }

        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", milliseconds);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createClipFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createAudioFile(BinderFolder parent, String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        // Apart from the type "audio" and the log text, this request is built like the one in
        // createVideoFile.
        req.addDataItem("type", "audio");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        if(StringUtils.isNotEmpty(thumbnailPath)) {
            File thumbnailFile = CoreFileUtil.copyFileToDirectory(thumbnailPath, binderSdk.getResourceTempFolder());
            req.addDataItem("thumbnail_path", thumbnailFile.getAbsolutePath());
        }

        if(StringUtils.isNotEmpty(backgroundPath)) {
            File bgFile = CoreFileUtil.copyFileToDirectory(backgroundPath, binderSdk.getResourceTempFolder());
            req.addDataItem("background_path", bgFile.getAbsolutePath());
        }

        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", milliseconds);
        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createAudioFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void createLocationFile(BinderFolder parent, String path, String fileName, long width, long height, String thumbnailPath, Map<String, String> tags, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        // Width and height are always sent for location files, even when zero.
        req.addDataItem("type", "geo_location");
        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        if(StringUtils.isNotEmpty(thumbnailPath)) {
            File thumbnailFile = CoreFileUtil.copyFileToDirectory(thumbnailPath, binderSdk.getResourceTempFolder());
            req.addDataItem("thumbnail_path", thumbnailFile.getAbsolutePath());
        }

        // Each map entry becomes one JSON object with "name" set to the key and "string_value" set
        // to the value, so {"city": "Oslo"} becomes [{"name": "city", "string_value": "Oslo"}]. An
        // empty map still sends an empty "tags" list; a null map sends no "tags" item.
        if(tags != null) {
            List<JSONObject> tagList = new ArrayList<>();
            Set<String> keys = tags.keySet();
            try {
                for(String key : keys) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", key);
                    jsonObject.put("string_value", tags.get(key));
                    tagList.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            req.addDataItem("tags", tagList);
        }

        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("createLocationFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void uploadResourceFile(final BinderFolder parent, final String path, final String fileName, final Interactor.Callback<BinderFile> callback) {
        if(binder == null) throw new IllegalStateException("Please call init() first!");
        if(StringUtils.isEmpty(path)) throw new IllegalArgumentException("<path> must not be empty!");

        // The upload needs a feed id and a file id from the server. They are checked once the
        // GET_UPLOAD_FEED_ID response has arrived.
        final UploadFileFeed feed = new UploadFileFeed();
        // The upload itself runs inside the feed response, so it always follows the
        // GET_UPLOAD_FEED_ID exchange, whether that succeeded or not.
        generateUploadFileFeed(feed, new Runnable() {
            @Override
            public void run() {
                uploadWithFeed(parent, path, fileName, feed, callback);
            }
        });
    }

    /**
     * Runs once the feed response has arrived; the argument checks were already done in
     * uploadResourceFile.
     */
    private void uploadWithFeed(BinderFolder parent, String path, String fileName, UploadFileFeed feed, final Interactor.Callback<BinderFile> callback) {
        logger.info("uploadResourceFile(), uploadId={}, uploadFileId={}", feed.mFeedId, feed.mFileId);
        // If either id is missing, the method logs and returns, and the callback is never called
        // on this path.
        if(StringUtils.isEmpty(feed.mFeedId) || StringUtils.isEmpty(feed.mFileId)) {
            logger.warn("uploadResourceFile(), generate upload id failed.");
            return;
        }

        // A copy that does not exist also ends the upload with only a log line and no callback.
        File file = CoreFileUtil.copyFileToDirectory(path, binderSdk.getResourceTempFolder());
        if(!file.exists()) {
            logger.warn("uploadResourceFile(), file is not exists.");
            return;
        }
        // Unlike the CREATE_FILE requests, this one is never marked silent.
        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("path", file.getAbsolutePath());
        req.addDataItem("name", (fileName == null) ? "" : fileName);
        // Both ids come from the feed filled by the earlier GET_UPLOAD_FEED_ID response.
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);

        if(parent != null) {
            req.setItemId(parent.getId());
        }

        logger.info("uploadResourceFile(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // The upload response is handled by the same method as file creation, so callers
                // get a BinderFile or an error in the same way.
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    /**
     * Fills the caller's feed without any follow-up action; the ids are written only when the
     * response listener runs.
     */
    @Override
    public void generateUploadFileFeed(final UploadFileFeed feed) {
        // A null feed is logged and ignored, and no request is sent.
        if(feed == null) {
            logger.warn("<feed> cannot be null!");
            return;
        }
        // Passing null means nothing runs after the ids are stored.
        generateUploadFileFeed(feed, null);
    }

    /** Fills the feed's ids from the GET_UPLOAD_FEED_ID response, then runs then, if given. */
    private void generateUploadFileFeed(final UploadFileFeed feed, final Runnable then) {

        // The request carries only the binder's object id, with no item id or silent flag.
        JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        logger.info("generateUploadFileFeed(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // On a failed response, or a successful one without data, the feed's ids keep
                // their earlier values, which are null for a new feed; uploadWithFeed then sees
                // them as empty and stops.
                if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if(data != null) {
                        feed.mFeedId = data.stringValueWithKey("upload_feed_id");
                        feed.mFileId = data.stringValueWithKey("upload_file_id");
                    }
                }
                // The continuation runs for every response, successful or not, so any checks on
                // the ids belong in the continuation.
                if(then != null) {
                    then.run();
                }
            }
        });
    }

    /**
     * Shared by every create method and by the upload path; it turns the response into exactly one
     * callback call, or none when the callback is null.
     */
    private void handleCreateFileResponse2(JsonResponse response, final Interactor.Callback<BinderFile> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            BinderFile file = null;

            JsonResponseData data = response.getDatas();
            if(data != null) {
                String id = null;
                // Two response shapes are accepted. If "file_id" holds a list of objects, the
                // "item_id" of the first one is used. Otherwise "file_id" is read as a plain
                // string. A list whose first entry is null leaves id null.
                List<JsonResponseData> dataIds = data.datasWithKey("file_id");
                if(dataIds != null && !dataIds.isEmpty()) {
                    JsonResponseData dataFileId = dataIds.get(0);
                    if(dataFileId != null) {
                        id = dataFileId.stringValueWithKey("item_id");
                    }
                } else {
                    id = data.stringValueWithKey("file_id");
                }
                logger.debug("handleCreateFileResponse(), id={}", id);
                // An empty or missing id leaves file null, and onCompleted is still called with
                // null, so callers must handle a successful response with no file.
                if(!StringUtils.isEmpty(id)) {
                    file = new BinderFile();
                    file.setId(id);
                    // The object id is read from the binder field when the response arrives, so a
                    // call to init() between sending and responding tags the file with the new
                    // binder.
                    file.setObjectId(binder.getObjectId());
                }
            }

            // A null callback is allowed and simply gets nothing.
            if(callback != null) {
                callback.onCompleted(file);
            }

        } else {
            if(callback != null) {
                // The SDK's error code and description are passed through unchanged.
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
