/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the data part of a server answer.
 */
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of one JSON object of an answer. Missing keys give null, 0 or false.
 */
public class JsonResponseData {
    private final JSONObject json;

    public JsonResponseData(JSONObject json) {
        this.json = (json != null) ? json : new JSONObject();
    }

    public boolean hasKey(String key) {
        return json.has(key) && !json.isNull(key);
    }

    /**
     * The value as text: a string as is, a number or bool as its text, a list or object as its
     * JSON text; null when missing.
     */
    public String stringValueWithKey(String key) {
        if (!hasKey(key)) {
            return null;
        }
        return String.valueOf(json.opt(key));
    }

    public int intValueWithKey(String key) {
        return json.optInt(key, 0);
    }

    public long longValueWithKey(String key) {
        return json.optLong(key, 0L);
    }

    public boolean boolValueWithKey(String key) {
        return json.optBoolean(key, false);
    }

    public double doubleValueWithKey(String key) {
        return json.optDouble(key, 0d);
    }

    /** The object under the key, or null. */
    public JsonResponseData dataWithKey(String key) {
        JSONObject obj = json.optJSONObject(key);
        return (obj != null) ? new JsonResponseData(obj) : null;
    }

    /** The objects of the list under the key, or null when the key holds no list. */
    public List<JsonResponseData> datasWithKey(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<JsonResponseData> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                result.add(new JsonResponseData(obj));
            }
        }
        return result;
    }

    /** The strings of the list under the key, or null when the key holds no list. */
    public List<String> stringArrayValueWithKey(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
