package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * View side of a pager presenter: the list of pages (or files) shown and change notices.
 */
public interface CorePagerView {
    void showProgress();

    void hideProgress();

    void setListItems(List<EntityBase> pages);

    void jumpTo(EntityBase page);

    /**
     * The items may be files or pages, or null when the caller does not say which changed.
     */
    <T> void notifyItemsCreated(List<T> items);

    <T> void notifyItemsUpdated(List<T> items);

    <T> void notifyItemsDeleted(List<T> items);

    void notifyItemsOrderUpdated();

    /**
     * Listener of pager-level events.
     */
    interface OnCorePagerListener {
        void notifyPageSelected(int position);

        /**
         * The pager reloaded and has no page left.
         */
        void notifyPagerEmpty();
    }
}
