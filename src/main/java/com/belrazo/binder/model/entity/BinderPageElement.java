/*
 * Wraps one annotation element of a page: it reads the element's SVG tag and type from the
 * property store and asks the SDK about named resources attached to it. Each resource request
 * carries the element's id as the item id along with its object id. hasResource and
 * getResourcePath return whatever the response listener recorded before sendRequest returned,
 * while fetchResourcePath reports through a callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderPageElement extends EntityBase {
    /**
     * Scratch result shared between hasResource and its listener, reset before each request.
     */
    private boolean resourceFound;

    public int getType() {
        // The long tag type is narrowed by cast to int.
        return (int) super.getPropertyLongValue("svg_tag_type");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    public boolean hasResource(String name) {
        // A null or empty name returns false without contacting the SDK.
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        // The reset ensures an error reply or missing data yields false rather than the previous
        // call's answer.
        resourceFound = false;
        JsonRequest req = new JsonRequest("HAS_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("resource_name", name);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // Only a successful reply with a data block overwrites the reset value.
                        resourceFound = data.boolValueWithKey("result");
                    }
                }
            }
        });
        return resourceFound;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public void fetchResourcePath(String name, final Interactor.Callback<String> callback) {
        // With an empty name no request is sent, and the callback is never called.
        if (StringUtils.isEmpty(name)) {
            return;
        }
        JsonRequest req = new JsonRequest("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("resource_name", name);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // A successful reply without properties or resource_path still completes,
                    // passing null to the callback.
                    String path = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        JsonResponseData properties = data.dataWithKey("properties");
                        if (properties != null) {
                            path = properties.stringValueWithKey("resource_path");
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(path);
                    }
                } else {
                    // Non-success replies go to onError with the response's code and description.
                    // A null callback makes both branches do nothing.
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Synchronous form of fetchResourcePath, for the SVG code: returns the path the reply held by
     * the time sendRequest returned, or null (empty name, error, or no reply yet).
     */
    public String getResourcePath(String name) {
        // The one-element array lets the anonymous callback write its result back to this method.
        final String[] path = new String[1];
        fetchResourcePath(name, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String result) {
                path[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return path[0];
    }
}
