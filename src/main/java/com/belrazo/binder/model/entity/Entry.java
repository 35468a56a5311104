package com.belrazo.binder.model.entity;

/**
 * A file or folder on a desktop agent ({@link XeAgent}).
 */
public class Entry extends EntityBase {

    public Entry() {
        super();
    }

    public String getName() {
        return super.getProperty("name");
    }
}
