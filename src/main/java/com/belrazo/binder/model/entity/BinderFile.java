/*
 * Wraps one binder file as getters over inherited properties, caching linked objects by id the
 * same way the feed entity does. The first page, parent folder and original resource are rebuilt
 * only when their id property changes, and they are null when it is empty. getPages asks
 * mBinderSdk for the file's page list and fills a new list from the response. Upload progress
 * comes from two locally set fields, not from properties.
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

public class BinderFile extends EntityBase {

    private BinderPage firstPage;
    private BinderResource originalResource;

    private int convertStatus = 0;
    private float fileUploadProgress;

    private BinderFolder parent;

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Builds a new list on each call and skips null entries in the response. A null list or a
     * non-success code leaves it empty, and the caller holds the same list the listener fills.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "pages");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    final List<JsonResponseData> values = data.datasWithKey("pages");
                    if (values == null) {
                        return;
                    }
                    for (JsonResponseData item : values) {
                        if (item == null) {
                            continue;
                        }
                        String id = item.stringValueWithKey("id");
                        BinderPage page = new BinderPage();
                        page.setId(id);
                        page.setObjectId(mObjectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    /**
     * Reads page_count as a long and narrows it to int, so a value beyond the int range would
     * wrap.
     */
    public int getPageCount() {
        return (int) super.getPropertyLongValue("page_count");
    }

    public BinderPage getFirstPage() {
        String id = super.getProperty("first_page");
        if (!StringUtils.isEmpty(id)) {
            if (firstPage == null || !StringUtils.equals(id, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setObjectId(mObjectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    /**
     * Returns the same cached folder while the parent id is unchanged, which lets isInFolder match
     * by identity across calls.
     */
    public BinderFolder getParent() {
        String id = super.getProperty("parent");
        if (!StringUtils.isEmpty(id)) {
            if (parent == null || !StringUtils.equals(parent.getId(), id)) {
                parent = new BinderFolder();
                parent.setId(id);
                parent.setObjectId(mObjectId);
            }
        } else {
            parent = null;
        }
        return parent;
    }

    /**
     * True when both are the same instance, or when the cached parent equals folder. With an empty
     * parent property, passing null returns true and passing any folder returns false.
     */
    public boolean isInFolder(BinderFolder folder) {
        BinderFolder parent = getParent();
        return parent == folder || (parent != null && parent.equals(folder));
    }

    public BinderResource getOriginalResource() {
        String id = super.getProperty("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getId(), id)) {
                originalResource = new BinderResource();
                originalResource.setId(id);
                originalResource.setObjectId(mObjectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public boolean isServerFile() {
        return super.getPropertyBoolValue("is_server_file");
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setFileUploadProgress(float fileUploadProgress) {
        this.fileUploadProgress = fileUploadProgress;
    }

    /**
     * Convert status 10 returns the last value given to setFileUploadProgress; any other status,
     * including the default 0, returns 100.
     */
    public float getTotalProgress() {
        // Only convert status 10 reports the upload progress; otherwise complete.
        if (convertStatus == 10) {
            return fileUploadProgress;
        } else {
            return 100f;
        }
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
