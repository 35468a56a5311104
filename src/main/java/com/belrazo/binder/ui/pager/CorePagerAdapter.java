/*
 * Keeps the ordered list of page entities behind the pager and builds a PageFragment for each
 * position, with the shared page control attached. reload replaces the list and notifies the
 * pager, which then asks getItemPosition whether each existing fragment may stay. Only fragments
 * whose page is still at the index they were built for are kept, and all others are rebuilt.
 * setPrimaryItem tracks the visible fragment, moves the user-visible hint from the old fragment to
 * the new one, and shows the action panel for web pages.
 */
package com.belrazo.binder.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * the adapter for PageView, which setup/manager all the pages(fragments) for this pager.
 * 
 *
 */
public class CorePagerAdapter extends FragmentStatePagerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(CorePagerAdapter.class);

    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private Fragment primaryItem;
    /**
     * Changed only in place by reload; getPages returns this same list, so a caller that edits it
     * changes the adapter's data without any notify.
     */
    protected List<EntityBase> mPagesList = new ArrayList<EntityBase>();
    /**
     * Must be set through setPageControl before a web page becomes primary, since setPrimaryItem
     * calls it without a null check.
     */
    protected IPageControl mPageControl;

    public void reload(List<EntityBase> allPages) {
        logger.debug("reload allPages=" + allPages);
        // A null list leaves the current pages and the pager untouched, while an empty list clears
        // them and notifies.
        if (allPages == null) {
            logger.error("reload(), no pages");
            return;
        }

        if (!mPagesList.isEmpty()) {
            mPagesList.clear();
        }

        mPagesList.addAll(allPages);

        // notify data set changed
        super.notifyDataSetChanged();
    }

    public List<EntityBase> getPages() {
        return mPagesList;
    }

    public EntityBase getPage(int position) {

        // Positions out of range, negative ones included, yield null rather than an exception.
        if (mPagesList != null && mPagesList.size() > position && position >= 0) {
            return mPagesList.get(position);
        }

        return null;
    }

    /**
     * 
     * @param page
     * @return position(index), -1 when page not in this adapter
     */
    public int getPagePosition(EntityBase page) {

        logger.debug("getPagePosition page=" + page);

        if (page == null) {
            return -1;
        }

        if (mPagesList != null) {
            for (int i = 0; i < mPagesList.size(); i++) {
                EntityBase entity = mPagesList.get(i);
                // Matching relies on EntityBase's equals, and when duplicates exist the first
                // match wins.
                if (entity != null && entity.equals(page)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public EntityBase getNextPage(int position) {

        if (mPagesList == null) {
            return null;
        }

        // Example: in a three-item list, position 1 returns the last item and position 2 returns
        // null.
        position++;
        if (position >= 0 && position < mPagesList.size()) {
            return mPagesList.get(position);
        }

        return null;
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase entity = getPage(position);
        if (entity == null) {
            logger.error("getItem(), no page at {}", position);
            // An empty placeholder page is returned so the pager never receives a null fragment.
            return PageFragment.newInstance(null, position);
        }
        // The position is stored in the fragment so getItemPosition can later tell whether its
        // page has moved.
        PageFragment fragment = PageFragment.newInstance(entity, position);
        fragment.setPageControl(mPageControl);
        return fragment;
    }

    @Override
    public int getItemPosition(final Object object) {
        if (mPagesList == null) {
            return POSITION_NONE;
        }

        // Every item is a PageFragment, the placeholder from getItem included.
        PageFragment pageFragment = (PageFragment) object;
        EntityBase page = pageFragment.getPage();
        if (page == null) {
            // Placeholder fragments without a page are always dropped on refresh.
            return POSITION_NONE;
        }
        int index = mPagesList.indexOf(page);

        // compare page index
        int oldIndex = pageFragment.getPagePosition();
        // Example: a fragment built at index 2 whose page now sits at index 1 gets POSITION_NONE
        // and is rebuilt through getItem with index 1, which keeps its stored position current.
        if (index != -1 && oldIndex == index) {
            return POSITION_UNCHANGED;
        }

        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        if (mPagesList == null) {
            return 0;
        }

        return mPagesList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The paged view's adapter has changed and the pager is an empty state.
        if (object == null) {
            return;
        }
        Fragment fragment = (Fragment) object;
        // Setting the same fragment again does nothing, so the hints and the action panel change
        // only when the visible fragment actually changes.
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;

            if (primaryItem instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) primaryItem;
                pageFragment.setPageControl(mPageControl);
                if (pageFragment.isWebPage()) {
                    mPageControl.showActionPanel();
                }
            }
        }
    }

    /**
     * Keeps pointing at the last primary fragment until setPrimaryItem receives a different
     * non-null one.
     */
    public Fragment getPrimaryItem() {
        return primaryItem;
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }
}
