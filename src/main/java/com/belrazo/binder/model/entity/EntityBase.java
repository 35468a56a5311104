/*
 * Base for entities addressed by an object id plus an item id, which read their attributes from
 * the Binder SDK by property key. The typed getters return 0, false or null when no SDK is set.
 * They can also store values in a per-instance map that setCacheEnabled turns on or off. Requests
 * from subclasses and getPropertyValueAsync use the same two ids, and equality and hashing depend
 * on those ids alone.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class EntityBase {
    /**
     * When null, every typed property getter returns its default and getPropertyValueAsync does
     * nothing.
     */
    protected MxBinderSdk mBinderSdk;
    protected String mId;
    protected String mObjectId;

    /**
     * Off by default, so each read goes to the SDK unless setCacheEnabled(true) is called.
     */
    private boolean cacheEnabled = false;
    private Map<String, Object> propertyCache = new HashMap<String, Object>();

    /**
     * Starts with empty ids and the SDK from SdkFactory; the ids can be set later through
     * setObjectId and setId.
     */
    public EntityBase() {
        this("", "");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    public EntityBase(String objectId, String itemId) {
        this(SdkFactory.getBinderSdk(), objectId, itemId);
    }

    public EntityBase(MxBinderSdk sdk, String objectId, String itemId) {
        mBinderSdk = sdk;
        mObjectId = objectId;
        mId = itemId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String itemId) {
        mId = itemId;
    }

    protected int getPropertyIntValue(String key) {
        if (mBinderSdk == null) {
            return 0;
        }
        // With caching on, the first read of a key queries the SDK. Later reads return the stored
        // value without refreshing it, until setCacheEnabled is called again.
        if (cacheEnabled) { // use cache
            // check cache for property
            if (propertyCache.containsKey(key)) {
                return (Integer) propertyCache.get(key);
            }
            int val = mBinderSdk.getPropertyIntValue(mObjectId, mId, key);
            propertyCache.put(key, Integer.valueOf(val));
            return val;
        }
        return mBinderSdk.getPropertyIntValue(mObjectId, mId, key);
    }

    protected long getPropertyLongValue(String key) {
        if (mBinderSdk == null) {
            return 0;
        }
        if (cacheEnabled) {
            // check cache for property
            if (propertyCache.containsKey(key)) {
                return (Long) propertyCache.get(key);
            }
            long val = mBinderSdk.getPropertyLongValue(mObjectId, mId, key);
            propertyCache.put(key, Long.valueOf(val));
            return val;
        }
        return mBinderSdk.getPropertyLongValue(mObjectId, mId, key);
    }

    protected String getProperty(String key) {
        if (mBinderSdk == null) {
            return null;
        }
        if (cacheEnabled) {
            // check cache for property
            if (propertyCache.containsKey(key)) {
                return (String) propertyCache.get(key);
            }
            // A null string is stored too, and the containsKey check means a cached null is
            // returned without another SDK query.
            String val = mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
            propertyCache.put(key, val);
            return val;
        }
        return mBinderSdk.getPropertyStringValue(mObjectId, mId, key);
    }

    protected boolean getPropertyBoolValue(String key) {
        if (mBinderSdk == null) {
            return false;
        }
        if (cacheEnabled) {
            // check cache for property
            if (propertyCache.containsKey(key)) {
                return (Boolean) propertyCache.get(key);
            }
            boolean val = mBinderSdk.getPropertyBoolValue(mObjectId, mId, key);
            propertyCache.put(key, val);
            return val;
        }
        return mBinderSdk.getPropertyBoolValue(mObjectId, mId, key);
    }

    /**
     * Asks the SDK for a single property by key under the caller's request id; progress reporting
     * is requested only when a listener is given.
     */
    protected void getPropertyValueAsync(String key, String requestId, MxBinderSdk.OnResponseListener callback) {
        if (mBinderSdk == null) {
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("properties", Arrays.asList(key));
        if (callback != null) {
            req.setReportProgress(true);
        }
        mBinderSdk.sendRequest(req, callback);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Clears the cache on every call, whether enabling or disabling, so turning caching on always
     * starts from fresh SDK reads.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        propertyCache.clear();
    }

    public interface OnDownloadListener {
        void onProgressUpdate(String renditionId, long downloaded, long total);

        void onError(String renditionId, int errCode, String errDesc);

        void onComplete(String renditionId, String filePath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EntityBase that = (EntityBase) o;

        // Equal only for the same concrete class with equal item id and equal object id; a null id
        // matches only a null id.
        return new EqualsBuilder().append(mId, that.mId).append(mObjectId, that.mObjectId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entities get equal hashes.
        return new HashCodeBuilder(17, 37).append(mId).append(mObjectId).toHashCode();
    }
}
