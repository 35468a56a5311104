package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of a web page. It has no cleanup: onViewDestroy releases everything.
 */
public interface WebPagePresenter {
    void initialize(BinderPage page);

    void onViewCreate(WebPageView view);

    void onViewDestroy();
}
