package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.meetsdk.fileshare.MeetPagerPresenterImpl;
import com.squareup.otto.Subscribe;

/**
 * Pager of the sharing fragment: shows the pages shared in the live session, through
 * MeetPagerPresenterImpl.
 */
public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context) {
        super(context);
    }

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initPresenter() {
        mPresenter = new MeetPagerPresenterImpl();
    }

    /**
     * Otto looks for subscribers only in the registered object's own class, so the pager's handler
     * is declared here again.
     */
    @Subscribe
    @Override
    public void onSubscribeEvent(CoreEvent event) {
        super.onSubscribeEvent(event);
    }
}
