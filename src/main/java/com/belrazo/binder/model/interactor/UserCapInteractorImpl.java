/*
 * Fetches capability limits and flags from the SDK and keeps them as longs in two in-memory maps:
 * one for the signed-in user and one for a session's owner. Callers can then read them
 * synchronously through getValue. getInstance lazily creates one shared instance, which reads the
 * SDK from SdkFactory once. Each fetch method builds a request tagged with a fresh random request
 * id and the current user id, sends it, and passes the reply to handleUserCapResponse along with
 * the map to fill. Until a fetch succeeds, getValue returns the caller's default.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCapInteractorImpl implements UserCapInteractor {
    private final static Logger logger = LoggerFactory.getLogger(UserCapInteractorImpl.class);

    /**
     * Created on the first getInstance call; the second null check inside the lock stops two
     * threads that both passed the outer check from each building an instance.
     */
    private static UserCapInteractor instance;
    private MxBinderSdk binderSdk;
    /**
     * Capability name to value for the signed-in user, filled by fetchUserCap replies and read by
     * getValue when type is 0.
     */
    private Map<String, Long> userCaps = new HashMap<>();
    /**
     * Capability name to value for a session owner, filled by fetchSessionOwnerCap and read by
     * getValue for any type other than 0. A later fetch for another session overwrites the same
     * keys, so the map holds only the most recent owner's values.
     */
    private Map<String, Long> sessionOwnerCaps = new HashMap<>();

    private UserCapInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    public static UserCapInteractor getInstance() {
        if (instance == null) {
            synchronized (UserCapInteractorImpl.class) {
                if (instance == null) {
                    instance = new UserCapInteractorImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void fetchUserCap(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        logger.info("fetchUserCap(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleUserCapResponse(resp, userCaps, callback);
            }
        });
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, final Interactor.Callback<Void> callback) {
        // A null or empty key returns without sending anything and without calling the callback,
        // so a caller waiting on the callback gets no reply.
        if (StringUtils.isEmpty(sessionKey)) {
            logger.warn("fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("GET_MEET_OWNER_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("session_key", sessionKey);
        logger.info("fetchSessionOwnerCap(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleUserCapResponse(resp, sessionOwnerCaps, callback);
            }
        });
    }

    @Override
    public long getValue(int type, String name, long defVal) {
        // Type 0 selects the user map; any other value, such as 1 or -1, selects the session-owner
        // map. For example, before any fetch, getValue(0, "board_pages_max", 50) finds no entry
        // and returns 50.
        Long value = (type == 0) ? userCaps.get(name) : sessionOwnerCaps.get(name);
        return (value == null) ? defVal : value;
    }

    /**
     * The map parameter shadows the field, so writes go to whichever map the caller passed. On
     * success the callback completes even when the reply has no data or no user_cap section, and
     * in that case the map is left as it was.
     */
    protected void handleUserCapResponse(JsonResponse resp, Map<String, Long> userCaps, final Interactor.Callback<Void> callback) {
        JsonResponse.ResponseCodeType respType = resp.getCodeType();
        if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = resp.getDatas();
            if (responseData != null) {
                JsonResponseData capsData = responseData.dataWithKey("user_cap");
                if (capsData != null) {
                    // Each put replaces the previous value for that key, so after a successful
                    // reply the map holds the values from the newest response.
                    userCaps.put("board_history_max", capsData.longValueWithKey("board_history_max"));
                    // Boolean capabilities are stored as 1 or 0 so that getValue can return every
                    // entry as a long; callers test for 1.
                    userCaps.put("allow_meet_voip", capsData.boolValueWithKey("allow_meet_voip") ? 1L : 0L);
                    userCaps.put("allow_meet_telephony", capsData.boolValueWithKey("allow_meet_telephony") ? 1L : 0L);
                    userCaps.put("team_members_max", capsData.longValueWithKey("team_members_max"));
                    userCaps.put("user_boards_max", capsData.longValueWithKey("user_boards_max"));
                    userCaps.put("board_users_max", capsData.longValueWithKey("board_users_max"));
                    userCaps.put("board_pages_max", capsData.longValueWithKey("board_pages_max"));
                    userCaps.put("session_users_max", capsData.longValueWithKey("session_users_max"));
                    userCaps.put("user_cloud_max", capsData.longValueWithKey("user_cloud_max"));
                    userCaps.put("monthly_upload_max", capsData.longValueWithKey("monthly_upload_max"));
                    userCaps.put("monthly_upload_current", capsData.longValueWithKey("monthly_upload_current"));
                    userCaps.put("monthly_upload_time_left", capsData.longValueWithKey("monthly_upload_time_left"));
                    userCaps.put("client_max_body_size", capsData.longValueWithKey("client_max_body_size"));
                    userCaps.put("meet_duration_max", capsData.longValueWithKey("meet_duration_max"));
                    userCaps.put("allow_meet_recording", capsData.boolValueWithKey("allow_meet_recording") ? 1L : 0L);
                    userCaps.put("user_agent_max", capsData.longValueWithKey("user_agent_max"));
                    userCaps.put("require_domain_suffix", capsData.boolValueWithKey("require_domain_suffix") ? 1L : 0L);
                    userCaps.put("group_boards_max", capsData.longValueWithKey("group_boards_max"));
                }
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            // On failure the map keeps its earlier contents, and the callback receives the
            // server's error code and description.
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }
}
