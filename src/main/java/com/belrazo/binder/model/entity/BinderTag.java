package com.belrazo.binder.model.entity;

/**
 * A key/value tag of a binder, as created by BOARD_CREATE_TAG.
 */
public class BinderTag extends EntityBase {

    public BinderTag() {
        super();
    }

    public String getKey() {
        return super.getProperty("key");
    }

    public String getValue() {
        return super.getProperty("value");
    }
}
