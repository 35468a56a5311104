/*
 * Exposes a resource's status, type, name, url, content path, length and sync flag from the
 * property store. It downloads the content path with at most one pending request at a time. The
 * associated file handle is cached and rebuilt only when resource_file changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderResource extends EntityBase {
    private BinderFile file;
    /**
     * Non-empty while a download is pending; cleared once a response reports the request done.
     */
    private String downloadRequestId;

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public String getPath() {
        return super.getProperty("content_path");
    }

    public void download(final OnDownloadListener listener) {
        // A call made during a pending download is ignored, and its listener never hears back.
        if (StringUtils.isEmpty(downloadRequestId)) {
            downloadRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("content_path", downloadRequestId, new DownloadAdapter("content_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // The listener is notified through DownloadAdapter before the guard is
                    // cleared.
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        downloadRequestId = null;
                    }
                }
            });
        }
    }

    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSyncToServer() {
        return super.getPropertyBoolValue("is_sync_to_server");
    }

    public BinderFile getFile() {
        String id = super.getProperty("resource_file");
        if (!StringUtils.isEmpty(id)) {
            // Reuse the cached file while resource_file keeps the same id; build a new one when it
            // changes.
            if (file == null || !StringUtils.equals(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setObjectId(mObjectId);
            }
        } else {
            // Unlike BinderObject's getters, an empty id clears the cache and the method returns
            // null.
            file = null;
        }
        return file;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
