/*
 * Sends one binder's file, folder and page operations to the binder SDK as JSON requests and
 * reports each outcome to a callback. init must run first, because most methods read the stored
 * binder for the object id they send. retrieveSubFolders and retrieveSubFiles open subscriptions:
 * the first result goes to the callback passed with that call, and later pushed changes go to the
 * long-lived callback given to init. Each retrieve drops the previous subscription of its kind,
 * and cleanup drops both along with that callback. File listing fills filesById and sets
 * currentFolder, and handleFilesUpdate2 uses both to match pushed changes against files already
 * listed. The remaining methods are one-shot requests that map a SUCCESS code to onCompleted and
 * any other code to onError.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one binder at a time. Many public methods take a parameter named callback
 * that hides the field of the same name, so inside their listeners "callback" means the per-call
 * parameter. The push handlers that take no parameter use the field.
 */
public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {
    private final static Logger logger = LoggerFactory.getLogger(BinderFileFolderInteractorImpl.class);
    /**
     * The long-lived listener set by init. The push handlers check it for null before each
     * dispatch, so after cleanup sets it to null, pushed changes are parsed and then dropped.
     */
    private OnBinderFileFolderCallback callback;

    /**
     * Set by init and read for the object id of most requests. Before init it is null, and any
     * method that calls binder.getObjectId() throws NullPointerException.
     */
    private BinderObject binder;
    /**
     * Obtained once, when the instance is constructed. Every request, listener registration and
     * unregistration goes through it.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Key of the live folder subscription listener, and also the request id of that subscription.
     * It is null when no folder subscription is registered, which unsubscribeFolders relies on.
     */
    private String folderRequestId;
    /**
     * Key of the live file subscription listener, or null when none is registered. It is managed
     * the same way as folderRequestId, through unsubscribeFiles.
     */
    private String fileRequestId;

    /**
     * Files seen for the current folder, keyed by id. handleFilesResponse2 and ADD pushes put
     * entries into it. Only a folder change in retrieveSubFiles clears it, so a DELETE push does
     * not remove the entry. UPDATE, DELETE and PAGE_* pushes for ids missing from this map are
     * ignored.
     */
    private Map<String, BinderFile> filesById = new HashMap<>();
    /**
     * The parent last passed to retrieveSubFiles, where null means no item id was sent.
     * handleFilesUpdate2 reads it to decide whether to cache new files, and deleteFolder sends its
     * id as the request's item id.
     */
    private BinderFolder currentFolder;

    @Override
    public void init(BinderObject binder, OnBinderFileFolderCallback callback) {
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void retrieveSubFolders(BinderFolder parent, final Interactor.Callback<List<BinderFolder>> callback) {
        // Unregisters the old listener before folderRequestId is overwritten. Without this, the
        // old listener would stay registered under an id this object no longer holds, and could
        // never be removed.
        unsubscribeFolders();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh id for every call. It serves both as the listener key and as the request id set
        // below, which pairs this listener with this request.
        folderRequestId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is already in place when
        // the first reply comes in.
        binderSdk.registerSubscribeListener(folderRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The first reply holds the full list and goes to the per-call callback captured
                // from the method parameter.
                handleFoldersResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Later replies are incremental changes. They go to the field callback set in
                // init, not to the per-call callback.
                handleFoldersUpdate2(response);
            }
        });

        req.setRequestId(folderRequestId);
        // With no parent, no item id is set, and the server decides the scope of the listing.
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        // Asks for a subscription, so the listener receives changes after the initial result.
        req.setSubscribe(true);

        // Selects folders as the listed property. retrieveSubFiles sends the same request with
        // "files" instead.
        req.addDataItem("property", "folders");

        logger.info("retrieveSubFolders(), req={}", req);

        // A long request is used with the subscribe listener registered above, instead of
        // sendRequest with a one-shot response listener.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveSubFiles(BinderFolder parent, final Interactor.Callback<List<BinderFile>> callback) {
        // The first test compares references, so the cache is cleared whenever parent is a
        // different object from currentFolder, even one for the same folder. The second test runs
        // only when both refer to the same object, and then equals is normally true. Example:
        // calling twice with the same instance, or twice with null, keeps the cache; passing a new
        // object for the same folder clears it.
        if (parent != currentFolder || parent != null && !parent.equals(currentFolder)) {
            // Clear the cached files when the folder changes
            filesById.clear();
        }
        // Updated before the request is sent, so pushes on the new subscription check isInFolder
        // against the new folder.
        currentFolder = parent;

        // Drops the previous file subscription before fileRequestId receives a new value, for the
        // same reason as in retrieveSubFolders.
        unsubscribeFiles();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        fileRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(fileRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // Initial full list. handleFilesResponse2 both caches each file and hands the list
                // to the per-call callback.
                handleFilesResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Incremental file and page changes, dispatched to the field callback.
                handleFilesUpdate2(response);
            }
        });

        req.setRequestId(fileRequestId);
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);

        // Selects files as the listed property, with the same request shape as the folder listing.
        req.addDataItem("property", "files");

        logger.info("retrieveSubFolders(), req={}", req);

        binderSdk.sendLongRequest(req);
    }

    @Override
    public void createFolder(String name, BinderFolder parent, final Interactor.Callback<BinderFolder> callback) {
        // The check throws before any request is built, so an empty or null name never reaches the
        // server and the callback is not called.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        final JsonRequest req = new JsonRequest("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("name", name);

        if (parent != null) {
            req.setItemId(parent.getId());
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {

                    // Stays null when the success response carries no data, so onCompleted can
                    // receive null even on SUCCESS.
                    BinderFolder folder = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {

                        // The name is not read back from the response. The returned object carries
                        // only its id and the object id.
                        String id = data.stringValueWithKey("folder_id");
                        folder = new BinderFolder();
                        folder.setId(id);
                        folder.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(folder);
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
    public void renameFolder(BinderFolder folder, String newName, final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        final JsonRequest req = new JsonRequest("UPDATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", newName);
        req.setItemId(folder.getId());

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

    @Override
    public void deleteFolder(BinderFolder folder, boolean recursively, final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        final JsonRequest req = new JsonRequest("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        // When no folder has been listed, or the root was listed with null, the request goes out
        // with no item id.
        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }
        req.setObjectId(binder.getObjectId());

        req.addDataItem("folder_id", folder.getId());
        // Sent as a boolean data item, unchanged from the caller's argument.
        req.addDataItem("recursively", recursively);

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

    @Override
    public void copyFiles(List<BinderFile> files, UserBinder destBinder, BinderFolder destFolder, final Interactor.Callback<Void> callback) {
        // A null or empty list returns after a warning, and the callback is never called, so a
        // caller waiting for it gets no result.
        if (files == null || files.isEmpty()) {
            logger.warn("copyFiles(), <files> cannot be empty!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        // Without destFolder no to_folder_id is sent, and placement within the target binder is
        // left to the server.
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }

        // Falls back to this binder's object id, which makes the copy a copy within the same
        // binder.
        if (destBinder != null) {
            req.addDataItem("to_board_id", destBinder.getBinderId());
        } else {
            req.addDataItem("to_board_id", binder.getObjectId());
        }

        // Despite the variable name, this collects file ids, in the caller's list order. A
        // duplicate file appears twice.
        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);

        logger.info("copyFiles(), req={}", req);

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

    @Override
    public void copyFiles(List<BinderFile> files, @NonNull String newBinderName, BinderFolder destFolder, final Interactor.Callback<Void> callback) {
        // This check comes before the name check, so an empty file list returns quietly even when
        // the name is also empty. Otherwise an empty name throws.
        if (files == null || files.isEmpty()) {
            logger.warn("copyFiles(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        final JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }

        // Replaces to_board_id, which this overload never sends.
        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);

        logger.info("copyFiles(), req={}", req);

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

    @Override
    public void renameFile(@NonNull BinderFile file, @NonNull String newName, final Interactor.Callback<Void> callback) {
        // A null file only logs and returns, and the callback is not called. An empty name, in
        // contrast, throws.
        if (file == null) {
            logger.warn("renameFile(), < file> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        final JsonRequest req = new JsonRequest("UPDATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(file.getObjectId());

        // The key here is new_name, unlike the name key used for folders.
        req.addDataItem("new_name", newName);

        logger.info("renameFile(), req={}", req);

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

    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            logger.warn("deleteFiles(), <files> cannot be empty");
            return;
        }
        final JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // When notifications are turned off for this binder, the request is marked silent.
        // Otherwise the silent flag is left at its default.
        if(binderSdk.isSendNotificationOff(binder.getObjectId()))
            req.setSilent(true);
        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);

        logger.info("deleteFiles(), req={}", req);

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

    @Override
    public void moveFiles(@NonNull List<BinderFile> files, BinderFolder destFolder, @NonNull UserBinder destBinder, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            logger.warn("moveFiles(), <files> cannot be empty");
            return;
        }
        final JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }

        // A null destBinder falls back to this binder, so the move stays within the same binder.
        if (destBinder != null) {
            req.addDataItem("to_board_id", destBinder.getBinderId());
        } else {
            req.addDataItem("to_board_id", binder.getObjectId());
        }

        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);

        logger.info("moveFiles(), req={}", req);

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

    @Override
    public void moveFiles(@NonNull List<BinderFile> files, BinderFolder destFolder, @NonNull String newBinderName, final Interactor.Callback<Void> callback) {
        // As in copyFiles, the empty-list check runs first and returns quietly. Only a non-empty
        // list with an empty name throws.
        if (files == null || files.isEmpty()) {
            logger.warn("moveFiles(), <files> cannot be empty");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        final JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }

        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);

        logger.info("moveFiles(), req={}", req);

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

    @Override
    public void moveFile(BinderFile srcFile, BinderFile nextFile, final Interactor.Callback<Void> callback) {
        if (srcFile == null) {
            logger.warn("moveFile(), <srcFile> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_REORDER_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("src_file", srcFile.getId());
        // With no nextFile, only src_file is sent and the position is left to the server.
        if (nextFile != null) {
            req.addDataItem("before_file", nextFile.getId());
        }

        logger.info("moveFile(), req={}", req);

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

    @Override
    public void mergeFiles(List<BinderFile> files, BinderFile destFile, final Interactor.Callback<Void> callback) {
        // An empty list returns after a warning before destFile is checked. A non-empty list with
        // a null destFile throws.
        if (files == null || files.isEmpty()) {
            logger.warn("mergeFiles(), <files> cannot be empty!");
            return;
        }

        if (destFile == null) {
            throw new IllegalArgumentException("<destFile> must not be null!");
        }

        final JsonRequest req = new JsonRequest("BOARD_MERGE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        req.addDataItem("to_file_id", destFile.getId());

        logger.info("mergeFiles(), req={}", req);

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

    @Override
    public void mergeFiles(List<BinderFile> files, String newFileName, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            logger.warn("mergeFiles(), <files> cannot be empty!");
            return;
        }

        // Reached only with a non-empty file list. An empty name then throws before the request is
        // built.
        if (StringUtils.isEmpty(newFileName)) {
            throw new IllegalArgumentException("<newFileName> must not be empty!");
        }

        final JsonRequest req = new JsonRequest("BOARD_MERGE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }
        req.addDataItem("files", fileNames);
        req.addDataItem("new_file_name", newFileName);

        logger.info("mergeFiles(), req={}", req);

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

    @Override
    public void requestPublicViewUrl(BinderFolder folder, final OnRequestPublicViewUrlCallback callback) {
        // A null folder logs and returns, and the callback is never called.
        if (folder == null) {
            logger.warn("requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        // The folder id is wrapped in a one-element list, because the folders key takes a list.
        req.addDataItem("folders", Arrays.asList(folder.getId()));

        logger.info("requestPublicViewUrl(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePublicViewUrlResponse(response, callback);
            }
        });
    }

    @Override
    public void requestPublicViewUrl(@NonNull BinderFile file, final OnRequestPublicViewUrlCallback callback) {
        requestPublicViewUrl(Arrays.asList(file), null, callback);
    }

    @Override
    public void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, final OnRequestPublicViewUrlCallback callback) {
        final JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (files != null) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }

        if (pages != null) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }

        logger.info("requestPublicViewUrl(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePublicViewUrlResponse(response, callback);
            }
        });
    }

    @Override
    public void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files, List<BinderPage> pages, List<String> emails, String message, final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }

            req.addDataItem("folders", folderIds);
        }

        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }

            req.addDataItem("files", fileIds);
        }

        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }

            req.addDataItem("pages", pageIds);
        }

        // Added as given, with no null or empty check, unlike the three id lists above.
        req.addDataItem("emails", emails);

        // The message key is omitted when the message is null or empty.
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }

        logger.info("emailPublicViewUrl(), req={}", req);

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

    @Override
    public void deletePages(List<BinderPage> pages, final Interactor.Callback<Void> callback) {
        if (pages == null || pages.isEmpty()) {
            logger.warn("deletePages(), <pages> cannot be empty!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_DELETE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> pageIds = new ArrayList<>();
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        logger.info("deletePages(), req={}", req);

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

    @Override
    public void rotateFile(@NonNull BinderFile file, long degree) {
        if (file == null) {
            logger.warn("rotateFile(), < file> cannot be null!");
            return;
        }

        // A file whose page list is null or empty makes rotatePages log a warning and do nothing.
        rotatePages(file.getPages(), degree);
    }

    @Override
    public void rotatePage(@NonNull BinderPage page, long degree) {
        if (page == null) {
            logger.warn("rotatePage(), <page> cannot be null!");
            return;
        }

        if (!isRotatable(page)) {
            logger.warn("rotatePage(), the page cannot be rotatable.");
            return;
        }

        final JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // The degree is passed through unchanged, so 450 is sent as 450 and no normalisation
        // happens here.
        req.addDataItem("rotate", degree);

        logger.info("rotatePage(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Success is silent. Any other code is logged with the server's error code and
                // description, because no callback exists here.
                if (code != JsonResponse.ResponseCodeType.SUCCESS) {
                    logger.error("rotatePage(), errorCode={}, message={}", response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void rotatePages(@NonNull List<BinderPage> pages, long degree) {
        if (pages == null || pages.isEmpty()) {
            logger.warn("rotatePages(), <pages> cannot be empty!");
            return;
        }

        for (BinderPage page : pages) {
            rotatePage(page, degree);
        }
    }

    @Override
    public void mergePages(@NonNull List<BinderPage> pages, @NonNull String newName, final Interactor.Callback<Void> callback) {
        movePages(pages, null, binder.getUserBinder(), false, false, newName, callback);
    }

    @Override
    public void copyPages(List<BinderPage> pages, UserBinder binder, BinderFolder folder, boolean withAnnotations, boolean withComments, final Interactor.Callback<Void> callback) {
        copyPages(pages, binder, folder, withAnnotations, withComments, null, callback);
    }

    @Override
    public void copyPages(List<BinderPage> pages, UserBinder binder, BinderFolder folder, boolean withAnnotations, boolean withComments, String newFileName, final Interactor.Callback<Void> callback) {
        // Only null is rejected. An empty page list is sent as an empty pages array.
        if (pages == null || binder == null) {
            logger.warn("copyPages(), <pages> or <binder> cannot be null");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_COPY_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        // this.binder is the source. Using the bare name would read the destination parameter
        // instead.
        req.setObjectId(this.binder.getObjectId());

        List<String> pageIds = new ArrayList<>();
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        if (folder != null) {
            req.addDataItem("to_folder_id", folder.getId());
        }

        // to_board_id is always sent here, from the non-null destination binder.
        req.addDataItem("to_board_id", binder.getBinderId());
        req.addDataItem("copy_annotations", withAnnotations);
        req.addDataItem("copy_comments", withComments);

        // The key is sent only for a non-empty name. Otherwise the server's default naming
        // applies.
        if (!StringUtils.isEmpty(newFileName)) {
            req.addDataItem("new_file_name", newFileName);
        }

        logger.info("copyPages(), req={}", req);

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

    @Override
    public void copyPages(List<BinderPage> pages, String newBinderName, boolean withAnnotations, boolean withComments, String newFileName, final Interactor.Callback<Void> callback) {
        if (pages == null || StringUtils.isEmpty(newBinderName)) {
            logger.warn("copyPages(), <pages> or <newBinderName> cannot be null");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_COPY_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> pageIds = new ArrayList<>();
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        req.addDataItem("to_new_board_name", newBinderName);
        req.addDataItem("copy_annotations", withAnnotations);
        req.addDataItem("copy_comments", withComments);

        if (!StringUtils.isEmpty(newFileName)) {
            req.addDataItem("new_file_name", newFileName);
        }

        logger.info("copyPages(), req={}", req);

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

    @Override
    public void movePages(List<BinderPage> pages, BinderFolder folder, UserBinder binder, boolean withAnnotations, boolean withComments, String newFileName, final Interactor.Callback<Void> callback) {
        if (pages == null || binder == null || StringUtils.isEmpty(newFileName)) {
            logger.warn("movePages(), <pages>, <binder> or <newFileName> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_MOVE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        // The source is this.binder, because the binder parameter names the destination.
        req.setObjectId(this.binder.getObjectId());

        req.addDataItem("to_board_id", binder.getBinderId());
        req.addDataItem("new_file_name", newFileName);
        // Both flags are sent on every call. mergePages always passes false for both.
        req.addDataItem("copy_comments", withComments);
        req.addDataItem("copy_annotations", withAnnotations);

        List<String> pageIds = new ArrayList<>();
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        if (folder != null) {
            req.addDataItem("to_folder_id", folder.getId());
        }

        logger.info("movePages(), req={}", req);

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

    @Override
    public void movePages(List<BinderPage> pages, BinderFolder folder, String newBinderName, boolean withAnnotations, boolean withComments, String newFileName, final Interactor.Callback<Void> callback) {
        if (pages == null || StringUtils.isEmpty(newBinderName) || StringUtils.isEmpty(newFileName)) {
            logger.warn("movePages(), <pages>, <newBinderName> or <newFileName> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_MOVE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("to_new_board_name", newBinderName);
        req.addDataItem("new_file_name", newFileName);
        req.addDataItem("copy_comments", withComments);
        req.addDataItem("copy_annotations", withAnnotations);

        List<String> pageIds = new ArrayList<>();
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        if (folder != null) {
            req.addDataItem("to_folder_id", folder.getId());
        }

        logger.info("movePages(), req={}", req);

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

    @Override
    public void movePage(BinderPage page, BinderPage before, final Interactor.Callback<Void> callback) {
        if (page == null) {
            logger.warn("movePage(), <page> cannot be null!");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_REORDER_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("src_page", page.getId());
        if (before != null) {
            req.addDataItem("before_page", before.getId());
        }

        logger.info("movePage(), req={}", req);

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

    @Override
    public void cleanup() {
        unsubscribeFolders();
        unsubscribeFiles();

        callback = null;
    }

    /**
     * Builds one BinderFolder per id in the response's "data" string array, setting only the id
     * and the binder's object id. A missing array yields an empty list passed to onCompleted.
     */
    private void handleFoldersResponse2(JsonResponse response, Interactor.Callback<List<BinderFolder>> callback) {
        // A null response only logs. Neither onCompleted nor onError is called.
        if (response == null) {
            logger.warn("handleFoldersResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFolder> folders = new ArrayList<BinderFolder>();

            String[] folderIds = response.stringArrayValueWithKey("data");
            if (folderIds != null) {
                for (String id : folderIds) {
                    BinderFolder folder = new BinderFolder();
                    folder.setId(id);
                    folder.setObjectId(binder.getObjectId());
                    folders.add(folder);
                }
            }

            if (callback != null) {
                callback.onCompleted(folders);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts each pushed item under "folders" by its operation into added, updated and deleted
     * lists. Items with any other operation are dropped.
     */
    private void handleFoldersUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleFoldersUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        // A response whose code is not SUCCESS is ignored without any log entry.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFolder> updatedArray = new ArrayList<BinderFolder>();
            List<BinderFolder> addedArray = new ArrayList<BinderFolder>();
            List<BinderFolder> deletedArray = new ArrayList<BinderFolder>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("folders");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        // Every folder is built fresh from its id. No folder cache exists, unlike
                        // for files.
                        BinderFolder folder = new BinderFolder();
                        folder.setId(id);
                        folder.setObjectId(binder.getObjectId());

                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            addedArray.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            updatedArray.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            deletedArray.add(folder);
                        }

                    }
                }
            }

            // Each non-empty group triggers one call, always in the order created, updated,
            // deleted. Example: a push with one ADD and two DELETE items makes two calls, with
            // lists of one and two folders.
            if (callback != null) {
                if (!addedArray.isEmpty()) {
                    callback.onBinderFoldersCreated(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    callback.onBinderFoldersUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    callback.onBinderFoldersDeleted(deletedArray);
                }
            }

        }
    }

    /**
     * Builds files from the "data" id array, passes them to the per-call callback, and records
     * each file in filesById. Later pushes then update these same objects.
     */
    private void handleFilesResponse2(JsonResponse response, Interactor.Callback<List<BinderFile>> callback) {
        if (response == null) {
            logger.warn("handleFilesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> files = new ArrayList<BinderFile>();

            String[] fileIds = response.stringArrayValueWithKey("data");
            if (fileIds != null) {
                for (String id : fileIds) {
                    BinderFile file = new BinderFile();
                    file.setId(id);
                    file.setObjectId(binder.getObjectId());

                    files.add(file);

                    // A repeated id replaces the earlier entry. Entries from an earlier listing of
                    // the same folder stay in the map, because only a folder change clears it.
                    filesById.put(id, file);
                }
            }

            if (callback != null) {
                callback.onCompleted(files);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Parses pushed file and page changes, and also reads top-level order flags. Each result list
     * is created only when its first entry appears, so a null list means no change of that kind.
     */
    private void handleFilesUpdate2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleFilesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> fileUpdatedArray = null;
            List<BinderFile> fileAddedArray = null;
            List<BinderFile> fileDeletedArray = null;
            List<BinderPage> pageUpdatedArray = null;
            List<BinderPage> pageAddedArray = null;
            List<BinderPage> pageDeletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("files");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // An ADD reuses the cached object when the id is already known. A new file
                        // is cached only when isInFolder(currentFolder) holds, yet it is reported
                        // as created in either case.
                        if ("ADD".equals(operation)) {
                            BinderFile file = filesById.get(id);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(binder.getObjectId());

                                if (file.isInFolder(currentFolder)) {
                                    filesById.put(id, file);
                                }
                            }
                            if (fileAddedArray == null) {
                                fileAddedArray = new ArrayList<BinderFile>();
                            }
                            fileAddedArray.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                if (fileUpdatedArray == null) {
                                    fileUpdatedArray = new ArrayList<BinderFile>();
                                }
                                fileUpdatedArray.add(file);

                                JsonResponseData eventData = item.dataWithKey("event");
                                if (eventData != null) {
                                    String event = eventData.stringValueWithKey("name");
                                    if ("FILE_UPLOAD".equals(event)) {
                                        String status = eventData.stringValueWithKey("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            // The double from the event is narrowed to float
                                            // before it is stored.
                                            float progress = (float) eventData.doubleValueWithKey("progress");
                                            // The convert status gets a fixed value for each
                                            // upload status: 10 while uploading, 30 when done, 40
                                            // on error. Any other status string leaves the file
                                            // unchanged, although it is still reported as updated.
                                            file.setConvertStatus(10);
                                            file.setFileUploadProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            file.setConvertStatus(30);
                                            // On DONE, progress is forced to 100. On ERROR,
                                            // progress keeps its last value.
                                            file.setFileUploadProgress(100);
                                        } else if ("ERROR".equals(status)) {
                                            file.setConvertStatus(40);
                                        }
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // A deleted file is reported but stays in filesById, so a later UPDATE
                            // for the same id would still match it.
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                if (fileDeletedArray == null) {
                                    fileDeletedArray = new ArrayList<BinderFile>();
                                }
                                fileDeletedArray.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // For page operations, "id" is the owning file's id, and the page id
                            // comes from page_id. The cached file acts only as a filter, and the
                            // new page is not linked to it.
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                if (pageAddedArray == null) {
                                    pageAddedArray = new ArrayList<BinderPage>();
                                }

                                String pageId = item.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binder.getObjectId());
                                pageAddedArray.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                if (pageUpdatedArray == null) {
                                    pageUpdatedArray = new ArrayList<BinderPage>();
                                }

                                String pageId = item.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binder.getObjectId());
                                pageUpdatedArray.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            BinderFile file = filesById.get(id);
                            if (file != null) {
                                if (pageDeletedArray == null) {
                                    pageDeletedArray = new ArrayList<BinderPage>();
                                }

                                String pageId = item.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binder.getObjectId());
                                pageDeletedArray.add(page);
                            }
                        }

                        // Thumbnail changes are not handled
                        if (item.hasKey("file_thumbnail_changed")) {
                        }

                        if (item.hasKey("page_thumbnail_changed")) {
                        }
                    }
                }
            }

            if (callback != null) {
                // The order flags are read from the top-level data, not per item.
                // onBinderFileOrderUpdated always receives null, which leaves it to the listener
                // to fetch the new order.
                if (data != null && data.hasKey("file_order_update")) {
                    callback.onBinderFileOrderUpdated(null);
                }

                if (data != null && data.hasKey("page_order_update")) {
                    callback.onBinderPageOrderUpdated();
                }

                // Dispatch order is fixed: order updates first, then files created, updated and
                // deleted, then pages created, updated and deleted. Each call happens only for a
                // non-empty list.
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
     * Unlike the other handlers, this one does not check for a null response, so a null response
     * throws NullPointerException. A success response with no data reports three null URLs.
     */
    private void handlePublicViewUrlResponse(JsonResponse response, final OnRequestPublicViewUrlCallback callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            String viewUrl = null;
            String pictureUrl = null;
            String downloadUrl = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                // The url key is reported as the view URL, and picture_url and download_url are
                // passed along under their own names.
                viewUrl = data.stringValueWithKey("url");
                pictureUrl = data.stringValueWithKey("picture_url");
                downloadUrl = data.stringValueWithKey("download_url");
            }

            if (callback != null) {
                callback.onRequestPublicViewUrlSuccess(viewUrl, pictureUrl, downloadUrl);
            }

        } else {
            if (callback != null) {
                callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Returns false for null and for audio, web and URL page types. Every other type, including
     * types added to BinderPageType later, counts as rotatable.
     */
    private boolean isRotatable(BinderPage page) {
        return (page != null &&
                page.getType() != BinderPageType.PAGE_TYPE_AUDIO &&
                page.getType() != BinderPageType.PAGE_TYPE_WEB &&
                page.getType() != BinderPageType.PAGE_TYPE_URL);
    }

    /**
     * Does nothing when no file subscription is recorded. Clearing the id afterwards makes a
     * second call a no-op, so cleanup and retrieveSubFiles can both call it in any order.
     */
    private void unsubscribeFiles() {
        if(!StringUtils.isEmpty(fileRequestId)) {
            binderSdk.unregisterSubscribeListener(fileRequestId);
            fileRequestId = null;
        }
    }

    /**
     * Folder counterpart of unsubscribeFiles. It is called before each new folder subscription and
     * from cleanup.
     */
    private void unsubscribeFolders() {
        if(!StringUtils.isEmpty(folderRequestId)) {
            binderSdk.unregisterSubscribeListener(folderRequestId);
            folderRequestId = null;
        }
    }
}
