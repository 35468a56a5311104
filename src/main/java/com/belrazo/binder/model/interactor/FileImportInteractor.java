package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;

import java.util.Map;

/**
 * Creates files of each kind (whiteboard, url, web, image, pdf, video, clip, audio, location, any upload) in a binder.
 */
public interface FileImportInteractor extends Interactor {

    void init(BinderObject binder);

    void createWhiteboardFile(BinderFolder parent, int width, int height, String fileName, Callback<BinderFile> callback);

    void createUrlFile(BinderFolder parent, String url, String fileName, Callback<BinderFile> callback);

    void createWebFile(BinderFolder parent, String path, String fileName, int width, int height, String thumbnailPath, Callback<BinderFile> callback);

    void createImageFile(BinderFolder parent, String path, String fileName, long width, long height, String thumbnailPath, String originalPath, Callback<BinderFile> callback);

    void createPdfFile(BinderFolder parent, String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, Callback<BinderFile> callback);

    void createVideoFile(BinderFolder parent, String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, Callback<BinderFile> callback);

    void createClipFile(BinderFolder parent, String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, Callback<BinderFile> callback);

    void createAudioFile(BinderFolder parent, String path, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long milliseconds, Callback<BinderFile> callback);

    void createLocationFile(BinderFolder parent, String path, String fileName, long width, long height, String thumbnailPath, Map<String, String> tags, Callback<BinderFile> callback);

    void uploadResourceFile(BinderFolder parent, String path, String fileName, Callback<BinderFile> callback);

    void generateUploadFileFeed(UploadFileFeed feed);

    /**
     * Ids of the feed and file that an upload will create, filled by {@link #generateUploadFileFeed}.
     */
    class UploadFileFeed {
        public String mFeedId;
        public String mFileId;
    }
}
