package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * Presenter of a pager: initialize with the pager's arguments, then onViewCreate; cleanup and
 * onViewDestroy on detach. reload fetches the current list of pages.
 */
public interface CorePagerPresenter {
    void initialize(CorePagerVO value);

    void cleanup();

    void onViewCreate(CorePagerView view);

    void onViewDestroy();

    void reload(Interactor.Callback<List<EntityBase>> callback);
}
