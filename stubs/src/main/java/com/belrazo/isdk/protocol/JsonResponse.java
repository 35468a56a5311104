/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): a server answer.
 */
package com.belrazo.isdk.protocol;

import org.json.JSONObject;

import java.util.List;

/**
 * One answer: a code (success, error or pending), an error code and description, and data.
 */
public class JsonResponse {

    /** Kind of answer. PENDING is an intermediate answer; the others are final. */
    public enum ResponseCodeType {
        SUCCESS, ERROR, PENDING
    }

    private final ResponseCodeType codeType;
    private final int errorCode;
    private final String errorDescription;
    private final JsonResponseData datas;

    public JsonResponse(ResponseCodeType codeType, int errorCode, String errorDescription, JSONObject datas) {
        this.codeType = codeType;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.datas = (datas != null) ? new JsonResponseData(datas) : null;
    }

    public ResponseCodeType getCodeType() {
        return codeType;
    }

    public boolean isRequestSuccess() {
        return codeType == ResponseCodeType.SUCCESS;
    }

    public boolean isRequestDone() {
        return codeType != ResponseCodeType.PENDING;
    }

    public boolean isRequestPending() {
        return codeType == ResponseCodeType.PENDING;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /** The data, or null when the answer has none. */
    public JsonResponseData getDatas() {
        return datas;
    }

    /** The strings of the data list under the key, or null. */
    public String[] stringArrayValueWithKey(String key) {
        if (datas == null) {
            return null;
        }
        List<String> list = datas.stringArrayValueWithKey(key);
        return (list != null) ? list.toArray(new String[0]) : null;
    }

    @Override
    public String toString() {
        return "JsonResponse{code=" + codeType + ", error=" + errorCode + ", desc=" + errorDescription
                + ", datas=" + datas + "}";
    }
}
