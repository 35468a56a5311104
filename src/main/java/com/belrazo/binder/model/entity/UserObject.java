/*
 * Presents a user or member as typed getters over the inherited property store, with each call
 * reading its key afresh. getName combines first name, last name, email and the plain name
 * property through CoreStringUtil.getFullName, and toString reports the ids plus that combined
 * name.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.util.CoreStringUtil;

public class UserObject extends EntityBase {

    public UserObject() {
        super();
    }

    public UserObject(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Reads "member_type", whereas getLoginType reads "type"; keep the two keys apart when
     * changing either getter.
     */
    public int getType() {
        return super.getPropertyIntValue("member_type");
    }

    public int getLoginType() {
        return super.getPropertyIntValue("type");
    }

    public String getFirstName() {
        return super.getProperty("first_name");
    }

    public String getLastName() {
        return super.getProperty("last_name");
    }

    /**
     * All four inputs are read on each call and passed in this fixed order: first name, last name,
     * email, then the stored name. Which of them ends up in the result is decided inside
     * getFullName.
     */
    public String getName() {
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), super.getProperty("name"));
    }

    public String getPhoneNum() {
        return super.getProperty("phone_number");
    }

    public String getEmail() {
        return super.getProperty("email");
    }

    public String getFacebookId() {
        return super.getProperty("facebook_id");
    }

    public String getTimezone() {
        return super.getProperty("timezone");
    }

    public String getDivision() {
        return super.getProperty("division");
    }

    public String getDepartment() {
        return super.getProperty("department");
    }

    public String getUserId() {
        return super.getProperty("user_id");
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    public boolean isOnline() {
        return super.getPropertyBoolValue("is_online");
    }

    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public String getPicture() {
        return super.getProperty("picture");
    }

    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    /**
     * Calls getName, so printing the object reads four properties each time.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append(", name='").append(getName()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
