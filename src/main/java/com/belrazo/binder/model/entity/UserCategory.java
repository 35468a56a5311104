package com.belrazo.binder.model.entity;

/**
 * A category the user sorts binders into. The binder count comes with the category list and its
 * pushes ("boards_count") and is held locally.
 */
public class UserCategory extends EntityBase {

    private int binderCount;

    public UserCategory() {
        super();
    }

    public String getName() {
        return super.getProperty("name");
    }

    public int getBinderCount() {
        return binderCount;
    }

    public void setBinderCount(int binderCount) {
        this.binderCount = binderCount;
    }
}
