/*
 * Lists the entities a reference points to by sending a RETRIEVE_LIST request for reference_files
 * on this item. Each reply entry becomes a handle: FILE entries become BinderFile, PAGE entries
 * become BinderPage, and entries of any other type are skipped. Every handle shares this
 * reference's object id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderReference extends EntityBase {
    /**
     * Created once and never cleared, so each getFiles call appends to what earlier calls added.
     * Two calls whose replies each hold one file leave two entries.
     */
    private List<EntityBase> files;

    public List<EntityBase> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        // The item id scopes the request to this reference within its object.
        req.setItemId(mId);
        req.addDataItem("property", "reference_files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> values = data.datasWithKey("reference_files");
                        if (values != null) {
                            for (JsonResponseData item : values) {
                                String id = item.stringValueWithKey("id");
                                String type = item.stringValueWithKey("type");
                                // The type check is an exact, case-sensitive match against the
                                // literal, so a null or lowercase type is skipped.
                                if ("FILE".equals(type)) {
                                    BinderFile file = new BinderFile();
                                    file.setId(id);
                                    file.setObjectId(mObjectId);
                                    files.add(file);
                                } else if ("PAGE".equals(type)) {
                                    BinderPage page = new BinderPage();
                                    page.setId(id);
                                    page.setObjectId(mObjectId);
                                    files.add(page);
                                }
                            }
                        }
                    }
                }
            }
        });
        return files;
    }
}
