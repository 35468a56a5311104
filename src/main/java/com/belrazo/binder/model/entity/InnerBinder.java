package com.belrazo.binder.model.entity;

/**
 * The inner board behind a {@link UserBinder} (its "inner_board_id"): the binder itself, as opposed
 * to the user's entry for it.
 */
public class InnerBinder extends BinderObject {

    public InnerBinder() {
        super();
    }
}
