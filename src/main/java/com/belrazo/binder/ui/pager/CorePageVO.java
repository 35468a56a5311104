package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Id and object (binder) id of a page, kept in a page fragment's arguments so the fragment can be
 * rebuilt after process death.
 */
public class CorePageVO implements Parcelable {
    private String id;
    private String objectId;

    public CorePageVO() {
    }

    protected CorePageVO(Parcel in) {
        id = in.readString();
        objectId = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(objectId);
    }

    public static final Creator<CorePageVO> CREATOR = new Creator<CorePageVO>() {
        @Override
        public CorePageVO createFromParcel(Parcel in) {
            return new CorePageVO(in);
        }

        @Override
        public CorePageVO[] newArray(int size) {
            return new CorePageVO[size];
        }
    };
}
