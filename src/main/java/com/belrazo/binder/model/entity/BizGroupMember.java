/*
 * Business-group member entity that exposes its sequence and treats a status of exactly 30 as
 * pending.
 */
package com.belrazo.binder.model.entity;

public class BizGroupMember extends UserObject {
    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isPending() {
        int status = super.getPropertyIntValue("status");
        return status == 30;
    }
}
