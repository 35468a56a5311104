package com.belrazo.binder.ui.pager;

import android.os.Parcel;

/**
 * Id and object (binder) id of a file, kept in a page fragment's arguments so the fragment can be
 * rebuilt after process death. Its own type tells the fragment to rebuild a file, not a page.
 */
public class CoreFileVO extends CorePageVO {

    public CoreFileVO() {
    }

    protected CoreFileVO(Parcel in) {
        super(in);
    }

    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}
