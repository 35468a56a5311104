/*
 * Presents one binder page through typed getters over the inherited property store, classifies it
 * by page type, and starts downloads of its thumbnail, background, vector and original image. Each
 * download method keeps its own request-id field as an in-flight guard. A call while that id is
 * set does nothing, and the id is cleared once a response reports the request done, so a later
 * call can start again. The file and original-resource getters build a fresh handle on each call
 * with this page's object id, or return null when the property is empty.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderPage extends EntityBase {
    /**
     * One in-flight request id per download kind. A non-empty value means that download is pending
     * and further calls for it are ignored.
     */
    private String thumbnailRequestId;
    private String backgroundRequestId;
    private String vectorRequestId;
    private String originalImageRequestId;

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getType() {
        // The page type read here drives isPlayable, isScreenShare, isWhiteBoard, canBeAnnotated
        // and canHaveLaserPointer.
        return super.getPropertyIntValue("page_type");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Returns a new BinderFile on every call rather than a cached one, or null when no file id is
     * stored.
     */
    public BinderFile getFile() {
        String id = super.getProperty("file");
        if (StringUtils.isNotEmpty(id)) {
            BinderFile file = new BinderFile();
            file.setId(id);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public int getPageNumber() {
        return super.getPropertyIntValue("page_number");
    }

    public boolean isServerPage() {
        return super.getPropertyBoolValue("is_server_page");
    }

    public long getWidth() {
        return super.getPropertyLongValue("width");
    }

    public long getHeight() {
        return super.getPropertyLongValue("height");
    }

    /**
     * Page rotation and thumbnail rotation come from separate properties, so they can differ.
     */
    public long getRotation() {
        return super.getPropertyLongValue("rotate");
    }

    public long getThumbnailRotation() {
        return super.getPropertyLongValue("thumbnail_rotate");
    }

    public boolean isEmptyWhiteboard() {
        return super.getPropertyBoolValue("is_empty_whiteBoard");
    }

    public int getElementCount() {
        // The long count is narrowed by cast to int.
        return (int) super.getPropertyLongValue("elements_count");
    }

    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public int getCommentCount() {
        // The long count is narrowed by cast to int.
        return (int) super.getPropertyLongValue("comments_count");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public String getVectorUrl() {
        return super.getProperty("vector_url");
    }

    public boolean hasVector() {
        return super.getPropertyBoolValue("has_vector");
    }

    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

    public long getVectorSize() {
        return super.getPropertyLongValue("vector_size");
    }

    public boolean hasBackground() {
        return super.getPropertyBoolValue("has_background");
    }

    public String getBackgroundPath() {
        return super.getProperty("background_path");
    }

    /**
     * Allows at most one thumbnail download at a time. A call made while one is pending is
     * dropped, and its listener is never notified.
     */
    public void downloadThumbnailPath(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailRequestId, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // DownloadAdapter handles the reply for the listener first. The guard is
                    // cleared only when the request is done, so responses that are not yet done
                    // leave it in place.
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Same single-request guard as downloadThumbnailPath, using backgroundRequestId.
     */
    public void downloadBackgroundPath(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(backgroundRequestId)) {
            backgroundRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("background_path", backgroundRequestId, new DownloadAdapter("background_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        backgroundRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Same single-request guard as downloadThumbnailPath, using vectorRequestId.
     */
    public void downloadVectorPath(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(vectorRequestId)) {
            vectorRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("vector_path", vectorRequestId, new DownloadAdapter("vector_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        vectorRequestId = null;
                    }
                }
            });
        }
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    /**
     * Same single-request guard as downloadThumbnailPath, using originalImageRequestId.
     */
    public void downloadOriginalImage(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(originalImageRequestId)) {
            originalImageRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("original_image_path", originalImageRequestId, new DownloadAdapter("original_image_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        originalImageRequestId = null;
                    }
                }
            });
        }
    }

    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    public boolean hasOriginalResource() {
        return super.getPropertyBoolValue("has_original_resource");
    }

    /**
     * Like getFile, this builds a new handle on each call, or returns null when original_resource
     * is empty.
     */
    public BinderResource getOriginalResource() {
        String id = super.getProperty("original_resource");
        if (StringUtils.isNotEmpty(id)) {
            BinderResource resource = new BinderResource();
            resource.setId(id);
            resource.setObjectId(mObjectId);
            return resource;
        }
        return null;
    }

    /**
     * Parses page_tags as a JSON object and copies each key with its string value into a new map.
     * An empty property gives an empty map. A JSONException is only printed, and any entries
     * copied before it are still returned.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> tagValues = new HashMap<>();
        String tags = super.getProperty("page_tags");
        if (!StringUtils.isEmpty(tags)) {
            try {
                JSONObject jsonObject = new JSONObject(tags);
                if (jsonObject != null) {
                    Iterator<String> it = jsonObject.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String next = it.next();
                            tagValues.put(next, jsonObject.getString(next));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagValues;
    }

    public boolean isPlayable() {
        // Video, audio and note pages are playable. Every other type, including values not listed
        // here, returns false.
        switch (getType()) {
            case BinderPageType.PAGE_TYPE_VIDEO:
            case BinderPageType.PAGE_TYPE_AUDIO:
            case BinderPageType.PAGE_TYPE_NOTE:
                return true;

            default:
                return false;
        }
    }

    public boolean isScreenShare() {
        int type = getType();
        if (BinderPageType.PAGE_TYPE_DESKTOPSHARE == type) {
            return true;
        }
        return false;
    }

    public boolean isWhiteBoard() {
        int type = getType();
        if (BinderPageType.PAGE_TYPE_WHITEBOARD == type) {
            return true;
        }
        return false;
    }

    /**
     * Check the page can be annotated or not
     * Page types 0, 10, 50 and 20 can be annotated.
     */
    public boolean canBeAnnotated() {
        int pageType = getType();
        if (pageType == BinderPageType.PAGE_TYPE_WHITEBOARD
                || pageType == BinderPageType.PAGE_TYPE_IMAGE
                || pageType == BinderPageType.PAGE_TYPE_PDF
                || pageType == BinderPageType.PAGE_TYPE_WEB) {
            return true;

        }
        return false;
    }

    /**
     * Works by exclusion: any page type outside this list, including types this check does not
     * name, allows a laser pointer.
     */
    public boolean canHaveLaserPointer() {
        int pageType = getType();
        if (pageType == BinderPageType.PAGE_TYPE_NOT_SUPPORTED
                || pageType == BinderPageType.PAGE_TYPE_DESKTOPSHARE
                || pageType == BinderPageType.PAGE_TYPE_AUDIO
                || pageType == BinderPageType.PAGE_TYPE_VIDEO
                || pageType == BinderPageType.PAGE_TYPE_WEB
                || pageType == BinderPageType.PAGE_TYPE_URL) {
            return false;
        }
        
        return true;
    }

    /***
     * Check the page has annotation or not
     */
    public boolean hasAnnotation() {
        // Presence is inferred from elements_count: one element gives true and zero gives false.
        if (getElementCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * The page, thumbnail, background and vector sequences are each read from their own property.
     */
    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
    
    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }
    
    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }
    
    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    @Override
    public String toString() {
        // Appends the page type and width:height to the base text, for example " pageType=1
        // size=(800:600)".
        return super.toString() + " pageType=" + getType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }
}
