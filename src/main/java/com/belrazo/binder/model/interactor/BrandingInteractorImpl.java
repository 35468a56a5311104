/*
 * Answers branding queries by reading org and user properties from the binder SDK on each call,
 * except the tag set, which is parsed from JSON once and kept until cleanup. The four path and
 * flag getters look up the org id from the profile interactor. They fall back to null or false
 * when there is no profile, no org id or no SDK. Both getTagValue overloads go through loadTags
 * and return the caller's default when no tags are available.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingInteractorImpl implements BrandingInteractor {
    private static final Logger log = LoggerFactory.getLogger(BrandingInteractorImpl.class);

    /**
     * Can be null, and loadTags and the other getters check for that.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    /**
     * Holds the parsed org_tags, filled lazily by loadTags. Null means not loaded yet or the
     * stored JSON was empty, and cleanup sets it back to null.
     */
    private JSONObject tags;

    @Override
    public int getTagValue(String key, int defaultValue) {
        final JSONObject tags = loadTags();
        // optInt gives defaultValue when the key is missing or its value cannot be read as a
        // number.
        return tags != null ? tags.optInt(key, defaultValue) : defaultValue;
    }

    @Override
    public String getBrandingBinderCoverPath() {
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            final String orgId = myProfileInteractor.getOrgId();
            if (binderSdk != null && !StringUtils.isEmpty(orgId)) {
                return binderSdk.getPropertyStringValue(orgId, "", "branding_binder_cover_path");
            }
        }

        return null;
    }

    @Override
    public String getBrandingClipWaterMarkPath() {
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            final String orgId = myProfileInteractor.getOrgId();
            if (binderSdk != null && !StringUtils.isEmpty(orgId)) {
                return binderSdk.getPropertyStringValue(orgId, "", "branding_record_water_mark_path");
            }
        }

        return null;
    }

    @Override
    public String getTagValue(String key, String defaultValue) {
        final JSONObject tags = loadTags();
        return tags != null ? tags.optString(key, defaultValue) : defaultValue;
    }

    @Override
    public boolean hasBranding() {
        boolean result = false;
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            final String orgId = myProfileInteractor.getOrgId();
            if (binderSdk != null && !StringUtils.isEmpty(orgId)) {
                result = binderSdk.getPropertyBoolValue(orgId, "", "org_has_branding");
            }
        }

        return result;
    }

    @Override
    public boolean isHideBelrazoLogo() {
        boolean isHideBelrazoLogo = false;
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            final String orgId = myProfileInteractor.getOrgId();
            if (binderSdk != null && !StringUtils.isEmpty(orgId)) {
                isHideBelrazoLogo = binderSdk.getPropertyBoolValue(orgId, "", "org_is_hide_belrazo_logo");
            }
        }

        return isHideBelrazoLogo;
    }

    @Override
    public void cleanup() {
        tags = null;
    }

    private JSONObject loadTags() {
        if (binderSdk == null) {
            // Without an SDK a new empty object is returned on each call and nothing is cached, so
            // both getTagValue overloads yield their defaults.
            return new JSONObject();
        }
        if (tags == null) {
            // The org_tags property is read under the current user's id, not the org id used by
            // the other getters.
            final String json = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_tags");
            log.debug("getOrgTags(), json={}", json);

            try {
                // An empty string leaves tags null, so this call returns null and the next call
                // reads the property again.
                if (!TextUtils.isEmpty(json)) {
                    tags = new JSONObject(json);
                }
            } catch (JSONException ex) {
                // Malformed JSON is replaced by a cached empty object, so the property is not read
                // again until cleanup runs.
                tags = new JSONObject();
            }
        }
        return tags;
    }
}
