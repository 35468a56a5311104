/*
 * Singleton that manages the signed-in user's profile and organization membership through the
 * binder SDK. The constructor seeds a UserObject with the SDK's user id and opens a long-lived
 * SUBSCRIBE_USER subscription; pushed events go to handleUserUpdated2, which passes them on to
 * registered OnMyProfileCallback listeners. Each action method builds a JsonRequest with a fresh
 * UUID request id, sends it, and maps the response code to onCompleted or onError on an optional
 * callback. The org accessors read user properties from the SDK on every call instead of caching
 * them. release() clears listeners, ends the subscription and drops the singleton, so the next
 * getInstance builds a new instance with a new subscription.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileInteractorImpl implements MyProfileInteractor {
    private static final Logger logger = LoggerFactory.getLogger(MyProfileInteractorImpl.class);

    /**
     * Taken once from SdkFactory in the constructor; every request, subscription and property read
     * in this class goes through it.
     */
    private MxBinderSdk binderSdk;

    /**
     * Only the object id is set in this class; most requests use it as their target object id.
     */
    private UserObject currentUser;
    /**
     * Request id of the open subscription, also the key its listener is registered under; set back
     * to null by unsubscribeUser, which makes a second unsubscribe do nothing.
     */
    private String subscribeId;

    // Completed once the org change event arrives, when the org id was not yet known on success
    private List<Interactor.Callback<Void>> pendingOrgCallbacks = new ArrayList<>();

    /**
     * Listeners told about pushed profile events; iterated in registration order.
     */
    private List<OnMyProfileCallback> profileCallbacks;
    /**
     * Reset to null by release() so a later getInstance creates a new instance.
     */
    private static MyProfileInteractor instance = null;

    /**
     * Order matters: binderSdk must exist before the user id is read, and the object id must be
     * set before subscribeUser, because the subscription request targets it.
     */
    private MyProfileInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();

        currentUser = new UserObject();
        currentUser.setObjectId(binderSdk.getUserId());

        profileCallbacks = new ArrayList<>();
        subscribeUser();
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check under the lock
     * stops two threads from both constructing, which would open two subscriptions.
     */
    public static MyProfileInteractor getInstance() {
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void addMyProfileCallback(OnMyProfileCallback callback) {
        // contains() uses equals, so registering the same listener twice still gives one
        // notification per event.
        if (!profileCallbacks.contains(callback))
            profileCallbacks.add(callback);
    }

    @Override
    public void removeMyProfileCallback(OnMyProfileCallback callback) {
        // Removing a listener that was never added leaves the list unchanged.
        profileCallbacks.remove(callback);
    }

    @Override
    public void release() {
        // Listeners are cleared before unsubscribing, so no event reaches a released caller;
        // pendingOrgCallbacks is left as it is.
        profileCallbacks.clear();
        unsubscribeUser();
        instance = null;
    }

    @Override
    public void updateUserInfo(String firstName, String lastName, String phoneNumber, final Interactor.Callback<Void> callback) {
        // The three fields are sent together in one request, each as passed in.
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("phone_number", phoneNumber);

        logger.info("updateUserInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Only the SUCCESS code type completes; any other code goes to onError with the
                // server's error code and description. With a null callback the request is still
                // sent and the result ignored.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateUserEmail(String email, final Interactor.Callback<Void> callback) {
        // A null or empty email throws IllegalArgumentException at once, before any request; the
        // org methods below only log and return in the same situation.
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("<email> must not be null!");
        }

        JsonRequest req = new JsonRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("email", email);

        logger.info("updateUserEmail(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateUserProfilePicture(String path, String path2x, String path4x, final Interactor.Callback<Void> callback) {
        // Three thumbnail paths are sent in one request, each under its own key.
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        req.addDataItem("thumbnail_path", path);
        req.addDataItem("thumbnail2x_path", path2x);
        req.addDataItem("thumbnail4x_path", path4x);

        logger.info("updateUserProfilePicture(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void clearUserProfilePicture(final Interactor.Callback<Void> callback) {
        // No data items: the user's object id alone identifies what to clear.
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        logger.info("clearUserProfilePicture(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void resendEmailConfirmation(final Interactor.Callback<Void> callback) {
        // Same send-and-map pattern as the update methods, with no data items.
        JsonRequest req = new JsonRequest("RESEND_VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());

        logger.info("resendEmailConfirmation(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void acceptOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        // An empty groupId logs and returns without calling the callback, so the caller gets
        // neither completion nor error.
        if (StringUtils.isEmpty(groupId)) {
            logger.warn("acceptOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_ACCEPT");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id is set only when the user already has an org id; otherwise the request
        // goes out without one. Each getOrgId() call reads the SDK property again.
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }

        req.addDataItem("id", groupId);

        logger.info("acceptOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // If the org id is already known, the callback completes at once. If it is
                    // still empty, the callback is parked in pendingOrgCallbacks and finished by
                    // handleUserUpdated2 when a SUBCRIBE_ORG_CHANGED event arrives, with
                    // onCompleted or onError depending on that event's is_successed flag.
                    if (StringUtils.isNotEmpty(getOrgId())) {
                        if (callback != null)
                            callback.onCompleted(null);
                    } else {
                        // A null callback is also added here; handleUserUpdated2 skips null
                        // entries.
                        pendingOrgCallbacks.add(callback);
                    }
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void declineOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            logger.warn("declineOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_DECLINE");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }

        req.addDataItem("id", groupId);

        logger.info("declineOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Unlike accepting, declining completes right away on success and never waits
                    // for the org-changed event.
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void inviteOrgMembers(InviteesVO invitees, final Interactor.Callback<Void> callback) {
        // A null invitees object logs and returns without calling the callback.
        if (invitees == null) {
            logger.warn("inviteOrgMembers(), <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }

        // Emails and user ids are each optional; if both are null the request carries no invitee
        // data.
        if (invitees.getEmails() != null) {
            req.addDataItem("emails", invitees.getEmails());
        }

        if (invitees.getUserIds() != null) {
            req.addDataItem("user_ids", invitees.getUserIds());
        }

        logger.info("inviteOrgMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createOrg(@NonNull String orgName, @NonNull String planCode, final Interactor.Callback<Void> callback) {
        // No object id is set, because the group does not exist yet; completion follows the same
        // deferral as acceptOrgInvitation.
        JsonRequest req = new JsonRequest("CREATE_GROUP");
        req.setRequestId(UUID.randomUUID().toString());

        req.addDataItem("name", orgName);
        req.addDataItem("plan_code", planCode);

        logger.info("createOrg(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Same rule as acceptOrgInvitation: finish now if an org id exists, otherwise
                    // wait for the org-changed event.
                    if (!StringUtils.isEmpty(getOrgId())) {
                        if (callback != null)
                            callback.onCompleted(null);
                    } else {
                        pendingOrgCallbacks.add(callback);
                    }
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public int logout(final Interactor.Callback<Void> callback) {
        // Kept in a local only to set on the request; the listener's own requestId parameter hides
        // it inside onResponse.
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);

        logger.info("logout(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Unlike the other methods, the logout response is logged in full.
                logger.info("logout(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
        // Returns 0 as soon as the request is queued; the real outcome arrives only through the
        // callback.
        return 0;
    }

    @Override
    public UserObject getCurrentUser() {
        return currentUser;
    }

    @Override
    public int getUserLevelType() {
        // Property lookups pass the user id, an empty second key and the property name; the value
        // is read fresh from the SDK each call.
        return binderSdk.getPropertyIntValue(binderSdk.getUserId(), "", "level_type");
    }

    @Override
    public boolean isOrgMember() {
        // Reads the type on the cached UserObject compared with 3, unlike the other org checks,
        // which query SDK properties.
        return currentUser.getType() == 3;
    }

    @Override
    public boolean isOrgInvited() {
        return binderSdk.getPropertyBoolValue(binderSdk.getUserId(), "", "is_org_invited");
    }

    @Override
    public String getOrgName() {
        return binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_name");
    }

    @Override
    public String getOrgId() {
        return binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_id");
    }

    @Override
    public String getOrgType() {
        String orgType = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_type");
        // A null or empty property falls back to a fixed default org type string, so callers never
        // receive null here.
        if (StringUtils.isNotEmpty(orgType)) {
            return orgType;
        } else {
            return "belrazo-business-single";
        }
    }

    @Override
    public boolean isOrgOwner() {
        return binderSdk.getPropertyBoolValue(binderSdk.getUserId(), "", "is_org_owner");
    }

    @Override
    public void fetchPlanPackage(final Interactor.Callback<JSONObject> callback) {
        JsonRequest req = new JsonRequest("GET_PLAN_PACK_INFO");
        req.setRequestId(UUID.randomUUID().toString());

        logger.info("fetchPlanPackage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {

                    // Stays null when the response has no data or the string fails to parse; the
                    // callback then receives onCompleted(null) rather than onError, so callers
                    // must check for null.
                    JSONObject jsonObject = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String strPackInfo = data.stringValueWithKey("plan_pack_info");
                        logger.info("fetchPlanPackage(), strPackInfo={}", strPackInfo);

                        try {
                            jsonObject = new JSONObject(strPackInfo);
                        } catch (JSONException e) {
                            // A parse failure is only printed, not logged through logger or
                            // reported to the callback.
                            e.printStackTrace();
                        }
                    }

                    if (callback != null)
                        callback.onCompleted(jsonObject);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sendBusinessProInfo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        // Targets binderSdk.getUserId() directly; the constructor seeded currentUser's object id
        // from the same call.
        req.setObjectId(binderSdk.getUserId());

        logger.info("sendBusinessProInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////
    private void handleUserUpdated2(JsonResponse response) {
        // A null response is logged and dropped; a response where isRequestSuccess is false is
        // ignored without any log.
        if (response == null) {
            logger.warn("handleUserUpdated(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // One push can carry several events; they are handled in list order, and names
                // that match no branch are skipped.
                List<JsonResponseData> events = data.datasWithKey("event");
                if (events != null) {
                    for (JsonResponseData evt : events) {
                        String name = evt.stringValueWithKey("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                            // Listeners hear only about verification becoming true; a change to
                            // unverified notifies no one.
                            boolean verified = evt.boolValueWithKey("is_verified");
                            if (verified) {
                                for (OnMyProfileCallback callback : profileCallbacks) {
                                    callback.onEmailVerified();
                                }
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(name)) {
                            // Carries no payload; listeners must re-read profile data themselves.
                            for (OnMyProfileCallback callback : profileCallbacks) {
                                callback.onProfileUpdated();
                            }
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                            // The flag controls two things: whether listeners get
                            // onUserOrgUpdated, and whether pending callbacks complete or fail.
                            boolean success = evt.boolValueWithKey("is_successed");
                            if (success) {
                                for (OnMyProfileCallback callback : profileCallbacks) {
                                    callback.onUserOrgUpdated();
                                }
                            }

                            // Pending org callbacks complete when is_successed is true and get
                            // onError otherwise. The list is cleared afterwards so each callback
                            // fires once.
                            if (pendingOrgCallbacks.size() > 0) {
                                for (Interactor.Callback<Void> callback : pendingOrgCallbacks) {
                                    // Null entries exist because acceptOrgInvitation and createOrg
                                    // add the callback even when it is null.
                                    if (callback == null) continue;
                                    if (success) {
                                        callback.onCompleted(null);
                                    } else {
                                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                                    }
                                }
                                pendingOrgCallbacks.clear();
                            }
                        }
                    }
                }
            }
        }
    }

    private void subscribeUser() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER");
        subscribeId = UUID.randomUUID().toString();
        // The listener is registered under subscribeId before the request is sent, so a push for
        // that id already has a handler when it arrives.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserUpdated2(response);
            }
        });

        req.setRequestId(subscribeId);
        // Marked as a subscription and sent with sendLongRequest, so later pushes keep reaching
        // the listener above under the same request id until unsubscribeUser runs.
        req.setSubscribe(true);
        req.setObjectId(currentUser.getObjectId());

        logger.info("subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    private void unsubscribeUser() {
        // The guard makes repeat calls harmless, because subscribeId is nulled at the end.
        if (StringUtils.isNotEmpty(subscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER");
            req.setRequestId(subscribeId);
            // A null listener is passed, so the unsubscribe reply is not handled; the listener is
            // unregistered right after, without waiting for that reply.
            binderSdk.sendRequest(req, null);

            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }
}
