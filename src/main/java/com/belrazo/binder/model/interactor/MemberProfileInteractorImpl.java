/*
 * Performs server requests about one other user's profile: the binders shared with that user,
 * whether their email is registered, removing them as a contact, and opening a conversation with a
 * given peer. init supplies the SDK and the user object that most requests read, and it must
 * precede any request. cleanup drops the SDK, so no request should be made after it until init
 * runs again. Each method builds a JsonRequest with a random id, sends it, and maps the reply to
 * onCompleted or onError on the caller's callback, calling neither when the callback is null.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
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

/**
 * The implementation of the <code>MemberProfileInteractor</code> class
 */
public class MemberProfileInteractorImpl implements MemberProfileInteractor {

    private static final Logger logger = LoggerFactory.getLogger(MemberProfileInteractorImpl.class);
    private MxBinderSdk sdk = null;
    /**
     * The profile being shown; its user id, email, object id and id each feed a different request.
     */
    protected UserObject mUserObject;


    @Override
    public void init(MxBinderSdk sdk, UserObject userObject) {
        this.sdk = sdk;
        this.mUserObject = userObject;
    }


    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MemberProfileInteractor#cleanup()
     */
    @Override
    public void cleanup() {
        // Only the SDK reference is released; mUserObject is kept.
        this.sdk = null;
    }


    @Override
    public void retrieveSharedBinders(final Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The request's object is the signed-in user, read from the SDK, while the profile's user
        // id goes in the data as the other party.
        req.setObjectId(sdk.getUserId());
        req.addDataItem("user_id", mUserObject.getUserId());
        logger.info("retrieveSharedBinders(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("retrieveSharedBinders(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // Each board id becomes a bare UserBinder with only its id set and the
                    // signed-in user's id as object id.
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    List<JsonResponseData> boards = data.datasWithKey("boards");
                    // A response without a "boards" list completes with an empty list.
                    if (boards != null) {
                        for (JsonResponseData item : boards) {
                            String id = item.stringValueWithKey("id");
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(sdk.getUserId());
                            binders.add(userBinder);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MemberProfileInteractor#lookupEmailStatus(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void lookupEmailStatus(final Interactor.Callback<Integer> callback) {
        JsonRequest request = new JsonRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        // Asks about the profile's email on behalf of the signed-in user.
        request.setObjectId(sdk.getUserId());
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.addDataItem("email", mUserObject.getEmail());
        logger.info("lookupEmailStatus(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("lookupEmailStatus(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    // register_status is passed on as a raw integer and is not interpreted here.
                    int registerStatus = datas.intValueWithKey("register_status");
                    if (callback != null) {
                        callback.onCompleted(registerStatus);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }


    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MemberProfileInteractor#removeContact(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void removeContact(final Interactor.Callback<UserObject> callback) {
        JsonRequest request = new JsonRequest("DELETE_CONTACT");

        request.setRequestId(UUID.randomUUID().toString());
        // Unlike the other requests, the object id here comes from the profile object rather than
        // the SDK, and the contact is named by the profile's id, not its user id.
        request.setObjectId(mUserObject.getObjectId());
        request.addDataItem("contact_id", mUserObject.getId());

        logger.info("removeContact(), request={}", request);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only a reply marked as done reaches the callback; earlier replies for the same
                // request are ignored.
                if (response.isRequestDone()) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            }
        });
    }


    @Override
    public void startConversation(UserObject peer, final Interactor.Callback<UserBinder> callback) {
        // The peer is identified by email, by user id, or by both, each wrapped in a
        // single-element list.
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());

        String email = peer.getEmail();
        // Each identifier is added only when non-empty; if both are empty, the request carries
        // neither list.
        if (!StringUtils.isEmpty(email)) {
            List<String> emails = new ArrayList<String>();
            emails.add(email);
            req.addDataItem("emails", emails);
        }
        String userId = peer.getUserId();
        if (!StringUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<String>();
            userIds.add(userId);
            req.addDataItem("user_ids", userIds);
        }
        logger.info("startConversation(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Response handling is delegated to a private method, which turns the reply into a
                // UserBinder.
                handleStartConversationResponse(response, callback);
            }
        });
    }


    /**
     * On SUCCESS the reply's id becomes a new UserBinder whose object id is the signed-in user's
     * id, read from the SDK when the reply is handled; any other code goes to onError.
     */
    private void handleStartConversationResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String id = data.stringValueWithKey("id");
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(sdk.getUserId());
            if (callback != null) {
                callback.onCompleted(binder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

}
