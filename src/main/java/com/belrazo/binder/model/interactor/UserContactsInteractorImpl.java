/*
 * Keeps a per-user cache of contacts, keyed by contact id, and fills it from server replies sent
 * through the SDK. init must run first to hand over the SDK and the listener for live changes;
 * subscribe and retrieveContacts throw IllegalStateException until then. retrieveContacts makes a
 * one-off list request. subscribe registers a listener under a fresh request id and then sends a
 * long subscribe request. Its first reply goes through the same handler as retrieveContacts, and
 * its later replies are turned into created, updated and deleted events. cleanup drops the
 * subscription listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserContactsInteractorImpl implements UserContactsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(UserContactsInteractorImpl.class);

    private MxBinderSdk binderSdk;

    private OnUserContactCallback updateCallback;

    /**
     * Shared by every handler. Entries are reused by id, so callers holding a UserContact see the
     * same object across replies, and only a DELETE operation removes one.
     */
    private Map<String, UserContact> contactsById = new HashMap<String, UserContact>();

    /**
     * Id of the live subscription listener, or null when none is registered; unsubscribe uses it
     * to unregister.
     */
    private String subscribeRequestId;

    @Override
    public void init(MxBinderSdk binderSdk, OnUserContactCallback callback) {
        this.binderSdk = binderSdk;
        this.updateCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserContact>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Drops any earlier subscription first, so calling subscribe twice leaves only one
        // listener registered rather than two feeding the same cache.
        unsubscribe();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // Registered before sendLongRequest, so the listener is already in place for the first
        // reply to this id.
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Routed to the change handler, which reads a per-item operation instead of
                // rebuilding the list.
                handleContactsUpdated2(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // Routed to the same handler as retrieveContacts, so the subscriber's callback
                // receives the whole cached collection.
                handleRetrieveContactsResponse(response, callback);
            }
        });
        request.setRequestId(subscribeRequestId);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "contacts");
        // Marks the request as a subscription; retrieveContacts sends the same request without
        // this flag through sendRequest.
        request.setSubscribe(true);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void retrieveContacts(final Interactor.Callback<Collection<UserContact>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "contacts");

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRetrieveContactsResponse(response, callback);
            }
        });
    }

    @Override
    public void addContact(UserContactVO contact, final Interactor.Callback<UserContact> callback) {
        JsonRequest req = new JsonRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        // Only non-empty fields are sent; for a contact with just an email, email is the request's
        // only data item.
        if (!StringUtils.isEmpty(contact.getEmail())) {
            req.addDataItem("email", contact.getEmail());
        }
        if (!StringUtils.isEmpty(contact.getFirstName())) {
            req.addDataItem("first_name", contact.getFirstName());
        }
        if (!StringUtils.isEmpty(contact.getLastName())) {
            req.addDataItem("last_name", contact.getLastName());
        }
        logger.info("addContact(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    private void unsubscribe() {
        // The empty-id guard makes repeated calls, such as cleanup with no active subscription, do
        // nothing.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Turns one pushed change list into at most three batched events. Each item's operation
     * decides its fate: ADD reuses or creates the cached entry, UPDATE only reports contacts
     * already cached, and DELETE removes and reports them; other operations are ignored. For items
     * ADD a and DELETE b, with b cached, the listener gets onContactsCreated([a]) then
     * onContactsDeleted([b]).
     */
    private void handleContactsUpdated2(JsonResponse response) {
        if (response == null) {
            logger.warn("handleContactsUpdated(), no response content!!");
            return;
        }
        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> dataContacts = data.datasWithKey("contacts");
            List<UserContact> addedArray = null;
            List<UserContact> updatedArray = null;
            List<UserContact> deletedArray = null;
            if (dataContacts != null) {
                for (JsonResponseData item : dataContacts) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        UserContact contact = contactsById.get(id);
                        if (contact == null) {
                            contact = new UserContact();
                            contact.setId(id);
                            contact.setObjectId(binderSdk.getUserId());
                            contactsById.put(id, contact);
                        }
                        if (addedArray == null) {
                            addedArray = new ArrayList<UserContact>();
                        }
                        addedArray.add(contact);
                    } else if ("UPDATE".equals(operation)) {
                        UserContact contact = contactsById.get(id);
                        if (contact != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<UserContact>();
                            }
                            updatedArray.add(contact);
                        }
                    } else if ("DELETE".equals(operation)) {
                        UserContact contact = contactsById.remove(id);
                        if (contact != null) {
                            if (deletedArray == null) {
                                deletedArray = new ArrayList<UserContact>();
                            }
                            deletedArray.add(contact);
                        }
                    }
                }

                // dispatch events
                if (updateCallback != null) {
                    // Events fire in created, updated, deleted order, each only when its list is
                    // non-empty; nothing is sent when init was given no listener.
                    if (addedArray != null && !addedArray.isEmpty()) {
                        updateCallback.onContactsCreated(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        updateCallback.onContactsUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        updateCallback.onContactsDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Handles a full list reply. It adds any id not yet cached but never removes cached contacts
     * missing from the reply, so the callback gets every contact known so far, including ones
     * added by addContact.
     */
    private void handleRetrieveContactsResponse(JsonResponse response,
                                                Interactor.Callback<Collection<UserContact>> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> values = data != null ? data.datasWithKey("contacts") : null;
            if (values != null) {
                for (JsonResponseData item : values) {
                    String id = item.stringValueWithKey("id");
                    UserContact contact = contactsById.get(id);
                    if (contact == null) {
                        contact = new UserContact(binderSdk.getUserId(), id);
                        contactsById.put(id, contact);
                    }
                }
            }
            if (callback != null) {
                // values() is a live view of the map, so later ADD or DELETE operations change
                // what the callback's collection shows.
                callback.onCompleted(contactsById.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleAddContactResponse(JsonResponse response,
                                          Interactor.Callback<UserContact> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // The new contact's id comes back as item_id. If a subscription push already created
            // that entry, the existing object is returned instead of a second one.
            String id = data.stringValueWithKey("item_id");
            UserContact userContact = contactsById.get(id);
            if (userContact == null) {
                userContact = new UserContact();
                userContact.setObjectId(binderSdk.getUserId());
                userContact.setId(id);
                contactsById.put(id, userContact);
            }
            if (callback != null) {
                callback.onCompleted(userContact);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
