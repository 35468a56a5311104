package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of one page. Containers call initialize with the page, then onViewCreate when
 * attached, and onViewDestroy when detached; cleanup releases what initialize set up.
 */
public interface PagePresenter<V extends PageView> {
    void initialize(BinderPage page);

    void cleanup();

    void onViewCreate(V view);

    void onViewDestroy();
}
