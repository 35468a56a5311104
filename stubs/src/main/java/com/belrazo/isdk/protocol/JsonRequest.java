/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): a request to the binder server.
 */
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request: its type, the object (binder) and item it addresses, flags, filters and a JSON data
 * object built with {@link #addDataItem}.
 */
public class JsonRequest {
    private String type;
    private String requestId;
    private String objectId;
    private String itemId;
    private boolean subscribe;
    private boolean silent;
    private boolean reportProgress;
    private final List<String> filters = new ArrayList<>();
    private final JSONObject data = new JSONObject();

    public JsonRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isReportProgress() {
        return reportProgress;
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;
    }

    public void addFilter(String filter) {
        filters.add(filter);
    }

    public List<String> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /**
     * Adds one data value. Lists, arrays and maps become JSON arrays and objects; a null value
     * leaves the key out.
     */
    public void addDataItem(String key, Object value) {
        if (value == null) {
            data.remove(key);
            return;
        }
        try {
            data.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad value for " + key, e);
        }
    }

    /** The data object (live, not a copy). */
    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.putOpt("request_id", requestId);
            json.putOpt("object_id", objectId);
            json.putOpt("item_id", itemId);
            if (subscribe) {
                json.put("subscribe", true);
            }
            if (!filters.isEmpty()) {
                json.put("filters", new JSONArray(filters));
            }
            json.put("data", data);
        } catch (JSONException e) {
            return "JsonRequest{" + type + "}";
        }
        return json.toString();
    }
}
