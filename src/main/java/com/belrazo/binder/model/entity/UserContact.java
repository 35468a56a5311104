package com.belrazo.binder.model.entity;

/**
 * A user in the current user's contact list. Its object id is the current user's id.
 */
public class UserContact extends UserObject {

    public UserContact() {
        super();
    }

    public UserContact(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
