/*
 * Holds a comment's data, read by key from EntityBase properties, or acts as an offline comment
 * whose times and media details live in local fields. The offline flag picks the source. When
 * offline is false, the time and media getters re-read the server property and cache it in the
 * field, and their setters throw UnsupportedOperationException. When offline is true, those
 * getters return whatever was set locally. The commenter is rebuilt only when the actor id
 * changes, and the media path is fetched through an asynchronous property request tagged with a
 * random id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderComment extends EntityBase {
    private boolean offline;

    /**
     * Cached member built from the actor property and reused while that id stays the same.
     */
    private BinderMember commenter;

    // values used in offline mode
    private long updatedTime;
    private long createdTime;
    private boolean hasMedia;
    private String mediaPath;
    private long mediaDuration;
    /**
     * Id of the media-path request in flight; while it is non-empty, further download calls are
     * ignored.
     */
    private String mediaPathRequestId;

    public BinderComment() {
        this(false);
    }

    public BinderComment(boolean isOffline) {
        this.offline = isOffline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public String getText() {
        return super.getProperty("text");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean hasRichText() {
        return super.getPropertyBoolValue("has_rich_text");
    }

    public String getRichText() {
        return super.getProperty("rich_text");
    }

    public String getRichTextFormat() {
        return super.getProperty("rich_text_format");
    }

    public BinderMember getCommenter() {
        // Example: with actor "u1" the first call builds a member with id u1 and this entity's
        // object id, and a repeat call returns that same instance. If the actor becomes "u2", the
        // member is replaced. An empty actor yields a new empty member on every call.
        String id = super.getProperty("actor");
        if (StringUtils.isNotEmpty(id)) {
            if (commenter == null || !StringUtils.equals(commenter.getId(), id)) {
                commenter = new BinderMember();
                commenter.setId(id);
                commenter.setObjectId(mObjectId);
            }
        } else {
            commenter = new BinderMember();
        }
        return commenter;
    }

    public long getUpdatedTime() {
        if (!offline) {
            // for online comment, get its updated time from server
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        // Setting a value online is refused because the next getter call would overwrite it with
        // the server property.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public long getCreatedTime() {
        if (!offline) {
            // for online comment, get its create time from server
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public boolean hasMedia() {
        if (!offline) {
            // for online comment, get its media info from server
            hasMedia = super.getPropertyBoolValue("has_media");
        }
        return hasMedia;
    }

    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }


    /**
     * URL and size have no offline field and are always read from properties.
     */
    public String getMediaUrl() {
        return super.getProperty("media_url");
    }

    public String getMediaPath() {
        if (!offline) {
            // for online comment, get its media info from server
            mediaPath = super.getProperty("media_path");
        }
        return mediaPath;
    }

    public void downloadMediaPath(OnDownloadListener listener) {
        // While a request is pending, the call does nothing and the listener passed is never
        // registered.
        if(StringUtils.isEmpty(mediaPathRequestId)) {
            mediaPathRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("media_path", mediaPathRequestId, new DownloadAdapter("media_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String reqId) {
                    super.onResponse(response, reqId);
                    // The id is cleared only once the request reports done, so responses before
                    // that keep later calls blocked.
                    if(response.isRequestDone()) {
                        mediaPathRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Sets the field returned by getMediaPath in offline mode.
     */
    public void setResourcePath(String filePath) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        mediaPath = filePath;
    }

    public long getMediaDuration() {
        if (!offline) {
            // for online comment, get its media info from server
            mediaDuration = super.getPropertyLongValue("media_duration");
        }
        return mediaDuration;
    }

    public void setMediaDuration(long mediaDuration) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.mediaDuration = mediaDuration;
    }

    public long getMediaSize() {
        return super.getPropertyLongValue("media_size");
    }

    public boolean isServerComment() {
        return super.getPropertyBoolValue("is_server_comment");
    }
}
