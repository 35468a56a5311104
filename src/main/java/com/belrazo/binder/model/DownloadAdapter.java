package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * Turns the replies to a RETRIEVE_PROPERTY download (sent with progress reporting) into
 * {@link EntityBase.OnDownloadListener} calls: pending replies carry "downloaded" and "total" byte
 * counts, the successful one carries the local path under "properties" and the property key. The
 * listener gets the request id as its id and may be null.
 */
public class DownloadAdapter implements MxBinderSdk.OnResponseListener {

    private final String propertyKey;
    private final EntityBase.OnDownloadListener listener;

    public DownloadAdapter(String propertyKey, EntityBase.OnDownloadListener listener) {
        this.propertyKey = propertyKey;
        this.listener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        if (listener == null) {
            return;
        }
        JsonResponseData data = response.getDatas();
        if (response.isRequestPending()) {
            if (data != null) {
                listener.onProgressUpdate(requestId, data.longValueWithKey("downloaded"), data.longValueWithKey("total"));
            }
        } else if (response.isRequestSuccess()) {
            String path = null;
            if (data != null) {
                JsonResponseData properties = data.dataWithKey("properties");
                if (properties != null) {
                    path = properties.stringValueWithKey(propertyKey);
                }
            }
            listener.onComplete(requestId, path);
        } else {
            listener.onError(requestId, response.getErrorCode(), response.getErrorDescription());
        }
    }
}
