/*
 * Wraps one binder folder, reading its name, times, deleted flag and parent id from inherited
 * properties. getSubFolders and getSubFiles each send a RETRIEVE_LIST request for the folders or
 * files property. They merge the returned ids into a list kept on the instance, using
 * findSubFolder and findSubFile to skip ids already present. The parent is built anew on every
 * call, with no caching.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderFolder extends EntityBase {

    /**
     * Kept for the life of the instance and never cleared, so entries accumulate across calls, and
     * entries whose id no longer comes back are not removed.
     */
    private List<BinderFolder> subFolders;
    private List<BinderFile> subFiles;

    public String getName() {
        return super.getProperty("name");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /**
     * The request sets only the object id and the property, not this folder's item id. The
     * returned list is the shared field, so entries the listener adds appear in it when the
     * response is handled. Example: existing ids a and b with a response of b and c leave a, b and
     * c. A non-success code or a null folders list adds nothing.
     */
    public List<BinderFolder> getSubFolders() {
        if (subFolders == null) {
            subFolders = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "folders");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> folders = data.datasWithKey("folders");
                    // datasWithKey may return null, e.g. for a folder without subfolders.
                    if (folders == null) {
                        return;
                    }
                    for (JsonResponseData item : folders) {
                        String id = item.stringValueWithKey("id");
                        BinderFolder subFolder = findSubFolder(id);
                        if (subFolder == null) {
                            subFolder = new BinderFolder();
                            subFolder.setObjectId(mObjectId);
                            subFolder.setId(id);
                            subFolders.add(subFolder);
                        }
                    }
                }
            }
        });
        return subFolders;
    }

    /**
     * Works the same way as getSubFolders, but for the files property, building BinderFile entries
     * that carry this folder's object id.
     */
    public List<BinderFile> getSubFiles() {
        if (subFiles == null) {
            subFiles = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> files = data.datasWithKey("files");
                    if (files == null) {
                        return;
                    }
                    for (JsonResponseData item : files) {
                        String id = item.stringValueWithKey("id");
                        BinderFile subFile = findSubFile(id);
                        if (subFile == null) {
                            subFile = new BinderFile();
                            subFile.setObjectId(mObjectId);
                            subFile.setId(id);
                            subFiles.add(subFile);
                        }
                    }
                }
            }
        });
        return subFiles;
    }

    /**
     * Returns a new BinderFolder on each call, so two calls give distinct instances. It returns
     * null when the parent property is empty.
     */
    public BinderFolder getParent() {
        BinderFolder parent = null;
        String id = super.getProperty("parent");
        if (!StringUtils.isEmpty(id)) {
            parent = new BinderFolder();
            parent.setId(id);
            parent.setObjectId(mObjectId);
        }
        return parent;
    }

    /**
     * Matches ids linearly over subFolders and skips null entries. It returns null when the list
     * is empty or no id matches.
     */
    private BinderFolder findSubFolder(String itemId) {
        if (subFolders != null && !subFolders.isEmpty()) {
            for (BinderFolder subFolder : subFolders) {
                if (subFolder != null && StringUtils.equals(subFolder.getId(), itemId)) {
                    return subFolder;
                }
            }
            return null;
        }
        return null;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Same search as findSubFolder, over subFiles.
     */
    private BinderFile findSubFile(String itemId) {
        if (subFiles != null && !subFiles.isEmpty()) {
            for (BinderFile subFile : subFiles) {
                if (subFile != null && StringUtils.equals(subFile.getId(), itemId)) {
                    return subFile;
                }
            }
            return null;
        }
        return null;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
