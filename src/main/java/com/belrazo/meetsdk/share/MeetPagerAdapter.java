/*
 * Pager adapter that gives each position a LivePageFragment and hands the adapter's page control
 * to every fragment built for an existing page.
 */
package com.belrazo.meetsdk.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.meetsdk.internal.MxLogger;

public class MeetPagerAdapter extends CorePagerAdapter {
    private static final String TAG = MeetPagerAdapter.class.getSimpleName();
    /**
     * Holds the last screen share page this adapter returned a fragment for.
     */
    private BinderPage screenSharePage;

    public MeetPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        MxLogger.d(TAG, "getItem position=" + position);
        EntityBase entity = getPage(position);
        if (entity == null) {
            // A position without a page yields an empty placeholder page fragment.
            return LivePageFragment.newInstance(null, position);
        }
        // Only a BinderPage that reports itself as a screen share replaces the remembered page.
        if (entity instanceof BinderPage && ((BinderPage) entity).isScreenShare()) {
            screenSharePage = (BinderPage) entity;
        }
        LivePageFragment fragment = LivePageFragment.newInstance(entity, position);
        // Fragments built for an existing page get the page control; the placeholder fragment for
        // a missing page does not.
        fragment.setPageControl(mPageControl);
        return fragment;
    }
}
