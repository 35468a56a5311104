package com.belrazo.binder.model.entity;

/**
 * A desktop agent of the user, whose folders can be browsed and imported into binders.
 */
public class XeAgent extends EntityBase {

    public XeAgent() {
        super();
    }

    public String getName() {
        return super.getProperty("name");
    }
}
